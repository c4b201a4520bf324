/*
 * Builds a page that holds only an action bar with a fixed title, ignores the app connect and
 * disconnect events, and returns false from its back handler.
 */
package misadex.ira.music.fragments;

import android.view.View;
import android.widget.FrameLayout;

import misadex.ira.music.views.ActionBar;

public class WInfoFragment extends FragmentBase {

    @Override
    public View onViewPage() {
        FrameLayout main = new FrameLayout(getContext());

        // No listener or icon is set, so the leading icon stays hidden and the default-visible
        // search icon has no listener to report to.
        ActionBar bar = new ActionBar(getContext());
        bar.setTitle("Информация");
        main.addView(bar);

        return main;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public static WInfoFragment newInstance(){
        return new WInfoFragment();
    }
}
