/*
 * Asks the server for the lowest supported app version and, if the installed version is below it,
 * shows an update dialog the user cannot dismiss. requestMinimumVersion stores the context and
 * starts the request; the success callback and both failure callbacks all lead into
 * didReturnMinimumVersion, and checkVersion compares dotted numeric versions part by part. A null
 * or unparsable version on either side ends the check silently, so the app keeps running as
 * normal.
 */
package com.dradavex.simplesalon.ui.common;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.api.SimpleSalonWebServiceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Bearer of ill news on outdated app versions.
 */
public class VersionManager extends SimpleSalonWebServiceAdapter {


    /**
     * Set by requestMinimumVersion and used later by the callbacks to read package info and build
     * the dialog, so it must be a context that can show a dialog.
     */
    Context context;

    /**
     * Must run before any callback fires, since every callback path relies on the context stored
     * here.
     */
    public void requestMinimumVersion(Context context) {
        this.context = context;
        Log.i("x", "check version");
        new SimpleSalonMobileAPI().getMinimumAppVersion(this.context, this, "");
    }


    /**
     * Both failure callbacks report a null version, which checkVersion treats as nothing to check.
     */
    @Override
    public void didFailConnection() {
        didReturnMinimumVersion(null);
    }

    @Override
    public void didFailWithError() {
        didReturnMinimumVersion(null);
    }

    @Override
    public void didReturnMinimumVersion(String version) {
        // Both branches call checkVersion; only the log differs.
        if (version != null) {
            checkVersion(version);
        } else {
            Log.i("x", "failed to check minimum app version");
            checkVersion(version);
        }
    }

    private void checkVersion(String minimumVersionString) {
        if (minimumVersionString == null)
            return;

        String versionName;
        int versionCode;
        try {
            // Only versionName takes part in the comparison; versionCode is just logged.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.i("x", "Can't parse the app's own version number");
            return;
        }

        Log.i("x", "versionName = " + versionName);
        Log.i("x", "versionCode = " + versionCode);

            // Decompose this apps own version number and compare to the server minimum
            String[] versionComponents = versionName.split(Pattern.quote("."));
            Log.i("x", "versionComponents = " + versionComponents);

            // Each dot-separated part must be a plain integer; a name such as "1.2-beta" fails
            // here and the check ends without a dialog.
            List<Integer> versionComponentInts = new ArrayList<Integer>();
            try {
                for (String componentString : versionComponents) {
                    Integer componentInt = Integer.parseInt(componentString);
                    versionComponentInts.add(componentInt);
                }
            } catch (Exception e) {
                Log.i("x", "Can't parse the app's own version number: " + versionComponents);
                return;
            }
            Log.i("x", "versionComponentInts: " + versionComponentInts);

            // Decompose the server provided minimum version number
            String[] minimumVersionComponents = minimumVersionString.split(Pattern.quote("."));
            // The server's value follows the same rule: one non-numeric part ends the check with
            // no dialog.
            List<Integer> minimumVersionComponentInts = new ArrayList<Integer>();
            try {
                for (String componentString : minimumVersionComponents) {
                    Integer componentInt = Integer.parseInt(componentString);
                    minimumVersionComponentInts.add(componentInt);
                }
            } catch (Exception e) {
                Log.i("x", "Can't parse the server's minimum version number: " + minimumVersionComponents);
                return;
            }
            Log.i("x", "minimumVersionComponentInts: " + minimumVersionComponentInts);

            // Run test comparisons
            int componentTestIndex = 0;
            // The first unequal pair of parts decides. Example: app "2.3.1" against minimum "2.4":
            // 2 equals 2, then 3 < 4, so the test fails. Equal versions, and an app version with
            // extra trailing parts, finish the loop still passing.
            boolean passesTest = true;
            for (Integer minimumComponent : minimumVersionComponentInts) {
                // Example: app "2.3" against minimum "2.3.1" matches two parts, then reaches the
                // else branch and passes.
                if (componentTestIndex < versionComponentInts.size()) {
                    int versionComponent = versionComponentInts.get(componentTestIndex);
                    if (versionComponent < minimumComponent) {
                        passesTest = false;
                        break;
                    }
                    if (versionComponent > minimumComponent) {
                        // A higher component decides the test; later ones don't matter
                        passesTest = true;
                        break;
                    }
                    componentTestIndex++;
                } else {
                    // Minimum has more components than the app's own version
                    passesTest = true;
                    break;
                }
            }

            Log.i("x", "passesTest: " + passesTest);

        if (!passesTest) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Update");
            builder.setMessage("This version of the app is now out of date.\n\nPlease visit the PlayStore to get the latest version to continue.");
            builder.setPositiveButton("Visit PlayStore", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Replaced below so the dialog stays open
                }
            });
            // The button only exists once the dialog is shown, which is why its listener is
            // attached after show.
            AlertDialog alert = builder.show();
            // Back and outside taps can't close the dialog, so the store button is the only way
            // forward.
            alert.setCancelable(false);
            alert.setCanceledOnTouchOutside(false);
            Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the store app's URL-handler activity with a market URI for this
                    // package; the dialog stays open behind it.
                    Intent myIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                    myIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                    myIntent.setData(Uri.parse("market://details?id=" + "com.dradavex.simplesalon"));
                    context.startActivity(myIntent);
                }
            });


        }

    }


}
