package misadex.ira.music.api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio album. Negative ids are the list's own rows: -1 the wall, -3 "add album".
 */
public class VKAlbum extends VKModel {
	public int id, owner_id;
	public String title;

	public VKAlbum(String title, int id, int ownerId) {
		// Builds the list's own rows, which have no JSON.
		this.title = title;
		this.id = id;
		owner_id = ownerId;
	}

	public VKAlbum(JSONObject album) throws JSONException {
		// id, owner_id and title are required; a missing one throws JSONException.
		id = album.getInt("id");
		owner_id = album.getInt("owner_id");
		title = album.getString("title");
	}

	@Override
	public String getItemId() {
		// The same form as VKLists.albumListId: owner 5, album 7 gives "album5_7".
		return "album" + owner_id + "_" + id;
	}
}
