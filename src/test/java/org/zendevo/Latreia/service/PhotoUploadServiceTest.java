/*
 * Robolectric tests of PhotoUploadService against StubServer on port 8080, with a user holding
 * token t1 added before each test. personWithPhoto writes a small red JPEG and stores a person who
 * points at it. The service is started once and polled until it stops itself. The first test
 * checks that both files arrive byte for byte, that the record swaps its local path for the server
 * thumbnail path, that a notification is posted, and that the person screen then downloads the
 * thumbnail and shows it. The second test checks that the service stops at once and sends nothing
 * when no photo is pending or its file is gone.
 */
package org.zendevo.Latreia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.zendevo.Latreia.R;
import org.zendevo.Latreia.controller.ViewPersonActivity;
import org.zendevo.Latreia.controller.ViewPersonActivityTest;
import org.zendevo.Latreia.db.DBHandler;
import org.zendevo.Latreia.model.Person;
import org.zendevo.Latreia.model.User;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHandler db = new DBHandler(app);
	private StubServer server;

	@Before
	public void signIn() throws Exception {
		server = new StubServer(8080);
		server.start();
		User user = new User();
		user.setUsername("guru");
		user.setToken("t1");
		db.addUser(user);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The file is saved as id.jpg in the app's files folder. Its width differs per person, 40 for
	 * person 21 and 50 for person 22, so the shown image can be told apart; the height is always
	 * 30.
	 */
	private File personWithPhoto(String id, int width) throws Exception {
		File file = new File(app.getFilesDir(), id + ".jpg");
		Bitmap photo = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Person p = new Person(id, "R" + id, "Child " + id, "Member", "Kecil", "2015-03-07", "021555", "West", "", "SD 1", "m1");
		p.setPhoto_local_path(file.getPath());
		db.addPerson(p);
		return file;
	}

	@Test
	public void uploadsEachPhotoAndViewShowsTheThumbnail() throws Exception {
		File first = personWithPhoto("21", 40);
		File second = personWithPhoto("22", 50);

		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<PhotoUploadService> controller = Robolectric.buildService(PhotoUploadService.class).create().startCommand(0, 1);
		// Up to 200 rounds of 50 ms, about 10 seconds. Each round sleeps and then idles the main
		// looper until the service has called stopSelf.
		for (int i = 0; i < 200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The raw bytes are compared, so the server must receive each file unchanged.
		assertArrayEquals(Files.readAllBytes(first.toPath()), server.photos.get("21"));
		assertArrayEquals(Files.readAllBytes(second.toPath()), server.photos.get("22"));
		// Only person 22's record is checked: it now names /photos/22.jpg, and its local path is
		// emptied.
		assertEquals("/photos/22.jpg", db.getPerson("22").getServer_th_path());
		assertEquals("", db.getPerson("22").getPhoto_local_path());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(R.string.photouploadnotification));

		// Person 21 no longer has a local file, so the shown image must come from the server. The
		// loop waits until the 40-pixel-wide original is shown.
		ViewPersonActivity view = Robolectric.buildActivity(ViewPersonActivity.class, new Intent(app, ViewPersonActivity.class).putExtra("_id", "21")).setup().get();
		ImageView photo = (ImageView) view.findViewById(R.id.childImageView);
		for (int i = 0; i < 200 && ViewPersonActivityTest.shown(photo).getWidth() != 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(40, ViewPersonActivityTest.shown(photo).getWidth());
		// The server log must show /photos/21.jpg served at exactly the length of the uploaded
		// file.
		assertTrue(server.log.contains("GET /photos/21.jpg: served " + first.length() + " bytes"));
	}

	@Test
	public void stopsAtOnceWithNothingPendingOrTheFileGone() throws Exception {
		ServiceController<PhotoUploadService> controller = Robolectric.buildService(PhotoUploadService.class).create().startCommand(0, 1);
		// With no photo pending, the service has already stopped by the end of startCommand, with
		// no wait.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// The person points at a file that is deleted before the service starts. The service still
		// stops at once, and the empty log shows that no request reached the server.
		personWithPhoto("23", 40).delete();
		controller = Robolectric.buildService(PhotoUploadService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(server.log.isEmpty());
	}
}
