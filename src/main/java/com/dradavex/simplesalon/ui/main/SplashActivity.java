/*
 * Launch activity that only hands off to the application's login routing and then finishes itself.
 */
package com.dradavex.simplesalon.ui.main;

import android.os.Bundle;

import com.dradavex.simplesalon.ui.common.SSActivity;

public class SplashActivity extends SSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //go to login screen
        SimpleSalonApplication app = (SimpleSalonApplication) getApplication();
        app.showLoginScreen();

        finish();
    }
}
