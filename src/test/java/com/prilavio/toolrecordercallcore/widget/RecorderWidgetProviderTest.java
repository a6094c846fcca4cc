package com.prilavio.toolrecordercallcore.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercall.widget.CallRecorderWidgetProvider;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.UtilsIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderWidgetProviderTest.ProviderWidgetManager.class)
public class RecorderWidgetProviderTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Robolectric's widget manager has no update by provider; Android updates each of its widgets. */
  @Implements(AppWidgetManager.class)
  public static class ProviderWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }

  @Test
  public void updateBuildsTheWidgetAndTheServiceFillsInTheCounts() {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("recordings.db").getPath(), null,
        SQLiteDatabase.OPEN_READWRITE);
    for (int status : new int[] {0, 0, 1}) {
      db.execSQL("insert into recordings(PhoneNumber, Status) values (?, ?)", new Object[] {"5550100", status});
    }
    db.close();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int[] ids = widgets.createWidgets(CallRecorderWidgetProvider.class, R.layout.widget_layout, 1);
    shadowOf(app).clearStartedServices();

    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(app, CallRecorderWidgetProvider.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    shadowOf(Looper.getMainLooper()).idle();

    View widget = widgets.getViewFor(ids[0]);
    String[] actions = {"com.prilavio.widget.inbox", "com.prilavio.widget.saved", "com.prilavio.widget.search.saved",
        "com.prilavio.widget.inbox"};
    int[] views = {R.id.widgetInboxText, R.id.widgetSavedText, R.id.widgetSearchIcon, R.id.widgetIcon};
    for (int i = 0; i < views.length; i++) {
      widget.findViewById(views[i]).performClick();
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(actions[i], opened.getAction());
      assertEquals(AppConfig.serviceClass.getName(), opened.getComponent().getClassName());
    }

    Intent refresh = shadowOf(app).getNextStartedService();
    assertEquals(UtilsIntentService.class.getName(), refresh.getComponent().getClassName());
    assertEquals(1, refresh.getIntExtra("action", 0));
    Robolectric.buildIntentService(UtilsIntentService.class, refresh).create().handleIntent();
    widget = widgets.getViewFor(ids[0]);
    assertEquals(app.getString(R.string.inbox) + "\n2", ((TextView) widget.findViewById(R.id.widgetInboxText)).getText().toString());
    assertEquals(app.getString(R.string.saved) + "\n1", ((TextView) widget.findViewById(R.id.widgetSavedText)).getText().toString());
  }
}
