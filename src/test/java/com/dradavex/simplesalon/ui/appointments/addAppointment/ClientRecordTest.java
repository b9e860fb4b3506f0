/*
 * Robolectric tests for a client's record, opened by tapping the client row in a visit's details:
 * editing fields and the photo and saving, the visit history tab, the files tab with uploads from
 * the gallery and the camera, and saving by staff who may not see contact details. Tests seed
 * server.state before signing in and check it after saving, always under its lock. Helpers return
 * an ActivityController so the camera round trip can stop and restart the screen, fake a
 * pull-to-refresh drag, pick items from list dialogs and wait for bitmaps of an exact size. The
 * screen is fixed at 360x800 dp in portrait.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsActivity;
import com.dradavex.simplesalon.ui.common.thirdParty.PullToRefreshListView;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J21: a client's record, opened from a visit's details. */
@Config(qualifiers = "w360dp-h800dp-port")
public class ClientRecordTest extends SalonTestCase {

    @Test
    public void detailsShowWithThePhotoAndAChangeAndNewPhotoSave() throws Exception {
        // Seeds a 60x40 photo for the client before sign-in so the record loads it when it opens.
        synchronized (server.state) {
            server.state.clientPictures.put("501", jpeg(60, 40));
        }
        MainActivity main = signInJane();
        ActivityController<EditClientTabbedActivity> recordScreen = openClientRecord(main, "Alice Walker");
        EditClientTabbedActivity record = recordScreen.get();
        assertEquals("Update Client", title(record));
        assertEquals("Alice", text(record, R.id.client_first_name_field));
        assertEquals("alice@example.com", text(record, R.id.client_email_field));
        assertTrue(((CheckBox) record.findViewById(R.id.client_sms_reminders_checkbox)).isChecked());
        assertFalse(((CheckBox) record.findViewById(R.id.client_email_promotions_checkbox)).isChecked());
        // Matching the exact size tells the seeded photo apart from the 30x20 one taken later.
        waitForPhoto(record, 60, 40);

        type(record, R.id.client_first_name_field, "Alicia");
        record.findViewById(R.id.client_email_promotions_checkbox).performClick();
        // Tapping the avatar shows a dialog of choices; chooseItem picks Take Photo from it.
        record.findViewById(R.id.client_avatar_image).performClick();
        chooseItem("Take Photo");
        // The camera's screen stops the record, which keeps the typed name and the new photo.
        takePhoto(recordScreen, 30, 20);
        // The typed name must survive the camera round trip, in which the record is paused,
        // stopped and restarted.
        assertEquals("Alicia", text(record, R.id.client_first_name_field));
        waitForPhoto(record, 30, 20);
        record.findViewById(R.id.client_save_button).performClick();
        ok("Client successfully updated.");
        // A successful save finishes the record screen.
        assertTrue(record.isFinishing());
        synchronized (server.state) {
            SalonState.Client alice = server.state.client("501");
            assertEquals("Alicia", alice.Firstname);
            assertTrue(alice.EmailPromotionEnabled);
            // Decodes the stored picture: a width of 30 shows the camera photo replaced the
            // 60-wide seed.
            assertEquals(30, ImageIO.read(new ByteArrayInputStream(server.state.clientPictures.get("501"))).getWidth());
        }

        // Reopened under the new name, since the client row in the visit's details now shows it.
        EditClientTabbedActivity reopened = openClientRecord(main, "Alicia Walker").get();
        assertEquals("Alicia", text(reopened, R.id.client_first_name_field));
        assertTrue(((CheckBox) reopened.findViewById(R.id.client_email_promotions_checkbox)).isChecked());
        waitForPhoto(reopened, 30, 20);
    }

    @Test
    public void historyListsTheClientsVisitsWithTheirOperators() {
        EditClientTabbedActivity record = openClientRecord(signInJane(), "Alice Walker").get();
        record.findViewById(R.id.client_tab_history).performClick();
        assertEquals("History", title(record));
        final ListView history = record.findViewById(R.id.history_list);
        // Waits for all 4 entries before building child views, so getChildAt below finds each row.
        waitUntil("the history", () -> history.getAdapter().getCount() == 4);
        shadowOf(history).populateItems();
        assertEquals("Foils with Amy Adams", text(history.getChildAt(0), R.id.visit_history_item_label));
        assertEquals("Women's Cut with Amy Adams", text(history.getChildAt(1), R.id.visit_history_item_label));
        assertEquals("Women's Cut with Ben Brown", text(history.getChildAt(2), R.id.visit_history_item_label));
        assertEquals("Trim only", text(history.getChildAt(2), R.id.visit_history_comments_label));
        assertEquals("Full Colour with Amy Adams", text(history.getChildAt(3), R.id.visit_history_item_label));
    }

    @Test
    public void photosFromTheGalleryAndCameraAreUploadedAndShownAsGridOrList() throws Exception {
        ActivityController<EditClientTabbedActivity> recordScreen = openClientRecord(signInJane(), "Alice Walker");
        EditClientTabbedActivity record = recordScreen.get();
        record.findViewById(R.id.client_tab_files).performClick();
        assertEquals("Files/Images", title(record));
        final PullToRefreshGridView grid = record.findViewById(R.id.files_grid);

        // a picture from the gallery: a content Uri the gallery hands back
        shadowOf(record).clickMenuItem(R.id.action_add_generic);
        chooseItem("Choose From Gallery");
        // The gallery is started through a chooser; the picked content Uri is backed by a
        // registered stream, so reading it yields a 40x60 JPEG.
        ShadowActivity.IntentForResult gallery = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(record.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(40, 60)));
        shadowOf(record).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ok("Please allow about 10 seconds for the image to process. Pull down on the screen to refresh and check.");
        synchronized (server.state) {
            assertEquals(1, server.state.clientFiles.size());
            // The uploaded name combines the client id and the visit the record was opened from.
            assertEquals("clientID501_visitID1001.jpg", server.state.clientFiles.get(0).Name);
            assertTrue(server.state.clientFiles.get(0).IsImage);
        }

