/*
 * Shows a searchable list of audios, each with a check box, and tracks which audio ids are
 * checked. `setItems` keeps a full copy of the audios and checks those in the given album.
 * `search` filters that copy into `items` with `MainAdapter.matches`. A tap toggles the audio's id
 * in `ids`, and binding draws the box from `ids`, so checks survive any change of query.
 */
package misadex.ira.music.adapters;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import misadex.ira.music.AppTheme;
import misadex.ira.music.UI;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.views.AudioSelectView;

/**
 * The user's audio with a check each; ids holds the checked audio ids, at first those already in
 * the album.
 */
public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.Holder> {
    /**
     * Only `setItems` resets this list; `search` leaves it alone, so checks on hidden rows are
     * kept.
     */
    public ArrayList<Integer> ids = new ArrayList<>();
    private ArrayList<VKAudio> all = new ArrayList<>();
    private ArrayList<VKAudio> items = new ArrayList<>();
    private String query = "";

    public void setItems(ArrayList<VKAudio> audios, int albumId) {
        all = new ArrayList<>(audios);
        ids.clear();
        for (VKAudio audio : audios) {
            if (audio.album_id == albumId) ids.add(audio.id);
        }
        // Reapplies the current query, so a filter typed before the data arrived still holds.
        search(query);
    }

    public void search(String q) {
        // A null query counts as empty; for example " Rock " becomes "rock".
        query = q == null ? "" : q.trim().toLowerCase();
        items.clear();
        for (VKAudio audio : all) {
            if (MainAdapter.matches(audio, query)) items.add(audio);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(new AudioSelectView(parent.getContext()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A negative position (NO_POSITION) means the row is being removed or laid out;
                // the tap is ignored.
                if (position < 0) return;
                Integer id = items.get(position).id;
                // `id` is a boxed Integer, so `remove` drops the value, not an index; when it was
                // absent, `remove` returns false and the id is added.
                if (!ids.remove(id)) ids.add(id);
                notifyItemChanged(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioSelectView view = (AudioSelectView) holder.itemView;
        VKAudio audio = items.get(position);
        view.title.setText(audio.title);
        view.artist.setText(audio.artist);
        // a filled box when checked, an outline when not
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(UI.dp(2));
        if (ids.contains(audio.id)) box.setColor(AppTheme.colorPrimary());
        else box.setStroke(UI.dp(2), AppTheme.getGrayColor());
        view.check.setBackgroundDrawable(box);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
