/*
 * On click, moves the directory picker one level up. It sets the picker's current directory to the
 * parent and, if that path is a directory, starts a new picker there for a result that lists only
 * non-hidden directories.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.view.View;

import java.io.File;

class ParentDirectoryClickListener implements View.OnClickListener {
  final DirectoryPicker picker;

  ParentDirectoryClickListener(DirectoryPicker picker) {
    this.picker = picker;
  }

  @Override
  public void onClick(View view)
  {
    String str = this.picker.currentDir.getParent();

    // At the filesystem root getParent returns null, so the click does nothing.
    if (str == null) {
      return;
    }

    this.picker.currentDir = new File(this.picker.currentDir.getParent());

    if (!this.picker.currentDir.isDirectory()) {
      return;
    }

    Intent intent = new Intent(this.picker, DirectoryPicker.class);

    intent.putExtra("startDir", str);
    intent.putExtra("showHidden", false);
    intent.putExtra("onlyDirs", true);

    this.picker.startActivityForResult(intent, 2432);
  }
}
