package com.gardenix.timeit.view.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbContract;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;

/**
 * Adds a new category: a name and a colour from the "color" table. InfoActivity starts it with
 * "calltype" 0 (add). Save returns RESULT_OK with the new Category under "newcategory"; cancel and
 * back return RESULT_CANCELED with no data Intent, which InfoActivity reads as "nothing added".
 */
public class SettingsCategoryEditActivity extends AppCompatActivity {

    private static final String TAG = "SettingsCategoryEditActivity";

    private static final String INTENT_EXTRA_NEWCATEGORY = "newcategory";

    private EditText mNameEditText;
    private View mSelectedColorView;
    private ColorAdapter mColorAdapter;
    private long mSelectedColorId = Category.DEFAULT_COLOR_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_category_edit);

        mNameEditText = (EditText) findViewById(R.id.settings_category_edit_name);
        mSelectedColorView = findViewById(R.id.settings_category_edit_selectedcolor);
        GridView colorGridView = (GridView) findViewById(R.id.settings_category_edit_colors);

        mColorAdapter = new ColorAdapter();
        loadColors();
        colorGridView.setAdapter(mColorAdapter);
        colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectColor(position);
            }
        });

        // Start with the default colour, or the first one when the table lacks it.
        int position = mColorAdapter.getPosition(mSelectedColorId);
        if (position == -1 && mColorAdapter.getCount() > 0) {
            position = 0;
        }
        if (position != -1) {
            selectColor(position);
        }
    }

    /**
     * Fills the adapter with every row of the "color" table in id order.
     */
    private void loadColors() {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                DbContract.ColorEntry.TABLE_NAME,
                new String[]{DbContract.ColorEntry._ID, DbContract.ColorEntry.COLUMN_NAME_COLOR_CODE},
                null, null, null, null,
                DbContract.ColorEntry._ID + " ASC");
        while (cursor.moveToNext()) {
            mColorAdapter.add(
                    cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.ColorEntry._ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ColorEntry.COLUMN_NAME_COLOR_CODE)));
        }
        cursor.close();
        db.close();
        dbHelper.close();
        mColorAdapter.notifyDataSetChanged();
    }

    private void selectColor(int position) {
        mSelectedColorId = mColorAdapter.getColorId(position);
        mSelectedColorView.setBackgroundColor(Color.parseColor(mColorAdapter.getItem(position).getCode()));
    }

    /**
     * Inserts the category after the existing ones (priority = their count) and returns it.
     */
    public void onSaveClick(View v) {
        String name = mNameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            mNameEditText.setError(mNameEditText.getHint());
            return;
        }

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long priority = DatabaseUtils.queryNumEntries(db, DbContract.CategoryEntry.TABLE_NAME);

        ContentValues values = new ContentValues();
        values.put(DbContract.CategoryEntry.COLUMN_NAME_CATEGORY_NAME, name);
        values.put(DbContract.CategoryEntry.COLUMN_NAME_COLOR_ID, mSelectedColorId);
        values.put(DbContract.CategoryEntry.COLUMN_NAME_PRIORITY, priority);
        long newRowId = db.insert(DbContract.CategoryEntry.TABLE_NAME, null, values);
        db.close();
        dbHelper.close();

        if (newRowId == -1) {
            Log.e(TAG, "Category insertion failed.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent data = new Intent();
        data.putExtra(INTENT_EXTRA_NEWCATEGORY, new Category(newRowId, name, mSelectedColorId, priority));
        setResult(RESULT_OK, data);
        finish();
    }

    public void onCancelClick(View v) {
        // No data Intent: InfoActivity treats any data as a new category.
        setResult(RESULT_CANCELED);
        finish();
    }
}
