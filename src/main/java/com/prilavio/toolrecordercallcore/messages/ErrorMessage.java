/*
 * Builds an error-level banner from string resources: a title, an underlined link, and an optional
 * dismiss button. The link's action is either an intent or a fallback listener. Both listeners
 * hold this object and read its fields when clicked, so values set after createView still apply.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

public class ErrorMessage extends BaseMessage {
  protected boolean showButton;
  protected int linkResId;
  protected int titleResId;
  protected Intent intent;
  protected View.OnClickListener fallbackListener;
  /**
   * Preference key that ErrorButtonListener writes false to; it is package-private so that
   * listener can read it.
   */
  String dismissKey;

  public ErrorMessage(Activity owner, int priority, int title, int link) {
    super(priority);
    activity = owner;
    context = owner;
    // Level 2 selects the error color in getBackgroundColor.
    level = 2;
    showButton = false;
    titleResId = title;
    linkResId = link;
  }

  /**
   * Clears the intent so the link uses this listener instead; setIntent does the reverse, so
   * whichever is set last wins.
   */
  public void setFallbackListener(View.OnClickListener listener) {
    this.fallbackListener = listener;
    intent = null;
  }

  public void setIntent(Intent intent) {
    this.intent = intent;
    fallbackListener = null;
  }

  @Override
  public View createView(ViewGroup container) {
    LayoutInflater inflater = activity.getLayoutInflater();
    // With a non-null container, inflate attaches the layout to it and returns the container, so
    // the lookups below search the container.
    View view = inflater.inflate(R.layout.welcome_error_header, container);
    view.setBackgroundResource(getBackgroundColor());
    TextView text = view.findViewById(R.id.welcomHeaderText);
    text.setText(titleResId);

    TextView link = view.findViewById(R.id.welcomHeaderReadMore);
    link.setText(linkResId);
    link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    link.setOnClickListener(new ErrorLinkListener(this));

    // Without the button, both the button and its separator are set to GONE.
    if (showButton) {
      ImageButton dismiss = view.findViewById(R.id.welcomHeaderButton);
      dismiss.setOnClickListener(new ErrorButtonListener(this));
    } else {
      ((ImageButton) view.findViewById(R.id.welcomHeaderButton)).setVisibility(View.GONE);
      ((ImageView) view.findViewById(R.id.welcomHeaderSeparator)).setVisibility(View.GONE);
    }
    return view;
  }
}
