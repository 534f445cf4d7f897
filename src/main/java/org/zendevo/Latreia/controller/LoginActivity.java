/*
 * Reports whether the device has an active network that is connected or still connecting, asking
 * the system connectivity service.
 */
package org.zendevo.Latreia.controller;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class LoginActivity extends Activity {

	// is connected to network or not
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With no active network the call gives null, which counts as not connected.
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}
}
