package misadex.ira.music.api.models;

import android.net.Uri;

/**
 * An attachment of a post: audio, photo or video.
 */
public abstract class VKAttachment extends VKModel {
	/**
	 * VKAudio returns null here when it has no downloaded file.
	 */
	public abstract Uri getUri();
}
