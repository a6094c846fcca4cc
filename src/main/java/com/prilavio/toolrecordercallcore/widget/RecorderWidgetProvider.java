/*
 * Home screen widget provider. On each update it binds the widget's search icon, inbox text, saved
 * text and app icon so that each opens the AppConfig.serviceClass activity with one of three
 * actions, then asks UtilsIntentService to refresh data.
 */
package com.prilavio.toolrecordercallcore.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.UtilsIntentService;

public class RecorderWidgetProvider extends AppWidgetProvider {

    /**
     * Sends action extra 1 to UtilsIntentService through SettingsUtil.startServiceCompat; it runs
     * once per onUpdate, not once per widget.
     */
    private void refreshData(Context context) {
        Intent intent = new Intent(context, UtilsIntentService.class);
        intent.putExtra("action", 1);
        SettingsUtil.startServiceCompat(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The same three PendingIntents are rebuilt for every widget id, so all instances share
        // them; an empty id array skips the loop but still triggers the refresh.
        for (int appWidgetId : appWidgetIds) {
            Intent openInboxIntent = new Intent(context, AppConfig.serviceClass);
            openInboxIntent.setAction("com.prilavio.widget.inbox");
            // With FLAG_UPDATE_CURRENT an existing matching PendingIntent keeps its identity but
            // takes this intent's contents.
            PendingIntent openInboxPendingIntent = PendingIntent.getActivity(context, 0, openInboxIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent openSavedIntent = new Intent(context, AppConfig.serviceClass);
            openSavedIntent.setAction("com.prilavio.widget.saved");
            // Distinct request codes 0, 1 and 2 plus distinct actions keep the three
            // PendingIntents separate, and FLAG_IMMUTABLE stops any holder from filling in extra
            // intent data when sending.
            PendingIntent openSavedPendingIntent = PendingIntent.getActivity(context, 1, openSavedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent openSearchIntent = new Intent(context, AppConfig.serviceClass);
            openSearchIntent.setAction("com.prilavio.widget.search.saved");
            PendingIntent openSearchPendingIntent = PendingIntent.getActivity(context, 2, openSearchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The layout id comes from AppConfig.apiLevel.
            RemoteViews views = new RemoteViews(context.getPackageName(), AppConfig.apiLevel);
            views.setOnClickPendingIntent(R.id.widgetSearchIcon, openSearchPendingIntent);
            views.setOnClickPendingIntent(R.id.widgetInboxText, openInboxPendingIntent);
            views.setOnClickPendingIntent(R.id.widgetSavedText, openSavedPendingIntent);
            // The icon reuses the inbox PendingIntent, so tapping it behaves like tapping the
            // inbox text.
            views.setOnClickPendingIntent(R.id.widgetIcon, openInboxPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        this.refreshData(context);
    }
}
