/*
 * On click, saves the recording at itemIndex to the database, tells the host to broadcast a
 * refresh, then starts a contact update in SyncService for itemId and itemIndex. The work happens
 * in that order.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.view.View;

import com.prilavio.toolrecordercallcore.cloud.SyncService;

class SyncContactClickListener implements View.OnClickListener {
  final RecordingSaver host;
  
  final MutableDialog preference;
  
  final int itemIndex;
  
  final long itemId;
  
  SyncContactClickListener(RecordingSaver host, MutableDialog preference, int itemIndex, long itemId) {
    this.host = host;
    this.preference = preference;
    this.itemIndex = itemIndex;
    this.itemId = itemId;
  }
  
  @Override
  public void onClick(View view) {
    // When the dialog reports muted, save_when_set_contact is stored as "1" before the save runs.
    if (this.preference.isMuted())
      SettingsUtil.writeStringPref(this.host.context, "save_when_set_contact", String.valueOf(1)); 
    UtilsIntentService.saveRecordingToDatabase(this.host.context, null, this.itemIndex);
    this.host.sendRefreshBroadcast();
    Context context = this.host.context;
    long l = this.itemId;
    int i = this.itemIndex;
    SyncService.startContactUpdate(context, l, i);
  }
}
