package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.ui.common.ImageUtils;
import com.dradavex.simplesalon.ui.common.UITools;


/**
 * The client form shared by AddClientFragment and EditClientFragment: name, email and mobile
 * fields, the four reminder and promotion boxes, a save button and the avatar. A photo taken or
 * chosen for the avatar is kept as a Base64 JPEG and uploaded after the subclass has saved the
 * client, then the subclass's exitWithSuccess finishes the screen.
 */
public abstract class ClientBaseFragment extends CameraBaseFragment {

    /**
     * Request code for the gallery, started from this fragment so the result comes back here.
     */
    private static final int kChooseAvatarRequestCode = 0x5A2;

    /**
     * Longest side, in pixels, of the avatar kept for upload.
     */
    private static final int kAvatarMaxSize = 400;
    private static final int kAvatarJpegQuality = 80;

    protected IClient editedClient;
    protected String companyID;

    protected EditText firstNameField;
    protected EditText surnameField;
    protected EditText mobileField;
    protected EditText emailField;

    protected CheckBox smsRemindersCheckBox;
    protected CheckBox emailRemindersCheckBox;
    protected CheckBox smsPromotionsCheckBox;
    protected CheckBox emailPromotionsCheckBox;

    protected ImageView avatarImageView;

    /**
     * Non-null while a new avatar waits to be uploaded.
     */
    protected String base64ImageString = null;

    /**
     * Binds the form. Both form layouts carry the same ids.
     */
    @Override
    protected void commonInitView(View rootView, LayoutInflater inflater) {
        super.commonInitView(rootView, inflater);

        firstNameField = rootView.findViewById(R.id.client_first_name_field);
        surnameField = rootView.findViewById(R.id.client_surname_field);
        mobileField = rootView.findViewById(R.id.client_mobile_field);
        emailField = rootView.findViewById(R.id.client_email_field);

        smsRemindersCheckBox = rootView.findViewById(R.id.client_sms_reminders_checkbox);
        emailRemindersCheckBox = rootView.findViewById(R.id.client_email_reminders_checkbox);
        smsPromotionsCheckBox = rootView.findViewById(R.id.client_sms_promotions_checkbox);
        emailPromotionsCheckBox = rootView.findViewById(R.id.client_email_promotions_checkbox);

        avatarImageView = rootView.findViewById(R.id.client_avatar_image);
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhotoSource();
            }
        });

        Button saveButton = rootView.findViewById(R.id.client_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideSoftKeyboard needs a focused view for the window token.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    UITools.hideSoftKeyboard(getActivity());
                }
                submitButtonPressed();
            }
        });
    }

    /**
     * Validates the form and saves it through runClientQuery.
     */
    protected abstract void submitButtonPressed();

    /**
     * Sends editedClient to the server.
     */
    protected abstract void runClientQuery();

    /**
     * Ends the screen after a save, hiding the spinner.
     */
    protected abstract void exitWithSuccess();

    public void setEditedClient(IClient c) {
        editedClient = c;
    }

    /**
     * Called after the server saved the client (editedClient.ClientID is set). Uploads the pending
     * avatar, or finishes at once when there is none. The spinner stays up until
     * didUploadClientImage or didFailImageUpload.
     */
    protected void updateImageIfNeeded() {
        if (base64ImageString == null) {
            exitWithSuccess();
            return;
        }
        // EditClientFragment never sets companyID, so the client's own company is used then.
        String uploadCompanyID = companyID;
        if (uploadCompanyID == null || uploadCompanyID.length() == 0) {
            uploadCompanyID = editedClient.CompanyID;
        }
        updateSpinnerText("Uploading photo ...");
        new SimpleSalonMobileAPI().uploadClientImage(getActivity(), this, editedClient.ClientID, uploadCompanyID, base64ImageString);
    }

    @Override
    public void didUploadClientImage() {
        base64ImageString = null;
        exitWithSuccess();
    }

    /**
     * The client itself is already saved, so saving again would add a duplicate. The user is told
     * the photo failed and the screen finishes as a success.
     */
    @Override
    public void didFailImageUpload(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        base64ImageString = null;
        updateFragmentSpinner(false, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Photo");
        builder.setMessage("The client was saved, but the photo could not be uploaded. Please try again later.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitWithSuccess();
            }
        });
        builder.show();
    }

    /**
     * Shrinks the picture, shows it as the avatar and keeps it for upload after the next save.
     */
    @Override
    protected void processTakenImage(Bitmap image) {
        Bitmap avatar = image;
        int longestSide = Math.max(image.getWidth(), image.getHeight());
        if (longestSide > kAvatarMaxSize) {
            float scale = (float) kAvatarMaxSize / (float) longestSide;
            avatar = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
        }
        avatarImageView.setImageBitmap(avatar);
        base64ImageString = ImageUtils.encodeImage(avatar, kAvatarJpegQuality);
    }

    /**
     * Item 0 is the camera, item 1 the gallery.
     */
    private void choosePhotoSource() {
        CharSequence items[] = new CharSequence[] {"Take Photo", "Choose From Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showCamera();
                } else {
                    Intent chooseImageIntent = new Intent();
                    chooseImageIntent.setType("image/*");
                    chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(chooseImageIntent, "Select Picture"), kChooseAvatarRequestCode);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != kChooseAvatarRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // BitmapFactory.decodeStream returns null if the data cannot be decoded.
            Bitmap selectedImage = BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(data.getData()));
            // Turned the same way as EditClientFilesFragment turns gallery pictures.
            processTakenImage(rotateBitmap(selectedImage, -90, false));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Select Image", "There was an unexpected problem selecting your image. Please try again.");
        }
    }
}
