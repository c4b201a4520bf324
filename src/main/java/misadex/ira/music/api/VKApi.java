package misadex.ira.music.api;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppSettings;
import misadex.ira.music.Application;
import misadex.ira.music.UI;
import misadex.ira.music.api.models.VKGenre;
import misadex.ira.music.api.models.VKOwner;

/**
 * The VK API client and the stored login. Requests are synchronous (worker threads only); the
 * base addresses are the settings "api_url" and "oauth_url".
 */
public class VKApi {
	public static final String API_VERSION = "5.64";
	private static final String API_URL = "https://api.vk.com";
	public static final String OAUTH_URL = "https://oauth.vk.com";
	/** Placeholder: the app's own VK registration id goes here (the VK stand-in accepts any). */
	public static final int CLIENT_ID = 0;
	/** The app's own name, sent by the downloads (DownloadTask) and the requests here. */
	public static final String USER_AGENT = "misadex.ira.music (Android " + Build.VERSION.RELEASE + ")";
	static final String FIELDS = "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message";

	private static VKApi instance;

	/**
	 * Volatile because worker threads read it while setLogin may replace it.
	 */
	private volatile String token;
	public int userId;
	public VKOwner user;
	public boolean messages;
	/** Authors of posts and comments, from the "profiles" and "groups" of the replies, by owner id. */
	public final Map<Integer, VKOwner> owners = new ConcurrentHashMap<>();
	/** Kept by the application's connectivity receiver; the download thread polls it. */
	public volatile boolean isInternet = true;

	/**
	 * Synchronized so two threads cannot create two instances.
	 */
	public static synchronized VKApi getInstance() {
		if (instance == null) instance = new VKApi();
		return instance;
	}

	private VKApi() {
		AppSettings settings = AppSettings.getInstance();
		token = settings.getStringValue("token", "");
		try {
			// A missing or malformed stored id falls back to 0.
			userId = Integer.parseInt(settings.getStringValue("user_id", "0"));
		} catch (NumberFormatException e) {
			userId = 0;
		}
		messages = settings.getBooleanValue("messages", false);
		// The profile is fetched only with a stored token. Until it arrives, user holds just the
		// id.
		if (isLogin()) {
			user = new VKOwner(userId);
			loadUser(token, userId);
		}
	}

	public boolean isLogin() {
		return !TextUtils.isEmpty(token);
	}

	/**
	 * Stores the login; an empty token logs out. A new login loads the user's profile and photo.
	 */
	public void setLogin(String token, int userId, boolean messages) {
		// An empty or null token logs out, and all three fields are stored in their cleared form.
		if (TextUtils.isEmpty(token)) {
			this.token = "";
			this.userId = 0;
			this.messages = false;
			user = null;
		} else {
			this.token = token;
			this.userId = userId;
			this.messages = messages;
			user = new VKOwner(userId);
		}
		AppSettings settings = AppSettings.getInstance();
		settings.setSetting("token", this.token);
		settings.setSetting("user_id", String.valueOf(this.userId));
		settings.setSetting("messages", this.messages);
		if (isLogin()) loadUser(this.token, this.userId);
	}

