/*
 * Stores the app's users, people, attendance records and calendar dates in a local SQLite
 * database, with one helper that opens and closes a connection inside every method. Date,
 * attendance and person rows carry an integer sync column that drives uploading: 0 marks new rows,
 * and -1 on dates and attendance marks a soft delete that stays queued until a hard delete removes
 * it. The usual order is to mark a row with deleteDate or deleteAttendance, read it back from
 * getDateToBeDeleted or getAttendanceToBeUploaded, and then remove it with deleteDate_ or
 * _deleteAttendance. Readers map SELECT * columns by position, so the CREATE statements fix the
 * index each reader uses.
 */
package org.zendevo.Latreia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.zendevo.Latreia.Util;
import org.zendevo.Latreia.model.Attendance;
import org.zendevo.Latreia.model.Person;
import org.zendevo.Latreia.model.User;

public class DBHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
     * every table, so all local rows are lost, including rows not yet uploaded.
     */
    private static final int DATABASE_VERSION = 17;

    private static final String DATABASE_NAME = "gloria_attendance";

    /**
     * Tables are created by the CREATE_* strings below; onUpgrade names the same four tables
     * literally rather than through these constants.
     */
    private static final String TABLE_DATE = "date";
    private static final String TABLE_PERSON = "person";
    private static final String TABLE_USER = "user";
    private static final String TABLE_ATTENDANCE = "attendance";


    /**
     * The database file is not touched here; it is opened, and created or upgraded, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, or again from onUpgrade after the
     * drops.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_PERSON_TABLE);
        db.execSQL(CREATE_ATTENDANCE_TABLE);
        db.execSQL(CREATE_DATE_TABLE);

    }

    /**
     * Ignores both version numbers and rebuilds from scratch, so every version change discards all
     * stored data rather than migrating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS person");
        db.execSQL("DROP TABLE IF EXISTS attendance");
        db.execSQL("DROP TABLE IF EXISTS date");
        onCreate(db);
    }

    /**
     * username is the primary key, so addUser with an existing username fails without changing the
     * row; role is declared TEXT but getUser reads it with getInt.
     */
    private static final String CREATE_USER_TABLE =
            "CREATE TABLE " + TABLE_USER + "(" +
                    "username TEXT PRIMARY KEY," +
                    "sandi TEXT," +
                    "token TEXT," +
                    "role TEXT" + ")";

    /**
     * Column order fixes the cursor indexes used by every person reader: _id 0 through school 9,
     * photo_local_path 10, ministries__id 11, sync 12, phone_gsm 13, city 14, address 15, gender
     * 16. Inserting or reordering a column shifts those indexes in all four readers.
     */
    private static final String CREATE_PERSON_TABLE = "CREATE TABLE " + TABLE_PERSON + "("
            + "_id TEXT PRIMARY KEY,"
            + "no_reg TEXT," +
            "name TEXT,"
            + "position TEXT," +
            "section TEXT,"
            + "date_of_birth TEXT," +
            "phone_home TEXT," +
            "region TEXT," +
            "server_th_path TEXT," +
            "school TEXT," +
            "photo_local_path TEXT,"
            + "ministries__id TEXT,"
            + "sync INTEGER,"
            + "phone_gsm TEXT,"
            + "city TEXT,"
            + "address TEXT, gender INTEGER " + ")";


    /**
     * Columns are tanggal 0, sandi 1 and sync 2; the date readers take only column 0.
     */
    private static final String CREATE_DATE_TABLE = "CREATE TABLE " + TABLE_DATE + "("
            + " tanggal TEXT PRIMARY KEY,"
            + "sandi TEXT, "
            + "sync INTEGER" + ")";


    /**
     * Column order is person_id 0, date 1, sync 2, ministries__id 3, ministries_name 4, which the
     * Attendance readers rely on. The composite key allows at most one row per person, date and
     * ministry.
     */
    private static final String CREATE_ATTENDANCE_TABLE = "CREATE TABLE " + TABLE_ATTENDANCE + "("
            + "person_id TEXT ,"
            + "date DATE,"
            + "sync INTEGER,"
            + "ministries__id TEXT,"
            + "ministries_name TEXT,"
            + "PRIMARY KEY (person_id,date,ministries__id)" + ")";


    /**
     * Stores the date with sync 0 and returns the new row id, or -1 when insert fails. If the same
     * tanggal is still present, even one marked -1, the insert fails and the old row keeps its
     * status; updateDate can set it again.
     */
    public synchronized long addDate(String tanggal) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("tanggal", tanggal);
        values.put("sync", 0);

        long p = db.insert(TABLE_DATE, null, values);
        db.close();

        return p;
    }

    /**
     * Returns the display strings built by Util.formatDateForCalendarList, not the raw keys, and
     * leaves out rows marked -1. Sorting is by the stored text of tanggal, so it runs newest first
     * only when that text sorts in date order.
     */
    public synchronized List<String> getDateList() {
        List<String> dateList = new ArrayList<String>();

        String selectQuery = "SELECT  * FROM " + TABLE_DATE + " WHERE sync = 0 OR sync = 1" ;
        selectQuery += " ORDER BY tanggal DESC ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);


        if (cursor.moveToFirst()) {
            do {
                String str = Util.formatDateForCalendarList(cursor.getString(0));
                // Any date the formatter turns into an empty string is dropped from the list.
                if (!str.isEmpty()) {
                    dateList.add(str);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return dateList;
    }

    /**
     * Returns raw tanggal values, unformatted, so each one can be passed straight to deleteDate_
     * once the removal has been handled.
     */
    public synchronized List<String> getDateToBeDeleted() {
        List<String> dateList = new ArrayList<String>();

        //------------- HANDLER DELETED DATE --------------------
        String selectQuery = "SELECT  * FROM " + TABLE_DATE + " WHERE sync = -1";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                dateList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return dateList;
    }


    /**
     * Soft delete: the row stays with sync -1, disappears from getDateList, and shows up in
     * getDateToBeDeleted.
     */
    public synchronized void deleteDate(String tanggal) {
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.execSQL("UPDATE " + TABLE_DATE + " SET sync = -1 WHERE tanggal=?",
                new Object[]{String.valueOf(tanggal)});
        db.close();
    }

    /**
     * Hard delete that only removes a row already marked -1; for a date that deleteDate has not
     * marked, this does nothing.
     */
    public synchronized void deleteDate_(String tanggal) {
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.execSQL("DELETE FROM " + TABLE_DATE + " WHERE sync = -1 AND tanggal=?",
                new Object[]{String.valueOf(tanggal)});
        db.close();
    }

    /**
     * Sets the sync status of one date and returns the number of rows changed, 0 when the date is
     * absent. tanggal is rewritten with its own value. Unlike the other date methods this one is
     * not synchronized.
     */
    public int updateDate(String tanggal, int status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("tanggal", tanggal);
        values.put("sync", status);

        assert db != null;
        int m = db.update(TABLE_DATE, values, "tanggal = ?",
                new String[]{tanggal});
        db.close();
        return m;
    }


    /**
     * Records attendance with sync 0, taking the ministry name from the person's section. It
     * returns -1 on a key clash. That includes a row soft-deleted to -1, which didAttend reports
     * as absent, so such a row has to be restored through updateAttendance rather than inserted
     * again.
     */
    public synchronized long addAttendance(Person person, String date) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("person_id", person.getId());
        values.put("date", date);
        values.put("sync", 0);
        values.put("ministries__id", person.getMinistryId());
        values.put("ministries_name", person.getSection());


        long p = db.insert(TABLE_ATTENDANCE, null, values);
        db.close();

        return p;
    }

    /**
     * Inserts the record with the caller's own sync value instead of forcing 0; a clash on person,
     * date and ministry returns -1 as above.
     */
    public synchronized long addAttendance(Attendance att) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("person_id", att.getPerson_id());
        values.put("date", att.getDate());
        values.put("sync", att.getSync());
        values.put("ministries__id", att.getMinistryId());
        values.put("ministries_name", att.getMinistryName());


        long p = db.insert(TABLE_ATTENDANCE, null, values);
        db.close();

        return p;
    }

    /**
     * Returns two flags: index 0 is true when a non-deleted row exists, and index 1 is true only
     * when that row's sync is 1. For example, a row with sync 0 gives {true, false}, and a row
     * with sync -1 gives {false, false}, because the query filters it out. The key allows at most
     * one match.
     */
    public synchronized boolean[] didAttend(Person person, String date) {
        boolean result[] = new boolean[2];
        String countQuery = "SELECT  sync FROM " + TABLE_ATTENDANCE + " WHERE date=?"
                + " AND sync<> -1 AND ministries__id=?"
                + " AND person_id=?";

        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(date),
                String.valueOf(person.getMinistryId()), String.valueOf(person.getId())});
        int num = cursor.getCount();
        if (cursor.moveToFirst()) {
            result[1] = cursor.getInt(0) == 1;
        }

        cursor.close();
        db.close();
        result[0] = (num != 0);
        return result;
    }

    /**
     * Same two flags as the Person overload, but with SELECT * the sync value sits at column 2
     * instead of 0.
     */
    public synchronized boolean[] didAttend(Attendance att) {
        boolean result[] = new boolean[2];
        String countQuery = "SELECT  * FROM " + TABLE_ATTENDANCE + " WHERE date=?"
                + " AND sync<> -1 AND ministries__id=?"
                + " AND person_id=?";

        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(att.getDate()),
                String.valueOf(att.getMinistryId()), String.valueOf(att.getPerson_id())});
        int num = cursor.getCount();
        if (cursor.moveToFirst()) {
            result[1] = cursor.getInt(2) == 1;
        }

        cursor.close();
        db.close();
        result[0] = (num != 0);
        return result;
    }

    /**
     * The WHERE clause covers the whole primary key, so the list holds zero or one record.
     */
    public synchronized List<Attendance> getAttendanceList(Person person, String date) {

        List<Attendance> attList = new ArrayList<Attendance>();

        // Like didAttend, rows marked -1 are left out.
        String selectQuery = "SELECT  * FROM " + TABLE_ATTENDANCE + " WHERE date=?"
                + " AND sync<> -1 AND ministries__id=?"
                + " AND person_id=?";

        selectQuery += " ORDER BY " + "date";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date),
                String.valueOf(person.getMinistryId()), String.valueOf(person.getId())});

        if (cursor.moveToFirst()) {
            do {
                // Constructor arguments follow the table's column order, person_id through
                // ministries_name.
                Attendance att = new Attendance(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
                attList.add(att);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return attList;
    }

    /**
     * Upload queue holding both new rows (sync 0) and soft-deleted rows (sync -1); each
     * Attendance's sync value tells the two apart. Rows with sync 1 never appear here.
     */
    public synchronized ArrayList<Attendance> getAttendanceToBeUploaded() {

        ArrayList<Attendance> attList = new ArrayList<Attendance>();

        String selectQuery = "SELECT  * FROM " + TABLE_ATTENDANCE + " WHERE sync=0 OR sync=-1";


        selectQuery += " ORDER BY " + "date";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Attendance att = new Attendance(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
                attList.add(att);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return attList;
    }

    /**
     * The sync value is concatenated into the SQL as a number, while the three key values are
     * bound as arguments. A record with no stored match changes nothing.
     */
    public synchronized void updateAttendance(Attendance att) {

        SQLiteDatabase db = this.getWritableDatabase();

        assert db != null;
        db.execSQL("UPDATE " + TABLE_ATTENDANCE + " SET sync = " + att.getSync()
                + " WHERE person_id=?"
                + " AND ministries__id=?"
                + " AND date=?",
                new Object[]{String.valueOf(att.getPerson_id()), String.valueOf(att.getMinistryId()),
                        String.valueOf(att.getDate())});
        db.close();
    }

    /**
     * Same keyed update as above, but with the status given explicitly; this is how a row marked
     * -1 can be brought back.
     */
    public synchronized void updateAttendance(Person person, String date, int status) {

        SQLiteDatabase db = this.getWritableDatabase();

        assert db != null;
        db.execSQL("UPDATE " + TABLE_ATTENDANCE + " SET sync = " + status
                + " WHERE person_id=?"
                + " AND ministries__id=?"
                + " AND date=?",
                new Object[]{String.valueOf(person.getId()), String.valueOf(person.getMinistryId()),
                        String.valueOf(date)});
        db.close();
    }

    /**
     * Soft delete: the row stays in the table with sync -1, so getAttendanceToBeUploaded still
     * returns it and didAttend and getAttendanceList no longer see it.
     */
    public synchronized void deleteAttendance(Person person, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.execSQL("UPDATE " + TABLE_ATTENDANCE + " SET sync = -1" +
                " WHERE person_id=?"
                + " AND ministries__id=?"
                + " AND date=?",
                new Object[]{String.valueOf(person.getId()), String.valueOf(person.getMinistryId()),
                        String.valueOf(date)});
        db.close();
    }

    /**
     * Hard delete by key whatever the row's sync value, so a record removed here before upload
     * never reaches getAttendanceToBeUploaded.
     */
    public synchronized void _deleteAttendance(Attendance att) {
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.execSQL("DELETE FROM " + TABLE_ATTENDANCE +
                " WHERE person_id=?"
                + " AND ministries__id=?"
                + " AND date=?",
                new Object[]{String.valueOf(att.getPerson_id()), String.valueOf(att.getMinistryId()),
                        String.valueOf(att.getDate())});
        db.close();
    }


    /**
     * The insert result is ignored, so a duplicate _id fails silently and leaves the stored person
     * unchanged. Like the other person and user methods, this is not synchronized.
     */
    public void addPerson(Person person) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", person.getId());
        values.put("no_reg", person.getNoReg());
        values.put("name", person.getName());
        values.put("position", person.getPosition());
        values.put("section", person.getSection());
        values.put("date_of_birth", person.getDate_of_birth());
        values.put("phone_home", person.getHome_phone());
        values.put("region", person.getRegion());
        values.put("server_th_path", person.getServer_th_path());
        values.put("photo_local_path", person.getPhoto_local_path());
        values.put("school", person.getSchool());
        values.put("city", person.getCity());
        values.put("address", person.getAddress());
        values.put("phone_gsm", person.getGsm_phone());
        values.put("sync", person.getSync());
        values.put("gender", person.getGender());
        values.put("ministries__id", person.getMinistryId());
        db.insert(TABLE_PERSON, null, values);
        db.close();
    }


    /**
     * Overwrites every column, sync included, for the row whose _id matches, and returns the
     * number of rows changed, which is 0 when the person is not stored.
     */
    public int updatePerson(Person person) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", person.getId());
        values.put("no_reg", person.getNoReg());
        values.put("name", person.getName());
        values.put("position", person.getPosition());
        values.put("section", person.getSection());
        values.put("date_of_birth", person.getDate_of_birth());
        values.put("phone_home", person.getHome_phone());
        values.put("region", person.getRegion());
        values.put("server_th_path", person.getServer_th_path());
        values.put("photo_local_path", person.getPhoto_local_path());
        values.put("school", person.getSchool());
        values.put("city", person.getCity());
        values.put("address", person.getAddress());
        values.put("phone_gsm", person.getGsm_phone());
        values.put("sync", person.getSync());
        values.put("gender", person.getGender());
        values.put("ministries__id", person.getMinistryId());
        assert db != null;
        int m = db.update(TABLE_PERSON, values, "_id = ?",
                new String[]{person.getId()});
        db.close();
        return m;
    }


    /**
     * Returns one person at a time, or null when none remain. It picks rows with sync 1 whose
     * photo_local_path is non-empty; a NULL path never matches, because NULL <> '' is not true in
     * SQL.
     */
    public Person getPersonWithPhotoToBeUploaded() {
        SQLiteDatabase db = this.getReadableDatabase();
        Person person = null;

        //----------- HANDLER SYNC ----------
        String selectQuery = "SELECT  * FROM " + TABLE_PERSON + " WHERE photo_local_path <> ''  AND sync = 1 " + " LIMIT 1";
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            // The constructor takes columns 0 to 9 plus column 11 (ministries__id); column 10 and
            // columns 12 to 16 are filled in through setters, in the order given by
            // CREATE_PERSON_TABLE.
            person = new Person(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(11));
            person.setPhoto_local_path(cursor.getString(10));
            person.setSync(cursor.getInt(12));
            person.setGsm_phone(cursor.getString(13));
            person.setCity(cursor.getString(14));
            person.setAddress(cursor.getString(15));
            person.setGender(cursor.getInt(16));
        }

        cursor.close();
        db.close();
        return person;
    }


    /**
     * Collects every person with sync 0 in table order; the result is empty, never null, when
     * nothing is pending.
     */
    public List<Person> getPersonToBeUploaded() {
        List<Person> personList = new ArrayList<Person>();


        //----------- HANDLER SYNC ----------
        String selectQuery = "SELECT  * FROM " + TABLE_PERSON + " WHERE sync=0";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);


        if (cursor.moveToFirst()) {
            do {
                Person person = new Person(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(11));
                person.setPhoto_local_path(cursor.getString(10));
                person.setSync(cursor.getInt(12));
                person.setGsm_phone(cursor.getString(13));
                person.setCity(cursor.getString(14));
                person.setAddress(cursor.getString(15));
                person.setGender(cursor.getInt(16));
                personList.add(person);
            } while (cursor.moveToNext());
        }


        cursor.close();
        db.close();
        return personList;
    }

    /**
     * Returns null when no row has this _id.
     */
    public Person getPerson(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Person person = null;

        String selectQuery = "SELECT  * FROM " + TABLE_PERSON + " WHERE _id=?";
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        if (cursor.moveToFirst()) {
            person = new Person(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(11));
            person.setPhoto_local_path(cursor.getString(10));
            person.setSync(cursor.getInt(12));
            person.setGsm_phone(cursor.getString(13));
            person.setCity(cursor.getString(14));
            person.setAddress(cursor.getString(15));
            person.setGender(cursor.getInt(16));
        }

        cursor.close();
        db.close();
        return person;
    }

    /**
     * Counts rows whose date_of_birth and name both match exactly, comparing the raw strings, so a
     * different date format or letter case counts as a different person.
     */
    public int getPersonCount(String dob, String name) {
        String countQuery = "SELECT  * FROM " + TABLE_PERSON + " WHERE date_of_birth" + "=?" + " AND name=?";

        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(dob), String.valueOf(name)});
        int num = cursor.getCount();
        cursor.close();
        db.close();
        return num;
    }


    /**
     * A null section returns every person; otherwise only exact section matches are returned.
     * Either way the rows are ordered by name, then date_of_birth.
     */
    public List<Person> getPersons(String section) {
        List<Person> personList = new ArrayList<Person>();
        String selectQuery = "SELECT  * FROM " + TABLE_PERSON;
        String[] selectionArgs = null;

        //-----------------------------------------WHERE CLAUSE
        if (section != null) {
            // The section value is bound as an argument rather than concatenated; with no WHERE
            // clause selectionArgs stays null, which rawQuery accepts.
            selectQuery += " WHERE "
                    + "section" + " =?";
            selectionArgs = new String[]{section};
        }
        //-----------------------------------------order
        selectQuery += " ORDER BY " + "name" + ", " + "date_of_birth";

        //-----------------------------------------SELECT FROM
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                Person person = new Person(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(11));
                person.setPhoto_local_path(cursor.getString(10));
                person.setSync(cursor.getInt(12));
                person.setGsm_phone(cursor.getString(13));
                person.setCity(cursor.getString(14));
                person.setAddress(cursor.getString(15));
                person.setGender(cursor.getInt(16));
                personList.add(person);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return personList;
    }

    /**
     * Counts every person row by loading the full cursor and reading getCount.
     */
    public int getPersonCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PERSON;
        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(countQuery, null);
        int num = cursor.getCount();
        cursor.close();
        db.close();
        return num;
    }

    /**
     * Hard delete by _id; attendance rows for that person are left in their own table.
     */
    public void deletePerson(Person person) {
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.delete(TABLE_PERSON, "_id = ?",
                new String[]{person.getId()});
        db.close();
    }

    /**
     * Removes only people with sync 1 and an empty photo_local_path. Rows with sync 0, with a
     * photo still waiting for getPersonWithPhotoToBeUploaded, or with a NULL path all stay.
     */
    public void deleteAllPerson() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PERSON + " WHERE sync = 1 AND photo_local_path = ''");
        db.close();
    }

    /**
     * The password is stored in the sandi column; because username is the primary key, adding a
     * user with an existing username fails silently.
     */
    public void addUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("sandi", user.getPassword());
        values.put("token", user.getToken());
        values.put("role", user.getRole());

        db.insert(TABLE_USER, null, values);
        db.close();
    }

    /**
     * Reads only the first row of the user table and returns null when it is empty; the role,
     * stored as text, is read back as an int.
     */
    public User getUser() {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_USER;

        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        User user = null;
        if (cursor.moveToFirst()) {
            user = new User();
            user.setUsername(cursor.getString(0));
            user.setPassword(cursor.getString(1));
            user.setToken(cursor.getString(2));
            user.setRole(cursor.getInt(3));
        }
        cursor.close();
        db.close();
        return user;
    }

    /**
     * Counts user rows; a result of 0 means getUser would return null.
     */
    public int getUserCount() {
        String countQuery = "SELECT  * FROM " + TABLE_USER;
        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(countQuery, null);
        int num = cursor.getCount();
        cursor.close();
        db.close();
        return num;
    }

    /**
     * Updates the password, token and role of the row matching the username, leaving the username
     * itself unchanged. It returns 0 when no such user exists.
     */
    public int updateUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sandi", user.getPassword());
        values.put("token", user.getToken());
        values.put("role", user.getRole());


        assert db != null;
        int m = db.update(TABLE_USER, values, "username = ?",
                new String[]{user.getUsername()});
        db.close();
        return m;
    }

    /**
     * Removes the matching username row; with no match nothing changes.
     */
    public void deleteUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.delete(TABLE_USER, "username = ?",
                new String[]{user.getUsername()});
        db.close();
    }

}