        // pulled down, the grid shows it; the header button switches to the list
        pull(grid);
        waitUntil("the grid to show the photo", () -> grid.getRefreshableView().getCount() == 1);
        // getView builds a separate row view, whose thumbnail then loads on its own.
        final ImageView thumbnail = grid.getRefreshableView().getAdapter().getView(0, null, grid.getRefreshableView()).findViewById(R.id.file_thumbnail_image);
        waitUntil("its thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        record.findViewById(R.id.grid_list_button).performClick();
        final PullToRefreshListView list = record.findViewById(R.id.files_list);
        // Switching to the list removes the grid from the hierarchy.
        assertNull(grid.getParent());
        // The list counts one item beyond its files, so one file gives 2 and two files give 3.
        assertEquals(1 + 1, list.getCount());

        // a photo from the camera app, then pulled down in the list
        shadowOf(record).clickMenuItem(R.id.action_add_generic);
        chooseItem("Take Photo");
        takePhoto(recordScreen, 50, 30);
        ok("Please allow about 10 seconds for the image to process. Pull down on the screen to refresh and check.");
        pull(list);
        waitUntil("the list to show both photos", () -> list.getCount() == 1 + 2);

        // a file opens
        tapRow(list, 2);
        EditClientViewFileActivity file = follow(EditClientViewFileActivity.class);
        assertEquals("clientID501_visitID1001.jpg", title(file));
        final ImageView image = file.findViewById(R.id.view_file_image);
        waitUntil("the image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    // ---- private helpers: what the user and the host do

    @Test
    public void staffWhoMayNotSeeContactDetailsSaveAChangeAndTheDetailsStay() {
        synchronized (server.state) {
            // jane's RoleID and the company's HIDE_CLIENT_PHONE setting change before sign-in, so
            // the record opens under those rules.
            server.state.user("jane").RoleID = "2";
            server.state.company("101").Settings.put("HIDE_CLIENT_PHONE", "true");
        }
        EditClientTabbedActivity record = openClientRecord(signInJane(), "Alice Walker").get();
        // The email field is shown empty to this role.
        assertEquals("", text(record, R.id.client_email_field));
        type(record, R.id.client_first_name_field, "Alicia");
        record.findViewById(R.id.client_save_button).performClick();
        ok("Client successfully updated.");
        synchronized (server.state) {
            SalonState.Client alice = server.state.client("501");
            // The first name changes while the stored email is kept, even though the field was
            // sent back empty.
            assertEquals("Alicia alice@example.com", alice.Firstname + " " + alice.Email);
        }
    }

    /** From the book: taps the visit of Alice Walker (1001), then, once its details show the client, the client row. */
    private ActivityController<EditClientTabbedActivity> openClientRecord(MainActivity main, final String clientName) {
        // Visit 1001 is booked for the client, whose row is row 3 of the details list.
        tapVisit(main, "1001");
        VisitDetailsActivity details = follow(VisitDetailsActivity.class);
        final ListView rows = details.findViewById(R.id.visit_details_list);
        // Child views are rebuilt on each check, because the details list fills in after the
        // screen opens.
        waitUntil("the client row", () -> {
            shadowOf(rows).populateItems();
            return rows.getChildCount() > 3 && clientName.equals(text(rows.getChildAt(3), R.id.visit_client_label));
        });
        tapRow(rows, 3);
        // A controller, so callers such as takePhoto can drive the record's lifecycle.
        return followController(EditClientTabbedActivity.class);
    }

    /**
     * Clicks every item whose text equals item, and nothing if none does, then runs the main
     * looper so work posted by the click completes.
     */
    private static void chooseItem(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (item.contentEquals(items[i]))
                shadowOf(dialog).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera app the app started hands back its picture, as Android does without EXTRA_OUTPUT:
     * the screen is stopped under the camera and started again for the result.
     */
    private static void takePhoto(ActivityController<? extends Activity> screen, int width, int height) {
        Activity activity = screen.get();
        // The camera must be the next activity started for a result, asked with
        // ACTION_IMAGE_CAPTURE.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Android stops the caller under the camera and restarts it; the result arrives before
        // onResume, hence the resume after it.
        screen.pause().stop().restart();
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Without EXTRA_OUTPUT the camera returns its picture as a Bitmap in the data extra.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        screen.resume();
    }

    /** Drags down from the top of the view and lets go. */
    private static void pull(View view) {
        // Presses at y 10, moves ten times by 80 px, 20 ms apart, and releases at y 810 after 240
        // ms: an 800 px drag down the middle.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 80 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 810, 0));
        // Runs a second of main-looper time so the refresh and its callbacks complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitForPhoto(Activity record, final int width, final int height) {
        final ImageView avatar = record.findViewById(R.id.client_avatar_image);
        waitUntil("the photo", () -> {
            Drawable d = avatar.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
                    && ((BitmapDrawable) d).getBitmap().getHeight() == height;
        });
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; only its size matters, since tests check the
        // decoded width and height.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String title(Activity activity) {
        // Screens here show their name in the toolbar, such as Update Client or History.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
