/*
 * Builds the multiselect hint banner and wires its close button to MultiselectCloseListener.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.prilavio.toolrecordercall.R;

public class MultiselectMessage extends BaseMessage {
  public MultiselectMessage(Activity owner, int priority) {
    super(priority);
    activity = owner;
    context = owner;
  }

  @Override
  public View createView(ViewGroup container) {
    LayoutInflater inflater = activity.getLayoutInflater();
    // Inflated with a null root, so the view is not attached to the container and comes back
    // unparented.
    View view = inflater.inflate(R.layout.multiselect_message, null);
    ((ImageButton) view.findViewById(R.id.closeMessage)).setOnClickListener(new MultiselectCloseListener(this));
    return view;
  }
}
