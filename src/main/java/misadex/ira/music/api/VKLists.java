package misadex.ira.music.api;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import misadex.ira.music.Application;
import misadex.ira.music.Helper;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.api.models.VKPost;

/**
 * Ready-made adapter rows of the app's lists (worker threads). An offset is the number of rows
 * the list already shows; lists of audio start with the "shuffle" row, which is not an audio.
 */
public class VKLists {
	/**
	 * Created lazily under the class lock and kept for the whole process.
	 */
	private static VKLists instance;

	/** Options of the popular section. */
	public boolean onlyEng = false;
	/**
	 * Sent unchanged as genre_id by the popular section.
	 */
	public int genreId = 0;
	/**
	 * The post offset of a feed's page by owner and row offset ("owner_rows"): a row offset does
	 * not count posts, and a page asked for again asks for the same posts.
	 */
	private final HashMap<String, Integer> feedOffsets = new HashMap<>();

	public static synchronized VKLists getInstance() {
		if (instance == null) instance = new VKLists();
		return instance;
	}

	public String albumsId(int ownerId) {
		return "albums" + ownerId;
	}

	public String albumListId(int ownerId, int albumId) {
		return "album" + ownerId + "_" + albumId;
	}

	/**
	 * The row offset counts the "shuffle" row, so the API offset is one less. After a first page
	 * of 100 audios the list shows 101 rows, and the next request asks from 100.
	 */
	public ArrayList getOwnerAudios(int ownerId, int count, int offset, boolean fromAPI) {
		VKApiParams params = new VKApiParams("audio.get");
		params.put("owner_id", ownerId);
		params.put("offset", audioOffset(offset));
		params.put("count", count);
		return audios(load("audios" + ownerId, params, offset, fromAPI), offset);
	}

