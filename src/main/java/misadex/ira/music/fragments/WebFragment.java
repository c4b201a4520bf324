/*
 * Shows a web page in a WebView under an action bar whose icon closes the page. The address comes
 * from the fragment arguments that newInstance writes. While the page loads, the bar title shows
 * progress, and once the page is nearly done it switches to the app name.
 */
package misadex.ira.music.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.views.ActionBar;

public class WebFragment extends FragmentBase {

    private ActionBar bar;
    private WebView webView;
    private String urlToLoad;

    @Override
    public View onViewPage() {
        Bundle bundle = getArguments();
        // Falls back to a fixed address when the arguments hold no url entry.
        urlToLoad = bundle.getString("url", "https://vk.com/");

        FrameLayout main = new FrameLayout(getContext());

        bar = new ActionBar(getContext());
        // The listener is set before setIcon because that method attaches the icon click only when
        // a listener already exists.
        bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean right) {
                finish();
            }

            @Override
            public void onSearch(String query, boolean submit) {

            }
        });
        bar.setVisibleSearch(false); // no search on this page
        bar.setIcon(R.drawable.ic_back);
        bar.setTitle(LocaleController.getInstance().getString("loading", R.string.loading));
        webView = new WebView(getContext());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100, and from 96 on the app name is shown. At 40 the
                // title reads the loading text followed by " (40%)".
                if (progress >= 96) {
                    bar.setTitle(LocaleController.getInstance().getString("app_name", R.string.app_name));
                }
                else {
                    bar.setTitle(LocaleController.getInstance().getString("loading", R.string.loading) + " (" + String.valueOf(progress) + "%)");
                }
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the bar's full height including the status bar, so page content
        // starts just below the bar.
        params.setMargins(0, bar.barSize, 0, 0);
        main.addView(webView, params);
        // The bar is added after the WebView so it draws on top of it.
        main.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        loadPage();
        return main;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        try {
            // Installing a client before loadUrl keeps link navigation inside this WebView instead
            // of handing it to another app.
            webView.setWebViewClient(new AppWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(urlToLoad);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Software layer rendering is requested only on API 11 and later, where layer types
            // exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setVerticalScrollBarEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        catch (Throwable ignore){

        }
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
     * Adds nothing to WebViewClient, because setting any client is what keeps navigation in the
     * WebView.
     */
    private class AppWebViewClient extends WebViewClient {
    }

    public static WebFragment newInstance(String url){
        // The url travels in the arguments bundle under the key that onViewPage reads back.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
