/*
 * Callbacks the hosting Activity implements so that FragmentBase can add and remove screens, show
 * or hide the player, rebuild screens, check messages and re-initialise.
 */
package misadex.ira.music.fragments;

import android.app.Fragment;
import android.content.Intent;

import misadex.ira.music.Helper;

public interface FragmentListener {
	void onAddFragment(Fragment fragment);
	void onRemoveFragment(Fragment fragment);
	void onPlayerVisible(boolean visible);
	void rebuildFragments();
	void checkMessages(int type, Helper.PermissionListener listener);
	void init(Intent intent, boolean first);
}
