package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the Firebase crash-reporting service, which is not served here: it only logs the
 * reported error.
 */
public class FirebaseCrash {
	public static void report(Throwable error) {
		Log.e("FirebaseCrash", "report", error);
	}
}
