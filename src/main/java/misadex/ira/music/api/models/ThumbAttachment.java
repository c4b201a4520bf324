package misadex.ira.music.api.models;

import android.net.Uri;

/**
 * An attachment shown as a thumbnail in a post's media grid.
 */
public interface ThumbAttachment {
	/**
	 * Implemented by the photos and videos in VKAttachments.media.
	 */
	float getRatio();

	Uri getThumbURL();

	void setViewSize(float width, float height, boolean breakAfter, boolean floating);

	int getWidth(char size);

	int getWidth();

	int getHeight();

	boolean breakAfter();

	boolean floating();

	Object getThis();
}
