/*
 * Feeds the RecyclerView of each list screen with mixed rows: audio, albums, owners, owner pages
 * and posts, plus string markers. Rows added through addItems go into all, and into items when
 * they pass the current query. items is what positions, view types and holders read, so every
 * lookup by position goes through it. Row views and their click handlers are built in
 * onCreateViewHolder and filled in onBindViewHolder. Player and download code push updates through
 * notifyItemChanged(String), downloadProgress and updateDuration, which find rows by the audio's
 * item id.
 */
package misadex.ira.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppSettings;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.DownloadTask;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAlbum;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.api.models.VKComment;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.api.models.VKOwnerPage;
import misadex.ira.music.api.models.VKPost;
import misadex.ira.music.fragments.EditAlbumFragment;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.ListFragment;
import misadex.ira.music.views.AlbumItemView;
import misadex.ira.music.views.AudioItemView;
import misadex.ira.music.views.CircularProgressBar;
import misadex.ira.music.views.CounterBlockView;
import misadex.ira.music.views.DividerView;
import misadex.ira.music.views.MoreItemView;
import misadex.ira.music.views.OwnerHeader;
import misadex.ira.music.views.OwnerItemView;
import misadex.ira.music.views.PostCounterView;
import misadex.ira.music.views.PostHeaderView;
import misadex.ira.music.views.ShuffleView;

