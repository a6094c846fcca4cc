/*
 * When the bound view is clicked, returns the picker's current directory as an absolute path
 * through returnDir.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class DirectoryPickerClickListener implements View.OnClickListener {
    final DirectoryPicker picker;

    DirectoryPickerClickListener(DirectoryPicker p) {
        this.picker = p;
    }

    @Override
    public void onClick(View v) {
        picker.returnDir(picker.currentDir.getAbsolutePath());
    }
}
