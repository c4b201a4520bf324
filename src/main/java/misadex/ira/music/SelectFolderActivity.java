/*
 * Lets the user pick a directory by walking the file system, and stores the chosen absolute path
 * as the "folder" setting. onCreate picks the starting directory, builds the path label, list and
 * select button in code, then calls open(). Each tap on a row calls open() again. current holds
 * the directory on screen, and it is what the button saves. The result is RESULT_OK only through
 * the button; leaving any other way keeps the activity's default result.
 */
package misadex.ira.music;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker below API 21: lists the folders of the current one ("..": one level up), a tap
 * enters a folder, "Выбрать" saves the current one as the "folder" setting.
 */
public class SelectFolderActivity extends Activity {

    private File current;
    private TextView path;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folder = AppSettings.getInstance().getFolder();
        current = TextUtils.isEmpty(folder) || folder.startsWith("content://") || !new File(folder).isDirectory()
                ? Environment.getExternalStorageDirectory() : new File(folder);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        path = new TextView(this);
        path.setPadding(UI.dp(16), UI.dp(12), UI.dp(16), UI.dp(12));
        layout.addView(path);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                // ".." is resolved to the parent File rather than appended to the path, so the
                // shown path has no ".." segments. getParentFile() is null only at the root, and
                // open() ignores null.
                open("..".equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        // Height 0 with weight 1 lets the list take all the space between the path label and the
        // button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        Button select = new Button(this);
        select.setText("Выбрать");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().setSetting("folder", current.getAbsolutePath());
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(select);

        setContentView(layout);
        // This must run after the label and adapter are created, since open() writes to both.
        open(current);
    }

    private void open(File folder) {
        if (folder == null) return;
        current = folder;
        path.setText(folder.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        // listFiles() returns null for a folder that cannot be read; the list then holds only
        // "..", so the user can still go back up.
        File[] files = folder.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory() && !file.isHidden()) names.add(file.getName());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // ".." is added after sorting so it stays on top, and only when a parent exists; at "/" it
        // is left out.
        if (folder.getParentFile() != null) names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }
}
