/*
 * Robolectric tests of DBHandler, one area per test: meeting dates, attendance, people and the
 * signed-in user. Each test adds rows, then checks the return codes. It also checks the sync marks
 * that decide what is pending upload or deletion, and what the list and count queries return.
 */
package org.zendevo.Latreia.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendevo.Latreia.model.Attendance;
import org.zendevo.Latreia.model.Person;
import org.zendevo.Latreia.model.User;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
	private final DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());

	/**
	 * Builds an unsaved person with the given id, name, section and sync mark. The second field is
	 * "R" plus the id, and every other field is fixed.
	 */
	static Person person(String id, String name, String section, int sync) {
		Person p = new Person(id, "R" + id, name, "Member", section, "2015-03-07", "021555", "West", "", "SD 1", "m1");
		p.setSync(sync);
		return p;
	}

	@Test
	public void meetingDates() {
		// A new date gives 1 and a repeat gives -1. The unparsable "not a date" never appears in
		// getDateList. That list holds formatted dates with the newest first, so 8 March comes
		// before 1 March.
		assertEquals(1, db.addDate("2026-03-01"));
		assertEquals(-1, db.addDate("2026-03-01"));
		db.addDate("2026-03-08");
		db.addDate("not a date");
		assertEquals(Arrays.asList("Sunday, 8 March 2026", "Sunday, 1 March 2026"), db.getDateList());
		// updateDate returns the number of rows changed: 1 for a stored date, 0 for one never
		// added.
		assertEquals(1, db.updateDate("2026-03-01", 1));
		assertEquals(0, db.updateDate("2026-03-15", 1));

		// deleteDate only marks the date: it drops out of the list but shows up in
		// getDateToBeDeleted. deleteDate_ removes a marked date for good. The 8 March line shows
		// that it leaves an unmarked date listed.
		db.deleteDate("2026-03-01");
		assertEquals(Collections.singletonList("Sunday, 8 March 2026"), db.getDateList());
		assertEquals(Collections.singletonList("2026-03-01"), db.getDateToBeDeleted());
		db.deleteDate_("2026-03-08");
		db.deleteDate_("2026-03-01");
		assertEquals(Collections.emptyList(), db.getDateToBeDeleted());
		assertEquals(Collections.singletonList("Sunday, 8 March 2026"), db.getDateList());
	}

	@Test
	public void attendance() {
		Person p = person("7", "Ana", "Kecil", 1);
		db.addAttendance(p, "2026-03-01");
		assertEquals(-1, db.addAttendance(p, "2026-03-01"));
		// didAttend gives two flags: whether a row exists and whether its sync is 1.
		// addAttendance(Person, date) stores sync 0 even though this person is at 1, while an
		// Attendance object keeps its own sync.
		assertArrayEquals(new boolean[] {true, false}, db.didAttend(p, "2026-03-01"));
		db.addAttendance(new Attendance("7", "2026-03-08", 1, "m1", "Kecil"));
		assertArrayEquals(new boolean[] {true, true}, db.didAttend(new Attendance("7", "2026-03-08", 0, "m1", "Kecil")));
		// Only the 1 March row, still at sync 0, is pending upload.
		assertEquals(1, db.getAttendanceToBeUploaded().size());

		db.updateAttendance(p, "2026-03-01", 1);
		assertEquals(0, db.getAttendanceToBeUploaded().size());
		db.updateAttendance(new Attendance("7", "2026-03-08", 0, "m1", "Kecil"));
		// updateAttendance with an Attendance takes its sync, so the 8 March row goes back to 0.
		assertArrayEquals(new boolean[] {true, false}, db.didAttend(p, "2026-03-08"));

		// Deleting marks the row with sync -1 and does not remove it. didAttend and
		// getAttendanceList stop seeing it, but it stays pending until _deleteAttendance removes
		// it.
		db.deleteAttendance(p, "2026-03-01");
		assertArrayEquals(new boolean[] {false, false}, db.didAttend(p, "2026-03-01"));
		assertEquals(-1, db.getAttendanceToBeUploaded().get(0).getSync());
		assertEquals(0, db.getAttendanceList(p, "2026-03-01").size());
		db._deleteAttendance(db.getAttendanceToBeUploaded().get(0));
		assertEquals(1, db.getAttendanceList(p, "2026-03-08").size());
		assertEquals("2026-03-08", db.getAttendanceList(p, "2026-03-08").get(0).getDate());
	}

	@Test
	public void people() {
		db.addPerson(person("1", "Budi", "Kecil", 0));
		// A second add with id 1 does not overwrite the first, so Budi stays.
		db.addPerson(person("1", "Other", "Besar", 1));
		Person withPhoto = person("2", "Ana", "Besar", 1);
		withPhoto.setPhoto_local_path("/tmp/ana.jpg");
		db.addPerson(withPhoto);
		db.addPerson(person("3", "Citra", "Kecil", 1));
		assertEquals("Budi", db.getPerson("1").getName());
		assertNull(db.getPerson("9"));
		assertEquals(3, db.getPersonCount());
		// Only Citra has both this birth date and this name, so the count is 1.
		assertEquals(1, db.getPersonCount("2015-03-07", "Citra"));
		assertEquals("Budi", db.getPersons("Kecil").get(0).getName());
		// getPersons filters by the section passed, and null gives everyone.
		assertEquals(3, db.getPersons(null).size());
		// Only person 1 is at sync 0. Person 2 is the one returned with a photo to upload.
		assertEquals("1", db.getPersonToBeUploaded().get(0).getId());
		assertEquals("2", db.getPersonWithPhotoToBeUploaded().getId());

		Person changed = db.getPerson("3");
		changed.setCity("Bandung");
		assertEquals(1, db.updatePerson(changed));
		assertEquals("Bandung", db.getPerson("3").getCity());
		// Updating an id that was never stored changes 0 rows.
		assertEquals(0, db.updatePerson(person("9", "Nobody", "Kecil", 0)));

		db.deleteAllPerson();
		// deleteAllPerson leaves Ana and Budi, in that order: the one with a local photo and the
		// one at sync 0. Citra is removed.
		assertEquals(Arrays.asList("Ana", "Budi"), Arrays.asList(db.getPersons(null).get(0).getName(), db.getPersons(null).get(1).getName()));
		db.deletePerson(db.getPerson("1"));
		assertEquals(1, db.getPersonCount());
	}

	@Test
	public void signedInUser() {
		// With no user row, getUser gives null.
		assertNull(db.getUser());
		User user = new User();
		user.setUsername("guru");
		user.setPassword("rahasia");
		user.setToken("t1");
		user.setRole(2);
		db.addUser(user);
		assertEquals(2, db.getUser().getRole());
		user.setToken("t2");
		assertEquals(1, db.updateUser(user));
		assertEquals("t2", db.getUser().getToken());
		user.setUsername("stranger");
		// updateUser changes 0 rows once the username differs from the stored one.
		assertEquals(0, db.updateUser(user));
		db.deleteUser(db.getUser());
		assertEquals(0, db.getUserCount());
	}
}
