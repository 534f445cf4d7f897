/*
 * Shows the stored details of one person, looked up by the "_id" intent extra, and lets the user
 * replace that person's photo with a camera shot. onCreate restores the id and any pending photo
 * path, sets up the shared ImageLoader and the root URL preference, and then fills the views.
 * takePhoto creates a unique file in the app's external files directory and starts the camera with
 * that file as its output. onActivityResult then processes the file on a worker thread, saves it
 * as the person's local photo in the database and shows a thumbnail on the UI thread. A
 * synchronized in-progress flag stops takePhoto from starting a new capture while a finished one
 * is still being saved.
 */
package org.zendevo.Latreia.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zendevo.Latreia.R;
import org.zendevo.Latreia.db.DBHandler;
import org.zendevo.Latreia.model.Person;

public class ViewPersonActivity extends Activity {
	private static final String TAG = "ViewPersonActivity";
	private DBHandler mDBHandler;
	private Person person;
	/**
	 * Starts empty, so initUI looks up the id "" when the intent carries no extras.
	 */
	private String _id = "";
	private String mCurrentPhotoPath;
	private Boolean mPhotoSavingInProgress = false;
	private String rootURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_person);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("");

		// Get the person id from the intent or the saved state
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				_id = extras.getString("_id");
			}
		} else {
			// On recreation the id and the pending capture's path come back from the saved state.
			_id = (String) savedInstanceState.getSerializable("_id");
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()			
				.showImageOnLoading(R.drawable.anak)
				.showImageForEmptyUri(R.drawable.anak)
				.showImageOnFail(R.drawable.anak)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)				
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(options)				
				.build();
		// The global ImageLoader singleton must be configured here, before initUI calls
		// displayImage on it.
		ImageLoader.getInstance().init(config);
		
		setupPreferences();
		mDBHandler = new DBHandler(this);
		initUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved with putSerializable, so onCreate reads it back with getSerializable and a String
		// cast.
		outState.putSerializable("_id", _id);
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	private void setupPreferences() {
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences("KomisiAnakPref", 0);
		rootURL = settings.getString(getString(R.string.pref_default_url),"");
		// A missing or empty stored URL is replaced by the bundled default, which is written back
		// with a synchronous commit so later reads find it.
		if (rootURL.isEmpty()){
		    SharedPreferences.Editor editor = settings.edit();
			editor.putString(getString(R.string.pref_default_url),getString(R.string.default_url));
			editor.commit();
			rootURL = getString(R.string.default_url);
		}
	}

	private void initUI() {
		person = mDBHandler.getPerson(_id);
		if (person != null) {
			ImageView profilePhoto = findViewById(R.id.childImageView);
			TextView nameTextView = findViewById(R.id.nameTextView);
			TextView birthdayTextView = findViewById(R.id.birthdayTextView);
			TextView homePhoneTextView = findViewById(R.id.homePhoneTextView);
			TextView gsmTextView = findViewById(R.id.gsmTextView);
			TextView addressTextView = findViewById(R.id.addressTextView);
			TextView regionTextView = findViewById(R.id.regionTextView);
			TextView cityTextView = findViewById(R.id.cityTextView);

			// Photo priority is the server thumbnail first, then the local file, then the person's
			// icon resource. The server path is appended to rootURL as is, with no separator added
			// between them.
			if (person.getServer_th_path() != null && !person.getServer_th_path().isEmpty()) {
				ImageLoader.getInstance().displayImage(rootURL + person.getServer_th_path(), profilePhoto);
			} else if (person.getPhoto_local_path() != null && !person.getPhoto_local_path().isEmpty()){
				//Set photo
				Bitmap photoBitmap = BitmapFactory.decodeFile(person.getPhoto_local_path());
				profilePhoto.setImageBitmap(photoBitmap);
			} else {
				profilePhoto.setImageResource(person.getIcon());
			}
			nameTextView.setText(person.getName());
			
			// Each empty text field is shown as "-". The isEmpty calls need these getters to
			// return non-null strings.
			if (person.getBirthday().isEmpty())
				birthdayTextView.setText("-");
			else
				birthdayTextView.setText(person.getBirthday());
			
			if (person.getGsm_phone().isEmpty())
				gsmTextView.setText("-");
			else
				gsmTextView.setText(person.getGsm_phone());
			
			if (person.getHome_phone().isEmpty())
				homePhoneTextView.setText("-");
			else
				homePhoneTextView.setText(person.getHome_phone());
			
			if (person.getAddress().isEmpty())
				addressTextView.setText("-");
			else
				addressTextView.setText(person.getAddress());
			
			if (person.getCity().isEmpty())
				cityTextView.setText("-");
			else
				cityTextView.setText(person.getCity());
			
			if (person.getRegion().isEmpty())
				regionTextView.setText("-");
			else
				regionTextView.setText(person.getRegion());
		}
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG" + "KAnak_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(null);

		File image = File.createTempFile(
				imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
				);

		// The path is kept in a field, and in the saved state, because the camera returns it only
		// through EXTRA_OUTPUT, which onActivityResult then reads from here.
		mCurrentPhotoPath = image.getAbsolutePath();
		Log.d(TAG,"Current Path: "+ mCurrentPhotoPath);
		return image;
	}

	public void takePhoto(View view) {
		if (!getmPhotoSavingInProgress()){
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photoFile = null;
			// resolveActivity returns null when no app can handle the capture intent, and the tap
			// then does nothing.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
					ex.printStackTrace();
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, 
							Uri.fromFile(photoFile));
					// Request code 0x01 is the value onActivityResult checks for.
					startActivityForResult(takePictureIntent, 0x01);
				}
			}
		}
	}
	public synchronized Boolean getmPhotoSavingInProgress() {
		return mPhotoSavingInProgress;
	}

	public synchronized void setmPhotoSavingInProgress(
			Boolean mPhotoSavingInProgress) {
		this.mPhotoSavingInProgress = mPhotoSavingInProgress;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed captures are ignored, so the displayed photo and the database stay
		// unchanged.
		if (requestCode == 0x01 && resultCode == RESULT_OK) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					setmPhotoSavingInProgress(true);
					// The path comes from createImageFile, or from the saved state if the activity
					// was recreated while the camera was open.
					if ((mCurrentPhotoPath != null) && (!mCurrentPhotoPath.isEmpty())) {
						//Resize the photo
						AddStudentActivity.resizeImage(mCurrentPhotoPath, 
								1350, 
								1000);
						Log.i(TAG,"Save photo to "+ mCurrentPhotoPath);
						// The server thumbnail path is cleared so that initUI prefers the new
						// local file the next time the person is shown.
						if (person != null ){
							//Update person in database
							new Thread(new Runnable() {
								@Override
								public void run() {
									person.setServer_th_path("");
									person.setPhoto_local_path(mCurrentPhotoPath);
									mDBHandler.updatePerson(person);
								}

							}).start();	
						}
					}
					// Views may only be touched on the UI thread, so the thumbnail is posted
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView photoImageView = findViewById(R.id.childImageView);
							showPhoto(mCurrentPhotoPath, photoImageView);
						}
					});
					setmPhotoSavingInProgress(false);
				}
			}).start();	

		}
	}

	private void showPhoto(String currentPhotoPath, ImageView childImageView) {
		Bitmap imageBitmap = BitmapFactory.decodeFile(currentPhotoPath);
		// extractThumbnail scales and centre-crops the decoded image to 100 by 130 pixels before
		// it is shown.
		imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, 100,130);
		childImageView.setImageBitmap(imageBitmap);
	}
}
