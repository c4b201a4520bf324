/*
 * Builds a video attachment from JSON, choosing a thumbnail URL and its pixel size, and writes it
 * back through toString in the form parse reads. getUri and getThumbURL prefer a local thumbnail
 * file and fall back to the remote URL. The ThumbAttachment methods hand back the on-screen size
 * and layout flags that setViewSize stored.
 */
package misadex.ira.music.api.models;

import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VKVideo extends VKAttachment implements ThumbAttachment
{
    public String player;
    public String title;
    public String description;
    public String access_key = null;
    public int id;
    public int ownerId;
    public int date;
    public int views;
    public int comments;
    public int duration;
    public String thumb, thumbFile = null;
    public int thumbWidth, thumbHeight;
    public boolean isSingle = false;
    public boolean live, processing, select;
    public int adding_date;

    /**
     * title, description, id, owner_id, date, views, comments and duration are required; a missing
     * one throws JSONException.
     */
    public static VKVideo parse (JSONObject video) throws JSONException {

        VKVideo v = new VKVideo();
        v.select = false;
        v.player = video.has("player") ? video.getString("player") : null;
        v.title = video.getString("title");
        v.description = video.getString("description");
        if (video.has("access_key")) v.access_key = video.getString("access_key");
        v.id = video.getInt("id");
        v.ownerId = video.getInt("owner_id");
        v.date = video.getInt("date");
        v.views = video.getInt("views");
        v.comments = video.getInt("comments");
        v.duration = video.getInt("duration");
        // An explicit thumb, as toString writes it, is taken as is, with its size left at 0 unless
        // thumb_width and thumb_height follow. Otherwise the largest of photo_130, photo_320 and
        // photo_640 wins, because later checks override earlier ones. A fixed camera image at 130
        // by 98 is used when none of them is present.
        if(video.has("thumb")) v.thumb = video.getString("thumb");
        else
        {
            v.thumb = video.has("photo_130") ? video.getString("photo_130") :
                    "http://vk.com/images/camera_100.png";
            v.thumbWidth = 130;
            v.thumbHeight = 98;
            if(video.has("photo_320"))
            {
                v.thumb = video.getString("photo_320");
                v.thumbWidth = 320;
                v.thumbHeight = 240;
            }
            if(video.has("photo_640"))
            {
                v.thumb = video.getString("photo_640");
                v.thumbWidth = 640;
                v.thumbHeight = 480;
            }
        }
        // Explicit size keys override the sizes chosen above.
        if (video.has("thumb_file")) v.thumbFile = video.getString("thumb_file");
        if (video.has("thumb_width")) v.thumbWidth = video.getInt("thumb_width");
        if (video.has("thumb_height")) v.thumbHeight = video.getInt("thumb_height");
        return v;
    }

    /**
     * A stored file path is used only while the file exists. A missing file clears thumbFile, and
     * the single recursive call then returns the remote thumb URI.
     */
    public Uri getUri() {
        if (thumbFile == null) {
            Log.e("getUri",String.valueOf(thumb));
            return Uri.parse(thumb);
        } else {
            File file = new File(thumbFile);
            if (file.exists()) {
                Log.e("getUri",String.valueOf(file));
                return Uri.fromFile(file);
            } else {
                thumbFile = null;
                return getUri();
            }
        }
    }

    public String getItemId () {
        return ownerId + "_" + id;
    }

    @Override
    public String toString () {
        JSONObject item = new JSONObject();
        try {
            // thumb, thumb_width and thumb_height are always written, so parsing this output takes
            // the explicit-thumb branch and keeps the chosen size.
            if (thumbFile != null) item.put("thumb_file", thumbFile);
            item.put("thumb_width", thumbWidth);
            item.put("thumb_height", thumbHeight);
            item.put("thumb", thumb);
            item.put("date", date);
            item.put("views",views);
            item.put("comments", comments);
            item.put("duration", duration);
            item.put("title", title);
            item.put("description", description);
            if (access_key != null) item.put("access_key", access_key);
            item.put("id", id);
            item.put("owner_id", ownerId);
        } catch (JSONException ignored) {}
        return item.toString();
    }

    private int displayW, displayH;
    private boolean breakAfter, floating;

    /**
     * Fixed 16:9 ratio, whatever size the thumbnail has.
     */
    @Override
    public float getRatio() {
        return 16.0F / 9.0F;
    }

    @Override
    public Uri getThumbURL() {
        return getUri();
    }

    /**
     * Sizes are rounded to whole pixels, e.g. 319.6 becomes 320; getWidth and getHeight return
     * these, not the thumbnail size.
     */
    @Override
    public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
        displayW = Math.round(width);
        displayH = Math.round(height);
        this.breakAfter = breakAfter;
        this.floating = floating;
    }

    /**
     * Returns the same value for every size key.
     */
    @Override
    public int getWidth(char size) {
        return 6400;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    @Override
    public Object getThis() {
        return this;
    }
}
