package com.crashlytics.android.answers;

/**
 * Stand-in for the Crashlytics Answers search event: it holds the query that Answers logs.
 */
public class SearchEvent {
	String query;

	public SearchEvent putQuery(String query) {
		this.query = query;
		return this;
	}
}
