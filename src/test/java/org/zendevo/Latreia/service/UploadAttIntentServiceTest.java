/*
 * Robolectric tests of UploadAttIntentService against StubServer on port 8080. Each test seeds the
 * store and calls startUpload or startDelete with the server's base URL. runQueuedIntent then
 * hands the queued intent to the service, waits until it starts PhotoUploadService and returns the
 * broadcasts sent. The tests check what reached the server and what stays pending. They also check
 * that the last broadcast carries status 1, even when the user has no token.
 */
package org.zendevo.Latreia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendevo.Latreia.db.DBHandler;
import org.zendevo.Latreia.model.Person;
import org.zendevo.Latreia.model.User;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadAttIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHandler db = new DBHandler(app);
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(8080);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Stores a user named guru with the given token; null gives a user without one.
	 */
	private void signIn(String token) {
		User user = new User();
		user.setUsername("guru");
		user.setToken(token);
		db.addUser(user);
	}

	/**
	 * Stores the person at sync 0, so it is pending upload.
	 */
	private Person person(String id, String name) {
		Person p = new Person(id, "R" + id, name, "Member", "Kecil", "2015-03-07", "021555", "West", "", "SD 1", "m1");
		p.setSync(0);
		db.addPerson(p);
		return p;
	}

	/** Hands the queued intent to the service as the host does, and waits for it to finish. */
	private List<Intent> runQueuedIntent() throws InterruptedException {
		// Under Robolectric, starting a service only records the intent, so the test takes it and
		// builds and starts the service from it.
		Intent queued = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UploadAttIntentService.class, queued).create().startCommand(0, 1);
		Intent next = null;
		// Up to 200 rounds of 50 ms, about 10 seconds. The run counts as finished once
		// PhotoUploadService has been started, which peekNextStartedService sees without removing
		// it.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(app).peekNextStartedService();
		}
		assertEquals(PhotoUploadService.class.getName(), next.getComponent().getClassName());
		// Returns every broadcast sent so far, and the tests read the status of the last one.
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void uploadsPeopleThenAttendance() throws Exception {
		signIn("t1");
		Person ana = person("11", "Ana");
		Person budi = person("12", "Budi");
		db.addAttendance(ana, "2026-03-01");
		db.addAttendance(budi, "2026-03-01");
		// Budi's row is marked deleted before the upload. The server ends with only Ana's record,
		// and nothing stays pending locally.
		db.deleteAttendance(budi, "2026-03-01");

		UploadAttIntentService.startUpload(app, "http://localhost:8080");
		List<Intent> broadcasts = runQueuedIntent();

		assertEquals("Ana", server.people.get("11").get("name"));
		assertEquals("Budi", server.people.get("12").get("name"));
		assertEquals(1, server.attendance.size());
		assertEquals("11", server.attendance.get(0).get("_id"));
		assertTrue(db.getPersonToBeUploaded().isEmpty());
		assertTrue(db.getAttendanceToBeUploaded().isEmpty());
		// Ana's row is still listed after the upload, and its second flag shows it at sync 1.
		assertTrue(db.didAttend(ana, "2026-03-01")[1]);
		assertEquals(1, db.getAttendanceList(ana, "2026-03-01").size());
		assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("status", -2));
	}

	@Test
	public void withoutTokenNothingIsMarkedOrSent() throws Exception {
		// The user has no token. No person reaches the server and nothing is marked uploaded. The
		// log holds one line, so exactly one request was sent, and the run still ends with status
		// 1.
		signIn(null);
		Person ana = person("11", "Ana");
		person("12", "Budi");
		db.addAttendance(ana, "2026-03-01");

		UploadAttIntentService.startUpload(app, "http://localhost:8080");
		List<Intent> broadcasts = runQueuedIntent();

		assertTrue(server.people.isEmpty());
		assertEquals(2, db.getPersonToBeUploaded().size());
		assertEquals(1, db.getAttendanceToBeUploaded().size());
		assertEquals(1, server.log.size());
		assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("status", -2));
	}

	@Test
	public void uploadsDeletedDates() throws Exception {
		signIn("t1");
		// The server already holds a 1 March record under ministry name Komisi Anak. StubServer
		// drops it only if the delete request names that same ministry, so an empty list at the
		// end shows the app sent it.
		Map<String, Object> att = new HashMap<>();
		att.put("date", "2026-03-01");
		att.put("mname", "Komisi Anak");
		server.attendance.add(att);
		db.addDate("2026-03-01");
		db.addDate("2026-03-08");
		db.addDate("2026-03-15");
		db.deleteDate("2026-03-01");
		// Two of the three dates are marked for deletion. Afterwards none stays pending, and only
		// 15 March is listed.
		db.deleteDate("2026-03-08");

		UploadAttIntentService.startDelete(app, "http://localhost:8080");
		List<Intent> broadcasts = runQueuedIntent();

		assertTrue(server.attendance.isEmpty());
		assertTrue(db.getDateToBeDeleted().isEmpty());
		assertEquals(1, db.getDateList().size());
		assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("status", -2));
	}
}
