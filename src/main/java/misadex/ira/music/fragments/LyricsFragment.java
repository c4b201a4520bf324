/*
 * Shows a song's lyrics in a scrolling page under an action bar whose icon closes the fragment.
 * The lyrics id comes from the "id" argument written by newInstance. onViewPage shows a loading
 * text and calls getText, which sends an analytics hit and, for a positive id, fetches the text
 * with an audio.getLyrics request on a new thread. The result reaches the view through UI.post
 * with a delay argument of 500. A non-positive id, a failed request or empty text all show the
 * "not_text" string.
 */
package misadex.ira.music.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import misadex.ira.music.Application;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.views.ActionBar;

public class LyricsFragment extends FragmentBase {
    /**
     * Holds the loading message until getText replaces it with the lyrics or the "not_text"
     * string.
     */
    private TextView text;
    @Override
    public View onViewPage() {
        FrameLayout layout = new FrameLayout(getContext());
        ActionBar actionBar = new ActionBar(getContext());
        actionBar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean rightIcon) {
                finish();
            }

            @Override
            public void onSearch(String query, boolean submit) {

            }
        });
        actionBar.setVisibleSearch(false);
        actionBar.setIcon(R.drawable.ic_back);
        actionBar.setTitle(LocaleController.getInstance().getString("audio_text", R.string.audio_text));
        ScrollView scroll = new ScrollView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin of actionBar.barSize starts the scroll area below the bar; the bar is
        // added afterwards, so it draws on top.
        params.setMargins(0, actionBar.barSize, 0, 0);
        layout.addView(scroll, params);
        layout.addView(actionBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(16));
        scroll.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        text = new TextView(getContext());
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        frameLayout.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        text.setText(LocaleController.getInstance().getString("loading", R.string.loading));
        getText();
        return layout;
    }

    private void getText() {
        // Requires arguments to be set, as newInstance does; a missing "id" yields -1, which the
        // check below treats as having no lyrics.
        final int id = getArguments().getInt("id", -1);
        Application.sendAnalytics("LyricsFragment", "app://lyrics/"+id);
        if(id<=0){
            text.setText(LocaleController.getInstance().getString("not_text", R.string.not_text));
        }
        else
        new Thread(new Runnable() {
            @Override
            public void run() {
                VKApiParams params = new VKApiParams("audio.getLyrics");
                params.put("lyrics_id", id);
                String lyricsText = "";
                // Any Throwable from the request or the "text" lookup is swallowed, leaving
                // lyricsText empty, and the callback then treats that as no text.
                try{
                   lyricsText = VKApi.getInstance().send(params).getString("text");
                }
                catch (Throwable th){}
                // A final copy is needed so the posted Runnable can read the result.
                final String _lyricsText = lyricsText;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Empty or failed results also call UI.showAds before showing the
                        // "not_text" string; the non-positive id path above does not.
                        if(TextUtils.isEmpty(_lyricsText)){
                            UI.showAds();
                            text.setText(LocaleController.getInstance().getString("not_text", R.string.not_text));
                        }
                        else text.setText(_lyricsText);
                    }
                }, 500);
            }
        }).start();
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Stores the id under the "id" key that getText reads.
     */
    public static LyricsFragment newInstance(int lyricsId) {
        Bundle args = new Bundle();
        args.putInt("id", lyricsId);
        LyricsFragment lyricsFragment = new LyricsFragment();
        lyricsFragment.setArguments(args);
        return lyricsFragment;
    }
}
