/*
 * Shows a round avatar through Fresco's SimpleDraweeView. set() installs a LetterDrawable as the
 * placeholder before handing the photo URI to the view, so the letter circle shows while the photo
 * loads and stays when there is none.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Round avatar: the photo when there is one, else (and while it loads) a coloured circle with the
 * first letter of the name.
 */
public class AvatarView extends SimpleDraweeView {
    /**
     * Fixed palette; the name's hash picks the entry, so one name always gets the same colour.
     */
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    public AvatarView(Context context) {
        super(context);
        // Rounding is set on the hierarchy, so it applies to the placeholder as well as the photo.
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
    }

    public void set(Uri photo, String name) {
        // A new placeholder on each call keeps the letter and colour in step with this name when
        // the view is reused.
        getHierarchy().setPlaceholderImage(new LetterDrawable(name));
        setImageURI(photo);
    }

    private static class LetterDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;
        private final int color;

        LetterDrawable(String name) {
            name = name == null ? "" : name.trim();
            // Takes the first code point rather than the first char, so a letter made of a
            // surrogate pair is not split; a null or blank name draws no letter.
            letter = TextUtils.isEmpty(name) ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
            // hashCode can be negative; % gives -6 to 6 and abs turns it into an index 0 to 6, for
            // example -10 % 7 = -3, giving 3.
            color = COLORS[Math.abs(name.hashCode() % COLORS.length)];
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The circle fits the shorter side, and the letter is 0.9 of the radius.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            paint.setColor(color);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 0.9f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their average from the
            // centre puts the glyph box in the middle vertically.
            canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
