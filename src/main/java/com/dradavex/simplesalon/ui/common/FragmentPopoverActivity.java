/*
 * Hosts one content fragment in a dialog-styled activity, using the popover container provider
 * stored on SimpleSalonApplication. onCreate asks that provider to build the fragment named by the
 * kPopoverFragmentType extra and passes it the same extras. Activity results received here are
 * forwarded back to the provider, and the provider reference is cleared once this activity truly
 * finishes. The provider has to be set before this activity starts, since onCreate uses it without
 * a null check.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;

public class FragmentPopoverActivity extends SSActivity {

    SSFragment fragment;
    String popoverFragmentType;

    @Override
    public void applyDeviceTheme() {

        setTheme(R.style.AppThemeDialog);

        // Both the framework and support-library no-title requests are made, so neither kind of
        // title bar appears.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clear ref in case of leak; a screen recreated after a rotation still needs it
        if (isFinishing())
            ((SimpleSalonApplication)getApplication()).setPopoverContainerProvider(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // forward to the popover container provider to handle
        PopoverContainerProvider provider = ((SimpleSalonApplication)getApplication()).getPopoverContainerProvider();
        // Forwards by the provider's type: an SSActivity gets onActivityResultForward and an
        // SSFragment gets onPopoverActivityResultForward; with any other type, or no provider, the
        // result is dropped.
        if (provider != null) {
            if (provider instanceof SSActivity) {
                ((SSActivity)provider).onActivityResultForward(requestCode, resultCode, data);
            }
            else if (provider instanceof SSFragment) {
                ((SSFragment)provider).onPopoverActivityResultForward(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns the provider only when it is the MainActivity and null otherwise, so callers have to
     * check.
     */
    public MainActivity recoverMainActivity() {
        PopoverContainerProvider provider = ((SimpleSalonApplication)getApplication()).getPopoverContainerProvider();
        if (provider != null) {
            if (provider instanceof MainActivity) {
                return (MainActivity)provider;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_popover_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // determine and set the fragment to display
        popoverFragmentType = getIntent().getExtras().getString(Constants.kPopoverFragmentType);
        // Both the extras and the provider have to be present here, since neither is null-checked.
        fragment = ((SimpleSalonApplication)getApplication()).getPopoverContainerProvider().getContentFragmentForName(popoverFragmentType);
        // The fragment receives every extra, including the type key itself.
        fragment.setArguments(getIntent().getExtras());

        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the earlier fragment, so the one
            // built above is not added and no duplicate appears.
            if (savedInstanceState != null) {
                return;
            }
            // Add the fragment to the 'fragment_container' FrameLayout
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow just closes the popover.
        finish();
        return true;
    }
}
