/*
 * Lists the app's languages with a leading system-default entry and asks for confirmation before
 * switching to the one tapped. onCreate builds two parallel lists, Locale objects in the static
 * supportedLocales and display labels for the adapter, so that row position i ≥ 1 maps to
 * AppConfig.supportedLocales[i - 1]. LanguageAdapter marks in dark gray the row matching the saved
 * "language_selected" preference. LanguageChangeDialog receives the row position, and on
 * confirmation saves the code, applies the locale and restarts the app.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSettingsActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences = null;
    private ListView languageListView;

    // The Locales that are supported by the app
    public static ArrayList<Locale> supportedLocales = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the views below inflate with the chosen theme.
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.languages_list);

        SettingsUtil.applyToolbarStyle(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        languageListView = findViewById(R.id.languagesListView);
        ArrayList<String> supportedLanguages = new ArrayList<>();

        // Cleared first because the list is static and would otherwise grow each time the activity
        // is recreated.
        supportedLocales.clear();
        supportedLocales.add(AppConfig.currentLocale);
        supportedLanguages.add(getResources().getString(R.string.system_default));

        // Each configured code adds a Locale and a label at the same index, keeping both lists
        // aligned.
        for (String currentLocale : AppConfig.supportedLocales) {
            Locale currentLoc = SettingsUtil.parseLocale(currentLocale);
            supportedLocales.add(currentLoc);
            String country = currentLoc.getDisplayCountry();

            // A locale with a country gets a label such as "English (United States)".
            if (country != null && country.length() > 0)
            {
                supportedLanguages.add(String.format("%s (%s)", currentLoc.getDisplayLanguage(), country));
            }
            else if (currentLoc.getLanguage().equals("es"))
            {
                //For 'es' that shows an empty country, use the country of the Latin-American variant for display
                Locale latam = SettingsUtil.parseLocale("es_419");
                supportedLanguages.add(String.format("%s (%s)", currentLoc.getDisplayLanguage(), latam.getDisplayCountry()));
            }
            else
            {
                // No country and not Spanish: the label is the language name alone.
                supportedLanguages.add(String.format("%s", currentLoc.getDisplayLanguage()));
            }
        }

        LanguageAdapter languageAdapter = new LanguageAdapter(this, R.layout.languages_row, supportedLanguages);

        languageListView.setAdapter(languageAdapter);

        languageListView.setClickable(true);
        languageListView.setOnItemClickListener(new LanguageItemClickListener(this));
    }

    private class LanguageAdapter extends ArrayAdapter<String> {
        /**
         * Read once when the adapter is built, so the highlight reflects the preference as it
         * stood when the activity opened.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        private String selectedLanguage = prefs.getString("language_selected", "");

        private ArrayList<String> languageNames;

        public LanguageAdapter(Context context, int textViewResourceId, ArrayList<String> recordingDetailsArray) {
            super(context, textViewResourceId, recordingDetailsArray);
            this.languageNames = recordingDetailsArray;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = (View)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.languages_row, null);

            TextView languageName = rowView.findViewById(R.id.rowLanguages);

            languageName.setText(languageNames.get(position));

            // The same position indexes both the label list and supportedLocales, relying on their
            // alignment.
            Locale currentItemLocale = supportedLocales.get(position);
            Locale selectedLocale = SettingsUtil.parseLocale(selectedLanguage);

            // A row is highlighted when language and country both match the saved locale; a saved
            // empty code marks row 0 instead.
            if ((currentItemLocale.getLanguage().equals(selectedLocale.getLanguage()) &&  currentItemLocale.getCountry().equals(selectedLocale.getCountry())) ||
                (position == 0 && selectedLocale.toString().equals(""))) // Accounting for the 'system default' option to be selected
            {
                languageName.setTextColor(Color.DKGRAY);
            }

            return rowView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(R.string.language);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // Only home does anything, but every item is reported as handled.
            finish();
        }

        return true;
    }

    public static class LanguageChangeDialog extends DialogFragment {
        /**
         * The id is the row position; for example, id 0 gives the empty code for system default
         * and id 3 gives AppConfig.supportedLocales[2].
         */
        public void applyLanguage(Activity activity, int id)
        {
            String languageCode;

            int languageIndex = id - 1;

            if (languageIndex < 0)
            {
                languageCode = ""; //Support 'system default'
            }
            else {
                languageCode = AppConfig.supportedLocales[languageIndex];   //Need to subtract 1 since we are adding a 'System default' to the global ArrayList of supportedLocales
            }

            // Saved before the restart so the relaunched app can pick the choice up.
            SettingsUtil.writeStringPref(activity, "language_selected", languageCode);
            SettingsUtil.setAppLocale(activity.getBaseContext(), languageCode);

            SettingsUtil.restartApp(activity);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.change_display_language);

            Bundle args = this.getArguments();
            // Callers must supply a "position" argument; this dialog has no fallback without it.
            int position = args.getInt("position");

            //Add action buttons
            builder.setPositiveButton(R.string.yes, new LanguageDialogClickListener(this, position));
            builder.setNegativeButton(R.string.cancel, new DialogNoOpClickListener(this));
            return builder.create();
        }

    }
}
