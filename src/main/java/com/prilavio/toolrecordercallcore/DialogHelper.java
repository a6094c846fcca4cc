/*
 * Shows or dismisses whatever dialog it is handed by calling that dialog's own show or dismiss.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.app.Dialog;

public class DialogHelper {
  private Activity activity;
  
  public DialogHelper(Activity activity) {
    this.activity = activity;
  }
  
  public void dismissDialog(Dialog dialog) {
    dialog.dismiss();
  }
  
  public void showDialog(Dialog dialog) {
    dialog.show();
  }
}
