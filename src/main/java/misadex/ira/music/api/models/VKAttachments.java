package misadex.ira.music.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post's attachments: its audio, and its photos and videos. Each element of the JSON form is
 * {"type": "audio"|"photo"|"video", "<type>": object}; other types are skipped.
 */
public class VKAttachments {
	public ArrayList<VKAudio> music = new ArrayList<>();
	public ArrayList<ThumbAttachment> media = new ArrayList<>();

	public static VKAttachments parse(JSONArray array) throws JSONException {
		VKAttachments attachments = new VKAttachments();
		for (int i = 0; i < array.length(); i++) {
			// A non-object element throws outside the try and fails the whole array.
			JSONObject item = array.getJSONObject(i);
			// A missing or unknown type matches no case and is skipped.
			String type = item.optString("type");
			// An attachment that cannot be read is left out, the others are kept.
			try {
				switch (type) {
					case "audio":
						attachments.music.add(VKAudio.newInstance(item.getJSONObject(type)));
						break;
					case "photo":
						attachments.media.add(VKPhoto.parse(item.getJSONObject(type)));
						break;
					case "video":
						attachments.media.add(VKVideo.parse(item.getJSONObject(type)));
						break;
				}
			} catch (Throwable ignored) {}
		}
		return attachments;
	}

	public JSONArray toJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (VKAudio audio : music)
			array.put(item("audio", audio.toString()));
		for (ThumbAttachment attachment : media)
			array.put(item(attachment instanceof VKPhoto ? "photo" : "video", attachment.toString()));
		return array;
	}

	private static JSONObject item(String type, String json) throws JSONException {
		JSONObject item = new JSONObject();
		item.put("type", type);
		item.put(type, new JSONObject(json));
		return item;
	}
}