/**
 * Rows of every list screen: VKAudio (view type 1, the only draggable one), VKAlbum, VKOwner,
 * VKOwnerPage, VKPost/VKComment, the "post…" more row and the "shuffle", "space" and "empty"
 * markers. search() filters the rows locally; all keeps every row added.
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.Holder> {
    /**
     * TYPE_NONE renders a zero-height view; it is used for unknown items and for the shuffle
     * marker when the setting hides the button.
     */
    private static final int TYPE_NONE = 0, TYPE_AUDIO = 1, TYPE_ALBUM = 2, TYPE_OWNER = 3,
            TYPE_PAGE = 4, TYPE_POST = 5, TYPE_MORE = 6, TYPE_SHUFFLE = 7, TYPE_SPACE = 8, TYPE_EMPTY = 9;

    /**
     * search() sets this when the query is non-empty. While it is true, onItemMove leaves all
     * untouched, because positions in items then differ from positions in all.
     */
    public boolean isSearch = false;
    /**
     * When true, long presses on audio rows are not consumed, so the drag can take them.
     */
    public boolean isSwap = false;

    /**
     * all holds every added row in order; items is the shown subset, and equals all when there is
     * no query.
     */
    private ArrayList<Object> all = new ArrayList<>();
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Kept trimmed and lower-cased so that matches() can use a plain contains().
     */
    private String query = "";
    /**
     * Set only while the adapter is attached; visibleHolders finds nothing while it is null.
     */
    private RecyclerView recyclerView;
    /** The row last drawn as playing. */
    private String activeItemId = "";
    /** Audio whose size was asked for once (setting "music_size"). */
    private final HashSet<String> sizeAsked = new HashSet<>();

    /**
     * New rows also go through the active filter, so pages loaded during a search only show their
     * matching rows.
     */
    public void addItems(ArrayList<?> newItems) {
        all.addAll(newItems);
        for (Object item : newItems) {
            if (!isSearch || matches(item, query)) items.add(item);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        all.clear();
        items.clear();
        // Clearing sizeAsked lets a reloaded list ask again for sizes that are still unknown.
        sizeAsked.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the audio, owners and albums whose texts hold the query (case-insensitive); an empty
     * query shows every row again.
     */
    public void search(String q) {
        // Example: "  Queen " becomes "queen", which matches every audio whose artist or title
        // contains it.
        query = q == null ? "" : q.trim().toLowerCase();
        isSearch = !TextUtils.isEmpty(query);
        items.clear();
        for (Object item : all) {
            if (!isSearch || matches(item, query)) items.add(item);
        }
        notifyDataSetChanged();
    }

    /** Also SelectAdapter's filter: an audio always matches the empty query. */
    static boolean matches(Object item, String q) {
        // Audio are matched on "artist title", so "queen bohem" matches artist Queen with a title
        // starting "Bohem". Posts, pages and string markers have no text, so they are hidden
        // during any non-empty search.
        String text = null;
        if (item instanceof VKAudio) text = ((VKAudio) item).artist + " " + ((VKAudio) item).title;
        else if (item instanceof VKOwner) text = ((VKOwner) item).name;
        else if (item instanceof VKAlbum) text = ((VKAlbum) item).title;
        return text != null && text.toLowerCase().contains(q);
    }

    /** The audio rows shown, in order: the queue for the player. */
    private ArrayList<VKAudio> getAudios() {
        // Built from items, so during a search only the matching audio are queued or shuffled.
        ArrayList<VKAudio> audios = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof VKAudio) audios.add((VKAudio) item);
        }
        return audios;
    }

    /**
     * Redraws the rows of that audio, and the row last drawn as playing, which a track change
     * leaves behind.
     */
    public void notifyItemChanged(String itemId) {
        // Every audio row with either id is redrawn, not just the first, because the same audio
        // can be listed more than once.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof VKAudio) {
                String id = ((VKAudio) items.get(i)).getItemId();
                if (id.equals(itemId) || id.equals(activeItemId)) notifyItemChanged(i);
            }
        }
    }

    public void downloadProgress(String itemId, int percent) {
        // Only rows now on screen are touched; rows off screen take their state from
        // DownloadTask.getStatus when they are next bound.
        for (Holder holder : visibleHolders(itemId)) {
            CircularProgressBar bar = ((AudioItemView) holder.itemView).setDownloadStatus(DownloadTask.STATUS_DOWNLOAD);
            // setDownloadStatus may return null, so only a returned bar gets the percent.
            if (bar != null) bar.setProgress(percent, true);
        }
    }

    public void updateDuration(String itemId, int seconds) {
        for (Holder holder : visibleHolders(itemId)) {
            if (holder.seekBar == null) continue;
            // The holder's position indexes items; visibleHolders has already checked that it is
            // in range and is an audio.
            int duration = ((VKAudio) items.get(holder.getAdapterPosition())).duration;
            // A track with no known duration falls back to the player's duration, so the bar can
            // still move.
            if (duration <= 0) duration = VKPlayer.getInstance().getDuration();
            // Example: 45 s into a 180 s track gives 45*100/180 = 25. min caps the value at 100 if
            // playback runs past the stated duration.
            if (duration > 0) holder.seekBar.setProgress(Math.min(100, seconds * 100 / duration));
            ((AudioItemView) holder.itemView).audioDuration.setText(Helper.duration(seconds));
        }
    }

    /**
     * While dragging, moves the row from one position to the other; -1 (no drag) and the final
     * call are ignored, since the rows have already moved.
     */
    public void onItemMove(int from, int to, boolean complete) {
        // Out-of-range, stale or equal positions make this a no-op instead of an exception.
        if (complete || from < 0 || to < 0 || from >= items.size() || to >= items.size() || from == to) return;
        Object item = items.remove(from);
        items.add(to, item);
        // During a search all keeps its old order, and search("") later rebuilds items from it.
        if (!isSearch) {
            all.remove(from);
            all.add(to, item);
        }
        // A single-move notification lets the RecyclerView animate the drag without rebinding
        // every row.
        notifyItemMoved(from, to);
    }

    private ArrayList<Holder> visibleHolders(String itemId) {
        ArrayList<Holder> holders = new ArrayList<>();
        if (recyclerView == null) return holders;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // getAdapterPosition can be -1 for a row that is being removed or laid out; the range
            // check below skips such rows.
            Holder holder = (Holder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            int position = holder.getAdapterPosition();
            if (position >= 0 && position < items.size() && items.get(position) instanceof VKAudio
                    && ((VKAudio) items.get(position)).getItemId().equals(itemId)) {
                holders.add(holder);
            }
        }
        return holders;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that progress and duration updates can reach on-screen holders without a full
        // rebind.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof VKAudio) return TYPE_AUDIO;
        if (item instanceof VKAlbum) return TYPE_ALBUM;
        if (item instanceof VKOwner) return TYPE_OWNER;
        if (item instanceof VKOwnerPage) return TYPE_PAGE;
        if (item instanceof VKPost) return TYPE_POST;
        if (item instanceof String) {
            String s = (String) item;
            // Any string starting with "post" is a more row, e.g. "post-1_5". This prefix test
            // runs before the exact marker names.
            if (s.startsWith("post")) return TYPE_MORE;
            // The setting is read at each call, so the shuffle row appears or collapses to nothing
            // when the rows are next laid out.
            if (s.equals("shuffle")) return AppSettings.getInstance().shuffleButton ? TYPE_SHUFFLE : TYPE_NONE;
            if (s.equals("space")) return TYPE_SPACE;
            if (s.equals("empty")) return TYPE_EMPTY;
        }
        return TYPE_NONE;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        final Holder holder;
        switch (viewType) {
            case TYPE_AUDIO:
                AudioItemView audioView = new AudioItemView(context);
                // The icon is tinted gray once, at creation; bindAudio only changes its
                // visibility.
                audioView.downloadIcon.setImageDrawable(AppTheme.getDrawable(android.R.drawable.stat_sys_download_done));
                audioView.downloadIcon.getDrawable().setColorFilter(AppTheme.getGrayColor(), PorterDuff.Mode.SRC_IN);
                holder = new Holder(audioView);
                audioView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handlers read the item at click time through item(), so a recycled
                        // holder acts on its current row, and a removed row gives null.
                        VKAudio audio = (VKAudio) holder.item();
                        if (audio != null) playAudio(audio);
                    }
                });
                audioView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // in drag mode a long press starts the drag instead
                        if (isSwap || holder.item() == null) return false;
                        // Returning true consumes the long press, so no click follows it.
                        AppCenter.getInstance().sendEvent(AppCenter.AUDIO_DIALOG, holder.item());
                        return true;
                    }
                });
                audioView.moreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.item() != null)
                            AppCenter.getInstance().sendEvent(AppCenter.AUDIO_DIALOG, holder.item());
                    }
                });
                audioView.downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.item() != null)
                            DownloadTask.getInstance().addAudio((VKAudio) holder.item(), false);
                    }
                });
                break;
            case TYPE_ALBUM:
                holder = new Holder(new AlbumItemView(context));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VKAlbum album = (VKAlbum) holder.item();
                        if (album == null) return;
                        // Special ids: -1 opens the owner's posts list and -3 opens the new-album
                        // dialog. Any other id opens that album's audio.
                        if (album.id == -1) {
                            FragmentBase.openFragment(ListFragment.newInstance(ListFragment.LIST_POSTS, album.owner_id, 0));
                        } else if (album.id == -3) {
                            addAlbum(v.getContext());
                        } else {
                            FragmentBase.openFragment(ListFragment.newInstance(ListFragment.LIST_ALBUM, album.owner_id, album.id));
                        }
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // the user's own albums are edited: audio moved in, or the album deleted
                        VKAlbum album = (VKAlbum) holder.item();
                        // Only positive ids owned by the signed-in user qualify, which rules out
                        // the -1 and -3 rows. Returning false lets the long press fall through.
                        if (album == null || album.id <= 0 || album.owner_id != VKApi.getInstance().userId) return false;
                        FragmentBase.openFragment(EditAlbumFragment.newInstance(album.id, album.title));
                        return true;
                    }
                });
                break;
            case TYPE_OWNER:
                holder = new Holder(new OwnerItemView(context));
                break;
            case TYPE_PAGE:
                // The header's button is hidden, so page rows show only the title, info line and
                // counters.
                holder = new Holder(new OwnerHeader(context));
                ((OwnerHeader) holder.itemView).button.setVisibility(View.GONE);
                break;
            case TYPE_POST:
                PostHeaderView postView = new PostHeaderView(context);
                // Explicit layout params are set because the view is created without a parent.
                postView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The body gets a fixed child order: the text at index 0 and the counters at index
                // 1. bindPost finds them by these indexes, so inserting views before them would
                // break binding.
                TextView text = new TextView(context);
                text.setTextColor(AppTheme.getTextColor());
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                text.setPadding(UI.dp(12), 0, UI.dp(12), UI.dp(10));
                postView.body.addView(text);
                PostCounterView counters = new PostCounterView(context);
                postView.body.addView(counters);
                // The tap area is the comment counter's parent. Only plain posts open their
                // comment thread; comment rows ignore the tap.
                holder = new Holder(postView);
                ((View) counters.comment.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object item = holder.item();
                        if (item instanceof VKPost && !(item instanceof VKComment)) {
                            VKPost post = (VKPost) item;
                            FragmentBase.openFragment(ListFragment.newInstance(ListFragment.LIST_POST, post.ownerId, post.id));
                        }
                    }
                });
                break;
            case TYPE_MORE:
                holder = new Holder(new MoreItemView(context));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object item = holder.item();
                        if (item == null) return;
                        // "post<owner>_<id>", the owner may be negative
                        String[] ids = ((String) item).substring(4).split("_");
                        // Example: "post-123_45" gives owner -123 and post 45. A string with no
                        // "_" or with non-numeric parts throws, and the tap is ignored.
                        try {
                            FragmentBase.openFragment(ListFragment.newInstance(ListFragment.LIST_POST,
                                    Integer.parseInt(ids[0]), Integer.parseInt(ids[1])));
                        } catch (Throwable ignored) {}
                    }
                });
                break;
            case TYPE_SHUFFLE:
                holder = new Holder(new ShuffleView(context));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shuffle uses the audio rows now shown, so during a search only matching
                        // tracks are shuffled; with none, the tap does nothing.
                        ArrayList<VKAudio> audios = getAudios();
                        if (audios.size() != 0) VKPlayer.getInstance().playShuffle(audios);
                    }
                });
                break;
            case TYPE_SPACE:
                holder = new Holder(new DividerView(context));
                // A fixed 12 dp gap row with no binding.
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(12)));
                break;
            case TYPE_EMPTY:
                TextView empty = new TextView(context);
                empty.setGravity(Gravity.CENTER);
                empty.setTextColor(AppTheme.getGrayColor());
                empty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                empty.setText("Пусто");
                empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(120)));
                holder = new Holder(empty);
                break;
            default:
                holder = new Holder(new View(context));
                // Zero height keeps unknown items and a hidden shuffle row from taking space.
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object item = items.get(position);
        // Only audio, album, owner, page and post rows are bound; the other rows get their content
        // once, at creation.
        switch (holder.getItemViewType()) {
            case TYPE_AUDIO:
                bindAudio(holder, (VKAudio) item);
                break;
            case TYPE_ALBUM:
                ((AlbumItemView) holder.itemView).title.setText(((VKAlbum) item).title);
                break;
            case TYPE_OWNER:
                OwnerItemView ownerView = (OwnerItemView) holder.itemView;
                VKOwner owner = (VKOwner) item;
                ownerView.ownerId = owner.id;
                ownerView.ownerName.setText(owner.name);
                ownerView.avatarView.set(owner.isPhoto ? Uri.parse(owner.photo) : null, owner.name);
                break;
            case TYPE_PAGE:
                bindPage((OwnerHeader) holder.itemView, (VKOwnerPage) item);
                break;
            case TYPE_POST:
                bindPost((PostHeaderView) holder.itemView, (VKPost) item);
                break;
        }
    }

    private void bindAudio(Holder holder, VKAudio audio) {
        AudioItemView view = (AudioItemView) holder.itemView;
        String itemId = audio.getItemId();
        view.title.setText(audio.title);
        view.artist.setText(audio.artist);
        view.buildAudioTitle();
        view.audioDuration.setText(Helper.duration(audio.duration));
        // Size and bitrate are cleared first because the holder may be recycled from another
        // audio.
        view.audioSize.setText("");
        view.audioBitrate.setText("");
        // A non-null result is treated below as a stored copy: it hides the download icon and can
        // supply the size.
        VKAudio file = Application.getFile(itemId);
        if (AppSettings.getInstance().loadSize) {
            // Order of preference: the audio's own size (from the API or an earlier HEAD request),
            // then the stored copy's size.
            long size = audio.size > 0 ? audio.size : file != null ? file.size : 0;
            if (size > 0) {
                view.audioSize.setText(Helper.size(size));
                // Bitrate is bytes*8/seconds/1000. Example: 7,200,000 bytes over 180 s gives
                // 57,600,000/180/1000 = 320 kbps. Integer division truncates the result.
                if (audio.duration > 0) view.audioBitrate.setText(size * 8 / audio.duration / 1000 + " kbps");
            } else if (sizeAsked.add(itemId)) {
                loadSize(audio);
            }
        }
        if (audio.isFile || file != null) {
            // downloaded: the more icon takes the slot
            view.moreIcon.setVisibility(View.VISIBLE);
            view.downloadIcon.setVisibility(View.GONE);
            view.downloadProgress.setVisibility(View.GONE);
        } else {
            // the download icon or the progress circle holds the slot
            view.moreIcon.setVisibility(View.GONE);
            // Unlike the downloaded branch, this relies on setDownloadStatus to show either the
            // download icon or the progress circle for the task's current state.
            view.setDownloadStatus(DownloadTask.getInstance().getStatus(itemId));
        }
        VKPlayer player = VKPlayer.getInstance();
        // Every row except the player's active audio gets status 0, so only that row shows
        // playback state.
        int status = player.activeAudio != null && itemId.equals(player.activeAudio.getItemId()) ? player.status : 0;
        // setAudioStatus returns a seek bar only for some states. Rows without one keep
        // holder.seekBar null, and updateDuration skips them.
        holder.seekBar = view.setAudioStatus(status, audio.fromFeed);
        if (holder.seekBar != null) {
            // Remembering this row lets notifyItemChanged(String) redraw it once another track
            // becomes active.
            activeItemId = itemId;
            int duration = audio.duration > 0 ? audio.duration : player.getDuration();
            // This is the same percent formula as updateDuration: e.g. 90 s of a 360 s track gives
            // 25.
            holder.seekBar.setProgress(duration > 0 ? Math.min(100, player.currentDuration * 100 / duration) : 0);
            // The listener is replaced on each bind that yields a seek bar, so it acts on whatever
            // the player is playing at that moment.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    VKPlayer player = VKPlayer.getInstance();
                    // Seeks only when the finger lifts. Example: progress 50 on a duration of 240
                    // gives 50*240/100 = 120, in the units getDuration uses.
                    player.setCurrentDuration(seekBar.getProgress() * player.getDuration() / 100);
                }
            });
        }
    }

    /** The size of a streamed audio from its URL (Content-Length of a HEAD request); its row redraws. */
    private void loadSize(final VKAudio audio) {
        // Runs on the thread pool, so several HEAD requests run in parallel instead of queueing
        // behind other AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(audio.url).openConnection();
                    connection.setRequestMethod("HEAD");
                    // getContentLength returns -1 when the length is unknown; max turns that into
                    // 0, which onPostExecute treats as no size.
                    audio.size = Math.max(0, connection.getContentLength());
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread. Only a positive size triggers the redraw, and bindAudio
                // then reads audio.size.
                if (audio.size > 0) notifyItemChanged(audio.getItemId());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A tap on the playing row pauses or resumes it; on another row the list plays from there. */
    private void playAudio(VKAudio audio) {
        VKPlayer player = VKPlayer.getInstance();
        // The same audio with a nonzero status is handled as a toggle, instead of restarting the
        // queue.
        if (player.activeAudio != null && player.status != 0 && audio.getItemId().equals(player.activeAudio.getItemId())) {
            // Status 3 resumes through play() and status 2 pauses; any other nonzero status leaves
            // playback as it is.
            if (player.status == 3) player.play();
            else if (player.status == 2) player.pause();
            return;
        }
        ArrayList<VKAudio> audios = getAudios();
        // Otherwise the shown audio become the queue, starting at this row. If indexOf returns -1
        // (the row is no longer in items), max makes the queue start at the first track.
        player.play(audios, Math.max(0, audios.indexOf(audio)));
    }

    private void bindPage(OwnerHeader view, VKOwnerPage page) {
        final VKOwner owner = page.owner;
        view.title.setText(owner.name);
        view.avatarView.set(owner.isPhoto ? Uri.parse(owner.photoBig) : null, owner.name);
        // Groups show a fixed label. Users show their mutual-friend count with the plural form
        // chosen by declOfNum, or nothing.
        if (owner.type == VKOwner.GROUP) view.info.setText("Сообщество");
        else if (page.mutual > 0) view.info.setText(Helper.declOfNum(page.mutual, new String[]{"общий друг", "общих друга", "общих друзей"}));
        else view.info.setText("");
        // Counters are rebuilt on each bind because the header view can be reused for another
        // page.
        view.counters.removeAllViews();
        addCounter(view, page.audios, "аудио", ListFragment.LIST_AUDIOS, owner.id);
        addCounter(view, page.albums, "альбомы", ListFragment.LIST_ALBUMS, owner.id);
        addCounter(view, page.friends, "друзья", ListFragment.LIST_FRIENDS, owner.id);
        // Followers are labelled as members for groups and as subscribers for users; both open
        // LIST_MEMBERS.
        addCounter(view, page.followers, owner.type == VKOwner.GROUP ? "участники" : "подписчики", ListFragment.LIST_MEMBERS, owner.id);
        addCounter(view, page.pages, "страницы", ListFragment.LIST_PAGES, owner.id);
        addCounter(view, page.posts, "записи", ListFragment.LIST_POSTS, owner.id);
    }

    private void addCounter(OwnerHeader view, int count, String title, final int listId, final int ownerId) {
        // Zero or negative counts add no block, so the remaining blocks share the width equally,
        // with weight 1 each.
        if (count <= 0) return;
        CounterBlockView counter = new CounterBlockView(view.getContext());
        counter.count.setText(String.valueOf(count));
        counter.title.setText(title);
        counter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBase.openFragment(ListFragment.newInstance(listId, ownerId, 0));
            }
        });
        view.counters.addView(counter, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void bindPost(PostHeaderView view, VKPost post) {
        // from_id may be null; the wall owner is then taken as the author.
        long authorId = post.from_id != null ? post.from_id : post.ownerId;
        VKOwner owner = findOwner(authorId);
        // With no known owner, the name is built from the id. Negative ids become "club" plus the
        // absolute value (e.g. -42 gives club42), and positive ones become "id" plus the id.
        String name = owner != null ? owner.name : (authorId < 0 ? "club" + -authorId : "id" + authorId);
        view.ownerName.setText(name);
        view.avatarView.set(owner != null && owner.isPhoto ? Uri.parse(owner.photo) : null, name);
        // post.date is in seconds and is multiplied by 1000 for Date; a null or zero date shows no
        // text.
        view.dateText.setText(post.date == null || post.date == 0 ? "" :
                new SimpleDateFormat("d MMM yyyy в HH:mm", new Locale("ru")).format(new Date(post.date * 1000)));
        // Index 0 is the text and index 1 the counters, in the order that onCreateViewHolder adds
        // them.
        TextView text = (TextView) view.body.getChildAt(0);
        text.setText(post.text);
        text.setVisibility(TextUtils.isEmpty(post.text) ? View.GONE : View.VISIBLE);
        PostCounterView counters = (PostCounterView) view.body.getChildAt(1);
        counters.setLike(post.like_count, post.user_likes);
        counters.setComment(post.comment_count);
        counters.setRepost(post.repost_count, post.user_reposted);
    }

    /** The post's author among the user and the owners of this list, or null. */
    private VKOwner findOwner(long id) {
        // Search order: the signed-in user, then the pages and owner rows in all (including rows
        // hidden by a search), then the API's owners lookup by int id.
        VKOwner user = VKApi.getInstance().user;
        if (user != null && user.id == id) return user;
        for (Object item : all) {
            VKOwner owner = item instanceof VKOwnerPage ? ((VKOwnerPage) item).owner : item instanceof VKOwner ? (VKOwner) item : null;
            if (owner != null && owner.id == id) return owner;
        }
        return VKApi.getInstance().owners.get((int) id);
    }

    /** Asks the title, creates the album and opens it for adding audio. */
    private void addAlbum(final Context context) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        new AlertDialog.Builder(context)
                .setTitle(LocaleController.getInstance().getString("add_album", R.string.add_album))
                .setView(input)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank title closes the dialog without any request.
                        final String title = input.getText().toString().trim();
                        if (title.length() == 0) return;
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Runs on a background thread; an answer without album_id gives 0,
                                // which onPostExecute treats as a failure.
                                VKApiParams params = new VKApiParams("audio.addAlbum");
                                params.put("title", title);
                                return VKApi.getInstance().send(params).optInt("album_id", 0);
                            }

                            @Override
                            protected void onPostExecute(Integer albumId) {
                                // On success the lists are told to refresh from the API, and the
                                // new album opens for editing; otherwise an error toast is shown.
                                if (albumId > 0) {
                                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_FROM_API);
                                    FragmentBase.openFragment(EditAlbumFragment.newInstance(albumId, title));
                                } else {
                                    Toast.makeText(context, LocaleController.getInstance().getString("error_vk", R.string.error_vk), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    public class Holder extends RecyclerView.ViewHolder {
        /**
         * Set by bindAudio only for the playing row that has a seek bar; updateDuration moves that
         * bar.
         */
        SeekBar seekBar;

        Holder(View itemView) {
            super(itemView);
        }

        Object item() {
            int position = getAdapterPosition();
            // Null when the holder has no position or its position is past the end of items, so
            // every click handler checks for it.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }
    }
}
