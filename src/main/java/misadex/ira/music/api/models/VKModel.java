package misadex.ira.music.api.models;

/**
 * Base of every list item; the item id tells rows apart in the adapters.
 */
public abstract class VKModel {
	/**
	 * Ids must differ between the rows of one list. VKAlbum puts "album" before the owner_id_id
	 * form VKAudio uses, so the two never clash.
	 */
	public abstract String getItemId();
}
