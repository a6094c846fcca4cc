/*
 * Opens a new DirectoryPicker for a tapped subdirectory and ignores taps on plain files. It
 * forwards the hidden-file and directories-only flags so the child picker lists entries the same
 * way.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

class DirectoryItemClickListener implements AdapterView.OnItemClickListener
{
    final DirectoryPicker picker;
    /**
     * Holds File objects in the same order as the list rows, since the click position indexes it
     * directly.
     */
    final ArrayList files;
    final boolean showHidden;
    final boolean onlyDirs;


    DirectoryItemClickListener(DirectoryPicker p, ArrayList files, boolean showHidden, boolean onlyDirs) {
        picker = p;
        this.files = files;
        this.showHidden = showHidden;
        this.onlyDirs = onlyDirs;
    }

    // Set the onclick listener for each list element
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(!((File)files.get(position)).isDirectory())			return;
        String newStartDir = ((File)files.get( position )).getAbsolutePath();

        // launch new Activity for this subdirectory
        Intent i = new Intent(picker, DirectoryPicker.class);
        i.putExtra("startDir", newStartDir);
        i.putExtra("showHidden",showHidden);
        i.putExtra("onlyDirs",	onlyDirs);
        // Request code 2432 lets the picker recognise the child picker's result.
        picker.startActivityForResult(i, 2432);
    }
}
