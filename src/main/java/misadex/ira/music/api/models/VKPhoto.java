/*
 * Models a photo attachment parsed from JSON that lists its sizes either as flat photo_75 to
 * photo_2560 keys or as a "sizes" array; both paths fill the images map keyed by size letter and
 * the photo_* URL fields. Layout code calls setViewSize() to set the displayed size and choose
 * thumbType, and getThumbURL() picks a URL from that displayed width. toString() writes the flat
 * shape, so reparsing its output always takes the flat path.
 */
package misadex.ira.music.api.models;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misadex.ira.music.Helper;

public class VKPhoto extends VKAttachment implements ThumbAttachment {
	public int id, owner_id, album_id, user_id, date, width, height;
	public String text, photo_75 = null, photo_130 = null, photo_604 = null,
			photo_807 = null, item;
	public String photo_1280 = null, photo_2560 = null;
	public String fileThumb;
	public boolean isPhone = false;
	public float round = 0;
	/**
	 * Size entries keyed by one-letter type; a key appears only if the response supplied that
	 * size.
	 */
	public ArrayMap<String, Image> images = new ArrayMap<>();
	/**
	 * Zero until setViewSize() runs, which makes getThumbURL() prefer photo_75 before that.
	 */
	public int displayW, displayH;
	public boolean hasSize;
	public String thumbType;
	public boolean breakAfter, floating;
    public float ratio;


	public static VKPhoto parse(JSONObject response)
			throws JSONException {
		VKPhoto model = new VKPhoto();
		// Keeps the raw response text.
		model.item = response.toString();
		model.fileThumb = null;
		model.id = response.getInt("id");
		model.owner_id = response.getInt("owner_id");
		model.album_id = response.getInt("album_id");
		// user_id falls back to owner_id when the response has none.
		model.user_id = response.getInt(response.has("user_id") ? "user_id" : "owner_id");
		model.date = response.getInt("date");
		// Width and height default to 100 when absent, which also feeds the ratio fallback below.
		model.width = response.has("width") ? response.getInt("width") : 100;
		model.height = response.has("height") ? response.getInt("height") : 100;
		model.text = response.getString("text");

		if(!response.has("sizes")){
			if(response.has("photo_75")) {
				model.photo_75 = response.getString("photo_75");
				// In the flat shape each Image width is the nominal size from the key name, and
				// its height comes from Helper.resize applied to the photo's own size.
				model.images.put("s", new Image('s', model.photo_75, 75 , Helper.resize(model.width,model.height, 75)));
			}
			if(response.has("photo_130")) {
				model.photo_130 = response.getString("photo_130");
				model.images.put("m", new Image('m', model.photo_130, 130,Helper.resize(model.width,model.height, 130)));
			}
			if(response.has("photo_604")) {
				model.photo_604 = response.getString("photo_604");
				model.images.put("x", new Image('x', model.photo_604, 604, Helper.resize(model.width,model.height, 604)));
			}
			if(response.has("photo_807")) {
				model.photo_807 = response.getString("photo_807");
				model.images.put("y", new Image('y', model.photo_807, 807, Helper.resize(model.width,model.height, 807)));
			}
			if(response.has("photo_1280")) {
				model.photo_1280 = response.getString("photo_1280");
				model.images.put("z", new Image('z', model.photo_1280, 1280, Helper.resize(model.width,model.height, 1280)));
			}
			if(response.has("photo_2560")) {
				model.photo_2560 = response.getString("photo_2560");
				model.images.put("w", new Image('w', model.photo_2560, 2560, Helper.resize(model.width,model.height, 2560)));
			}
		} else {
			JSONArray sizes = response.getJSONArray("sizes");
			for (int i = 0; i < sizes.length(); i++) {
				JSONObject size = sizes.getJSONObject(i);
				Log.e("PhotoSizes",String.valueOf(size));
				String type = size.getString("type");
				// A repeated type replaces the earlier entry under that letter.
				model.images.put(type, new Image(type.charAt(0), size.getString("src"), size.getInt("width"), size.getInt("height")));
				// Each entry also fills one URL field by width bucket, a later entry overwriting
				// an earlier one in the same bucket: width 510 sets photo_604, while a width above
				// 2560 sets no field and stays only in images.
				if (size.getInt("width") <= 75)
					model.photo_75 = size.getString("src");
				else if (size.getInt("width") <= 130)
					model.photo_130 = size.getString("src");
				else if (size.getInt("width") <= 604)
					model.photo_604 = size.getString("src");
				else if (size.getInt("width") <= 807)
					model.photo_807 = size.getString("src");
				else if (size.getInt("width") <= 1280)
					model.photo_1280 = size.getString("src");
				else if (size.getInt("width") <= 2560)
					model.photo_2560 = size.getString("src");
			}
		}
		// From the "x" image, or the photo's own size when it has none. A height of 0 makes the
		// ratio infinite or NaN.
		Image im = model.images.get("x");
        model.ratio = im != null ? (float)im.width/im.height : (float)model.width/model.height;

		return model;

	}

