/*
 * onCreate opens the database handler and loads the user whose token goes with each upload.
 * onStartCommand starts one upload chain, guarded by the mSvcRun flag. Each doWork step checks the
 * network, asks the database for the next person with a pending photo, and posts the id, token and
 * file. The response callbacks either save the server path and call doWork again, or hand off to
 * sleepOnError, which waits and retries until the failure count reaches MAX_RETRY. The flag, the
 * failure count and the notification builder are shared by the main thread, the HTTP callbacks and
 * the retry threads.
 */
package org.zendevo.Latreia.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.zendevo.Latreia.R;
import org.zendevo.Latreia.db.DBHandler;
import org.zendevo.Latreia.model.Person;
import org.zendevo.Latreia.model.User;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that uploads pending person photos one at a time, chaining the next upload from
 * each success. It stops when nothing is left, when the device is offline, when a photo file is
 * missing, or after MAX_RETRY failures.
 */
public class PhotoUploadService extends Service {
	private NotificationManager mNM;
	private User mUser;
	private NotificationCompat.Builder mBuilder;
	private DBHandler dbHandler;
	/**
	 * Counts failures over this instance's life, and a success does not reset it, so the fifth
	 * failure overall stops the service.
	 */
	private int mCurrentTry = 0;
	private static final int MAX_RETRY = 5;
	/**
	 * Milliseconds, given to AsyncHttpClient.setTimeout.
	 */
	private static final int MAX_SOCKET_TIMEOUT = 40000;
	/**
	 * The resource id serves as the notification id, so notify and cancel refer to the same
	 * notification.
	 */
	private static final int NOTIFICATION = R.string.photouploadnotification;
	public static final String BROADCAST_ACTION = "org.gloria.anak.service.photoupload";
	/**
	 * Read by the callbacks and the retry thread; once it is false, they stop the chain.
	 */
	private boolean mSvcRun = false;
	private static final String TAG = "PhotoUploadService";

	/**
	 * Synchronized because the main thread, HTTP callbacks and retry threads all read or write the
	 * flag.
	 */
	private synchronized void setRunEnabled(boolean enabled) {
		this.mSvcRun = enabled;
	}

	private synchronized boolean isRunning() {
		return this.mSvcRun;
	}

