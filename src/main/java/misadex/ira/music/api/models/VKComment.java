package misadex.ira.music.api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment under a post. It is read like a post, so the lists show it with the post rows.
 */
public class VKComment extends VKPost {
	/**
	 * Parsed as a post, then every field is copied over, and this_comment is set. A field added to
	 * VKPost has to be copied here too, or the comment keeps its default.
	 */
	public VKComment(JSONObject item) throws JSONException {
		VKPost post = VKPost.parse(item);
		post_type = post.post_type;
		date = post.date;
		from_id = post.from_id;
		reply_owner_id = post.reply_owner_id;
		reply_post_id = post.reply_post_id;
		signer_id = post.signer_id;
		id = post.id;
		ownerId = post.ownerId;
		this_broadcast = post.this_broadcast;
		text = post.text;
		post_source = post.post_source;
		attachments = post.attachments;
		audioSize = post.audioSize;
		copy_history = post.copy_history;
		like_count = post.like_count;
		repost_count = post.repost_count;
		comment_count = post.comment_count;
		can_post = post.can_post;
		can_pin = post.can_pin;
		is_pinned = post.is_pinned;
		friends_only = post.friends_only;
		user_likes = post.user_likes;
		can_like = post.can_like;
		user_reposted = post.user_reposted;
		this_comment = true;
	}
}