	/**
	 * Posts of an owner's wall, or the user's news with owner 0, each followed by its audio.
	 */
	public ArrayList getFeed(int ownerId, int offset, boolean fromAPI) {
		Integer start;
		synchronized (feedOffsets) {
			start = feedOffsets.get(ownerId + "_" + offset);
		}
		// A row offset with no stored start, such as the first page, is used as the post offset
		// itself.
		if (start == null) start = offset;
		VKApiParams params = new VKApiParams("execute.getFeed");
		params.put("owner_id", ownerId);
		params.put("offset", start);
		params.put("count", 100);
		// The news differ per user, a wall does not.
		String key = ownerId == 0 ? "news" + VKApi.getInstance().userId : "feed" + ownerId;
		// A page is a number of posts, but every post adds its own row plus its audio rows, so the
		// rows shown soon run ahead of the posts asked for.
		JSONArray array = load(key, params, offset, fromAPI);
		ArrayList<VKPost> posts = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			try {
				posts.add(VKPost.parse(array.getJSONObject(i)));
			} catch (Throwable ignored) {}
		}
		ArrayList items = new ArrayList<>(Helper.audiosPosts(posts));
		synchronized (feedOffsets) {
			// Stored under the row offset the next page will ask with. For example, 100 news posts
			// giving 140 rows at offset 0 store "0_140" -> 100.
			feedOffsets.put(ownerId + "_" + (offset + items.size()), start + array.length());
		}
		return items;
	}

	/**
	 * The user's dialogs: users, groups and chats.
	 */
	public ArrayList<VKOwner> getDialogs() {
		// Dialogs skip the cache and are always asked from the API.
		return owners(VKApi.getInstance().list(new VKApiParams("execute.getDialogs")));
	}

	/**
	 * The user's friends, in one page, most talked to first.
	 */
	public ArrayList<VKOwner> getFriends(boolean fromAPI) {
		int userId = VKApi.getInstance().userId;
		VKApiParams params = new VKApiParams("friends.get");
		params.put("user_id", userId);
		params.put("order", "hints");
		params.put("fields", VKApi.FIELDS);
		// Offset 0, so the cache under "friends" + userId is read or written every time.
		return owners(load("friends" + userId, params, 0, fromAPI));
	}

	/**
	 * Rows of a drawer section by its menu id.
	 */
	public ArrayList getSection(int menuId, int offset, boolean fromAPI) {
		int userId = VKApi.getInstance().userId;
		VKApiParams params;
		switch (menuId) {
			case 1:
				return getOwnerAudios(userId, 100, offset, fromAPI);
			case 2:
				ArrayList items = new ArrayList();
				// Downloaded files come in one page, shown after the "shuffle" row like the other
				// audio lists.
				if (offset == 0 && Application.files.size() != 0) {
					items.add("shuffle");
					items.addAll(Application.files);
				}
				return items;
			case 3:
				return getFeed(0, offset, fromAPI);
			case 4:
				// friends come in one page
				if (offset != 0) return new ArrayList();
				return getFriends(fromAPI);
			case 5:
				params = new VKApiParams("groups.get");
				params.put("user_id", userId);
				params.put("extended", 1);
				params.put("fields", VKApi.FIELDS);
				params.put("offset", offset);
				params.put("count", 100);
				// Owner lists have no "shuffle" row, so the row offset is sent as it is.
				return owners(load("groups" + userId, params, offset, fromAPI));
			case 6:
				params = new VKApiParams("execute.getNewAudios");
				params.put("offset", audioOffset(offset));
				params.put("count", 100);
				// Sections 6 to 8 skip the cache, and fromAPI makes no difference to them.
				return audios(VKApi.getInstance().list(params), offset);
			case 7:
				params = new VKApiParams("audio.getRecommendations");
				params.put("user_id", userId);
				params.put("offset", audioOffset(offset));
				params.put("count", 100);
				return audios(VKApi.getInstance().list(params), offset);
			case 8:
				params = new VKApiParams("audio.getPopular");
				params.put("only_eng", onlyEng ? 1 : 0);
				params.put("genre_id", genreId);
				params.put("offset", audioOffset(offset));
				params.put("count", 100);
				return audios(VKApi.getInstance().list(params), offset);
			case 10:
				// what the friends listen to now, in one page
				if (offset != 0) return new ArrayList();
				params = new VKApiParams("audio.getBroadcastList");
				params.put("filter", "friends");
				params.put("active", 1);
				JSONArray owners = VKApi.getInstance().list(params);
				JSONArray array = new JSONArray();
				for (int i = 0; i < owners.length(); i++) {
					JSONObject owner = owners.optJSONObject(i);
					// Friends with no "status_audio" are skipped.
					if (owner != null && owner.has("status_audio")) array.put(owner.optJSONObject("status_audio"));
				}
				return audios(array, offset);
		}
		// Any other menu id, 9 among them, gives an empty list.
		return new ArrayList();
	}

	/**
	 * The first page comes from the cache unless fromAPI, or when the cache is empty; a first page
	 * from the API is cached.
	 */
	private JSONArray load(String key, VKApiParams params, int offset, boolean fromAPI) {
		JSONArray array = new JSONArray();
		if (offset == 0 && !fromAPI) array = VKStorage.getInstance().getList(key);
		if (array.length() == 0) {
			array = VKApi.getInstance().list(params);
			if (offset == 0) VKStorage.getInstance().setList(key, array);
		}
		return array;
	}

	private static int audioOffset(int offset) {
		// Both 0 and 1 map to 0: the row at offset 0 is the "shuffle" row, not an audio.
		return offset > 0 ? offset - 1 : 0;
	}

	private static ArrayList audios(JSONArray array, int offset) {
		ArrayList items = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			try {
				items.add(VKAudio.newInstance(array.getJSONObject(i)));
			} catch (Throwable ignored) {}
		}
		// The "shuffle" row is added to the first non-empty page only, which is why later offsets
		// are one off.
		if (offset == 0 && items.size() != 0) items.add(0, "shuffle");
		return items;
	}

	/**
	 * Owners that cannot be parsed are skipped, and the others are kept.
	 */
	private static ArrayList<VKOwner> owners(JSONArray array) {
		ArrayList<VKOwner> owners = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			try {
				owners.add(VKOwner.parse(array.getJSONObject(i)));
			} catch (Throwable ignored) {}
		}
		return owners;
	}
}
