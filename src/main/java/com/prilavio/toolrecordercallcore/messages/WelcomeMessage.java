/*
 * Builds a welcome-style banner whose display is limited by a per-message counter in preferences.
 * shouldShow decides whether a new banner is kept, and each createView advances the counter. When
 * the counter reaches maxShows, or the close button is pressed, dismiss writes 0 and shouldShow
 * turns false. The read-more label toggles the expandable section, which can carry either an
 * intent link or an HTML link.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;

public class WelcomeMessage extends BaseMessage {

  protected String headerText;
  protected String expandText;
  protected String readMoreText;
  private String dismissKey;
  /**
   * Set to "<key>-counter" by setDismissKey; stays null until a non-null key is given.
   */
  private String counterKey;
  private Integer linkResId = null;
  Intent expandIntent;
  private int expandTextResId;
  private int maxShows = 5;

  public WelcomeMessage(Activity owner, int priority, String text, String expand, String readMore) {
    super(priority);
    activity = owner;
    context = owner;
    headerText = text;
    expandText = expand;
    readMoreText = readMore;
  }

  /**
   * With maxShows 5: an unset counter reads as 1 and is written as 2, and readings 2 to 4 each go
   * up by one. A reading of 5 calls dismiss, which sets it to 0.
   */
  private void incrementCounter() {
    if (counterKey == null || counterKey.isEmpty()) {
      return;
    }
    int counterValue = SettingsUtil.readIntPref(context, counterKey, 1);
    if (counterValue >= maxShows) {
      dismiss();
    } else {
      SettingsUtil.writeIntPref(context, counterKey, ++counterValue);
    }
  }

  /**
   * Writing 0 under counterKey is what makes shouldShow return false; the false under dismissKey
   * is not read by shouldShow.
   */
  final void dismiss() {
    if (dismissKey != null && !dismissKey.isEmpty()) {
      SettingsUtil.writeBooleanPref(context, dismissKey, false);
    }
    if (counterKey != null && !counterKey.isEmpty()) {
      SettingsUtil.writeIntPref(context, counterKey, 0);
    }
  }

  /**
   * Reads only the counter, defaulting to 1 when unset; 0 means dismissed, and values above
   * maxShows also hide the message.
   */
  public boolean shouldShow() {
    int counterValue = SettingsUtil.readIntPref(context, counterKey, 1);
    return counterValue != 0 && counterValue <= maxShows;
  }

  public void setExpandAction(int resId, Intent intent) {
    expandIntent = intent;
    expandTextResId = resId;
  }

  public void setLinkResId(int resId) { linkResId = resId; }

  Integer getLinkResId() { return linkResId; }

  /**
   * A null key is ignored, which keeps any earlier keys.
   */
  public void setDismissKey(String key) {
      if (key != null) {
          dismissKey = key;
          counterKey = String.format("%s-counter", key);
      }
  }

  @Override
  public View createView(ViewGroup container) {
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.welcome_header, container);
    Resources res = context.getResources();
    
    // The counter advances on every view creation, so rebuilding the view counts as another
    // showing.
    incrementCounter();
    
    view.setBackgroundResource(getBackgroundColor());
      
    TextView text = view.findViewById(R.id.welcomHeaderText);
    text.setText(headerText);

    TextView readMore = view.findViewById(R.id.welcomHeaderReadMore);
    TextView expLink = view.findViewById(R.id.welcomHeaderExpLink);
    TextView expand = view.findViewById(R.id.welcomHeaderExpandText);
    ViewGroup expandGroup = view.findViewById(R.id.welcomHeaderExp);
    TextView link = view.findViewById(R.id.html_link);
    
    // Expand text "" still enters this branch; only null skips setting up read-more and the
    // expandable section.
    if (expandText != null) {
      expand.setText(expandText);
      readMore.setText(readMoreText);
      readMore.setPaintFlags(readMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      readMore.setOnClickListener(new ExpandToggleListener(this, expandGroup));
      
      // The section starts collapsed; ExpandToggleListener opens it.
      expandGroup.setVisibility(View.GONE);

      // An expand intent takes precedence over a link resource, and the HTML link view is hidden
      // in that case.
      if (expandIntent != null) {
        expLink.setPaintFlags(expLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        expLink.setText(expandTextResId);
        expLink.setVisibility(View.VISIBLE);
        expLink.setOnClickListener(new ExpandLinkListener(this));

        link.setVisibility(View.GONE);

      } else if (linkResId != null) {
        if (link != null) {
          link.setOnClickListener(new HtmlLinkListener(this));
        }
        expLink.setVisibility(View.GONE);
      } else {
        expLink.setVisibility(View.GONE);
        link.setVisibility(View.GONE);
      }
    }

    ImageView imageView = view.findViewById(R.id.imageMessage);
    RelativeLayout relativeLayout = view.findViewById(R.id.welcomRelativeLayout);

    imageView.setVisibility(View.GONE);
    // Padding in pixels: left 10, top 10, right 0, bottom 10.
    relativeLayout.setPadding(10,10,0,10);

    ImageButton button = view.findViewById(R.id.welcomHeaderButton);
    
    button.setOnClickListener(new HeaderDismissListener(this));

    return view;
  }
}
