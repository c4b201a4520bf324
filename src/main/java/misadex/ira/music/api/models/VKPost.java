/*
 * Turns a wall post or comment JSON object into a VKPost with public fields, and turns it back
 * into JSON through toString in a form that parse reads again. parse fills each field from one of
 * several alternative keys, with fixed defaults. It strips mention markup from the text, recurses
 * into copy_history for reposted posts, and merges separate audio, photo and video blocks into one
 * attachments object. newInstance wraps parse and yields null on any failure, so its callers must
 * check for null.
 */
package misadex.ira.music.api.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKPost extends VKModel
{
    public static final int VK_MENTIONS = 2;
    /**
     * Matches a mention such as [id12|Ann] or [club34|Radio]; group 2 is the display text that
     * replaces the whole match.
     */
    public static final Pattern MENTIONS_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+)\\|([^\\]]+)\\]");
    public String post_type;
    /**
     * The reply and signer ids default to 0L, which toString treats as absent and leaves out.
     */
    public Long date, from_id, reply_owner_id = 0L, reply_post_id = 0L, signer_id = 0L;
    public int id, ownerId;
    public boolean this_broadcast, this_comment;
    public String text, post_source;
    public VKAttachments attachments;
    /**
     * parse overwrites any stored audioSize with the music list size whenever an audio block is
     * present.
     */
    public int audioSize = 0;
    public ArrayList<VKPost> copy_history = new ArrayList<>();
    public int like_count, repost_count, comment_count;
    public boolean can_post, can_pin, is_pinned, friends_only, user_likes, can_like, user_reposted;
    /**
     * Returns the text with every mention replaced by its display text, e.g. "[id1|Ann] hi"
     * becomes "Ann hi"; empty input yields an empty string.
     */
    public static String replaceMentions(CharSequence text) {
        StringBuilder result = new StringBuilder(text);
        if (!TextUtils.isEmpty(text)) {
            int offset = 0;
            // Match against the original text; offset tracks how much the result has shrunk
            Matcher matcher = MENTIONS_PATTERN.matcher(text);
            while (matcher.find()) {
                // Each position is shifted left by what earlier replacements removed: "[id1|Ann]"
                // (9 chars) becomes "Ann" (3), so offset is 6, and a next match starting at
                // original index 10 is replaced from index 4.
                result.replace(matcher.start() - offset, matcher.end() - offset, matcher.group(2));
                offset += matcher.group().length() - matcher.group(2).length();
            }
        }
        return result.toString();
    }

    /**
     * True only when attachments exist and the music list holds at least one audio.
     */
    public boolean isMusic() {
        return attachments != null && attachments.music != null && attachments.music.size() != 0;
    }

    public void getAudios() {
    }

    /**
     * Owner -5 and id 7 give "post-5_7"; getItemId gives the same key without the prefix.
     */
    public String getId ()
    {
        return "post" + ownerId + "_" + id;
    }

    @Override
    public String getItemId () {
        return ownerId + "_" + id;
    }


    /**
     * Catches every Throwable from parse, including missing required keys, and returns null
     * instead.
     */
    public static VKPost newInstance(JSONObject item)
    {
        VKPost post;
        try
        {
            post = parse(item);
        }
        catch (Throwable e) {post = null;}

        return post;
    }

    /**
     * An id (post_id or id), an owner (source_id, owner_id or to_id, first present wins) and an
     * author (source_id or from_id) are required; a missing one makes getInt or getLong throw
     * JSONException. When source_id is present, it supplies both owner and author.
     */
    public static VKPost parse (JSONObject item) throws JSONException
    {
        VKPost post = new VKPost();
        post.this_broadcast = false;
        post.post_type = item.has("post_type") ? item.getString("post_type") : "comment";
        post.id = item.getInt(item.has("post_id") ? "post_id" : "id");
        post.date = item.has("date") ? item.getLong("date") : 0L;
        post.ownerId = item.getInt(item.has("source_id") ? "source_id" : item.has("owner_id") ? "owner_id" : "to_id");
        post.from_id = item.getLong(item.has("source_id") ? "source_id" : "from_id");
        post.this_comment = item.has("this_comment");
        if (item.has("signer_id")) {
            post.signer_id = item.getLong("signer_id");
        }
        if (item.has("reply_post_id")) {
            post.reply_post_id = item.getLong("reply_post_id");
        }
        if(item.has("reply_owner_id")) {
            post.reply_owner_id = item.getLong("reply_owner_id");
        }
        // Counters are read only when both likes and reposts exist, and comments is optional
        // inside that branch. Without them every count is zero, but can_like is set true.
        if (item.has("likes") && item.has("reposts")) {
            JSONObject counter = item.getJSONObject("likes");
            post.like_count = counter.getInt("count");
            post.user_likes = counter.has("user_likes") && counter.getInt("user_likes") == 1;
            post.can_like = counter.has("can_like") && counter.getInt("can_like") == 1;
            counter = item.getJSONObject("reposts");
            post.repost_count = counter.getInt("count");
            post.user_reposted = counter.has("user_reposted") && counter.getInt("user_reposted") == 1;
            if (item.has("comments"))
            {
                counter = item.getJSONObject("comments");
                post.comment_count = counter.getInt("count");
                post.can_post = counter.has("can_post") && counter.getInt("can_post") == 1;
            }
            else
            {
                post.comment_count = 0;
                post.can_post = false;
            }
        } else {
            post.like_count = 0;
            post.user_likes = false;
            post.can_like = true;
            post.repost_count = 0;
            post.user_reposted = false;
            post.comment_count = 0;
            post.can_post = false;
        }
        if (item.has("audioSize")) post.audioSize = item.getInt("audioSize");
        post.can_pin = item.has("can_pin") ? item.getInt("can_pin") == 1 : false;
        post.is_pinned = item.has("is_pinned") ? item.getInt("is_pinned") == 1 : false;
        post.friends_only = item.has("friends_only") && item.getInt("friends_only") == 1;

        // Mentions are flattened here, so text holds only display names and toString writes that
        // plain form.
        post.text = item.has("text") ? replaceMentions(item.getString("text")) : "";
        post.post_source = item.has("post_source") ? item.getString("post_source") : "comment";

        JSONArray array;
        if (item.has("attachments"))
        {
            array = item.getJSONArray("attachments");
            post.attachments = VKAttachments.parse(array);
        }
        else post.attachments = null;
        // Each repost is parsed recursively; one malformed entry throws out of the whole parse
        // rather than being skipped.
        if (item.has("copy_history"))
        {
            array = item.getJSONArray("copy_history");
            for (int i = 0; i < array.length(); i++)
                post.copy_history.add(parse(array.getJSONObject(i)));
        }

        // Feed audio items go into the music list of attachments, which is created if there was no
        // attachments key. An item that fails to parse is skipped, and one with an empty url is
        // dropped.
        if (item.has("audio"))
        {
            array = item.getJSONObject("audio").getJSONArray("items");
            if (post.attachments == null)
                post.attachments = new VKAttachments();
            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    VKAudio audio = VKAudio.newInstance(array.getJSONObject(i));
                    audio.fromFeed = true;
                    if(!TextUtils.isEmpty(audio.url))post.attachments.music.add(audio);
                }
                catch (JSONException ignored) {}
            }
            // Counts every music entry, including audios that came from the attachments array, not
            // only those added in this loop.
            post.audioSize = post.attachments.music.size();
        }

        // Photos and videos both land in the media list, after any media from the attachments
        // array; failing items are skipped one by one.
        if (item.has("photos"))
        {
            array = item.getJSONObject("photos").getJSONArray("items");
            if (post.attachments == null)
                post.attachments = new VKAttachments();

            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    post.attachments.media.add(VKPhoto.parse(array.getJSONObject(i)));
                }
                catch (JSONException ignored) {}
            }
        }

        if (item.has("videos"))
        {
            array = item.getJSONObject("videos").getJSONArray("items");
            if (post.attachments == null)
                post.attachments = new VKAttachments();

            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    post.attachments.media.add(VKVideo.parse(array.getJSONObject(i)));
                }
                catch (JSONException ignored) {}
            }
        }

        return post;
    }

    /**
     * Writes the keys that parse falls back to (id, owner_id, from_id), so parsing this output
     * restores the same ids. Flags and ids are written only when set, matching the false and 0
     * defaults in parse. The three counter objects are always written, so parse takes its counter
     * branch. A JSONException stops the filling and returns whatever was put so far.
     */
    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            item.put("post_type", post_type);
            item.put("id", id);
            item.put("date", date);
            item.put("owner_id", ownerId);
            item.put("from_id", from_id);
            if (this_comment) item.put("this_comment", 1);
            if (signer_id != 0) item.put("signer_id", signer_id);
            if (reply_post_id != 0) item.put("reply_post_id", reply_post_id);
            if(reply_owner_id != 0) item.put("reply_owner_id", reply_owner_id);
            if (can_pin) item.put("can_pin", 1);
            if (is_pinned) item.put("is_pinned", 1);
            if (friends_only) item.put("friends_only", 1);
            if (audioSize != 0) item.put("audioSize", audioSize);
            item.put("text", text);
            item.put("post_source", post_source);
            if (attachments != null) item.put("attachments", attachments.toJSONArray());
            if (copy_history.size() != 0) {
                JSONArray json_copy_history = new JSONArray();
                for (int i = 0;i < copy_history.size();i++) {
                    // Each repost goes through its own toString and back into a JSONObject, so it
                    // nests as an object and not as a string.
                    json_copy_history.put(new JSONObject(copy_history.get(i).toString()));
                }
                item.put("copy_history",json_copy_history);
            }
            JSONObject counter = new JSONObject();
            counter.put("count", like_count);
            counter.put("user_likes", user_likes ? 1 : 0);
            counter.put("can_like", can_like ? 1 : 0);
            item.put("likes", counter);
            counter = new JSONObject();
            counter.put("count", repost_count);
            counter.put("user_reposted", user_reposted ? 1 : 0);
            item.put("reposts", counter);
            counter = new JSONObject();
            counter.put("count", comment_count);
            counter.put("can_post", can_post ? 1 : 0);
            item.put("comments", counter);
        } catch (JSONException ignored) {}
        return item.toString();
    }
}
