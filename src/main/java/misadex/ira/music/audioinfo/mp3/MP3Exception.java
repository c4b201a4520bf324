/*
 * Checked exception that carries only a message, for MP3 parsing failures.
 */
package misadex.ira.music.audioinfo.mp3;

public class MP3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public MP3Exception(String message) {
		super(message);
	}
}
