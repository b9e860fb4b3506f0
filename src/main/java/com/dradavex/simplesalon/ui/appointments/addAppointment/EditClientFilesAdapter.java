package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IFile;
import com.dradavex.simplesalon.ui.common.UITools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a client's files as list rows or grid cells, depending on the cell layout it is given.
 * Images show their thumbnail, loaded from thumbnailURL off the main thread; other files (receipts)
 * show a document icon. Cell taps go to clientFileListener.
 */
public class EditClientFilesAdapter extends BaseAdapter {

	/**
	 * Thumbnails shared by the list and grid adapters, keyed by URL and sized in kilobytes.
	 */
	private static LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	private List<IFile> files = new ArrayList<IFile>();
	private Context context;
	private int cellLayoutId;
	// The header is part of the fragment layout (file_header_cell), so no header rows are added.
	private int headerLayoutId;
	private boolean isGrid;
	ClientFileListener clientFileListener;

	public EditClientFilesAdapter(Context context, int cellLayoutId, int headerLayoutId, boolean isGrid) {
		this.context = context;
		this.cellLayoutId = cellLayoutId;
		this.headerLayoutId = headerLayoutId;
		this.isGrid = isGrid;
	}

	public void clear() {
		files.clear();
	}

	public void addItem(IFile file) {
		files.add(file);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public IFile getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		View cellView;
		ImageView thumbnailImageView;
		TextView titleLabel;
		TextView detailsLabel;
	}

	/*
	 * Returns the cell view to display the file
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View cell = convertView;
		ViewHolder holder;
		if (cell == null) {
			cell = LayoutInflater.from(context).inflate(cellLayoutId, parent, false);
			holder = new ViewHolder();
			holder.cellView = cell.findViewById(R.id.file_cell);
			holder.thumbnailImageView = cell.findViewById(R.id.file_thumbnail_image);
			holder.titleLabel = cell.findViewById(R.id.file_title_label);
			holder.detailsLabel = cell.findViewById(R.id.file_details_label);
			cell.setTag(holder);

			// set the selectable (ripple) background
			int attrs[] = new int[] { R.attr.selectableItemBackground };
			TypedArray a = ((Activity) context).obtainStyledAttributes(attrs);
			holder.cellView.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		} else {
			holder = (ViewHolder) cell.getTag();
		}

		// current file
		final IFile file = files.get(position);

		holder.titleLabel.setText(file.title);

		// the list rows also show the upload date and size (the grid cells have no details label)
		if (holder.detailsLabel != null) {
			String details = file.uploadDate;
			if (file.fileSizeText != null && file.fileSizeText.length() > 0) {
				details = (details == null || details.length() == 0) ? file.fileSizeText : details + "  " + file.fileSizeText;
			}
			holder.detailsLabel.setText(details);
		}

		// thumbnail or document icon
		showThumbnail(holder.thumbnailImageView, file);

		// set onclick
		holder.cellView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (clientFileListener != null) {
					clientFileListener.didSelectClientFile(file);
				}
			}
		});

		return cell;
	}

	/**
	 * Shows the file's thumbnail from the cache, or starts loading it. The image view's tag holds
	 * the URL it should show, so a recycled cell ignores a load that finishes for its old file.
	 */
	private void showThumbnail(ImageView imageView, IFile file) {

		String url = file.thumbnailURL;
		if (url == null || url.length() == 0) {
			url = file.fileURL;
		}

		if (!file.isImage || url == null || url.length() == 0) {
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.documents);
			return;
		}

		imageView.setTag(url);
		Bitmap cached = thumbnailCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		imageView.setImageDrawable(null);
		int maxSize = (int) UITools.convertDpToPixel(isGrid ? 120 : 60, context);
		new ThumbnailLoadTask(imageView, url, maxSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads one thumbnail in the background and shows it if the image view still wants that URL.
	 */
	private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private WeakReference<ImageView> imageViewReference;
		private String url;
		private int maxSize;

		ThumbnailLoadTask(ImageView imageView, String url, int maxSize) {
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.url = url;
			this.maxSize = maxSize;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap(url, maxSize);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			thumbnailCache.put(url, bitmap);

			ImageView imageView = imageViewReference.get();
			if (imageView != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Downloads an image and decodes it no larger than needed for maxSize pixels on its shorter
	 * side. Runs on the calling thread, so call it off the main thread. Returns null on failure.
	 */
	static Bitmap downloadBitmap(String url, int maxSize) {

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e("ERROR", "Response code: " + code + " for " + url);
				return null;
			}

			// read it all, so it can be decoded twice (bounds, then pixels)
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			is.close();
			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			int sampleSize = 1;
			if (maxSize > 0) {
				while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
					sampleSize *= 2;
				}
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);

		} catch (Exception e) {
			Log.e("ERROR", "Error whilst loading image: " + e.getMessage(), e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
