/*
 * Draws one line of text straight onto the canvas from a TextPaint. onMeasure sizes the view to
 * the text plus padding within the given limits and stores the possibly shortened shownText, which
 * onDraw centres vertically. Setters that change size call requestLayout, so shownText is worked
 * out again.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import misadex.ira.music.AppTheme;
import misadex.ira.music.UI;

/**
 * A light one-line label: the text is drawn directly and cut with an ellipsis to the width it
 * gets.
 */
public class SimpleTextView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * Kept apart from text: the version cut to fit at the last measure, drawn by onDraw.
     */
    private CharSequence shownText = "";

    public SimpleTextView(Context context) {
        super(context);
        paint.setTextSize(UI.dp(14));
        paint.setColor(AppTheme.getTextColor());
    }

    public void setText(CharSequence text) {
        if (text == null) text = "";
        // Null becomes empty, and equal text skips the relayout.
        if (TextUtils.equals(this.text, text)) return;
        this.text = text;
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextSize(int dp) {
        paint.setTextSize(UI.dp(dp));
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        // Colour does not change size, so only a redraw is needed.
        paint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textWidth = (int) Math.ceil(paint.measureText(text, 0, text.length()));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int textHeight = metrics.descent - metrics.ascent;
        // Wants text width plus padding, limited by the spec; for example 200px of text, 16px
        // padding and AT_MOST 150 give a width of 150.
        int width = resolveSize(textWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(textHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // Continuing that example, 134px are available, so the text is ellipsized to fit 134px.
        shownText = textWidth <= available ? text : TextUtils.ellipsize(text, paint, available, TextUtils.TruncateAt.END);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shownText.length() == 0) return;
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int textHeight = metrics.descent - metrics.ascent;
        // Centres the text line in the space between the paddings; when the view is shorter than
        // the line, the offset is 0 rather than negative.
        int top = getPaddingTop() + Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - textHeight) / 2);
        // The baseline is top minus ascent, since ascent is negative.
        canvas.drawText(shownText, 0, shownText.length(), getPaddingLeft(), top - metrics.ascent, paint);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
