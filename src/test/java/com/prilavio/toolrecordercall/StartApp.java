package com.prilavio.toolrecordercall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does on a phone: the manifest's Application (run by Robolectric), then
 * the launcher activity from its MAIN/LAUNCHER intent, following each activity it starts. Prints
 * the texts on the screen and in a dialog over it, and saves the window as start.png in the build
 * directory.
 * Not part of the ordinary test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity top = null;
    while (intent != null) {
      ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
      if (target == null || !target.activityInfo.packageName.equals(context.getPackageName())) {
        // Another app's screen (e.g. the system's permission request) would open over this one.
        System.out.println("Asks outside the app: " + intent.getAction());
        break;
      }
      System.out.println("Started: " + target.activityInfo.name);
      top = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent)
          .setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(top).getNextStartedActivity();
    }
    View root = top.getWindow().getDecorView();
    System.out.println("On screen (" + top.getClass().getName() + "):");
    printTexts(root);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && openedBy(dialog.getContext(), top)) {
        System.out.println("In a dialog over it:");
        printTexts(dialog.getWindow().getDecorView());
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File(new File(System.getProperty("project.classes", "target/classes")).getParentFile(), "start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + png);
  }

  /** A screen that finished leaves with its dialogs: only the top screen's own are over it. */
  private static boolean openedBy(Context context, Activity activity) {
    while (context != activity && context instanceof ContextWrapper) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    return context == activity;
  }

  private static void printTexts(View view) {
    // Hidden views and those outside the window (a pager's other pages) are not on the screen.
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
