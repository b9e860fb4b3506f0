package com.dradavex.simplesalon;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The host's part: Android creates the manifest's content providers before Application.onCreate,
 * Robolectric does not, so this does it before the app's own onCreate.
 */
public class TestSimpleSalonApplication extends SimpleSalonApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.dradavex.simplesalon.lifecycle-process");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dradavex.simplesalon.firebaseinitprovider");
        super.onCreate();
    }
}
