package org.zendevo.Latreia.model;

/**
 * One attendance row: a person at a ministry's meeting on a date, with its sync state (0 pending,
 * 1 uploaded, -1 marked for deletion).
 */
public class Attendance {
	private String person_id;
	private String date;
	private int sync;
	private String ministryId;
	private String ministryName;

	public Attendance(String person_id, String date, int sync, String ministryId, String ministryName) {
		this.person_id = person_id;
		this.date = date;
		this.sync = sync;
		this.ministryId = ministryId;
		this.ministryName = ministryName;
	}

	public String getPerson_id() {
		return person_id;
	}

	public String getDate() {
		return date;
	}

	public int getSync() {
		return sync;
	}

	/**
	 * Only sync can change after construction, so a stored row can be re-marked as uploaded or
	 * deleted without rebuilding it.
	 */
	public void setSync(int sync) {
		this.sync = sync;
	}

	public String getMinistryId() {
		return ministryId;
	}

	public String getMinistryName() {
		return ministryName;
	}
}