	// is connected to network or not
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A connection that is still being set up counts as connected.
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}

	@Override
	public void onCreate() {
		this.setupNotification();
		this.dbHandler = new DBHandler(this);
		// Loaded once per instance; every upload in this run uses this token.
		this.mUser = this.dbHandler.getUser();
	}

	private void setupNotification() {
		this.mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.mBuilder = new NotificationCompat.Builder(this);
		this.mBuilder.setContentTitle("Uploading Photo");
		this.mBuilder.setSmallIcon(R.drawable.ic_launcher);
	}

	@Override
	public void onDestroy() {
		this.mNM.cancel(PhotoUploadService.NOTIFICATION);
		this.setRunEnabled(false);
		Log.d(PhotoUploadService.TAG, "Receiving stop command");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(PhotoUploadService.TAG, "Received start id " + startId + ": "
				+ intent);
		// Repeat start commands while a chain runs only log, since each doWork step queries the
		// database again.
		if (!this.isRunning()) {
			this.setRunEnabled(true);
			this.doWork();
			Log.i(PhotoUploadService.TAG,
					"Service just started, no previous instance running");
		}
		// The system may recreate the service after killing it; the intent is then null, which the
		// log line above prints as "null".
		return START_STICKY;
	}

	private void doWork() {
		if (!this.isConnected()) {
			this.stopSelf();
			this.setRunEnabled(false);
			Log.e(PhotoUploadService.TAG, "No internet connection.");
		} else {
			// Queried again at each step, so photos added during the run are picked up.
			final Person person = this.dbHandler.getPersonWithPhotoToBeUploaded();
			if (person != null) {
				this.mBuilder.setContentText(person.getName());

				RequestParams req = new RequestParams();
				req.put("id", person.getId());
				req.put("token", this.mUser.getToken());

				File file = new File(person.getPhoto_local_path());

				try {
					// A missing file stops the whole service instead of skipping that person.
					req.put("files", file);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					this.stopSelf();
					this.setRunEnabled(false);
					return;
				}

				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(PhotoUploadService.MAX_SOCKET_TIMEOUT);

				// Indeterminate until onProgress reports the first bytes.
				this.mBuilder.setProgress(0, 0, true);
				this.mNM.notify(PhotoUploadService.NOTIFICATION,
						this.mBuilder.build());

				client.post(getString(R.string.default_url)
						+ "/api/people/addphoto", req,
						new AsyncHttpResponseHandler() {
							@Override
							public void onProgress(int bytesWritten,
									int totalSize) {
								super.onProgress(bytesWritten, totalSize);

								// The float cast avoids integer division: 512 of 2048 bytes gives
								// 0.25, so 25, where int division would give 0.
								int progress = (int) (((float) bytesWritten / totalSize) * 100);
								PhotoUploadService.this.mBuilder
										.setProgress(100, progress, false);
								PhotoUploadService.this.mNM.notify(
										PhotoUploadService.NOTIFICATION,
										PhotoUploadService.this.mBuilder
												.build());
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] response) {
								try {
									String JSONStr = new String(response,
											"UTF-8");
									JSONObject responseJSON = new JSONObject(JSONStr);
									// A status other than 1 means the server rejected the upload,
									// even with an HTTP success code.
									if (responseJSON.getInt("status") == 1) { // if success
										String serverThPhoto = responseJSON.getJSONObject("data").getString("server_th_path");
										// Clearing the local path and saving the thumbnail path
										// records that the photo is on the server.
										person.setPhoto_local_path("");
										person.setServer_th_path(serverThPhoto);
										
										PhotoUploadService.this.dbHandler.updatePerson(person);
										
										// successful, call doWork() again
										if (PhotoUploadService.this.isRunning()) {
											PhotoUploadService.this.doWork();
										}
									} else { // upload rejected by server
										// The retry is scheduled before the notification is
										// cancelled; the next doWork shows it again.
										if (PhotoUploadService.this.isRunning()) {
											PhotoUploadService.this.sleepOnError();	
										}
										PhotoUploadService.this.mNM
												.cancel(PhotoUploadService.NOTIFICATION);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
									// A body that is not valid JSON, or lacks status, data or
									// server_th_path, counts as a failure and is retried.
									if (PhotoUploadService.this.isRunning()) {
										PhotoUploadService.this.sleepOnError();
									}
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] errorResponse,
									Throwable e) {
								Log.e(PhotoUploadService.TAG,
										"Error: " + e.toString());
								// Network errors and non-success HTTP codes arrive here and share
								// the retry path.
								if (PhotoUploadService.this.isRunning()) {
									PhotoUploadService.this.sleepOnError();
								}
							}
						});
			} else {
				this.stopSelf();
				this.setRunEnabled(false);
				Log.d(PhotoUploadService.TAG, "No more photos to be uploaded");
			}
		}
	}

	// used when error happen, sleep for 10 seconds and try again
	public void sleepOnError() {
		// doWork runs on this new thread after the wait, not on the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If the sleep is interrupted, the code still goes on to the retry check.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A service stopped or destroyed meanwhile does no more work.
				if (!PhotoUploadService.this.isRunning()) {
					return;
				}
				// The fifth failure makes the count 5, which is not below MAX_RETRY, so the
				// service stops.
				PhotoUploadService.this.mCurrentTry += 1;

				if (PhotoUploadService.this.mCurrentTry < PhotoUploadService.MAX_RETRY) {
					PhotoUploadService.this.doWork();
				} else {
					PhotoUploadService.this.stopSelf();
					PhotoUploadService.this.setRunEnabled(false);
					Log.i(PhotoUploadService.TAG,
							"Error has reached 5. Killing service.");
				}
			}
		});
			
		thread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}
}
