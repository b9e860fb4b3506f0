package com.dradavex.simplesalon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dradavex.simplesalon.ui.auth.LoginFirstTimeActivity;
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SplashActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host (not a test: no surefire default include matches the name). It needs
 * the web-service replacement already running at simple_salon_api_url (see the README) and does
 * only the host's part: starts SplashActivity as the launcher does, and, given -Dsignin.user, types
 * the first-time login (-Dsignin.company, -Dsignin.password) and taps the company row
 * (-Dsignin.companyRow, dome users) and the operator row (-Dsignin.operatorRow). What the screen
 * then shows is saved to -Dscreen (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The launcher finishes in onCreate, so Android neither starts nor resumes it.
        Robolectric.buildActivity(SplashActivity.class).create();
        Activity screen = SalonTestCase.follow(LoginFirstTimeActivity.class);
        String user = System.getProperty("signin.user");
        if (user != null) {
            SalonTestCase.type(screen, R.id.txtCompanyID, System.getProperty("signin.company", "101"));
            SalonTestCase.type(screen, R.id.txtUsername, user);
            SalonTestCase.type(screen, R.id.txtPassword, System.getProperty("signin.password", ""));
            ((LoginFirstTimeActivity) screen).login(null);
            int companyRow = Integer.getInteger("signin.companyRow", -1);
            if (companyRow >= 0) {
                Activity companies = SalonTestCase.follow(SelectPreferredCompanyActivity.class);
                SalonTestCase.tapRow((ListView) companies.findViewById(R.id.companies_list), companyRow);
            }
            Activity operators = SalonTestCase.follow(SelectPreferredOperatorActivity.class);
            SalonTestCase.tapRow((ListView) operators.findViewById(R.id.operators_list), Integer.getInteger("signin.operatorRow", 0));
            screen = SalonTestCase.follow(MainActivity.class);
        }

        // Frames (16ms) for a few seconds of real time, while the screen's requests finish.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen of " + screen.getClass().getSimpleName() + " is in " + png.getAbsolutePath());
    }
}
