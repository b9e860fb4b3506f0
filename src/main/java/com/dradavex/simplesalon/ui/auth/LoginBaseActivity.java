/*
 * Shared base for the login screens; it sizes the logo view by orientation on tablets, while
 * phones keep the sizes set in the layout. Subclasses call adjustLogoSize after setting a layout
 * that contains the loginLogo view, and the configuration-change handler repeats it with the new
 * orientation.
 */
package com.dradavex.simplesalon.ui.auth;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.UITools;

public class LoginBaseActivity extends SSActivity

{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    protected void adjustLogoSize(int orientation)
    {
        // Returns early on phones, so the logo keeps its layout sizes there.
        boolean isTablet = UITools.isTablet(this);
        if (!isTablet)
            return;

        ImageView logo = findViewById(R.id.loginLogo);

        // first, adjust size
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Portrait sets the width to half the screen and derives the height from the
            // width/height ratio: for example, 1080 px gives a width of 540 and a height of about
            // 189 before the int cast truncates it, with 52 dp above and below.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float width = metrics.widthPixels * 0.5f;
            float ratio = 2.857143f; // w/h
            float height = width / ratio;

            logo.getLayoutParams().width = (int) width;

            logo.getLayoutParams().height = (int) height;

            // The cast requires the logo's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logo.getLayoutParams();
            params.setMargins(0, (int) UITools.convertDpToPixel(52f, this), 0, (int) UITools.convertDpToPixel(52f, this));
            logo.requestLayout();

        } else
        {
            // Landscape uses a fixed 200 by 47 dp size with only a 26 dp top margin.
            float width = UITools.convertDpToPixel(200f, this);
            float height = UITools.convertDpToPixel(47f, this);

            logo.getLayoutParams().width = (int) width;
            logo.getLayoutParams().height = (int) height;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logo.getLayoutParams();
            params.setMargins(0, (int) UITools.convertDpToPixel(26f, this), 0, 0);
            logo.requestLayout();
        }
    }

    // re-fit the logo when the screen rotates

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adjustLogoSize(newConfig.orientation);
    }
}
