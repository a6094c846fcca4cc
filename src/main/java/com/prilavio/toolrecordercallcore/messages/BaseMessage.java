package com.prilavio.toolrecordercallcore.messages;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;

/**
 * Natural order is ascending priority.
 */
public abstract class BaseMessage implements Comparable<BaseMessage> {
  protected int priority;
  protected boolean sticky;

  /**
   * Only stored and read back here; MessageFactory sets it for type 30.
   */
  protected boolean dismissed;

  protected Activity activity = null;
  protected Context context = null;
  protected int level;

  protected View.OnClickListener clickListener;

  public BaseMessage(int priority) {
    dismissed = false;
    sticky = false;
    level = 0;
    this.priority = priority;
  }

  /**
   *  Compare the priority of this message with another. Used for sorting.
   * @param other The message to compare to
   * @return An int greater than 0 if this message is the greater of the two.
   */
  @Override
  public int compareTo(BaseMessage other) {
    // Exact only while the difference fits in an int; MessageFactory passes its type codes (1 to
    // 70) as priorities.
    return priority - other.priority;
  }

  public abstract View createView(ViewGroup container);

  public void setDismissed(boolean dismissed) {
    this.dismissed = dismissed;
  }

  /**
   * Returns a color resource id for setBackgroundResource: 2 is error, 1 is warning, anything else
   * is info.
   */
  protected int getBackgroundColor() {
    switch (level) {
      case 2: return R.color.userMsgErr;
      case 1: return R.color.userMsgWarn;
      case 0:
      default: return R.color.userMsgInfo;
    }
  }

  ///
  /// Getters and Setters
  ///

  public int getPriority() {
    return priority;
  }

  public boolean isSticky() {
    return sticky;
  }

  public boolean isDismissed() {
    return dismissed;
  }

  public void setClickListener(final View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setSticky(boolean sticky) { this.sticky = sticky; }

  public void setLevel(int level) {
    this.level = level;
  }
}
