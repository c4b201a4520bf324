/*
 * Routes events by integer id to registered listeners: components register per id, and sendEvent
 * calls each listener for that id on the caller's thread. The singleton keeps one listener list
 * per id. The instance lock guards registration and the snapshot taken before delivery, but the
 * callbacks themselves run outside the lock.
 */
package misadex.ira.music;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * App-wide event bus. Events are delivered at once on the sender's thread, so senders on other
 * threads post to the UI thread first.
 */
public class AppCenter {
    public static final int ADD_FRAGMENT = 1;
    public static final int AUDIO_DIALOG = 2;
    public static final int DOWNLOAD_PROGRESS = 3;
    public static final int RESTART_FRAGMENT = 4;
    public static final int SHARE_ITEM = 5;
    public static final int UPDATE_AUDIO = 6;
    public static final int UPDATE_DRAWER = 7;
    public static final int UPDATE_DURATION = 8;
    public static final int UPDATE_FROM_API = 9;
    public static final int UPDATE_OWNER = 10;
    public static final int UPDATE_PLAYER_DURATION = 11;

    private static AppCenter instance;

    /**
     * Listener lists keyed by event id. A list is created by the first addObserver for its id and
     * stays in place, even when empty, after removals.
     */
    private final SparseArray<ArrayList<AppListener>> observers = new SparseArray<>();

    public static synchronized AppCenter getInstance() {
        if (instance == null) instance = new AppCenter();
        return instance;
    }

    public synchronized void addObserver(AppListener listener, int id) {
        ArrayList<AppListener> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        // Registering the same listener twice for one id is ignored, so it is called once per
        // event.
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void removeObserver(AppListener listener, int id) {
        ArrayList<AppListener> list = observers.get(id);
        if (list != null) list.remove(listener);
    }

    public void sendEvent(int id, Object... args) {
        ArrayList<AppListener> list;
        synchronized (this) {
            list = observers.get(id);
            // With no listeners nothing is copied or called.
            if (list == null || list.isEmpty()) return;
            // A copy, so listeners may add or remove observers (or send events) while handling it.
            list = new ArrayList<>(list);
        }
        for (AppListener listener : list) {
            listener.onEvent(id, args);
        }
    }

    public interface AppListener {
        void onEvent(int id, Object... args);
    }
}
