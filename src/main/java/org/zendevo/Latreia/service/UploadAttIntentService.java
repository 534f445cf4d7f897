/*
 * Pushes locally pending people and attendance records to a server, or asks the server to delete a
 * list of dates, and then always starts PhotoUploadService. The static starters queue an intent
 * that carries the root URL, and onHandleIntent picks the work by the intent's action. An upload
 * sends people first and sends attendance only if every person went through. Progress goes out as
 * broadcasts with a status of 0 (started), 1 (finished) or -1 (HTTP failure). Local rows are
 * marked synced or deleted only when the server replies with status 1.
 */
package org.zendevo.Latreia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zendevo.Latreia.R;
import org.zendevo.Latreia.controller.LoginActivity;
import org.zendevo.Latreia.db.DBHandler;
import org.zendevo.Latreia.model.Attendance;
import org.zendevo.Latreia.model.Person;
import org.zendevo.Latreia.model.User;
import org.zendevo.Latreia.net.HttpHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAttIntentService extends IntentService {
    /**
     * Besides naming the upload request, this string is the action of every status broadcast,
     * including those sent while deleting.
     */
    public static final String ACTION_UPLOAD = "org.gloria.anak.service.action.upload";
    public static final String ACTION_DELETE = "org.gloria.anak.service.action.delete";

    private static final String TAG = "UploadAttIntentService";

    /**
     * A new intent is built for each handled request before any updateBroadcast call, so "status"
     * and "message" are simply overwritten on each send.
     */
    private Intent broadcastIntent;
    private DBHandler dbHandler;
    private String rootURL;

    /**
     * The URL is stored under the key from the pref_default_url string resource; onHandleIntent
     * reads it back with the same key.
     */
    public static void startUpload(Context context, String url) {
        Intent intent = new Intent(context, UploadAttIntentService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(context.getString(R.string.pref_default_url), url);
        context.startService(intent);
    }
    public static void startDelete(Context context, String url) {
        Intent intent = new Intent(context, UploadAttIntentService.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(context.getString(R.string.pref_default_url), url);
        context.startService(intent);
    }

    /**
     * IntentService handles queued intents one at a time on a single worker thread, so the
     * per-request fields are not shared between concurrent requests.
     */
    public UploadAttIntentService() {
        super("UploadAttIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips all work, but control still reaches the PhotoUploadService start
        // below.
        if (intent != null) {
            broadcastIntent = new Intent(ACTION_UPLOAD);
            final String action = intent.getAction();
            dbHandler = new DBHandler(this);

            if(ACTION_UPLOAD.equals(action)) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    rootURL = extras.getString(getString(R.string.pref_default_url));
                    // Attendance runs only when uploadStudent returns true. For example, when
                    // offline uploadStudent broadcasts 1 and returns false, so uploadAttendance is
                    // never called.
                    if(uploadStudent(rootURL + "/api/people")) {
                        uploadAttendance(rootURL + getString(R.string.update_attendance));
                    }
                }
                else {
                    Log.e(TAG, "Cannot find root URL");
                }
            }
            else if(ACTION_DELETE.equals(action)) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    rootURL = extras.getString(getString(R.string.pref_default_url));
                    // The delete endpoint path comes from a string resource appended to the root
                    // URL, like the attendance path.
                    delete(rootURL + getString(R.string.delete_ministry_date));
                }
                else {
                    Log.e(TAG, "Cannot find root URL");
                }
            }
        }
        // This runs after every intent, whether it succeeded, failed, was offline or was null.
        startService(new Intent(this, PhotoUploadService.class));
    }

    /**
     * Listeners read "status" (0 started, 1 done, -1 HTTP error) and "message", which is empty
     * except for the HTTP error text.
     */
    private void updateBroadcast(int status, String message) {
        broadcastIntent.putExtra("status", status);
        broadcastIntent.putExtra("message", message);
        sendBroadcast(broadcastIntent);
    }

    private void delete(String url) {
        if(!LoginActivity.isConnected(this)) {
            Log.e(TAG, "Not connected to internet");
            updateBroadcast(1, "");
        }
        else {
            // If no dates are pending, the method broadcasts 1 and makes no network call.
            List<String> dateList = dbHandler.getDateToBeDeleted();
            if (dateList.size() == 0) {
                updateBroadcast(1, "");
            } else {
                // For two pending dates the body becomes
                // {"dateList":[{"ministry":name,"date":d1},{"ministry":name,"date":d2}]}, where
                // name comes from the komisi_name resource.
                JSONArray dateArray = new JSONArray();
                for (String date : dateList) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("ministry", getString(R.string.komisi_name));
                        object.put("date", date);

                        dateArray.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject dateJSON = new JSONObject();
                try {
                    dateJSON.put("dateList", dateArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpHandler httpHandler = new HttpHandler();
                User user = dbHandler.getUser();
                String result = null;
                try {
                    // The request is a POST carrying the stored user's token. Any IOException ends
                    // the method after a -1 broadcast, and no dates are deleted locally.
                    result = httpHandler.makeServiceCall(url, HttpHandler.POST, dateJSON.toString(), user.getToken(), null, getString(R.string.komisi_name));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, getString(R.string.error_http_response));
                    updateBroadcast(-1, getString(R.string.error_http_response));
                    return;
                }
                try {
                    // Any status other than 1, or a reply that isn't valid JSON, leaves every date
                    // in the local table so the next run sends them again.
                    JSONObject responseJSON = new JSONObject(result);
                    int status = responseJSON.getInt("status");
                    if (status == 1) {
                        for (String date : dateList) {
                            dbHandler.deleteDate_(date);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // As in uploadAttendance, listeners get status 1 whatever the reply was.
                updateBroadcast(1, "");
            }
        }
    }
    /**
     * Returns true only when the device is online and each pending person gets status 1, or when
     * nothing is pending. It stops at the first failure. For three pending people whose second
     * reply is status 0, the first is saved with sync 1, the third stays pending, 1 is broadcast
     * and false is returned.
     */
    private boolean uploadStudent(String url) {
        // This 0 announces the start of the upload; uploadAttendance sends its own 0 next, so
        // listeners may see two starts in one run.
        updateBroadcast(0, "");
        if(!LoginActivity.isConnected(this)) {
            Log.e(TAG, "Not connected to internet");
            updateBroadcast(1, "");
        }
        else {
            User user = dbHandler.getUser();
            List<Person> pList = dbHandler.getPersonToBeUploaded();
            if (pList.size() != 0) {
                for (Person p : pList) {
                    // Each person is sent in its own POST, so a run makes as many requests as
                    // there are pending people.
                    JSONObject pJSON = p.getJSONObj(getString(R.string.komisi_name));
                    HttpHandler httpHandler = new HttpHandler();
                    String result = null;
                    try {
                        result = httpHandler.makeServiceCall(url, HttpHandler.POST, pJSON.toString(), user.getToken(), null, getString(R.string.komisi_name));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, getString(R.string.error_http_response));
                        // Only an I/O failure broadcasts -1; a status 0 reply or a malformed reply
                        // broadcasts 1, as uploadAttendance does, and returns false.
                        updateBroadcast(-1, getString(R.string.error_http_response));
                        return false;
                    }
                    try {
                        JSONObject responseJSON = new JSONObject(result);
                        int status = responseJSON.getInt("status");
                        if (status == 1) {
                            // Marking the person synced right after its own reply means a later
                            // failure doesn't resend the people already accepted.
                            p.setSync(1);
                            dbHandler.updatePerson(p);
                        } else {
                            Log.e(TAG, "Failed adding person, return with status 0");
                            updateBroadcast(1, "");
                            return false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Failed adding person, json response error");
                        updateBroadcast(1, "");
                        return false;
                    }
                }
            }
            else { //nothing to be uploaded
                return true;
            }
            return true;
        }
        return false;
    }

    private void uploadAttendance(String url) {
        updateBroadcast(0, "");
        if(!LoginActivity.isConnected(this)) {
            Log.e(TAG, "Not connected to internet");
            updateBroadcast(1, "");
        }
        else {
            // All pending attendance goes in one batched POST, unlike people.
            List<Attendance> attendances = dbHandler.getAttendanceToBeUploaded();
            if (attendances.size() == 0) {
                updateBroadcast(1, "");
            } else { // there are attendances to be uploaded
                JSONArray attList = new JSONArray();
                for (Attendance att : attendances) {
                    JSONObject object = new JSONObject();
                    try {
                        // Each record's current sync value is sent with it; after a successful
                        // reply the value also decides whether the row is deleted or marked synced
                        // locally.
                        object.put("_id", att.getPerson_id());
                        object.put("ministries_id", att.getMinistryId());
                        object.put("ministries_name", att.getMinistryName());
                        object.put("date", att.getDate());
                        object.put("sync", att.getSync());
                        attList.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject attendance = new JSONObject();
                try {
                    attendance.put("attendance", attList);
                    // "mname" carries the same komisi_name resource that is passed as the last
                    // argument of makeServiceCall.
                    attendance.put("mname", getString(R.string.komisi_name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpHandler httpHandler = new HttpHandler();
                User user = dbHandler.getUser();
                String result = null;
                try {
                    result = httpHandler.makeServiceCall(url, HttpHandler.POST, attendance.toString(), user.getToken(), null, getString(R.string.komisi_name));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, getString(R.string.error_http_response));
                    updateBroadcast(-1, getString(R.string.error_http_response));
                    return;
                }
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    int status = responseJSON.getInt("status");
                    // Rows whose sync is -1 are removed locally and the rest are set to 1. A non-1
                    // status or bad JSON leaves every row pending, though 1 is still broadcast.
                    if (status == 1) {
                        for (Attendance att : attendances) {
                            if (att.getSync() == -1) {
                                dbHandler._deleteAttendance(att);
                            } else {
                                att.setSync(1);
                                dbHandler.updateAttendance(att);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateBroadcast(1, "");
            }
        }
    }
}
