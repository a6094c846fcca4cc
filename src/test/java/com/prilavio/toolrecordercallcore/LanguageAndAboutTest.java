package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.preferences.BasePreferenceFragment;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;
import com.prilavio.toolrecordercallcore.preferences.SettingsScreensTest;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndAboutTest {

  private Application app;
  private Locale startLocale;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    startLocale = Locale.getDefault();
    SettingsScreensTest.freshProcess();
    LanguageSettingsActivity.supportedLocales.clear();
  }

  @After
  public void tearDown() {
    Locale.setDefault(startLocale);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Settings → View → Language. */
  private LanguageSettingsActivity openLanguages() {
    MainPreferencesActivity settings = SettingsScreensTest.openSettings(app);
    BasePreferenceFragment view = SettingsScreensTest.openScreen(settings, "view_screen");
    view.findPreference("language_change").performClick();
    Intent intent = shadowOf(app).getNextStartedActivity();
    return Robolectric.buildActivity(LanguageSettingsActivity.class, intent).setup().get();
  }

  private static boolean marked(ListView list, int row) {
    TextView name = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.rowLanguages);
    return name.getCurrentTextColor() == Color.DKGRAY;
  }

  @Test
  public void languagePicker() {
    LanguageSettingsActivity a = openLanguages();
    ListView list = (ListView) a.findViewById(R.id.languagesListView);
    assertEquals(AppConfig.supportedLocales.length + 1, list.getCount());
    assertEquals(app.getString(R.string.system_default), list.getItemAtPosition(0));
    assertTrue(marked(list, 0));

    int french = Arrays.asList(AppConfig.supportedLocales).indexOf("fr") + 1;
    assertTrue(list.getItemAtPosition(french).toString().startsWith(Locale.FRENCH.getDisplayLanguage()));
    shadowOf(list).performItemClick(french);
    idle();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.change_display_language), shadowOf(confirm).getMessage().toString());
    shadowOf(app).clearNextStartedActivities();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    // The app starts again from its launch screen, in French.
    assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(app).getString("language_selected", null));
    assertEquals(AppConfig.getEnvironment().getLaunchActivityClass().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(a.isFinishing());
    assertEquals("fr", a.getBaseContext().getResources().getConfiguration().locale.getLanguage());

    LanguageSettingsActivity again = openLanguages();
    ListView list2 = (ListView) again.findViewById(R.id.languagesListView);
    assertEquals(AppConfig.supportedLocales.length + 1, LanguageSettingsActivity.supportedLocales.size());
    assertTrue(marked(list2, french));
    assertTrue(!marked(list2, 0));
  }

  @Test
  public void aboutScreen() {
    MainPreferencesActivity settings = SettingsScreensTest.openSettings(app);
    SettingsScreensTest.home(settings).findPreference("about").performClick();
    Intent intent = shadowOf(app).getNextStartedActivity();
    AboutActivity a = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    assertEquals(app.getString(R.string.about_auto_call_recorder), a.getSupportActionBar().getTitle().toString());
    WebView web = (WebView) a.findViewById(R.id.aboutwebview);
    String about = "file:///android_asset/www/about.html";
    assertEquals(about, web.getUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();

    // An outside link opens in the browser; the page stays.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://legal-pages.example/call-recorder-terms-of-use"));
    assertEquals("https://legal-pages.example/call-recorder-terms-of-use", shadowOf(a).getNextStartedActivity().getDataString());
    assertEquals(about, web.getUrl());

    // The licence page opens in place; back returns to the about page, then leaves.
    String licence = "file:///android_asset/www/BCPROV-LICENSE.txt";
    client.shouldOverrideUrlLoading(web, licence);
    assertEquals(licence, web.getUrl());
    assertEquals("License", a.getSupportActionBar().getTitle().toString());
    a.onBackPressed();
    assertEquals(about, web.getUrl());
    assertEquals(app.getString(R.string.about_auto_call_recorder), a.getSupportActionBar().getTitle().toString());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
