/*
 * Builds the settings screen from a preference resource and wires each actionable preference to
 * its handler: CSV export, a feedback email, removal of every task row after a confirmation
 * dialog, a privacy policy document chosen by locale, and the status bar widget following the
 * widget option. All wiring happens once in onCreate. It also seeds a default into the two list
 * preferences whose stored value is still null, and removes one of the two date start time entries
 * depending on the premium state. Export reads every task through Task.retrieveTasksFromDB, writes
 * a CSV file with csvField quoting the free-text columns, and hands the file to other apps through
 * a FileProvider content URI.
 */
package com.gardenix.timeit.view.settings;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.notification.StatusBarWidget;
import com.gardenix.timeit.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Each preference is looked up by a key held in a string resource, so every key used below must
 * exist in the preference XML; findPreference returns null for an unknown key and the setter call
 * that follows would then fail.
 */
public class SettingsFragment extends PreferenceFragment {
    public static String TAG = "SettingsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, since the preferences exist only once the
        // XML has been inflated into the screen.
        addPreferencesFromResource(R.xml.preferences);

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                Log.i(TAG, "?");
            }
        });

        // Set OnPreferenceClickListener for Data Export->CSV
        Preference exportPref = findPreference(getResources().getString(R.string.preference_key_data_export_csv));
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exportCSV();
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Set OnPreferenceClickListener for Feedback & Report
        Preference feedbackPref = findPreference(getResources().getString(R.string.preference_key_feedback));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Show feedback view
                Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@feedback.example", null));
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Time It Android feedback");
                feedbackIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\nSent from Time It Android");
                // The chooser lists the apps that handle the mailto scheme, with subject and body
                // already filled in; the chooser title comes from the feedback label resource.
                startActivity(Intent.createChooser(feedbackIntent, getResources().getString(R.string.settings_feedback)));
                return true;
            }
        });

        // Set OnPreferenceClickListener for Remove all data
        Preference removeDataPref = findPreference(getResources().getString(R.string.preference_key_data_etc_removedata));
        removeDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Data is deleted only in the positive button callback; cancelling or dismissing
                // the dialog leaves every row in place.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.settings_data_remove_dialog_question)
                        .setTitle(R.string.settings_data_remove_dialog_title)
                        .setPositiveButton(R.string.settings_data_remove_dialog_removebutton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Remove all data
                                final DbHelper dbHelper = new DbHelper(getActivity());
                                SQLiteDatabase db = dbHelper.getReadableDatabase();

                                // A null where clause deletes every row of the task table, and the
                                // returned count is placed directly in front of the message text
                                // in the toast, with no space added between them.
                                int rowsAffected = db.delete("task", null, null);

                                // A new helper is built on each confirmation, so both the database
                                // and the helper are closed right after the single delete.
                                db.close();
                                dbHelper.close();

                                Toast.makeText(getActivity(), rowsAffected + getResources().getString(R.string.settings_data_remove_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog

                            }
                        });

                builder.show();

                return true;
            }
        });

        // Set OnPreferenceClickListener for Policies
        Preference policyPref = findPreference(getResources().getString(R.string.preference_key_legal_privacy));
        policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent;

                // The whole default locale is compared, not just its language. Locale.KOREA
                // carries language and country, while Locale.KOREAN carries the language only. A
                // Korean locale with any other country therefore matches neither and gets the
                // English document.
                Locale deviceSettingLocale = Locale.getDefault();
                // If Device locale is same with KOREA, REDIRECT users to korean version of Privacy Policy file
                if (deviceSettingLocale.equals(Locale.KOREA) || deviceSettingLocale.equals(Locale.KOREAN)) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/files/privacypolicy_kr.pdf"));
                } else { // For other locale, REDIRECT users to default version of Privacy Policy file (English)
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/files/privacypolicy_en.pdf"));
                }
                startActivity(browserIntent);

                return true;
            }
        });

        // Control Date start time preference listview elements
        PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(getResources().getString(R.string.preferencescreen_key));

        Preference preferenceList_Premium = findPreference(getResources().getString(R.string.preference_key_datestarttime_premium));
        // The cast requires the premium entry in the XML to be a ListPreference; its value is read
        // below to seed a default.
        final ListPreference preferenceListPremium = (ListPreference) preferenceList_Premium;

        Preference preferenceList_Basic = findPreference(getResources().getString(R.string.preference_key_datestarttime_basic));
        preferenceList_Basic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Snackbar.make(getView(), getResources().getString(R.string.settings_datestarttime_string_basic), Snackbar.LENGTH_LONG).show();
                // Returning false lets the preference's remaining click handling continue after
                // the snackbar is shown.
                return false;
            }
        });

        // Set default value for datestarttime preference
        String current_pref_value = preferenceListPremium.getValue();
        // A null value means nothing is stored yet for this key, so setValueIndex stores the entry
        // at the index from the integer resource; later runs keep the user's choice. The seeding
        // happens before the removal below, so the value is stored even when this entry is hidden.
        if (current_pref_value == null) {
            int defaultvalue_index = getResources().getInteger(R.integer.default_datestarttime_index);
            preferenceListPremium.setValueIndex(defaultvalue_index);
        }

        // Show only the date start time option that matches the premium state
        if (Utility.isPremium(getActivity())) {
            Log.v(TAG, "InAppBilling - isPremium : TRUE, remove basic preference");
            // Remove Basic start time option, display only Premium start time option
            preferenceScreen.removePreference(preferenceList_Basic);
        } else {
            Log.v(TAG, "InAppBilling - isPremium : FALSE, remove premium preference");
            // Remove Premium start time option, display only Basic start time option
            preferenceScreen.removePreference(preferenceListPremium);
        }

        // Set widget option observer
        Preference preferenceList_Widget = findPreference(getResources().getString(R.string.preference_key_statusbarwidget));
        // The cast requires the widget entry to be a ListPreference.
        final ListPreference preferenceListWidget = (ListPreference) preferenceList_Widget;

        // The change listener runs before the new value is stored, and returning true lets it be
        // saved. The widget is therefore driven from newValue, because getValue would still return
        // the previous choice.
        preferenceListWidget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Values are compared with the option key array at the StatusBarWidget option
                // indexes, so the array order in resources must match those constants.
                String stringValue = (String) newValue;

                StatusBarWidget statusBarWidget = new StatusBarWidget(getActivity());

                // Based on the widget Key value from preference, show or hide status bar widget
                if (stringValue.equals(getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey)[StatusBarWidget.OPTION_ALWAYS])) {
                    // On preference selected
                    statusBarWidget.show();
                } else if (stringValue.equals(getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey)[StatusBarWidget.OPTION_ONTRACKING])) {
                    // Auto preference selected, check timer state
                    TimeItApplication app = (TimeItApplication) getActivity().getApplicationContext();
                    // In the on-tracking option, a ready timer state hides the widget and every
                    // other timer state shows it.
                    if (app.getTimerState() == TimeItApplication.TIMER_STATE_READY) {
                        statusBarWidget.cancel();
                    } else {
                        statusBarWidget.show();
                    }
                } else if (stringValue.equals(getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey)[StatusBarWidget.OPTION_DONOTUSE])) {
                    // Off preference selected
                    statusBarWidget.cancel();
                } else {
                    // An unrecognised value is only logged, and it is still saved because the
                    // listener returns true.
                    Log.e(TAG, "Widget setting is NOT properly working...");
                }

                return true;
            }
        });

        // Set default value for widget preference
        String current_widget_value = preferenceListWidget.getValue();
        if (current_widget_value == null) {
            // setValueIndex stores through setValue without calling the change listener, so
            // seeding this default neither shows nor hides the widget.
            preferenceListWidget.setValueIndex(StatusBarWidget.OPTION_DEFAULT);
        }
    }

    /**
     * Writes every task as one CSV row under the app's files directory, then offers the file
     * through a share chooser. The filename gives month (from 1), day, 24-hour hour, minute and
     * second without zero padding, for example TimeIt_3_14_9_5_7.csv.
     */
    private void exportCSV() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Two exports within the same second get the
        // same name, and the later one replaces the earlier because FileOutputStream truncates an
        // existing file.
        String filename = "TimeIt_" + (calendar.get(Calendar.MONTH) + 1) + "_"
                + calendar.get(Calendar.DAY_OF_MONTH) + "_"
                + calendar.get(Calendar.HOUR_OF_DAY) + "_"
                + calendar.get(Calendar.MINUTE) + "_"
                + calendar.get(Calendar.SECOND)
                + ".csv";

        // Null selection, arguments, group and having select every task, and ordering by start
        // time makes the row numbers follow start order.
        ArrayList<Task> taskArray = Task.retrieveTasksFromDB(getActivity(), null, null, null, null, "starttime ASC");

        // mkdir creates only this one level under the files directory. Its result is ignored, so
        // an already existing directory is simply reused.
        File path = new File(getActivity().getFilesDir() + "/export");
        path.mkdir(); // Make sure the path directory exists.
        File reportFile = new File(path, filename);

        FileOutputStream fos = null;
        try {
            // getBytes() with no charset uses the platform default, which is UTF-8 on Android, so
            // localized header and memo text is written as UTF-8.
            fos = new FileOutputStream(reportFile);

            // Write first CSV line - Notation for each values
            fos.write((getResources().getString(R.string.settings_data_export_csv_header_no) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_start) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_end) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_category) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_totaltime) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_tasktime) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_pausingtime) + ","
                    + getResources().getString(R.string.settings_data_export_csv_header_memo) + "\n").getBytes());

            // Write value lines by for-loop of all task in DB
            int i = 0;
            for (Task task : taskArray) {
                // i starts at 1 and gives the row number in the first column; it is not the task's
                // database id.
                i++;
                String categoryname = task.getCategory().getName();
                Calendar startTime = task.getStartTimeCalendar();
                Calendar endTime = task.getEndTimeCalendar();
                // The pattern formats in the device's default time zone with a 24-hour HH field,
                // so start and end appear as local wall-clock times.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // All three durations use the same colon hour-minute-second format from Utility
                // and are written as three separate columns.
                String total = Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS, task.getTotalTimeInMillis());
                String tasktime = Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS, task.getTotalTaskTimeInMillis());
                String pausingtime = Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS, task.getTotalPausingTimeInMillis());
                String memo = task.getMemo();

                // Only the category name and the memo go through csvField, as the two free-text
                // columns.
                fos.write((i + "," + sdfDate.format(startTime.getTime()) + "," + sdfDate.format(endTime.getTime()) + ","
                        + csvField(categoryname) + "," + total + "," + tasktime + "," + pausingtime + "," + csvField(memo) + "\n").getBytes());
            }
            // Closing here, inside the try, completes the file before it is shared. The close in
            // the finally block then does nothing, because closing an already closed
            // FileOutputStream has no effect.
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.settings_data_export_csv_error, Toast.LENGTH_SHORT).show();
            // Returning skips the share step, so a failed export never sends an intent. The
            // finally block still runs before the method exits.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.settings_data_export_csv_error, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // A failed write skips the close above.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The authority must match a FileProvider declared for the app whose paths cover the
        // export directory; otherwise getUriForFile throws IllegalArgumentException.
        Uri uriToFile = FileProvider.getUriForFile(getActivity(), "com.gardenix.fileprovider", reportFile);

        Intent shareFile = new Intent();
        shareFile.setAction(Intent.ACTION_SEND);
        shareFile.setType("text/csv");
        shareFile.putExtra(Intent.EXTRA_STREAM, uriToFile);
        // The grant flags let the receiving app open the content URI, since it cannot reach the
        // app's private files directory directly.
        shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The chooser title reuses the export preference's label.
        startActivityForResult(Intent.createChooser(shareFile, getResources().getString(R.string.settings_data_export_csv)), 0);
    }

    /**
     * A field holding a comma, quote or line break is quoted, with its quotes doubled.
     */
    private static String csvField(String value) {
        // (?s) lets . match line breaks, so a value that spans lines still matches the
        // whole-string pattern. For example, say "hi", ok becomes "say ""hi"", ok" with enclosing
        // quotes. A value without a comma, quote or line break is returned unchanged, and a null
        // memo is written as the text null by the string concatenation.
        if (value != null && value.matches("(?s).*[,\"\r\n].*")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