	@Override
	public Uri getThumbURL() {
		// Trace: displayW 120 with photo_75 gives photo_75, 180 gives photo_130, and 400 gives
		// photo_604, then photo_130, then the fixed gif.
		Uri thumb = Uri.parse("http://vk.com/images/x_null.gif");
		if (getWidth() <= 130 && photo_75 != null)
			thumb = Uri.parse(photo_75);
		else if (getWidth() <= 200 && photo_130 != null)
			thumb = Uri.parse(photo_130);
		else if (photo_604 != null)
			thumb = Uri.parse(photo_604);
		else if(photo_130 != null)
			thumb = Uri.parse(photo_130);
		return thumb;
	}

	/**
	 * Prefers the largest sizes, 1280 then 807, before falling back to the thumbnail choice.
	 */
	public Uri getViewUri() {
		if (photo_1280 != null)
			return Uri.parse(photo_1280);
		if (photo_807 != null)
			return Uri.parse(photo_807);
		return getThumbURL();
	}

	public Uri getUri() {
		return null;
	}



	/**
	 * Writes only the flat photo_* keys plus the "sql" marker, so the images built from a "sizes"
	 * array are not preserved. On JSONException it logs and returns whatever keys were written.
	 */
	@Override
	public String toString() {
		JSONObject response = new JSONObject();

		try {
			response.put("sql", 1);
			response.put("id", id);
			response.put("owner_id", owner_id);
			response.put("album_id", album_id);
			response.put("user_id", user_id);
			response.put("date", date);
			response.put("width", width);
			response.put("height", height);
			if (photo_75 != null)
				response.put("photo_75", photo_75);
			if (photo_130 != null)
				response.put("photo_130", photo_130);
			if (photo_604 != null)
				response.put("photo_604", photo_604);
			if (photo_807 != null)
				response.put("photo_807", photo_807);
			if (photo_1280 != null)
				response.put("photo_1280", photo_1280);
			if (photo_2560 != null)
				response.put("photo_2560", photo_2560);
			response.put("text", text);
		} catch (JSONException e) {
			Log.e("PhotoModelLog",String.valueOf(e));
		}
		return response.toString();
	}

	public String getItemId() {
		return "photo" + owner_id + "_" + id;
	}

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public int getWidth() {
        return displayW;
    }



	@Override
	public boolean breakAfter() {
		return breakAfter;
	}

	@Override
	public boolean floating() {
		return floating;
	}

	/**
	 * sz must be a letter present in images.
	 */
	@Override
	public int getWidth(char sz) {
		return images.get("" + sz).width;
	}

	/**
	 * Sizes are rounded to whole pixels before the thumbnail type is chosen.
	 */
	@Override
	public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
		displayW = Math.round(width);
		displayH = Math.round(height);
		thumbType = getThumbType(displayW,displayH,images);
		this.breakAfter = breakAfter;
		this.floating = floating;
		hasSize = true;
	}

	/**
	 * Picks by the larger displayed side: at most 75 gives "s" and below 130 gives "m", neither
	 * checked against images. Larger sizes take the first of o, p, q and r that covers both sides,
	 * else "x". For example, 300x200 with only an "o" of 130x87 gives "x".
	 */
	private String getThumbType(int width, int height, ArrayMap<String, Image> imgs){
		int max_s = Math.max(width, height);
		return max_s <= 75 ? "s" :
				max_s < 130 ? "m" :
						imgs.containsKey("o") && imgs.get("o").width >= width && imgs.get("o").height >= height ? "o" :
								imgs.containsKey("p") && imgs.get("p").width >= width && imgs.get("p").height >= height ? "p" :
										imgs.containsKey("q") && imgs.get("q").width >= width && imgs.get("q").height >= height ? "q" :
												imgs.containsKey("r") && imgs.get("r").width >= width && imgs.get("r").height >= height ? "r" : "x";

	}

	/**
	 * One size of a photo: its type letter, URL and pixel size; Serializable so it can travel with
	 * the map.
	 */
	public static class Image implements Serializable {
		public char type;
		public String url;
		public int width, height;

		public Image(char type, String url, int w, int h) {
			this.type = type;
			this.url = url;
			width = w;
			height = h;
		}
    }
}
