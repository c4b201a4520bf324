package misadex.ira.music.api.models;

import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio record. newInstance reads both the API's object and the JSON written by toString(),
 * which also keeps the local file fields of a download.
 */
public class VKAudio extends VKAttachment {
	public int id, owner_id, duration, lyrics_id, album_id;
	public String artist, title, url, file;
	public boolean isFile, fromFeed;
	public long size;

	public static VKAudio newInstance(JSONObject item) throws JSONException {
		VKAudio audio = new VKAudio();
		// id and owner_id are required. Other missing fields become 0, "" or false, and file
		// becomes null.
		audio.id = item.getInt("id");
		audio.owner_id = item.getInt("owner_id");
		audio.artist = item.optString("artist");
		audio.title = item.optString("title");
		audio.duration = item.optInt("duration");
		audio.url = item.optString("url");
		audio.lyrics_id = item.optInt("lyrics_id");
		audio.album_id = item.optInt("album_id");
		audio.file = item.has("file") ? item.getString("file") : null;
		audio.isFile = item.optBoolean("isFile");
		audio.size = item.optLong("size");
		audio.fromFeed = item.optBoolean("fromFeed");
		return audio;
	}

	@Override
	public String getItemId() {
		// Owner -5 and audio 12 give "-5_12". The same id looks up downloads and tags player
		// events.
		return owner_id + "_" + id;
	}

	/**
	 * The downloaded file: a path, or a content Uri of the chosen document folder.
	 */
	@Override
	public Uri getUri() {
		if (file == null) return null;
		// A "content:" value is kept as a Uri; anything else is treated as a file path.
		if (file.startsWith("content:")) return Uri.parse(file);
		return Uri.fromFile(new File(file));
	}

	@Override
	public String toString() {
		JSONObject item = new JSONObject();
		try {
			item.put("id", id);
			item.put("owner_id", owner_id);
			item.put("artist", artist);
			item.put("title", title);
			item.put("duration", duration);
			item.put("url", url);
			// Zero ids are left out; newInstance reads them back as 0 anyway.
			if (lyrics_id != 0) item.put("lyrics_id", lyrics_id);
			if (album_id != 0) item.put("album_id", album_id);
			if (file != null) item.put("file", file);
			item.put("isFile", isFile);
			item.put("size", size);
			item.put("fromFeed", fromFeed);
		} catch (JSONException ignored) {}
		return item.toString();
	}
}
