package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import misadex.ira.music.UI;

/**
 * One-line search field without the underline. The defaults (white text) suit the coloured
 * action bar; other places set their own colours.
 */
public class SearchView extends EditText {
    private OnEditorActionListener editorListener;

    public SearchView(Context context) {
        super(context);
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_TEXT);
        // Shows the search button on the keyboard and keeps the field inline instead of a
        // full-screen editor in landscape.
        setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Removing the background drops the underline and its padding.
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        setTextColor(Color.WHITE);
        setHintTextColor(0x99ffffff);
        UI.setCursorDrawableColor(this, Color.WHITE);
    }

    @Override
    public void setOnEditorActionListener(OnEditorActionListener listener) {
        // Kept here so onEditorAction can call it directly.
        editorListener = listener;
        super.setOnEditorActionListener(listener);
    }

    /**
     * The keyboard's search button comes without a key event; the listeners here act on the
     * search/enter key, so the button is handed to them as an enter key press.
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_SEARCH && editorListener != null) {
            editorListener.onEditorAction(this, actionCode, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            // Other actions, or no listener, keep the default handling.
            super.onEditorAction(actionCode);
        }
    }
}
