/*
 * Shows a share picker: a 50dp top bar with a search field and send button, over a grid of
 * recipients. The grid starts with two fixed VKOwner entries, followed by dialogs loaded on a
 * background thread. Typing calls VKApi.searchRecipients; its results arrive in onResult and swap
 * in a search adapter, while clearing the text restores the main adapter. Selected ids live in the
 * main adapter's ids, which each search adapter reuses. Results reach the caller only through
 * OnShareSendListener.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import misadex.ira.music.AppTheme;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.adapters.ShareAdapter;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKLists;
import misadex.ira.music.api.models.VKOwner;

public class ShareDialogView extends FrameLayout implements VKApi.OnVKApiResult {
	/**
	 * The main adapter, holding the fixed entries and dialogs. It is kept even while a search
	 * adapter is shown, and its ids object is handed to each search adapter.
	 */
	private ShareAdapter adapter;
	private GridView gridView;
	private SearchView searchView;
	private OnShareSendListener listener = null;
	
	public ShareDialogView(final Context context){
		super(context);
		
		setBackgroundColor(Color.WHITE);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), Gravity.TOP));
		
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_dialog_search));
		layout.addView(imageView, new LinearLayout.LayoutParams(UI.dp(50), UI.dp(50)));
		
		searchView = new SearchView(context);
		searchView.setHintTextColor(AppTheme.getGrayColor());
		searchView.setTextColor(AppTheme.getTextColor());
		searchView.setHint(LocaleController.getInstance().getString("search", R.string.search));
		searchView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty query reattaches the main adapter instead of searching. Because the
				// adapters share ids, choices made in search results are still held there.
				if(TextUtils.isEmpty(s)){
					gridView.setAdapter(adapter);
				} else {
					// Each text change sends a new request. Responses come back through onResult,
					// which ignores them if the field has been cleared by then.
					VKApi.getInstance().searchRecipients(String.valueOf(s), ShareDialogView.this);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s){}
		});
		layout.addView(searchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		UI.setCursorDrawableColor(searchView, AppTheme.getTextColor());
		
		final TextView sendButton = new TextView(context);
		sendButton.setGravity(Gravity.CENTER);
		sendButton.setTextColor(AppTheme.getGrayColor());
		sendButton.setText(LocaleController.getInstance().getString("send", R.string.send));
		sendButton.setPadding(UI.dp(12), 0, UI.dp(12), 0);
		sendButton.setBackgroundResource(R.drawable.list_selector);
		sendButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					try {
						// Reads the count from the main adapter even while search results are on
						// screen.
						if (adapter.getSelectCount() == 0) {
							Toast.makeText(context, LocaleController.getInstance().getString("select_chat", R.string.select_chat), Toast.LENGTH_SHORT).show();
						} else {
							listener.onSendShare(adapter.getIds());
						}
					} catch (Throwable e) {}
				}
			});
		layout.addView(sendButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		// A 3dp shadow strip placed at 50dp, right under the top bar. In a FrameLayout later
		// children draw over earlier ones, so the grid added after it is drawn on top.
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3));
		p.setMargins(0, UI.dp(50), 0, 0);
		p.gravity = Gravity.TOP;
		View shadowView = new View(context);
		shadowView.setBackgroundResource(R.drawable.header_shadow);
		addView(shadowView, p);
		
		gridView = new GridView(context);
		gridView.setColumnWidth(UI.dp(72));
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		adapter = new ShareAdapter();
		// Two fixed entries take positions 0 and 1 before the dialog load starts.
		adapter.items.add(0, new VKOwner(3));
		adapter.items.add(1, new VKOwner(4));
		gridView.setAdapter(adapter);
		// The 50dp top margin keeps the grid below the bar, and MATCH_PARENT height fills the rest
		// of the frame.
		p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
		p.setMargins(0, UI.dp(50), 0, 0);
		addView(gridView, p);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					int id = (int) parent.getAdapter().getItemId(position);
					if (id == 3 || id == 4 && listener != null) {
						listener.onSendOther(id);
					} else {
						((ShareAdapter)parent.getAdapter()).clickItem(position);
						// The button label follows the count. For example, 3 selected shows the
						// send string plus " (3)" in text color; zero returns it to the plain gray
						// label.
						int selectedCount = adapter.getSelectCount();
						if(selectedCount == 0){
							sendButton.setText(LocaleController.getInstance().getString("send", R.string.send));
							sendButton.setTextColor(AppTheme.getGrayColor());
						} else {
							sendButton.setText(LocaleController.getInstance().getString("send", R.string.send) + " (" + selectedCount + ")");
							sendButton.setTextColor(AppTheme.getTextColor());
						}
					}
				}
			});
			
			// dialogs are loaded off the UI thread, then handed to the adapter on it
			new Thread(new Runnable(){

				@Override
				public void run() {
					final ArrayList<VKOwner> items = VKLists.getInstance().getDialogs();
					UI.post(new Runnable(){

						@Override
						public void run() {
							adapter.addItems(items);
						}
					});
				}
			}).start();
	}
	
	/**
	 * Replaces any earlier listener, so only one receives callbacks.
	 */
	public void setOnShareSendListener(OnShareSendListener listener){
		this.listener = listener;
	}
	
	public interface OnShareSendListener {
		void onSendOther(int id);
		void onSendShare(ArrayList<Integer> ids);
	}

	@Override
	public void onResult(Object result) {
		// Search results replace the grid with a fresh adapter sharing the selected ids, so
		// choices survive across searches; an empty result, or one that comes after the query
		// was cleared, leaves the grid unchanged.
		ArrayList<VKOwner> items = (ArrayList<VKOwner>) result;
		if(items.size() != 0 && !TextUtils.isEmpty(searchView.getText())){
			ShareAdapter searchAdapter = new ShareAdapter();
			searchAdapter.ids = adapter.ids;
			searchAdapter.addItems(items);
			gridView.setAdapter(searchAdapter);
		}
	}
}
