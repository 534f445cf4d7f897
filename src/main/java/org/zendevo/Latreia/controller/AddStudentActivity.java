package org.zendevo.Latreia.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class AddStudentActivity extends Activity {
	private static final String TAG = "AddStudentActivity";

	/**
	 * Scales the JPEG at path down, keeping its proportions, to fit maxWidth by maxHeight, and
	 * writes it back to the same path. An image that already fits is left as it is.
	 */
	public static void resizeImage(String path, int maxWidth, int maxHeight) {
		Bitmap photo = BitmapFactory.decodeFile(path);
		// A file that cannot be decoded as an image is also left untouched.
		if (photo == null || (photo.getWidth() <= maxWidth && photo.getHeight() <= maxHeight)) {
			return;
		}
		// The smaller ratio wins so both sides fit: 2700 by 2000 into 1350 by 1350 gives scale
		// 0.5, so 1350 by 1000.
		float scale = Math.min((float) maxWidth / photo.getWidth(), (float) maxHeight / photo.getHeight());
		Bitmap resized = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale),
				Math.round(photo.getHeight() * scale), true);
		try {
			FileOutputStream out = new FileOutputStream(path);
			resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + path, e);
		}
	}
}
