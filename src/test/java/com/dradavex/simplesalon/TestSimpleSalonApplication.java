package com.dradavex.simplesalon;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.dradavex.simplesalon.keystore.CryptoManager;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Android creates the manifest's content providers before Application.onCreate,
 * Robolectric does not, so this does it before the app's own onCreate.
 */
public class TestSimpleSalonApplication extends SimpleSalonApplication {
    @Override
    public void onCreate() {
        // Each process starts with a new ProcessLifecycleOwner; Robolectric keeps androidx's
        // static one from test to test (its counts, state and observers), so it starts afresh.
        Object owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
        // and with no crypto key read yet.
        ReflectionHelpers.setStaticField(CryptoManager.class, "sharedInstance", null);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.dradavex.simplesalon.lifecycle-process");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dradavex.simplesalon.firebaseinitprovider");
        super.onCreate();
    }
}
