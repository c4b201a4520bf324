/*
 * Holds the summary of an owner's page: the owner itself, parsed by VKOwner.parse from the nested
 * "owner" object, plus a follow status and a set of counters. The owner and follow_status are
 * required, and every counter key is optional with 0 as its default.
 */
package misadex.ira.music.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VKOwnerPage extends VKModel {
	public VKOwner owner;
	public int follow_status, posts,
            albums,        audios,
            friends,       followers,
            mutual,       pages,
            topics;

	public VKOwnerPage(JSONObject response) throws JSONException {
		// Both reads throw JSONException when "owner" or "follow_status" is missing, which aborts
		// the whole page.
		owner = VKOwner.parse(response.getJSONObject("owner"));
		follow_status = response.getInt("follow_status");
        // posts is not read from the response and stays 0.
        posts = 0;

        // Each counter defaults to 0 when its key is absent; albums is read from "audio_albums".
        audios  = response.has("audio_count"         ) ? response.getInt("audio_count"         ) : 0;
        friends = response.has("friends_count"       ) ? response.getInt("friends_count"       ) : 0;
        albums  = response.has("audio_albums"        ) ? response.getInt("audio_albums"        ) : 0;
        mutual  = response.has("mutual_friends_count") ? response.getInt("mutual_friends_count") : 0;
		followers = response.has("followers_count"   ) ? response.getInt("followers_count"     ) : 0;
        pages   = response.has("pages_count"         ) ? response.getInt("pages_count"         ) : 0;
        topics  = response.has("topics_count"        ) ? response.getInt("topics_count"        ) : 0;
	}

	@Override
	public String getItemId() {
		// Any Throwable while reading the owner id falls back to the fixed id "page_owner0".
		try {
			return "page_owner" + String.valueOf(owner.id);
		} catch (Throwable ignore) {
            return "page_owner0";
        }
	}

}
