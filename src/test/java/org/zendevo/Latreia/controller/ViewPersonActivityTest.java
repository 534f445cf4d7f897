/*
 * Robolectric tests for the person screen. Each test stores person 7 through DBHandler, opens
 * ViewPersonActivity with that id in the "_id" extra, and reads its text views and photo view. One
 * test checks that every field is shown again after a recreate. It also checks that a birth date
 * not in yyyy-MM-dd form reads "-". The other test plays both the camera app and the media
 * provider. It checks that a cancelled capture changes nothing, and that a photo delivered after
 * the activity was recreated is shrunk in place, stored as the local path and shown cropped.
 */
package org.zendevo.Latreia.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.zendevo.Latreia.R;
import org.zendevo.Latreia.db.DBHandler;
import org.zendevo.Latreia.model.Person;

@RunWith(RobolectricTestRunner.class)
public class ViewPersonActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHandler db = new DBHandler(app);

	/**
	 * Stores person 7 with the given server thumbnail path, city and address. It then runs the
	 * activity through setup (create up to visible) with that id. The first test passes "" and
	 * expects a drawn icon in place of a photo.
	 */
	private ActivityController<ViewPersonActivity> view(String serverPath) {
		Person p = new Person("7", "R7", "Ana", "Member", "Kecil", "2015-03-07", "021555", "West", serverPath, "SD 1", "m1");
		p.setCity("Bandung");
		p.setAddress("Jl. Mawar 3");
		db.addPerson(p);
		return Robolectric.buildActivity(ViewPersonActivity.class, new Intent(app, ViewPersonActivity.class).putExtra("_id", "7")).setup();
	}

	/** The bitmap the view shows, or null while it shows none. */
	public static Bitmap shown(ImageView view) {
		// A drawable of any other type counts as showing none.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsPersonAgainAfterRecreate() {
		// recreate() destroys and rebuilds the activity as on a configuration change, so the
		// checks below read a new instance that has to load person 7 again.
		ActivityController<ViewPersonActivity> controller = view("").recreate();
		Activity activity = controller.get();

		assertEquals("Ana", text(activity, R.id.nameTextView));
		// The stored 2015-03-07 is shown as month and day only, with no year.
		assertEquals("March 7", text(activity, R.id.birthdayTextView));
		assertEquals("021555", text(activity, R.id.homePhoneTextView));
		assertEquals("-", text(activity, R.id.gsmTextView));
		assertEquals("Jl. Mawar 3", text(activity, R.id.addressTextView));
		assertEquals("Bandung", text(activity, R.id.cityTextView));
		assertEquals("West", text(activity, R.id.regionTextView));
		Bitmap icon = shown((ImageView) activity.findViewById(R.id.childImageView));
		// With no photo, the view shows a drawn icon, and its centre pixel must be exactly
		// rgb(230, 140, 40).
		assertEquals(Color.rgb(230, 140, 40), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

		Person p = db.getPerson("7");
		// A d/M/y date in place of yyyy-MM-dd must not break the screen: after the next recreate
		// the birthday reads "-".
		p.setDate_of_birth("07/03/2015");
		db.updatePerson(p);
		assertEquals("-", text(controller.recreate().get(), R.id.birthdayTextView));
	}

	@Test
	public void capturedPhotoReplacesTheOldOne() throws Exception {
		// The device's camera and media provider, played by the test.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// Implicit activity intents only match filters that carry CATEGORY_DEFAULT, so without
		// this line the capture intent would find no camera.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
		// Registers MediaProvider under the MediaStore authority, so media calls from the activity
		// reach it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");

		ActivityController<ViewPersonActivity> controller = view("/photos/7.jpg");
		Activity activity = controller.get();
		ImageView photo = (ImageView) activity.findViewById(R.id.childImageView);
		// The first click starts a capture for result, which the test answers with RESULT_CANCELED
		// and no data.
		photo.performClick();
		IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		// Idling the main looper runs whatever the result handler posted before the checks read
		// the view and the store.
		shadowOf(Looper.getMainLooper()).idle();
		// After the cancel, the shown image stays 96 pixels wide, and both stored paths keep their
		// old values.
		assertEquals(96, shown(photo).getWidth());
		assertEquals("/photos/7.jpg", db.getPerson("7").getServer_th_path());
		assertEquals("", db.getPerson("7").getPhoto_local_path());

		photo.performClick();
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		// The capture intent must carry a file Uri in EXTRA_OUTPUT, and the test writes the shot
		// to that file itself.
		File file = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The shot is 2700 by 2000. The checks below expect it halved in place to 1350 by 1000,
		// which keeps the 1.35 ratio.
		Bitmap shot = Bitmap.createBitmap(2700, 2000, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera app is in front long enough for the system to recreate this activity.
		activity = controller.recreate().get();
		photo = (ImageView) activity.findViewById(R.id.childImageView);
		// The result goes to the recreated instance, not the one that started the capture, so the
		// pending capture must outlive the recreate.
		shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		// Polls up to 200 rounds of 50 ms, about 10 seconds. It stops once the view shows a
		// 100-pixel-wide image and the local path is stored. Each round idles the main looper so
		// that posted work runs.
		for (int i = 0; i < 200 && (shown(photo).getWidth() != 100 || db.getPerson("7").getPhoto_local_path().isEmpty()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Bitmap stored = BitmapFactory.decodeFile(file.getPath());
		assertEquals(1350, stored.getWidth());
		assertEquals(1000, stored.getHeight());
		// The local path now names the captured file, and the server thumbnail path is emptied.
		assertEquals(file.getPath(), db.getPerson("7").getPhoto_local_path());
		assertEquals("", db.getPerson("7").getServer_th_path());
		// The thumbnail of the new photo, cropped to 100 by 130.
		assertEquals(130, shown(photo).getHeight());
	}

	/** The device's media provider: a scan answers with the file's own Uri. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Every method name gets the same answer: arg is read as a file path and returned as a
		 * file Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Query, type, insert, delete and update do nothing: they give null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