	private void loadUser(final String token, final int userId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				VKApiParams params = new VKApiParams("users.get");
				params.put("user_ids", userId);
				params.put("fields", FIELDS);
				JSONArray array = list(params);
				final VKOwner owner;
				try {
					// An empty or failed reply gives [], so getJSONObject(0) throws. The
					// placeholder user then stays.
					owner = VKOwner.parse(array.getJSONObject(0));
				} catch (Throwable e) {
					Log.e("VKApi", "users.get: " + e);
					return;
				}
				// A logout or another login in the meantime wins.
				if (!token.equals(VKApi.this.token)) return;
				user = owner;
				UI.post(new Runnable() {
					@Override
					public void run() {
						AppCenter.getInstance().sendEvent(AppCenter.UPDATE_OWNER);
					}
				});
				if (owner.isPhoto()) {
					Bitmap bitmap = loadBitmap(owner.photoBig);
					// The token is checked again because the photo download may outlast a logout
					// or new login.
					if (bitmap != null && token.equals(VKApi.this.token))
						Application.setCachedProfile(bitmap);
				}
			}
		}).start();
	}

	private static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// A failure takes at most 10 s to connect and 20 s per read, then returns null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			InputStream stream = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			return bitmap;
		} catch (Throwable e) {
			Log.e("VKApi", "photo: " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The response object; a scalar response comes as {"id": value}, and any failure as {}.
	 */
	public JSONObject send(VKApiParams params) {
		Object response = request(params);
		if (response instanceof JSONObject) return (JSONObject) response;
		JSONObject result = new JSONObject();
		try {
			// A null (failed) response leaves {}. Otherwise a scalar such as 1 becomes {"id": 1}.
			if (response != null) result.put("id", response);
		} catch (Throwable ignored) {}
		return result;
	}

	/**
	 * The response's "items", or the response itself when it is an array; [] on failure.
	 */
	public JSONArray list(VKApiParams params) {
		Object response = request(params);
		if (response instanceof JSONArray) return (JSONArray) response;
		if (response instanceof JSONObject) {
			JSONArray items = ((JSONObject) response).optJSONArray("items");
			if (items != null) return items;
		}
		return new JSONArray();
	}

	/**
	 * POSTs the method with its parameters, the token and the API version; the "response" value,
	 * or null on an error reply or a failed request.
	 */
	private Object request(VKApiParams params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.params.entrySet())
				append(body, param.getKey(), param.getValue());
			// The token is added only when logged in, and after the method's own parameters.
			if (isLogin()) append(body, "access_token", token);
			append(body, "v", API_VERSION);
			byte[] data = body.toString().getBytes("UTF-8");

			URL url = new URL(AppSettings.getInstance().getStringValue("api_url", API_URL) + "/method/" + params.method);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// data.length counts UTF-8 bytes, not characters, so the declared length matches what
			// is written.
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			// A status of 400 or more reads the error stream, which may be null. The body is then
			// empty and fails to parse, so the result is null.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			if (in != null) in.close();

			JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
			// An API error gives null, so send returns {} and list returns [].
			if (reply.has("error")) {
				Log.e("VKApi", params.method + ": " + reply.get("error"));
				return null;
			}
			Object response = reply.opt("response");
			if (response instanceof JSONObject) {
				// Every object reply refreshes the shared owners cache. A later reply overwrites
				// the same id.
				for (String key : new String[]{"profiles", "groups"}) {
					JSONArray array = ((JSONObject) response).optJSONArray(key);
					for (int i = 0; array != null && i < array.length(); i++) {
						VKOwner owner = VKOwner.parse(array.getJSONObject(i));
						owners.put(owner.id, owner);
					}
				}
			}
			return response;
		} catch (Throwable e) {
			Log.e("VKApi", params.method + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static void append(StringBuilder body, String key, String value) throws IOException {
		// Parameters after the first are joined with '&'.
		if (body.length() != 0) body.append('&');
		// A null value is sent as an empty string.
		body.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/**
	 * The rights asked for at login; the messages right only when asked.
	 */
	public static String getScope(boolean messages) {
		return "audio,wall,friends,groups,offline" + (messages ? ",messages" : "");
	}

	/**
	 * The official VK app's sign-in; throws when that app is not installed.
	 */
	public Intent createVKIntent(boolean messages) {
		Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
		intent.setPackage("com.vkontakte.android");
		intent.putExtra("client_id", CLIENT_ID);
		intent.putExtra("scope", getScope(messages));
		intent.putExtra("revoke", true);
		intent.putExtra("version", API_VERSION);
		// A null resolveActivity means the VK app is not installed, so the throw signals it.
		if (Application.context.getPackageManager().resolveActivity(intent, 0) == null)
			throw new ActivityNotFoundException("Приложение ВКонтакте не установлено");
		return intent;
	}

	/**
	 * A fresh stream URL of the audio ("" when it cannot be had).
	 */
	public String getNewUrl(int ownerId, int id) {
		VKApiParams params = new VKApiParams("audio.getById");
		// Owner 5 with id 17 is sent as "5_17".
		params.put("audios", ownerId + "_" + id);
		JSONObject audio = list(params).optJSONObject(0);
		return audio != null ? audio.optString("url") : "";
	}

	/**
	 * Shows the audio in the user's status; (0, 0) stops it.
	 */
	public void setBroadcast(int ownerId, int id) {
		final VKApiParams params = new VKApiParams("audio.setBroadcast");
		// An empty value is sent for (0, 0), which stops the broadcast.
		params.put("audio", ownerId == 0 && id == 0 ? "" : ownerId + "_" + id);
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(params);
			}
		}).start();
	}

	/**
	 * Finds recipients whose name contains q among the dialogs and the friends; the list of
	 * VKOwner comes to the listener on the UI thread.
	 */
	public void searchRecipients(final String q, final OnVKApiResult listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The query and the names are lower-cased with the same locale so matching ignores
				// case. An empty q matches every named owner.
				String query = q.toLowerCase(Locale.getDefault());
				ArrayList<VKOwner> owners = new ArrayList<>(VKLists.getInstance().getDialogs());
				for (VKOwner friend : VKLists.getInstance().getFriends(true)) {
					boolean known = false;
					// Friends already among the dialogs are skipped by id. Dialogs come first, in
					// their order.
					for (VKOwner owner : owners) known |= owner.id == friend.id;
					if (!known) owners.add(friend);
				}
				final ArrayList<VKOwner> result = new ArrayList<>();
				for (VKOwner owner : owners) {
					// Owners without a name are never returned.
					if (owner.name != null && owner.name.toLowerCase(Locale.getDefault()).contains(query))
						result.add(owner);
				}
				UI.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(result);
					}
				});
			}
		}).start();
	}

	/**
	 * All genres (id 0, no filter), then VK's audio genres in the catalogue's order. No caller
	 * asks for more than the plain list, so the flag changes nothing.
	 */
	public List<VKGenre> getVkGenres(boolean ignored) {
		// The list is fixed-size, so add or remove on it throws. The order is the display order,
		// not id order: 21 follows 7.
		return Arrays.asList(
				new VKGenre(0, "Все жанры"),
				new VKGenre(1, "Рок"),
				new VKGenre(2, "Поп"),
				new VKGenre(3, "Рэп и хип-хоп"),
				new VKGenre(4, "Easy Listening"),
				new VKGenre(5, "Dance & House"),
				new VKGenre(6, "Инструментальная"),
				new VKGenre(7, "Метал"),
				new VKGenre(21, "Альтернатива"),
				new VKGenre(8, "Дабстеп"),
				new VKGenre(9, "Джаз и блюз"),
				new VKGenre(10, "Drum & Bass"),
				new VKGenre(11, "Транс"),
				new VKGenre(12, "Шансон"),
				new VKGenre(13, "Этническая"),
				new VKGenre(14, "Акустическая"),
				new VKGenre(15, "Регги"),
				new VKGenre(16, "Классическая"),
				new VKGenre(17, "Инди-поп"),
				new VKGenre(19, "Речь"),
				new VKGenre(22, "Электропоп и диско"),
				new VKGenre(18, "Другое"));
	}

	/**
	 * Notes for testers; only logged.
	 */
	public void sendTesterLog(String text) {
		Log.d("TesterLog", text);
	}

	public interface OnVKApiResult {
		void onResult(Object result);
	}
}
