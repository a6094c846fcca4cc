/*
 * Dialog built from R.layout.mutable_dialog with a message, OK and Cancel buttons, and a mute
 * checkbox. Its constructors attach fixed button handlers that run whichever okListener or
 * cancelListener is set at click time and then dismiss, so caller listeners never close the dialog
 * themselves. isMuted reads the checkbox live.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

public class MutableDialog extends Dialog {

    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private CheckBox muteCheckBox;

    /**
     * Read at click time, so setting it after construction still takes effect; when it is null, OK
     * only dismisses.
     */
    View.OnClickListener okListener;
    View.OnClickListener cancelListener;

    public MutableDialog(Context context) {
        super(context);
        initViews(false);
    }

    public MutableDialog(Context context, boolean muteCbOn) {
        super(context);
        initViews(muteCbOn);
    }

    public void setMessage(CharSequence str) {
        messageView.setText(str);
    }

    public void setMuteTextRes(int textId) {
        muteCheckBox.setText(textId);
    }

    public void setMuteText(String str) {
        muteCheckBox.setText(str);
    }

    /**
     * Takes a string resource id; the text and the listener can be replaced again at any time.
     */
    public void setOkButtonRes(int textId, View.OnClickListener listener) {
        okButton.setText(textId);
        okListener = listener;
    }

    public void setOkButton(String str, View.OnClickListener listener) {
        okButton.setText(str);
        okListener = listener;
    }

    public void setCancelButton(String str, View.OnClickListener listener) {
        cancelButton.setText(str);
        cancelListener = listener;
    }

    /**
     * Replaces any earlier checkbox listener. The initial setChecked in initViews runs in the
     * constructor, before this can be called, so it fires no caller callback.
     */
    public void setMuteListener(CompoundButton.OnCheckedChangeListener listener) {
        muteCheckBox.setOnCheckedChangeListener(listener);
    }

    private void initViews(boolean muteCbOn) {
        setContentView(R.layout.mutable_dialog);

        // This id comes from the design support library's R, not the app's R.
        messageView = findViewById(android.support.design.R.id.message);
        muteCheckBox = findViewById(R.id.mute);
        muteCheckBox.setChecked(muteCbOn);

        okButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);

        okButton.setOnClickListener(new MutableDialogOkListener(this));
        cancelButton.setOnClickListener(new MutableDialogCancelListener(this));
    }

    public boolean isMuted() {
        return muteCheckBox.isChecked();
    }
}
