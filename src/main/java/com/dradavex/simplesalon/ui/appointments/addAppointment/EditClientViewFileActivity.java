package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;

/**
 * Shows one client file, named by the kClientFileName/kClientFileURL/kClientFileIsImage extras
 * of EditClientFilesFragment. Images are downloaded off the main thread and shown full screen;
 * other files are handed to whatever app views their URL.
 */
public class EditClientViewFileActivity extends SSActivity {

	private ImageView fileImageView;
	private ProgressBar progressBar;
	private ImageLoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_client_view_file_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		String fileName = null;
		String fileURL = null;
		boolean isImage = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fileName = extras.getString(EditClientFilesFragment.kClientFileName);
			fileURL = extras.getString(EditClientFilesFragment.kClientFileURL);
			isImage = extras.getBoolean(EditClientFilesFragment.kClientFileIsImage, true);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(fileName != null ? fileName : "File");

		fileImageView = findViewById(R.id.view_file_image);
		progressBar = findViewById(R.id.view_file_progress);

		if (fileURL == null || fileURL.length() == 0) {
			progressBar.setVisibility(View.GONE);
			showMessage("Error", "There was an unexpected problem loading this file.");
			return;
		}

		if (isImage) {
			// decode no larger than the screen needs
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
			loadTask = new ImageLoadTask(fileURL, maxSize);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// not an image (e.g. a receipt), so let another app open it
			progressBar.setVisibility(View.GONE);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fileURL)));
				finish();
			} catch (ActivityNotFoundException e) {
				showMessage("Error", "There is no app on this device to open this file.");
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.finish();
		return true;
	}

	/**
	 * Downloads the image in the background, then shows it, or an error if it could not be loaded.
	 */
	private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;
		private int maxSize;

		ImageLoadTask(String url, int maxSize) {
			this.url = url;
			this.maxSize = maxSize;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return EditClientFilesAdapter.downloadBitmap(url, maxSize);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isFinishing()) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				fileImageView.setImageBitmap(bitmap);
			} else {
				showMessage("Error", "There was an unexpected problem loading this file.");
			}
		}
	}
}
