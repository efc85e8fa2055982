/*
 * Offers two data actions on a settings screen: deleting all recorded tasks after a confirmation
 * dialog, and opening ImportActivity. Both are public methods taking a View, the signature used by
 * layout click handlers.
 */
package com.gardenix.timeit.view.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;

/**
 * This activity shows a list of options the user can select in order to manage
 * his/her data. Current supported managements are remove data and import data.
 * 
 */
public class DataManagementActivity extends Activity {

	// Define a string constant for debugging
	private static final String TAG = "DataManagementActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_data);
		getActionBar().setTitle(R.string.settings_menu_data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Nothing is deleted until the positive button is pressed; cancel only dismisses the dialog.
	 */
	public void onRemoveDataClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.settings_data_remove_dialog_question)
				.setTitle(R.string.settings_data_remove_dialog_title)
				.setPositiveButton(
						R.string.settings_data_remove_dialog_removebutton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								DbHelper dbHelper = new DbHelper(
										getApplicationContext());
								SQLiteDatabase db = dbHelper
										.getReadableDatabase();
								// A null where clause deletes every row of the task table, and
								// other tables are left as they are. The returned row count opens
								// the toast text, e.g. 12 followed by the message string.
								int numRemovedRow = db.delete(
										"task", null, null);
								// The database is closed right after the delete, so each
								// confirmation opens its own connection.
								db.close();

								Toast.makeText(
										getApplicationContext(),
										numRemovedRow
												+ getResources()
														.getString(
																R.string.settings_data_remove_toast_message),
										Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
		// Show the dialog
		builder.show();
	}

	/**
	 * Opens the import screen, which handles its own warnings and result dialogs.
	 */
	public void onImportClick(View v) {
		Intent intent = new Intent(this, ImportActivity.class);
		startActivity(intent);
	}
}
