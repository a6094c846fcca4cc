package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prilavio.toolrecordercall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void setUp() {
    prefs.edit().putBoolean("user_agree_to_terms", true).commit();
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
  }

  @After
  public void tearDown() {
    ShadowPausedAsyncTask.reset();
  }

  private MainActivity start() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, AppConfig.serviceClass);
    MainActivity activity =
        Robolectric.buildActivity(AppConfig.serviceClass.asSubclass(MainActivity.class), intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The build warning of a non-debuggable build opens over the screen; the user closes it.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    return activity;
  }

  /** The rate dialog the main screen opens once rate_counter reaches its threshold, or null. */
  private Dialog startWithCounter(int counter) {
    prefs.edit().putInt("rate_counter", counter).commit();
    int before = ShadowDialog.getShownDialogs().size();
    start();
    for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
      if (!(dialog instanceof AlertDialog)) {
        return dialog;
      }
    }
    return null;
  }

  private static void click(Dialog dialog, int label) {
    ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    String text = dialog.getContext().getString(label);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      View child = buttons.getChildAt(i);
      if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
        child.performClick();
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** At the threshold the dialog shows; rate, remind later, no thanks and cancel each store their effect. */
  @Test
  public void rateDialogAnswers() {
    assertNull(startWithCounter(399));

    Dialog dialog = startWithCounter(400);
    click(dialog, R.string.app_rater_rate);
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(AppConfig.getEnvironment().getStorePackage(), store.getDataString());
    assertEquals(100010, prefs.getInt("rate_counter_threshold", 0));
    assertFalse(dialog.isShowing());
    assertNull(startWithCounter(100000));

    prefs.edit().remove("rate_counter_threshold").commit();
    dialog = startWithCounter(400);
    click(dialog, R.string.app_rater_remind_me_later);
    assertEquals(0, prefs.getInt("rate_counter", -1));
    assertFalse(dialog.isShowing());

    dialog = startWithCounter(400);
    dialog.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, prefs.getInt("rate_counter", -1));

    dialog = startWithCounter(400);
    click(dialog, R.string.app_rater_no_thanks);
    assertEquals(100010, prefs.getInt("rate_counter_threshold", 0));
    assertFalse(dialog.isShowing());
  }

  /** Back shows the rate dialog, again and again, until it is answered; then back leaves at once. */
  @Test
  public void backShowsRateDialogUntilAnswered() {
    MainActivity activity = start();
    activity.onBackPressed();
    AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
    first.dismiss();
    activity.onBackPressed();
    AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(rate != first && rate.isShowing());
    assertFalse(activity.isFinishing());

    rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("click_later", false));
    assertTrue(activity.isFinishing());

    activity = start();
    int shown = ShadowDialog.getShownDialogs().size();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
  }
}
