package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dradavex.simplesalon.ui.common.SSFragment;

/**
 * Base for screens that take a photo with the camera app. showCamera starts the camera from this
 * fragment, so the result comes back here, and the returned picture is handed to
 * processTakenImage. The camera is started without EXTRA_OUTPUT, so the picture is the camera's
 * small "data" thumbnail.
 */
public abstract class CameraBaseFragment extends SSFragment {

    /**
     * Request code for the camera. Kept apart from the Constants.RETURN_VALUE_* codes, and below
     * 0x10000 as fragment request codes must be.
     */
    private static final int kTakePhotoRequestCode = 0x5A1;

    /**
     * Shared setup once the subclass has inflated its view. Subclasses that bind views of their own
     * override it and call super.
     */
    protected void commonInitView(View rootView, LayoutInflater inflater) {
    }

    /**
     * Receives a picture from the camera (or from a subclass's own source).
     */
    protected abstract void processTakenImage(Bitmap image);

    /**
     * Opens the camera app. Its answer arrives in onActivityResult of this fragment, so a host
     * activity that overrides onActivityResult must call super.
     */
    protected void showCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(takePictureIntent, kTakePhotoRequestCode);
        } catch (ActivityNotFoundException e) {
            showMessage("Take Photo", "There is no camera app available on this device.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != kTakePhotoRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled camera leaves everything as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap image = null;
        Bundle extras = (data == null) ? null : data.getExtras();
        if (extras != null && extras.get("data") instanceof Bitmap) {
            image = (Bitmap) extras.get("data");
        }
        if (image == null) {
            Log.e("x", "camera returned no image");
            showMessage("Take Photo", "There was an unexpected problem taking your photo. Please try again.");
            return;
        }
        processTakenImage(image);
    }

    /**
     * Turns a picture that came out sideways. Decoding ignores the stored orientation, so a photo
     * taken upright usually arrives wider than it is tall. Without force, only such a landscape
     * picture is turned by degrees (negative is counter-clockwise) and a portrait or square one is
     * returned as it is; with force the picture is always turned.
     *
     * @throws IllegalArgumentException for a null picture, e.g. data that could not be decoded
     */
    protected Bitmap rotateBitmap(Bitmap source, int degrees, boolean force) {
        if (source == null) {
            throw new IllegalArgumentException("No image to rotate");
        }
        boolean isLandscape = source.getWidth() > source.getHeight();
        if ((degrees % 360) == 0 || (!force && !isLandscape)) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
