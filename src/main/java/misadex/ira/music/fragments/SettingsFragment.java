/*
 * Builds a settings screen as a vertical list under an action bar, where each row stands for an
 * integer item id held in the adapter's items list. Ids that getItemViewType marks as toggles
 * become SwitchTextView rows whose check listener writes a boolean setting chosen by the id. The
 * other ids become SettingsItemView rows, and the fragment's click listener sends those to pickers
 * and dialogs. The pickers for folder and background store the choice in AppSettings and call
 * notifyDataSetChanged, so onBindViewHolder reads the stored values again, while a color choice
 * goes through AppTheme and rebuilds the fragments.
 */
package misadex.ira.music.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppSettings;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.SelectFolderActivity;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.views.ActionBar;
import misadex.ira.music.views.RecyclerListView;
import misadex.ira.music.views.SettingsItemView;
import misadex.ira.music.views.SwitchTextView;

/**
 * Holds the list and bar built in onViewPage; picker callbacks later read list to refresh rows, so
 * they rely on onViewPage having run first.
 */
public class SettingsFragment extends FragmentBase {
    private RecyclerListView list;
    private ActionBar bar;

    @Override
    public View onViewPage() {
        Application.sendAnalytics("SettingsFragment", "app://settings");
        FrameLayout root = new FrameLayout(getContext());
        list = new RecyclerListView(getContext());
        // Item and layout animations are off here, and predictive animations are off in the layout
        // manager below, so the many notifyDataSetChanged calls after a setting changes just
        // redraw rows in place.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager manager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(manager);
        list.setAdapter(new SettingsAdapter());
        // For example, position 1 becomes items.get(1), which is ITEM_COLOR (10); that row is not
        // a switch, so the switch statement below opens selectColor.
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // map the adapter position to the item id
                position = ((SettingsAdapter) list.getAdapter()).items.get(position);
                // Toggle rows flip their own check state and pass the item id as the third
                // argument, the same id the adapter's check listener switches on to pick the
                // setting to save; binding passes -1 there, which matches no case.
                if (view instanceof SwitchTextView) {
                    SwitchTextView switchTextView = (SwitchTextView) view;
                    switchTextView.setChecked(!switchTextView.isChecked(), true, position);
                } else {
                    switch (position) {
                        case ITEM_FOLDER:
                            selectFolder();
                            break;
                        // The stored login is cleared with an empty string and zero before the
                        // restart event goes to the app-wide event center, so the event is only
                        // sent once the login is already reset.
                        case ITEM_LOGOUT:
                            VKApi.getInstance().setLogin("", 0, false);
                            AppCenter.getInstance().sendEvent(AppCenter.RESTART_FRAGMENT);
                            break;
                        case ITEM_WRITE_DEV:
                            // Opens an external link with ACTION_VIEW in whatever app handles it;
                            // this fragment stays where it is.
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://support.example/chat")));
                            break;
                        case ITEM_COLOR:
                            selectColor();
                            break;
                        case ITEM_BG:
                            selectBG();
                            break;
                    }
                }
            }
        });
        bar = new ActionBar(getContext());
        // The only icon is the back arrow, so any icon click closes the fragment and rightIcon is
        // ignored; search is hidden below, which leaves onSearch empty.
        bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean rightIcon) {
                finish();
            }

            @Override
            public void onSearch(String query, boolean complete) {

            }
        });
        bar.setIcon(R.drawable.ic_back);
        bar.setTitle(LocaleController.getInstance().getString("settings", R.string.settings));
        bar.setVisibleSearch(false);
        // The list gets a top margin equal to the bar height and is added before the bar, so the
        // bar, pinned to the top and drawn last, covers that empty strip and not the first row.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, bar.barSize, 0, 0);
        root.addView(list, params);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        root.addView(bar, params);
        return root;
    }

    /**
     * Shows a column of 50dp colored strips in a scroll view; tapping a strip passes that exact
     * color to setColor and dismisses the dialog, while the single button closes it with no
     * change. Each strip uses the same literal for its background and its click value, so changing
     * only one of the two would show one color and apply another.
     */
    private void selectColor() {
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setPadding(0, UI.dp(10), 0, 0);
        LinearLayout root = new LinearLayout(getContext());
        scrollView.addView(root);
        // setCancelable(false) keeps back and outside touches from closing it; the dialog is
        // created before the strips so each strip's click handler can capture it and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setCancelable(false)
                .setTitle("Цвет приложения")
                .setView(scrollView)
                .setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        root.setOrientation(LinearLayout.VERTICAL);
        View view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#009688"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#009688"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#F44336"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#F44336"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#5382B6"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#5382B6"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#E91E63"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#E91E63"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#9C27B0"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#9C27B0"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#3F51B5"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#3F51B5"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#2196F3"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#2196F3"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#673AB7"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#673AB7"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#FF5722"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#FF5722"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#795548"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#795548"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#607D8B"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#607D8B"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        view.setBackgroundColor(Color.parseColor("#212121"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(Color.parseColor("#212121"));
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        view = new View(getContext());
        // This strip uses a packed ARGB int with full alpha instead of a parsed string; setColor
        // gets the same int unchanged.
        view.setBackgroundColor(0xff527da3);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xff527da3);
                dialog.dismiss();
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));

        dialog.show();
    }

    /**
     * Checks storage write permission, then lets the user pick any image through a chooser and
     * stores its resolved path as the app background. Without permission it asks first and, once
     * granted, calls itself again so the check passes and the chooser opens; a denial only shows a
     * toast.
     */
    private void selectImageBG(){
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            Helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Helper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean result) {
                    if(result){
                        selectImageBG();
                    } else {
                        Toast.makeText(getContext(), "Нужно разрешить доступ!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Helper.startActivityForResult(Intent.createChooser(intent, "Выбрать фото"), new Helper.OnResultActivity() {
                @Override
                public void onActivityResult(Intent data, boolean result) {
                    // Only the returned data is checked, not the result flag; a result with no
                    // data or no URI is ignored and the old background stays.
                    if(data != null && data.getData() != null){
                        // Helper.getRealImage turns the content URI into the string given to
                        // setAppBg; the list is then notified so the background row binds again
                        // and shows the new state.
                        String path = Helper.getRealImage(data.getData());
                        AppSettings.getInstance().setAppBg(path);
                        Toast.makeText(getContext(), "Установлено", Toast.LENGTH_SHORT).show();
                        list.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Offers two choices: index 0 stores an empty string through setAppBg and refreshes the list,
     * and index 1 moves on to the image picker with its permission check. The button only closes
     * the dialog.
     */
    private void selectBG() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Фон приложения")
                .setItems(new String[]{"Белый фон","Картинка"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                AppSettings.getInstance().setAppBg("");
                                list.getAdapter().notifyDataSetChanged();
                                break;
                            case 1:
                                selectImageBG();
                                break;
                        }
                    }
                })
                .setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Stores the new primary color, calls AppTheme.clear, and only then rebuilds the fragments, so
     * the rebuild runs after the new value is set.
     */
    private void setColor(int color) {
        AppTheme.setColorPrimary(color);
        AppTheme.clear();
        rebuildFragments();
    }

    /**
     * Item ids serve as list entries, view-type keys and switch ids, so they must stay distinct:
     * onItemClick, onChecked, onBindViewHolder and getItemViewType all switch on them. A row
     * appears only for an id added in the adapter constructor.
     */
    private static final int ITEM_FOLDER = 1;
    private static final int ITEM_SWIPE = 2;
    private static final int ITEM_NOTIFICATION = 3;
    private static final int ITEM_BITRATE = 4;
    private static final int ITEM_LOGOUT = 5;
    private static final int ITEM_AUTO_DOWNLOAD = 6;
    private static final int ITEM_WRITE_DEV = 7;
    private static final int ITEM_SHUFFLE = 8;
    private static final int ITEM_STATUS = 9;
    private static final int ITEM_COLOR = 10;
    private static final int ITEM_BG = 11;

    /**
     * Picks the download folder in one of three ways. Without storage write permission it requests
     * it and, on grant, refreshes the list and calls itself again. On API 21 and later it opens
     * the system folder-tree picker, and on older versions it opens SelectFolderActivity. A denial
     * only shows a toast.
     */
    private void selectFolder() {
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            Helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Helper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean result) {
                    if(result){
                        list.getAdapter().notifyDataSetChanged();
                        selectFolder();
                    } else Toast.makeText(getContext(), "Разрешите доступ к памяти.", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Helper.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), new Helper.OnResultActivity() {
                @Override
                public void onActivityResult(Intent data, boolean result) {
                    // A cancelled tree picker, or one that gave no folder, closes this whole
                    // fragment, not only the picker.
                    if (data == null || data.getData() == null) {
                        finish();
                    } else {
                        Uri uri = data.getData();
                        // The tree URI is saved as a string under the folder key before the
                        // permission calls, so the choice is stored even if a call below throws.
                        AppSettings.getInstance().setSetting("folder", String.valueOf(uri));
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Write access to the chosen tree is granted to this package and
                                // made persistable so the URI keeps working across restarts; any
                                // Throwable here is swallowed and the list is refreshed anyway.
                                getContext().grantUriPermission(getContext().getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        } catch (Throwable ignored) {
                        }
                        list.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        } else Helper.startActivityForResult(new Intent(getContext(), SelectFolderActivity.class), new Helper.OnResultActivity() {
            @Override
            public void onActivityResult(Intent data, boolean result) {
                list.getAdapter().notifyDataSetChanged();
            }
        });
    }


    /**
     * Both connection callbacks are empty, so connecting or disconnecting changes nothing on this
     * screen.
     */
    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    /**
     * Returns true on every back press, whatever the screen state.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }


    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The order of items is the order of the rows, and the fragment's click listener reads items
     * directly, so adding, removing or reordering ids here changes what is shown and what each
     * position does.
     */
    private class SettingsAdapter extends RecyclerView.Adapter {
        public ArrayList<Integer> items = new ArrayList<>();

        public SettingsAdapter() {
            items.add(ITEM_FOLDER);
            items.add(ITEM_COLOR);
            items.add(ITEM_BG);
            items.add(ITEM_BITRATE);
            items.add(ITEM_SWIPE);
            items.add(ITEM_AUTO_DOWNLOAD);
            items.add(ITEM_SHUFFLE);
            items.add(ITEM_STATUS);
            items.add(ITEM_LOGOUT);
        }

        /**
         * View type 1 builds a plain title-and-info row, and any other type builds a toggle row
         * with its own check listener. That listener writes the boolean setting named for the id,
         * and for the shuffle id it also sends UPDATE_FROM_API; an id of -1 matches no case, so
         * nothing is written.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Holder holder;
            if (viewType == 1) {
                holder = new Holder(new SettingsItemView(parent.getContext()));
            } else {
                final SwitchTextView switchCell = new SwitchTextView(parent.getContext());
                switchCell.setOnCheckedListener(new SwitchTextView.OnCheckedListener() {
                    @Override
                    public void onChecked(boolean checked, int id) {
                        switch (id) {
                            case ITEM_BITRATE:
                                AppSettings.getInstance().setSetting("music_size", checked);
                                break;
                            case ITEM_SWIPE:
                                AppSettings.getInstance().setSetting("swipe_back", checked);
                                break;
                            case ITEM_NOTIFICATION:
                                AppSettings.getInstance().setSetting("notification", checked);
                                break;
                            case ITEM_AUTO_DOWNLOAD:
                                AppSettings.getInstance().setSetting("auto_download", checked);
                                break;
                            case ITEM_SHUFFLE:
                                AppSettings.getInstance().setSetting("shuffle_button", checked);
                                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_FROM_API);
                                break;
                            case ITEM_STATUS:
                                AppSettings.getInstance().setSetting("notification_progress", checked);
                                break;
                        }
                    }
                });
                holder = new Holder(switchCell);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemId = items.get(position);
            if (holder.itemView instanceof SettingsItemView) {
                SettingsItemView view = (SettingsItemView) holder.itemView;
                switch (itemId) {
                    case ITEM_FOLDER:
                        view.title.setText("Папка для скачанных");
                        String folder = AppSettings.getInstance().getFolder();
                        if (folder == null) {
                            view.info.setText(Html.fromHtml("<b>Нет доступа</b>"));
                        } else {
                            view.info.setText(folder);
                        }
                        break;
                    case ITEM_LOGOUT:
                        view.title.setText("Выход с профиля");
                        // Shows the name from the API singleton's current user field, read again
                        // on each bind.
                        view.info.setText(VKApi.getInstance().user.name);
                        break;
                    case ITEM_WRITE_DEV:
                        view.title.setText("Написать разработчику");
                        view.info.setText("Помощь, ответы на вопросы");
                        break;
                    case ITEM_COLOR:
                        view.title.setText("Цвет приложения");
                        // Masking with 0xFFFFFF drops the alpha byte before formatting six hex
                        // digits, so 0xff527da3 becomes "#527DA3"; that string is both the font
                        // color and the visible text.
                        String color = String.format("#%06X", 0xFFFFFF & AppTheme.colorPrimary());
                        view.info.setText(Html.fromHtml("<font color=\"" + color + "\"><b>" + color + "</b></font>"));
                        break;
                    case ITEM_BG:
                        // An empty or missing bg_image value shows the plain label; any other
                        // string shows the picture label.
                        String bg = AppSettings.getInstance().getStringValue("bg_image", "");
                        view.title.setText("Фон приложения");
                        if (TextUtils.isEmpty(bg)) view.info.setText("Белый");
                        else view.info.setText("Картинка");
                        break;
                    // Fallback for ids with no case of their own; it shows the row position and
                    // the item id.
                    default:
                        view.title.setText("Position: " + position);
                        view.info.setText("Index: " + itemId);
                        break;
                }
            } else if (holder.itemView instanceof SwitchTextView) {
                SwitchTextView view = (SwitchTextView) holder.itemView;
                // Each bind sets the toggle's color and switch id, since a recycled view may have
                // held another id; the checked state is set with false and -1, an id no listener
                // case matches, so binding writes no setting.
                view.setColor(AppTheme.colorPrimary());
                view.setSwitchId(itemId);
                switch (itemId) {
                    case ITEM_BITRATE:
                        view.setText("Показать размер и битрейт");
                        view.setChecked(AppSettings.getInstance().loadSize, false, -1);
                        break;
                    case ITEM_SWIPE:
                        view.setText("Закрытие свайпом");
                        view.setChecked(AppSettings.getInstance().swipeBack, false, -1);
                        break;
                    case ITEM_NOTIFICATION:
                        view.setText("Оповещения");
                        view.setChecked(AppSettings.getInstance().getBooleanValue("notification", true), false, -1);
                        break;
                    case ITEM_AUTO_DOWNLOAD:
                        view.setText("Автоматически скачивать музыку");
                        view.setChecked(AppSettings.getInstance().autoDownload, false, -1);
                        break;
                    case ITEM_SHUFFLE:
                        view.setText("Показать кнопку перемешать");
                        view.setChecked(AppSettings.getInstance().shuffleButton, false, -1);
                        break;
                    case ITEM_STATUS:
                        view.setText("Статус скачивания в оповещении");
                        view.setChecked(AppSettings.getInstance().notificationProgress, false, -1);
                        break;
                }
            }
        }

        /**
         * Returns 0 for the six toggle ids and 1 for all others, and onCreateViewHolder relies on
         * exactly these two values; for example ITEM_BG (11) is not listed, gets 1, and becomes a
         * SettingsItemView.
         */
        @Override
        public int getItemViewType(int position) {
            int itemId = items.get(position);
            switch (itemId) {
                case ITEM_BITRATE:
                case ITEM_SWIPE:
                case ITEM_NOTIFICATION:
                case ITEM_AUTO_DOWNLOAD:
                case ITEM_SHUFFLE:
                case ITEM_STATUS:
                    return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds no state of its own; binding reaches each row's views through itemView.
         */
        class Holder extends RecyclerView.ViewHolder {

            public Holder(View itemView) {
                super(itemView);
            }
        }
    }
}
