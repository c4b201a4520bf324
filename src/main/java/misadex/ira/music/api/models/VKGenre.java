package misadex.ira.music.api.models;

/**
 * A genre of VK's audio catalogue.
 */
public class VKGenre {
	/**
	 * Holds the id and title as given; nothing is checked.
	 */
	public int id;
	public String title;

	public VKGenre(int id, String title) {
		this.id = id;
		this.title = title;
	}
}
