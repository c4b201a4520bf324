/*
 * Handles the result of the messages-permission request made from an owner page: if allowed, it
 * opens the dialog list for that fragment's ownerId, otherwise it shows a short toast.
 */
package misadex.ira.music.fragments;

import android.widget.Toast;

import misadex.ira.music.Helper;

class PermissionCallback implements Helper.PermissionListener {
          final  ListFragment listFragment;

   PermissionCallback(ListFragment listFragment) {
        super();
        this.listFragment = listFragment;
    }

    @Override
    public void onPermissionResult(boolean isAllowed) {
        if (isAllowed) {
           listFragment.addFragment(ListFragment.newInstance(ListFragment.LIST_MESSAGES, listFragment.ownerId ,0));
		} else{
            Toast.makeText(listFragment.getContext(),"Нужно разрешить доступ к сообщениям!",Toast.LENGTH_SHORT).show();
		}
    }
}
