/*
 * On click, starts a contact update sync for one recording with the given flags, first storing "2"
 * under "save_when_set_contact" when the dialog reports itself muted.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

import com.prilavio.toolrecordercallcore.cloud.SyncService;

class SyncClickListener implements View.OnClickListener
{
    final RecordingSaver owner;
    final MutableDialog check;

    final long recordId;
    final int syncFlags;

    SyncClickListener(final RecordingSaver owner, MutableDialog mutableDialog, long record, int flags) {
        super();

        this.owner = owner;
        this.check = mutableDialog;
        this.recordId = record;

        this.syncFlags = flags;
    }

    @Override
    public void onClick(View view)
    {
        // The setting is written before the sync starts, so the update can already see the new
        // value.
        if ( check.isMuted() )
            SettingsUtil.writeStringPref(owner.context, "save_when_set_contact", String.valueOf(2));

        // The record id and flags come from construction, so every click runs the same request.
        SyncService.startContactUpdate(owner.context, recordId, syncFlags);
    }
}
