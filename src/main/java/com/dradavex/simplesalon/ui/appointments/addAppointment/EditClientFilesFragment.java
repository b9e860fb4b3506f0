package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.FileUploader;
import com.dradavex.simplesalon.api.FileUploaderListener;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IFile;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.thirdParty.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a client's image files as a grid or a list, with pull-to-refresh on both. A photo from the
 * camera or gallery is uploaded in two steps: first a signed upload request, then the upload
 * itself in didReturnSignedUploadRequest.
 */
public class EditClientFilesFragment extends CameraBaseFragment implements ClientFileListener, FileUploaderListener {

	// keys
	public static String kClientFileName = "kClientFileName";
	public static String kClientFileURL = "kClientFileURL";
	public static String kClientFileIsImage = "kClientFileIsImage";

	// listviews (and headers) and the main layout
	private PullToRefreshListView filesListView;
	private PullToRefreshGridView filesGridView;
	private LinearLayout mainLayout;
	private Button headerModeButton;

	// the client we are viewing, and the visit ID if provided
	protected IClient client;
	protected String visitID = null;
	
	// images
	private List<IFile> imageFiles = new ArrayList<IFile>();
	private List<IFile> otherFiles = new ArrayList<IFile>();
	private Bitmap selectedUploadImage;
	
	// adapter and ui state
	private boolean isListPullDownRefresh;
	private boolean isGridPullDownRefresh;
	private EditClientFilesAdapter filesListAdapter = null;
	private EditClientFilesAdapter filesGridAdapter = null;
	/**
	 * Grid is the starting mode. Only the view matching this flag is attached to mainLayout, by
	 * updateViewMode.
	 */
	private boolean isGridMode = true; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.edit_client_files_fragment, container, false);
		
		this.getActivity().setTitle("Files/Images");
		
		// grab the elements
		filesListView = rootView.findViewById(R.id.files_list);
		filesListAdapter = new EditClientFilesAdapter(getContext(), R.layout.edit_client_file_cell, R.layout.edit_client_file_header, false);
		filesListAdapter.clientFileListener = this;
	    filesListView.setAdapter(filesListAdapter);
	    
	    // grab the grid 
	    filesGridView = rootView.findViewById(R.id.files_grid);
		filesGridAdapter = new EditClientFilesAdapter(getContext(), R.layout.edit_client_file_grid_cell, R.layout.edit_client_file_header, true);
		filesGridAdapter.clientFileListener = this;
	    filesGridView.setAdapter(filesGridAdapter);
	    
	    // set up the pull down to refresh for list view
	    filesListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The flag records which view started the refresh, so the callback stops only that
				// view's indicator. Passing false skips the full-screen spinner.
				isListPullDownRefresh =true;
				loadFiles(false);
			}
		});
	    
	    // set up the pull down to refresh for grid view
	    filesGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				isGridPullDownRefresh = true;
				loadFiles(false);
			}
		});
		
	    // grab the main layout
		mainLayout = rootView.findViewById(R.id.client_files_layout);
		
		// hydrate the header view and grab the button on the header to toggle modes
		FrameLayout headerView = rootView.findViewById(R.id.file_header_cell);
		headerModeButton = headerView.findViewById(R.id.grid_list_button);
		headerModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleViewMode();
			}
		});
		
		// remove all from the layout
		mainLayout.removeView(filesListView);
		mainLayout.removeView(filesGridView);
		updateViewMode();
		
		// finish setup
		super.commonInitView(rootView, inflater);
		
		return rootView;
	}
	
    public void onStart() {
        super.onStart();

        // attempt to load activity arguments if the client is null
        if (client == null) {
        	loadActivityArguments();
        }
        
        // we should now have a client
        if (client != null) {
        	// load the files
        	loadFiles(true);
        }
        
    }
    
	/**
	 * Any failure is swallowed and client stays null, so onStart skips loading.
	 */
	private void loadActivityArguments() {
	    try {
			Bundle extra = this.getArguments();
			if (extra != null) {
				client = extra
					.getParcelable("client");
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Kicks off the api call to load the files
	 * @param isFirstLoad Whether the loading spinner should be shown
	 */
	protected void loadFiles(boolean isFirstLoad) {
		
		if (isFirstLoad) {
			updateFragmentSpinner(true, "Loading client files ...");
		}
		
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		// Needs client to be non-null. visitID may be null.
		api.getClientFileMetaData(getActivity(), this, client.CompanyID, visitID, client.ClientID, false);
	}
	
	/**
	 * Call this when new data is set to refresh the list
	 */
	public void refresh() {
		// clear out old adapter data
		filesListAdapter.clear();
		filesGridAdapter.clear();
		
		// add each file
		for (IFile file : imageFiles) {
			filesListAdapter.addItem(file);
			filesGridAdapter.addItem(file);
		}
		
		// reload data
		filesListAdapter.notifyDataSetChanged();
		filesGridAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates the ui to the current view mode
	 */
	private void updateViewMode() {
		
		// swap out the correct ui elements based on the view state
		if (isGridMode) {
			// 1. set the button to a list (format selected)
			headerModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list));
			// 2. remove the list view
			mainLayout.removeView(filesListView);
			// 3. show the grid
			mainLayout.addView(filesGridView);
		} else {
			// 1. set the button to a document (format selected)
			headerModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.documents));
			// 2. remove the grid view 
			mainLayout.removeView(filesGridView);
			// 3. show the list view 
			mainLayout.addView(filesListView);
			}
	}
	
	@Override
	protected int getRightMenuID() {
		return R.menu.generic_right_add_menu;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
		switch (item.getItemId()) {
		
    		case R.id.action_add_generic:
    			addFile();
    			break;
		}

		// Handled or not, the item still goes on to the superclass.
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Toggles the view mode
	 */
	private void toggleViewMode() {
		// invert view
		isGridMode = !isGridMode;
		
		// update view
		updateViewMode();
	}
	
	/**
	 * Handles adding a new file
	 */
	private void addFile() {
		
		// Item order matters: the click handler treats index 0 as the camera and any other index
		// as the gallery.
		CharSequence items[] = new CharSequence[] {"Take Photo", "Choose From Gallery"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	if (which == 0) {
					// user selected take photo
					showCamera();
		    	} else {
		    		Intent chooseImageIntent = new Intent();
                    chooseImageIntent.setType("image/*");
                    chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
					// Started from the activity, so the result reaches the activity rather than
					// this fragment. It comes back here through didSelectGalleryImageData.
					getActivity().startActivityForResult(
                            Intent.createChooser(chooseImageIntent, "Select Picture"), Constants.RETURN_VALUE_CHOOSE_IMAGE);
		    	}
		    }
		});

		builder.show();
	}
	
	@Override
	protected void processTakenImage(Bitmap image) {
		
		updateFragmentSpinner(true, "Uploading ...");
		String clientNamespace = "clientID" + client.ClientID;
		
		// name based on client ID if not visit ID, or name based on visit ID if not
		final String urlParams = "file=" + ((visitID == null) ? (clientNamespace + "_visitID0.jpg") : (clientNamespace + "_visitID" + visitID + ".jpg"));
		
		// keep the image for the upload once the signature returns
		selectedUploadImage = image;
		
		// The signature request is started from a background task, not from the calling thread.
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		    	api.getGoogleUploadSignature(getActivity(), EditClientFilesFragment.this, urlParams, 
		    			client.CompanyID, visitID, client.ClientID);
			}
			
		});
	}
	
	/**
	 * Called from the parent activity if a user selects an image from the gallery
	 * @param returnedImageIntent The intent returned by the image chooser
	 */
	public void didSelectGalleryImageData(Intent returnedImageIntent) {
		  
		if (returnedImageIntent == null) {
			showMessage("Select Image", "There was an unexpected problem selecting your image. Please try again.");
			return;
		}
		
		try {
			// load an image from the file selected
	    	InputStream imageStream = getContext().getContentResolver().openInputStream(returnedImageIntent.getData());
	    	// BitmapFactory.decodeStream returns null if the data cannot be decoded.
	    	Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
	    	imageStream.close();
	    	
	    	// Solution to picture rotation in Android.
	    	Bitmap bitmap = rotateBitmap(selectedImage, -90, false); 
	    	
	    	// process it like we would with the camera
	    	processTakenImage(bitmap);
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	showMessage("Select Image", "There was an unexpected problem selecting your image. Please try again.");
	    }  
	}
	
	@Override
	public void didSelectClientFile(IFile file) {
		
		// construct intent, add extra
    	Intent fileIntent = new Intent(getActivity(), EditClientViewFileActivity.class);
 
    	fileIntent.putExtra(kClientFileName, file.title);
    	fileIntent.putExtra(kClientFileURL, file.fileURL);
    	fileIntent.putExtra(kClientFileIsImage, file.isImage);

    	// navigate
    	startActivity(fileIntent);
	}

	// client file listener call backs
	@Override
	public void didReturnClientFileMetaData(List<IFile> imageFiles, List<IFile> nonImageFiles) {
		
		// hide loading spinner
		updateFragmentSpinner(false, "");
		
		// stop any pull down refresh actions
		if (isListPullDownRefresh) {
			isListPullDownRefresh = false;
			filesListView.onRefreshComplete();
		}
		if (isGridPullDownRefresh) {
			isGridPullDownRefresh = false;
			filesGridView.onRefreshComplete();
		}
		
		// empty array list, add all read files
		this.imageFiles.clear();
		this.imageFiles.addAll(imageFiles);
		
		// empty array list, add all read files
		this.otherFiles.clear();
		this.otherFiles.addAll(nonImageFiles);
		
		refresh();	
	}

	// file uploader delegate callbacks
	@Override
	public void didReturnSignedUploadRequest(String signature, String apiKey, String timestamp, String signedURL) {
		// create an uploader
		FileUploader uploader = new FileUploader();
		uploader.listener = this;
		
		// Sends the bitmap kept by processTakenImage to the signed URL. Completion arrives in
		// didUploadFile or didFailUploadFile.
		uploader.uploadClientImage(getContext(), signedURL, selectedUploadImage);
	}
	
	@Override
	public void didFailWithError() {
		
		// Clear the refresh state even on failure, or the indicator keeps spinning and the flag
		// stays set.
		if (isListPullDownRefresh) {
			isListPullDownRefresh = false;
			filesListView.onRefreshComplete();
		}
		if (isGridPullDownRefresh) {
			isGridPullDownRefresh = false;
			filesGridView.onRefreshComplete();
		}
		
		updateFragmentSpinner(false, "");
		showMessage("Error", "There was an unexpected problem loading client files.");
	}

	@Override
	public void didUploadFile() {
		updateFragmentSpinner(false, "");
		// The list is not reloaded after an upload, so the new file only appears after a manual
		// pull-to-refresh.
		showMessage("Upload Success", "Please allow about 10 seconds for the image to process. Pull down on the screen to refresh and check.");
	}

	@Override
	public void didFailUploadFile() {
		updateFragmentSpinner(false, "");
		showMessage("Error", "There was an unexpected problem uploading your image. Please try again.");
	}

}
