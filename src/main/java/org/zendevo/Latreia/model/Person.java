/*
 * Holds one person's record: contact details, registry data, photo paths and flags for attendance
 * and sync. Each constructor fills a different subset of fields, and the rest keep their
 * initializers (empty strings, gender -1, sync 1) or stay null. getJSONObj turns the record into
 * nested JSON with a phone object and a one-entry ministries array, adding the caller's ministry
 * name and today's date. getBirthday turns the stored yyyy-MM-dd date into a month-and-day string
 * for display.
 */
package org.zendevo.Latreia.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zendevo.Latreia.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person implements Serializable {

	/**
	 * Fixed so that serialized Person objects stay readable as long as field changes stay
	 * compatible.
	 */
	private static final long serialVersionUID = -5435670920302756945L;
	/**
	 * Only the name-and-icon constructor replaces this default.
	 */
	private int icon = R.drawable.anak; // ini icon untuk attendance
	private String name = "";
	private double value=0;
	
	/**
	 * Public, so callers may set it directly or through setChecked; both reach the same field.
	 */
	public boolean checked;
	private String date_of_birth;
	private String home_phone;
	private String id;
	private String position;
	private String section;
	private String noReg;
	private String ministryId; // relation ministry id
	private String region;
	private String school = "";
	private String server_th_path;
	private String gsm_phone = "";
	private String city = "";
	private String address = "";
	/**
	 * Stays -1 unless the contact constructor or setGender sets it; getJSONObj sends it as a
	 * number.
	 */
	private int gender = -1;
	
	/**
	 * After a successful upload, PhotoUploadService sets this to "" and stores server_th_path
	 * instead.
	 */
	private String photo_local_path = "";
	
	/**
	 * No constructor sets this, so every new Person starts at 1 until setSync is called.
	 */
	private int sync = 1;
	
	/**
	 * Only the name-and-icon constructor sets this, to false, which is also the default for a
	 * boolean field.
	 */
	public boolean attSynced;


	/**
	 * JSON keys for getJSONObj; TAG_ID and TAG_NAME serve both the person and its ministry entry.
	 */
	public final static String TAG_ID = "_id";
	public final static String TAG_NAME = "name";
	public final static String TAG_DATE_BIRTH = "date_of_birth";
	public final static String TAG_PHONE = "phone";
	public final static String TAG_PROFILE_PHOTO = "profile_photo";
	public final static String TAG_PHOTO_TH_URL = "server_th_path";
	public final static String TAG_PHOTO_TH_LOCAL = "photo_local_path";
	public final static String TAG_MINISTRIES = "ministries";
	public final static String TAG_START_DATE="start_date";
	public final static String TAG_NO_REG = "no_reg";
	public final static String TAG_POSITION = "position";
	public final static String TAG_SECTION = "section";
	public final static String TAG_REGION = "region";
	public final static String TAG_SCHOOL = "school";
	public final static String TAG_ADDRESS = "address";
	public final static String TAG_CITY = "city";
	public final static String TAG_GSM = "gsm";
	public final static String TAG_HOME = "home";
	public final static String TAG_GENDER = "gender";
	public final static String TAG_SYNC = "sync";
	
	public Person(String name, int icon) {
		this.setName(name);
		this.setIcon(icon);
		this.attSynced = false;
	}
	
	/**
	 * Fills contact fields; noReg, position, server_th_path and ministryId stay null and school
	 * stays "".
	 */
	public Person(String id, int gender, String name, String date_of_birth, String home_phone, String gsm, String address, String region, String city, String photo_local_path, String section) {
		this.setGender(gender);
		this.setId(id);
		this.setName(name);
		this.setDate_of_birth(date_of_birth);
		this.setHome_phone(home_phone);
		this.setGsm_phone(gsm);
		this.setAddress(address);
		this.setRegion(region);
		this.setCity(city);
		this.setPhoto_local_path(photo_local_path);
		this.setSection(section);
	}
	
	/**
	 * Fills registry fields; gsm_phone, city and address stay "", photo_local_path stays "" and
	 * gender stays -1.
	 */
	public Person(String id, String noReg, String name, String position, String section, String date_of_birth, String home_phone, String region, String server_th_path, String school, String ministryId) {
		this.setId(id);
		this.setNoReg(noReg);
		this.setName(name);
		this.setPosition(position);
		this.setDate_of_birth(date_of_birth);
		this.setSchool(school);
		this.setRegion(region);
		this.setHome_phone(home_phone);
		this.setServer_th_path(server_th_path);
		this.setSection(section);
		this.setMinistryId(ministryId);
	}
	
	/**
	 * Builds a new object on each call, and ministryName is not stored on the Person. org.json's
	 * put drops a key whose value is null, so a field that was never set, such as id, is left out.
	 * On JSONException the stack trace is printed and the partly filled object is returned.
	 */
	public JSONObject getJSONObj(String ministryName) {
		JSONObject personJSONObj = new JSONObject();
		JSONObject phoneJSONObj = new JSONObject();
		JSONArray ministryArJSONArr = new JSONArray();
		JSONObject ministryJSONObj = new JSONObject();
		try {
			personJSONObj.put(TAG_ID, this.getId());
			personJSONObj.put(TAG_NAME, this.getName());
			personJSONObj.put(TAG_DATE_BIRTH, this.getDate_of_birth());
			personJSONObj.put(TAG_ADDRESS, this.getAddress());
			personJSONObj.put(TAG_CITY, this.getCity());
			personJSONObj.put(TAG_REGION, this.getRegion());
			personJSONObj.put(TAG_SCHOOL, this.getSchool());
			personJSONObj.put(TAG_GENDER, this.getGender());
			
			// The two numbers go in a nested "phone" object, not at the top level.
			phoneJSONObj.put(TAG_GSM, this.getGsm_phone());
			phoneJSONObj.put(TAG_HOME, this.getHome_phone());
			personJSONObj.put(TAG_PHONE, phoneJSONObj);
			
			// The ministries array holds exactly one entry, and its position is always "Member".
			ministryJSONObj.put(TAG_NAME, ministryName);
			ministryJSONObj.put(TAG_POSITION, "Member");
			ministryJSONObj.put(TAG_ID, this.getMinistryId()); // ministry id, not section id
			// start_date is the day of the call, yyyy-MM-dd in the default time zone, so calls on
			// different days give different values.
			SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd"); 
			ministryJSONObj.put(TAG_START_DATE, dbFormat.format(new Date()));
			ministryJSONObj.put(TAG_SECTION, this.getSection());
			
			ministryArJSONArr.put(ministryJSONObj);
			personJSONObj.put(TAG_MINISTRIES, ministryArJSONArr);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		return personJSONObj;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getHome_phone() {
		return home_phone;
	}

	public void setHome_phone(String home_phone) {
		this.home_phone = home_phone;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getDate_of_birth() {
		return date_of_birth;
	}
	
	/**
	 * Turns a yyyy-MM-dd birth date into "MMMM d", for example "2001-03-07" becomes "March 7" in
	 * the default locale. Empty input, or a date in another form, gives "". A null date_of_birth
	 * throws at isEmpty.
	 */
	public String getBirthday() {
		String birthday = "";
		if (!date_of_birth.isEmpty()) {
			// Parsing is lenient and reads only the leading date, so "2001-02-30" gives "March 2"
			// and "2001-03-07T10:00" still gives "March 7".
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd"); 
			Date dateObj = null;
			try {
				dateObj = curFormater.parse(date_of_birth);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// If parsing failed, dateObj is still null here and "" is returned.
			SimpleDateFormat postFormater = new SimpleDateFormat("MMMM d"); 
			if (dateObj != null) {
				birthday = postFormater.format(dateObj);
			}
		}
		
		return birthday;
	}

	public void setDate_of_birth(String date_of_birth) {
		this.date_of_birth = date_of_birth;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getNoReg() {
		return noReg;
	}

	public void setNoReg(String noReg) {
		this.noReg = noReg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServer_th_path() {
		return server_th_path;
	}

	public void setServer_th_path(String server_th_path) {
		this.server_th_path = server_th_path;
	}

	public String getPhoto_local_path() {
		return photo_local_path;
	}

	public void setPhoto_local_path(String photo_local_path) {
		this.photo_local_path = photo_local_path;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isAttSynced() {
		return attSynced;
	}

	public void setAttSynced(boolean attSynced) {
		this.attSynced = attSynced;
	}
	
	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public String getMinistryId() {
		return ministryId;
	}

	public void setMinistryId(String ministryId) {
		this.ministryId = ministryId;
	}

	public String getGsm_phone() {
		return gsm_phone;
	}

	public void setGsm_phone(String gsm_phone) {
		this.gsm_phone = gsm_phone;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

}
