package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Crashlytics Answers analytics service, which is not served here: it only logs
 * the events.
 */
public class Answers {
	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logSearch(SearchEvent event) {
		Log.i("Answers", "search: " + event.query);
	}
}
