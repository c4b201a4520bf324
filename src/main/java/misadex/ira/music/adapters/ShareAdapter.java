package misadex.ira.music.adapters;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import misadex.ira.music.AppTheme;
import misadex.ira.music.UI;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.views.GridOwnerView;

/**
 * Recipients of the share dialog, one GridOwnerView cell each. The selected owner ids live in
 * `ids`, which a search adapter shares with the original one so choices survive a search. The
 * fixed entries with ids 3 (own wall) and 4 (other apps) are never selected: the dialog handles
 * their taps itself.
 */
public class ShareAdapter extends BaseAdapter {
	public ArrayList<VKOwner> items = new ArrayList<>();
	public ArrayList<Integer> ids = new ArrayList<>();

	/**
	 * Number of chosen owners, counted across searches because the list is shared.
	 */
	public int getSelectCount() {
		return ids.size();
	}

	/**
	 * The live list, not a copy. Changes through it change the selection.
	 */
	public ArrayList<Integer> getIds() {
		return ids;
	}

	public void addItems(ArrayList<VKOwner> owners) {
		items.addAll(owners);
		notifyDataSetChanged();
	}

	/**
	 * Selects the owner at the position, or deselects it when it is already chosen.
	 */
	public void clickItem(int position) {
		// Kept as Integer so ids.remove removes this value. An int would remove by index instead.
		Integer id = items.get(position).id;
		if (ids.contains(id)) {
			ids.remove(id);
		} else {
			ids.add(id);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public VKOwner getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The owner id is the stable id, so it must be unique in items.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a GridOwnerView can be reused. Any other view is replaced.
		GridOwnerView view = convertView instanceof GridOwnerView ? (GridOwnerView) convertView
				: new GridOwnerView(parent.getContext());
		VKOwner owner = items.get(position);
		// The fixed entries are placeholders (name "...") and get their action as the name.
		String name = owner.id == 3 ? "На стену" : owner.id == 4 ? "Ещё" : owner.name;
		view.name.setText(name);
		// The fixed entries get no photo. The avatar view gets only the name.
		view.avatarView.set(owner.id == 3 || owner.id == 4 ? null : owner.getUri(), name);
		if (ids.contains(owner.id)) {
			GradientDrawable mark = new GradientDrawable();
			mark.setShape(GradientDrawable.OVAL);
			mark.setColor(AppTheme.colorPrimary());
			mark.setStroke(UI.dp(2), Color.WHITE);
			view.checkBox.setBackgroundDrawable(mark);
			view.checkBox.setVisibility(View.VISIBLE);
		} else {
			// A reused cell may still show a previous mark, so the unchosen case hides it
			// explicitly.
			view.checkBox.setVisibility(View.GONE);
		}
		return view;
	}
}
