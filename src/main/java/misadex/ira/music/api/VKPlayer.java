/*
 * Keeps one queue of audio and drives one MediaPlayer at a time over it. start() releases the old
 * player, makes the chosen track active and raises generation. It then prepares from the
 * downloaded file, from a fresh URL fetched on a worker thread, or from the audio's own url.
 * onPrepared starts playback unless the user paused while it loaded, and onCompletion replays the
 * track or moves on. Worker-thread results come back through UI.post and are dropped once
 * generation has moved on, and the tick runnable reschedules itself each second while playing.
 */
package misadex.ira.music.api;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppSettings;
import misadex.ira.music.Application;
import misadex.ira.music.DownloadTask;
import misadex.ira.music.UI;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.audioinfo.AudioInfo;

/**
 * Singleton player of one queue of audio (MediaPlayer). status: 0 idle, 1 loading, 2 playing,
 * 3 paused. Every status or track change sends UPDATE_AUDIO with the item id; while playing,
 * UPDATE_DURATION and UPDATE_PLAYER_DURATION go out about once a second. Used on the UI thread.
 */
public class VKPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built player.
     */
    private static volatile VKPlayer Instance = null;

    public VKAudio activeAudio;
    /**
     * -1 until the first start(); next() and prev() still work from it, because (-1 + 1) % n gives
     * 0 and prev() wraps to the last index.
     */
    public int activeIndex = -1;
    public int status = 0;
    public int currentDuration = 0;
    public boolean isReplay, isShuffle, isBroadcast;
    /**
     * Set only for a downloaded file, once readInfo has parsed its tag; start() clears it.
     */
    public AudioInfo audioInfo;

    /**
     * getAudios() returns this list itself, and onMoveAudio reorders it in place.
     */
    private ArrayList<VKAudio> audios = new ArrayList<>();
    private MediaPlayer player;
    /**
     * True only between onPrepared and release(); every call that needs a prepared player checks
     * it first.
     */
    private boolean prepared;
    /** Counts track starts, so a late answer from a worker thread for an older track is dropped. */
    private int generation;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (status != 2 || !prepared) return;
            currentDuration = player.getCurrentPosition() / 1000;
            sendDuration();
            // The chain ends by itself when status leaves 2 or release() clears prepared.
            handler.postDelayed(this, 1000);
        }
    };

    public static VKPlayer getInstance() {
        VKPlayer localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKPlayer.class) {
                localInstance = Instance;
                if (localInstance == null)
                    Instance = localInstance = new VKPlayer();
            }
        }
        return localInstance;
    }

    public ArrayList<VKAudio> getAudios() {
        return audios;
    }

    /** Plays a copy of the list, starting at index. */
    public void play(ArrayList<VKAudio> audios, int index) {
        // A copy, so the caller's later changes to its list cannot move items under activeIndex.
        this.audios = new ArrayList<>(audios);
        start(index);
    }

    /** Plays the list in a random order. */
    public void playShuffle(ArrayList<VKAudio> audios) {
        ArrayList<VKAudio> shuffled = new ArrayList<>(audios);
        Collections.shuffle(shuffled, random);
        play(shuffled, 0);
    }

    /** Resumes; after an error, or with nothing loaded, the active track starts again. */
    public void play() {
        if (activeAudio == null) return;
        // Three cases: prepared, so resume; a player still loading; or no player after an error,
        // which needs a full restart.
        if (prepared) {
            resume();
        } else if (player != null) {
            // still loading: onPrepared starts it
            setStatus(1);
        } else start(activeIndex);
    }

    public void pause() {
        if (activeAudio == null) return;
        handler.removeCallbacks(tick);
        // Pausing while loading only sets status 3, and onPrepared then sees it and stays paused.
        if (prepared && player.isPlaying()) {
            player.pause();
            currentDuration = player.getCurrentPosition() / 1000;
        }
        setStatus(3);
    }

    /** The next track (a random other one with isShuffle); after the last comes the first. */
    public void next() {
        if (audios.isEmpty()) return;
        // For example, with 5 tracks and activeIndex 4, (4 + 1) % 5 gives 0.
        start(isShuffle ? randomIndex() : (activeIndex + 1) % audios.size());
    }

    public void prev() {
        if (audios.isEmpty()) return;
        // From index 0 this wraps to size - 1, for example 4 with 5 tracks.
        start(isShuffle ? randomIndex() : (activeIndex <= 0 ? audios.size() : activeIndex) - 1);
    }

    private int randomIndex() {
        if (audios.size() < 2) return Math.max(activeIndex, 0);
        // Draws from size - 1 slots and shifts those at or past the active one up, so the active
        // track is never picked: with 4 tracks and active 2, draws 0, 1 and 2 give 0, 1 and 3.
        int index = random.nextInt(audios.size() - 1);
        return index >= activeIndex ? index + 1 : index;
    }

    public int getDuration() {
        // MediaPlayer reports milliseconds, and the UI works in seconds.
        return prepared ? player.getDuration() / 1000 : 0;
    }

    public int getCurrentDuration() {
        return currentDuration;
    }

    /** Seeks to the given second. */
    public void setCurrentDuration(int seconds) {
        if (!prepared) return;
        player.seekTo(seconds * 1000);
        currentDuration = seconds;
        sendDuration();
    }

    /** Follows a drag in the playlist; activeIndex keeps pointing at the active audio. */
    public void onMoveAudio(int from, int to) {
        if (from < 0 || to < 0 || from == to || from >= audios.size() || to >= audios.size()) return;
        // Example: A B C D with B active at 1; moving 0 to 2 gives B C A D, so activeIndex drops
        // to 0.
        audios.add(to, audios.remove(from));
        if (activeIndex == from) activeIndex = to;
        else if (from < activeIndex && to >= activeIndex) activeIndex--;
        else if (from > activeIndex && to <= activeIndex) activeIndex++;
    }

    private void start(int index) {
        // An index out of range leaves the current track playing.
        if (index < 0 || index >= audios.size()) return;
        release();
        // Taken before activeAudio changes, so the old row is told it is no longer active, while
        // setStatus below updates the new one.
        String lastId = activeAudio != null ? activeAudio.getItemId() : null;
        final VKAudio audio = activeAudio = audios.get(index);
        activeIndex = index;
        currentDuration = 0;
        audioInfo = null;
        // Invalidates any URL fetch or cover read still running for the previous track.
        final int current = ++generation;
        if (isBroadcast)
            VKApi.getInstance().setBroadcast(audio.owner_id, audio.id);
        if (lastId != null && !lastId.equals(audio.getItemId()))
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, lastId);
        setStatus(1);

        final VKAudio file = Application.getFile(audio.getItemId());
        if (file != null) {
            prepare(file.file);
            readInfo(file.file, audio.getItemId(), current);
        } else if (TextUtils.isEmpty(audio.url) || audio.url.contains("err404.php")) {
            new Thread() {
                @Override
                public void run() {
                    final String url = VKApi.getInstance().getNewUrl(audio.owner_id, audio.id);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            // Another track started while the URL was fetched.
                            if (current != generation) return;
                            audio.url = url;
                            prepare(url);
                        }
                    });
                }
            }.start();
        } else prepare(audio.url);
    }

    private void prepare(String source) {
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // A content Uri needs the context form of setDataSource; a path or web URL goes in as
            // a string.
            if (source.startsWith("content://"))
                player.setDataSource(Application.context, Uri.parse(source));
            else
                player.setDataSource(source);
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (Throwable e) {
            Log.e("VKPlayer", "prepare: " + e);
            // With player null, a later play() goes through start(activeIndex) again.
            release();
            setStatus(3);
        }
    }

    /** The cover of a downloaded file, read on a worker thread. */
    private void readInfo(final String file, final String itemId, final int current) {
        new Thread() {
            @Override
            public void run() {
                InputStream stream = null;
                try {
                    stream = file.startsWith("content://")
                            ? Application.context.getContentResolver().openInputStream(Uri.parse(file))
                            : new FileInputStream(file);
                    // Parsing runs here, off the UI thread; a file that is not MP3 throws and is
                    // only logged, so there is no cover.
                    final AudioInfo info = new AudioInfo(stream, itemId);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            if (current != generation) return;
                            audioInfo = info;
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, itemId);
                        }
                    });
                } catch (Throwable e) {
                    Log.e("VKPlayer", "audio info: " + e);
                } finally {
                    // AudioInfo leaves the stream open, so it is closed here.
                    if (stream != null) try {stream.close();} catch (Throwable ignored) {}
                }
            }
        }.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored.
        if (mp != player) return;
        prepared = true;
        // paused while loading: stays paused
        if (status == 3) {
            // Still sent while paused, so the UI can show the track's length.
            sendDuration();
            return;
        }
        resume();

        // Queues a download only when the setting is on, no file exists and the download task has
        // nothing for this item.
        String itemId = activeAudio.getItemId();
        if (AppSettings.getInstance().autoDownload && Application.getFile(itemId) == null
                && DownloadTask.getInstance().getStatus(itemId) == DownloadTask.STATUS_DEFAULT)
            DownloadTask.getInstance().addAudio(activeAudio, false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // Replays on the same prepared player without a new prepare; status stays 2.
        if (isReplay) {
            mp.seekTo(0);
            mp.start();
            currentDuration = 0;
            sendDuration();
        } else next();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and skip to the next track.
        if (mp != player) return true;
        Log.e("VKPlayer", "error " + what + ", " + extra);
        release();
        setStatus(3);
        return true;
    }

    private void resume() {
        player.start();
        setStatus(2);
        // Removed before posting so that only one tick chain ever runs.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void release() {
        handler.removeCallbacks(tick);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setStatus(int status) {
        this.status = status;
        // Callers reach this only after activeAudio is set.
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, activeAudio.getItemId());
    }

    private void sendDuration() {
        // Carries the position in seconds for the item's row; the second event has no arguments.
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_DURATION, activeAudio.getItemId(), currentDuration);
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_PLAYER_DURATION);
    }
}
