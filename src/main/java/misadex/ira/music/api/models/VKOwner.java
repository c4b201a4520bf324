/*
 * Models an owner (user, group, chat or link) read from one of several JSON shapes and written
 * back in a single "sql" shape. parse() picks the shape by which keys the object carries, and an
 * object matching none leaves id 0. toJSON() produces the "sql" shape, which parse() tests first,
 * so a model survives a toJSON/parse round trip. The object field carries type-specific data: an
 * int pair of last-seen time and kind for users, and a member count for chats.
 */
package misadex.ira.music.api.models;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKOwner extends VKModel {
	/**
	 * Values stored in type; toJSON() writes them under "type" and the "sql" branch of parse()
	 * reads them back unchanged.
	 */
	public static final int USER = 1, GROUP = 2, CHAT = 3, LINK = 4;
	public String photo = null, photoBig = null, url = null;
	public int id = 0, sex = 0, type;
	/**
	 * Per-type payload: int[] {time, kind} for USER, an Integer member count for CHAT, otherwise
	 * null.
	 */
	public Object object;
	/**
	 * The isPhoto field is what toJSON() checks, while isPhoto() instead tests that both URLs are
	 * non-null.
	 */
	public boolean isPhoto = false, verified, writeMessage = true;
	public String name;
	public VKOwner(){
		object = null;
	}
	public VKOwner(int id) {
		this.id = id;
		object = null;
		name = "...";
		photo = null;
		photoBig = null;
		// Below 1000000000 a negative id is a GROUP, as parse() stores groups, and others a USER.
		if (id >= 1000000000 && id >= -2000000000) {
			if (id > 1000000000 && id < 2000000000) type = GROUP;
			else if (id == 0) type = LINK;
			else {
				object = 0;
				type = CHAT;
			}
		} else type = id < 0 ? GROUP : USER;
		verified = false;
	}

	/**
	 * Parsed links get id 0, so they also count as empty here, as does any owner built with the
	 * placeholder name "...".
	 */
	public boolean isEmpty() {
		return id == 0 || name.equals("...");
	}

	public boolean isPhoto() {
		return photo != null && photoBig != null;
	}

	/**
	 * Branch order matters: an "sql" object also has "name" and must be caught first, and a link
	 * with "title" must be caught by "url" before the chat branch.
	 */
	public static VKOwner parse(JSONObject response) throws JSONException {
		VKOwner model = new VKOwner();
		model.object = null;
		if (response.has("sql")) {
			// Only the key's presence counts, matching toJSON(), which writes it only when
			// writeMessage is true.
			model.writeMessage = response.has("can_write_private_message");
			model.id = response.getInt("id");
			model.name = response.getString("name");
			if (response.has("photo") && response.has("photoBig")) {
				model.photo = response.getString("photo");
				model.photoBig = response.getString("photoBig");
				model.isPhoto = true;
			} else model.isPhoto = false;
            model.type = response.getInt("type");
            // Required here, since toJSON() always writes it; a missing key throws JSONException.
            model.verified = response.getInt("verified") == 1;
            if (response.has("sex")) model.sex = response.getInt("sex");
            if (response.has("other")) model.url = response.getString("other");
			switch (model.type) {
				case USER:
					// last_type is read only alongside last_time, which toJSON() always writes as
					// a pair.
					if (response.has("last_time"))
						model.object = new int[] { response.getInt("last_time"),
								response.getInt("last_type") };
					else model.object = new int[] { 0, 0 };
					break;
				case CHAT:
                    model.object = ((response.has("members_count")) ? response.getInt("members_count") : 0);
					break;
			}
		} else if (response.has("first_name") && response.has("last_name")) {
			model.id = response.getInt("id");
			model.name = response.getString("first_name") + " "
					+ response.getString("last_name");

			// A deactivated user gets no photo, no messaging, sex 0 and a zeroed last-seen pair,
			// whatever other keys are present.
			if (response.has("deactivated")) {
				model.photo = null;
				model.photoBig = null;
				model.isPhoto = false;
                model.writeMessage = false;
                model.sex = 0;
                model.verified = false;
				model.type = USER;
				model.object = new int[] { 0, 0 };
			} else {
				if (response.has("has_photo")
						&& response.getInt("has_photo") == 1) {
					model.isPhoto = true;
					model.photo = response.getString("photo_50");
					model.photoBig = response.getString("photo_100");
				} else if (response.has("photo_100")
						&& response.has("photo_50")) {
					// Without has_photo equal to 1, the photo pair is kept only when photo_50 does
					// not start with a vk address; otherwise the owner is left without a photo.
					if (response.getString("photo_50").startsWith("http://vk")
							|| response.getString("photo_50").startsWith(
                            "https://vk")) {
						model.photo = null;
						model.photoBig = null;
						model.isPhoto = false;
					} else {
						model.isPhoto = true;
						model.photo = response.getString("photo_50");
						model.photoBig = response.getString("photo_100");
					}
				} else {
					model.isPhoto = false;
					model.photo = null;
					model.photoBig = null;
				}

				model.writeMessage = response.has("can_write_private_message")
						&& response.getInt("can_write_private_message") == 1;

				if (response.has("sex")) model.sex = response.getInt("sex");

                if (response.has("verified"))
                    model.verified = response.getInt("verified") == 1;
                else model.verified = false;

				model.type = USER;
				// Without last_seen, object stays null, and toJSON() then writes 0 for both
				// last_time and last_type.
				if (response.has("last_seen")) {
					JSONObject last_seen = response.getJSONObject("last_seen");
					int time = last_seen.getInt("time");
					int lastType;
					// Platforms 1, 2, 4, 5 and 6 map to kind 1 and any other to kind 2; for
					// example platform 3 gives {time, 2}.
					switch (last_seen.getInt("platform")) {
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
							lastType = 1;
							break;
						default:
							lastType = 2;
							break;
					}
					model.object = new int[] { time, lastType };
				}
			}
		} else if (response.has("url")) {
			// Links have no numeric id, so getItemId() returns "owner0" for every link.
			model.id = 0;
			model.verified = false;
			model.name = response.getString("title");
			model.type = LINK;
			if (response.has("photo_100") && response.has("photo_50")) {
				model.photo = response.getString("photo_50");
				model.photoBig = response.getString("photo_100");
				model.isPhoto = true;
			}
			model.url = response.getString("url");
		} else if (response.has("title")) {
			// Chat ids are offset by 2000000000: chat 5 becomes 2000000005, which the int
			// constructor also classifies as CHAT.
			model.id = response.getInt("id") + 2000000000;
			model.name = response.getString("title");
			model.type = CHAT;
			model.verified = false;
			if (response.has("photo_100") && response.has("photo_50")) {
				model.photo = response.getString("photo_50");
				model.photoBig = response.getString("photo_100");
				model.isPhoto = true;
			}
			// The member count is the length of "users" when it is an array, and 0 otherwise.
			if (response.has("users") && response.get("users") instanceof JSONArray)
				model.object = response.getJSONArray("users").length();
			else model.object = 0;
		} else if (response.has("name")) {
			// Group ids are stored negated: group 42 becomes -42, which the int constructor
			// classifies as GROUP.
			model.id = -response.getInt("id");
			model.type = GROUP;
			model.name = response.getString("name");

			if (response.has("has_photo")
					&& response.getInt("has_photo") == 1
					&& response.has("photo_100") && response.has("photo_50")) {
				model.photo = response.getString("photo_50");
				model.photoBig = response.getString("photo_100");
				model.isPhoto = true;
			}
			if (response.has("verified"))
				model.verified = response.getInt("verified") == 1;
			else model.verified = false;
		}
		return model;
	}

    /**
     * Returns the big photo only when both photo URLs are set, and null otherwise.
     */
    public Uri getUri(){
        if(!isPhoto())
            return null;
        return Uri.parse(photoBig);
    }

	/**
	 * Writes the "sql" shape that parse() reads back. Keys are left out when empty: photos when
	 * isPhoto is false, the write flag when false, sex when 0 and url (key "other") when null.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject response = new JSONObject();
		response.put("id", id);
		response.put("name", name);
		if (isPhoto) {
			response.put("photo", photo);
			response.put("photoBig", photoBig);
		}
		if (writeMessage)
			response.put("can_write_private_message", 1);
		response.put("type", type);
		response.put("verified", verified ? 1 : 0);
		response.put("sql", 1);
        if (sex != 0)
            response.put("sex", sex);
        if (url != null)
            response.put("other", url);
		switch (type) {
			case USER:
				// A USER without last-seen data still gets both keys, written as 0, so parse() can
				// read the pair back.
				if (object != null) {
					int[] last = (int[]) object;
					response.put("last_time", last[0]);
					response.put("last_type", last[1]);
				} else {
					response.put("last_time", 0);
					response.put("last_type", 0);
				}
				break;
			case CHAT:
				response.put("members_count",object != null ? (int)object : 0);
				break;
		}
		return response;
	}

	@Override
	public String toString() {
        // Yields null when toJSON() throws JSONException.
        String response = null;
		try {
            response = toJSON().toString();
		} catch (JSONException ignored) {
        }
        return response;
	}

	@Override
	public String getItemId() {
		return "owner" + id;
	}
}
