/*
 * Copies categories and time logs from an external content provider into the local database. One
 * click runs the import, after a warning dialog if the "settings" preferences show that an import
 * already happened. Categories are read first and each external id is mapped to its new local row
 * id, so each imported log can point at its local category; start and end times given as text are
 * parsed into milliseconds. A result dialog then reports the imported count or an error, and the
 * already-imported flag is recorded only when the user confirms a fully successful result.
 */
package com.gardenix.timeit.view.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ImportActivity extends Activity {

	/**
	 * Base URI of the external provider; each query appends "?table=" with the table it wants.
	 */
	private static final String TIMELOG_URI = "content://com.cclab.timeloglite";
	/**
	 * The "settings" preferences file, which holds the isAlreadyImported flag.
	 */
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_data_import);
		getActionBar().setTitle(R.string.settings_data_import_title);
		pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onImportButtonClick(View v) {
		boolean isAlreadyImported = pref.getBoolean("isAlreadyImported", false);
		SharedPreferences.Editor editor = pref.edit();

		// A second run inserts every category and log again, since nothing checks for existing
		// rows, so the user is asked first.
		if (isAlreadyImported) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(
					R.string.settings_data_import_dialog_alreadyimported)
					.setTitle(R.string.warning)
					.setPositiveButton(
							R.string.settings_data_import_importbutton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Import TimeLog Lite database
									importFromTimeLog();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							});
			// Show the dialog
			builder.show();
		} else {
			importFromTimeLog();
		}
	}

	/**
	 * Runs both copy passes on one writable connection; a null cursor from either query marks
	 * failure, but the other pass still runs.
	 */
	private void importFromTimeLog() {

		int nImportedTimelog = 0;
		boolean success = true;
		DbHelper dbHelper = new DbHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentResolver cr = getContentResolver();

		// Maps each external category id to the row id returned by the local insert; it is filled
		// before the log pass, which reads it.
		HashMap<Long, Long> categoryIdMap = new HashMap<Long, Long>();

		// TimeLog Lite category import
		String[] categoryProjection = { "_id", "name", "color" };
		Cursor categoryCursor = cr.query(
				Uri.parse(TIMELOG_URI + "?table=category"), categoryProjection,
				null, null, "_id ASC");
		if (categoryCursor != null) {
			while (categoryCursor.moveToNext()) {
				long id = categoryCursor.getLong(categoryCursor
						.getColumnIndex("_id"));
				String categoryName = categoryCursor.getString(categoryCursor
						.getColumnIndex("name"));
				String colorCode = categoryCursor.getString(categoryCursor
						.getColumnIndex("color"));

				// Look up the matching color by its RGB code; color 17 is used
				// when none matches.
				Cursor c = db.query("color", new String[] {
						"_id", "rgbcode" }, "rgbcode = ?", new String[] { colorCode }, null, null, null);
				long timeitColorId = Category.DEFAULT_COLOR_ID;
				// If several colors share the RGB code the last row read wins; if none matches,
				// the default id stays.
				while (c.moveToNext()) {
					timeitColorId = c.getLong(c.getColumnIndex("_id"));
				}
				c.close();

				ContentValues values = new ContentValues();
				values.put("name", categoryName);
				values.put("colorid", timeitColorId);
				long newCategoryId = db.insert("categoty",
						null, values);

				categoryIdMap.put(id, newCategoryId);
			}
			categoryCursor.close();
		} else {
			success = false;
		}

		// TimeLog Lite timelog import
		String[] timelogProjection = { "_id", "category_id",
				"start_date_time", "end_date_time", "memo" };
		Cursor timelogCursor = cr.query(
				Uri.parse(TIMELOG_URI + "?table=timelog"), timelogProjection,
				null, null, null);
		if (timelogCursor != null) {
			while (timelogCursor.moveToNext()) {
				// Start and end times arrive as text and are parsed with the pattern below in the
				// device's default time zone.
				String startTime = timelogCursor.getString(timelogCursor
						.getColumnIndex("start_date_time"));
				String endTime = timelogCursor.getString(timelogCursor
						.getColumnIndex("end_date_time"));
				String memo = timelogCursor.getString(timelogCursor
						.getColumnIndex("memo"));
				long categoryId = timelogCursor.getLong(timelogCursor
						.getColumnIndex("category_id"));

				Calendar startCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

				// A row whose start or end fails to parse is skipped and marks the whole import
				// unsuccessful, while later rows are still imported and counted.
				try {
					startCal.setTime(sdf.parse(startTime));
					endCal.setTime(sdf.parse(endTime));

					ContentValues values = new ContentValues();
					values.put("starttime",
							startCal.getTimeInMillis());
					values.put("finishtime", endCal.getTimeInMillis());
					// A log whose category was not imported finds no map entry, so null is stored
					// as its category id.
					values.put("categoryid",
							categoryIdMap.get(categoryId));
					values.put("memo", memo);
					db.insert("task", null, values);

					nImportedTimelog++;
				} catch (ParseException e) {
					success = false;
					e.printStackTrace();
				}
			}
			timelogCursor.close();
		} else {
			success = false;
		}
		// Both the database and its helper are closed before any dialog is shown.
		db.close();
		dbHelper.close();

		final SharedPreferences.Editor editor = pref.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (success) {
			// On success the count leads the message, e.g. 40 followed by the completion text.
			builder.setMessage(nImportedTimelog
					+ getResources().getString(
							R.string.settings_data_import_dialog_completemessage))
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The flag is written only when the user confirms this dialog;
									// the error path never sets it, so an import run after an
									// error brings no warning.
									editor.putBoolean("isAlreadyImported", true);
									editor.commit();
									finish();
								}
							});
		} else {
			builder.setMessage(
					R.string.settings_data_import_dialog_error).setPositiveButton(
					R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
		}
		builder.show();
	}

}
