package misadex.ira.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import misadex.ira.music.api.VKApi;

/**
 * Web sign-in (OAuth implicit flow) in a WebView. The redirect to <oauth_url>/blank.html carries
 * the token: the result is RESULT_OK with "access_token" and "user_id". An error or the user's
 * back gives RESULT_CANCELED with an empty Intent: an answer, not a failed start, so the login
 * screen stays. The intent extra "messages" asks for the messages right as well.
 */
public class VKLoginActivity extends Activity {
	private String redirectUrl;
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(LocaleController.getInstance().getString("login_web", R.string.login_web));
		// Set before anything loads, so every way out that never reaches a valid token already
		// carries this result.
		setResult(RESULT_CANCELED, new Intent());
		String oauthUrl = AppSettings.getInstance().getStringValue("oauth_url", VKApi.OAUTH_URL);
		redirectUrl = oauthUrl + "/blank.html";

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return checkUrl(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Checked here as well because shouldOverrideUrlLoading is not called for every
				// navigation. The done flag keeps the result from being set twice.
				if (!checkUrl(url)) super.onPageStarted(view, url, favicon);
			}
		});
		setContentView(webView);

		boolean messages = getIntent().getBooleanExtra("messages", false);
		// response_type=token makes the token come back in the URL fragment, which checkUrl reads.
		webView.loadUrl(oauthUrl + "/authorize?client_id=" + VKApi.CLIENT_ID
				+ "&scope=" + Uri.encode(VKApi.getScope(messages))
				+ "&redirect_uri=" + Uri.encode(redirectUrl)
				+ "&display=mobile&response_type=token&v=" + VKApi.API_VERSION);
	}

	/**
	 * True when the URL is the redirect; then the result is set and the screen closes.
	 */
	private boolean checkUrl(String url) {
		// Only the redirect URL followed by "#" counts. Any other URL loads normally.
		if (url == null || !url.startsWith(redirectUrl + "#")) return false;
		if (done) return true;
		done = true;
		// The fragment has the form of a query: access_token=…&expires_in=0&user_id=…
		Uri answer = Uri.parse("http://localhost/?" + url.substring(redirectUrl.length() + 1));
		String token = answer.getQueryParameter("access_token");
		String userId = answer.getQueryParameter("user_id");
		// A missing token or user id, or a user id that is not a number, keeps the RESULT_CANCELED
		// set in onCreate.
		if (token != null && userId != null) {
			try {
				setResult(RESULT_OK, new Intent().putExtra("access_token", token)
						.putExtra("user_id", Integer.parseInt(userId)));
			} catch (NumberFormatException ignored) {
			}
		}
		finish();
		return true;
	}
}
