package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder picker for the recordings folder. It lists the folders of "startDir" (default: external
 * storage); a click on a folder opens a new picker there, "up" opens one on the parent, and
 * "choose" returns the shown folder in the "chosenDir" extra. A child picker's result is passed up.
 */
public class DirectoryPicker extends AppCompatActivity {
    File currentDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_picker);

        Intent intent = getIntent();
        String startDir = intent.getStringExtra("startDir");
        if (startDir == null) {
            startDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        boolean showHidden = intent.getBooleanExtra("showHidden", false);
        boolean onlyDirs = intent.getBooleanExtra("onlyDirs", true);
        currentDir = new File(startDir);

        ((TextView) findViewById(R.id.directory_picker_path)).setText(currentDir.getAbsolutePath());
        findViewById(R.id.directory_picker_up).setOnClickListener(new ParentDirectoryClickListener(this));
        findViewById(R.id.directory_picker_choose).setOnClickListener(new DirectoryPickerClickListener(this));

        ArrayList<File> files = new ArrayList<File>();
        File[] children = currentDir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (onlyDirs && !child.isDirectory()) continue;
                if (!showHidden && child.getName().startsWith(".")) continue;
                files.add(child);
            }
        }
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }

        ListView list = (ListView) findViewById(R.id.directory_picker_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new DirectoryItemClickListener(this, files, showHidden, onlyDirs));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A folder chosen in a child picker is handed on to this picker's caller.
        if (requestCode == 2432 && resultCode == RESULT_OK && data != null) {
            returnDir(data.getStringExtra("chosenDir"));
        }
    }

    void returnDir(String path) {
        Intent result = new Intent();
        result.putExtra("chosenDir", path);
        setResult(RESULT_OK, result);
        finish();
    }
}
