/*
 * Imports task records from a CSV file opened through an ACTION_VIEW intent of type text/csv; any
 * other intent only shows the layout. onCreate loads the category list, then importFromCsv reads
 * the file line by line: the first line must match the export header strings, and each later line
 * with enough fields goes to parseLine. parseLine converts the two timestamps to millis, finds the
 * category by exact name or inserts a new one, and writes a row to the task table. The in-memory
 * category list is shared across rows, so a category created for one row is reused by later rows
 * that name it.
 */
package com.gardenix.timeit.view;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ImportCsvActivity extends AppCompatActivity {
    private static final String TAG = "ImportCsvActivity";

    /**
     * Category entries from Category.getCategoryList, each map holding a Category under
     * HASHMAP_KEY_CATEGORY; parseLine appends a map, with its color code, for each category it
     * creates.
     */
    private List<HashMap> mCategoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_csv);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The list has to be loaded before importFromCsv because parseLine reads and extends it.
        if (Intent.ACTION_VIEW.equals(action) && "text/csv".equals(type)) {
            mCategoryList = Category.getCategoryList(this);
            importFromCsv(intent);
        }
    }

    private void importFromCsv(Intent intent) {
        Uri uri = intent.getData();
        // Each row is inserted on its own, so rows written before an exception stay in the
        // database. The file is closed however the import ends.
        try (InputStream is = getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            boolean isHeader = true;

            while ((line = reader.readLine()) != null) {
                // Plain comma split with no quote handling; String.split also drops trailing empty
                // fields, so a row with an empty memo column arrives with seven fields.
                String[] lineArray = line.split(",");
                // Only the first line is treated as the header; a mismatch ends the import with no
                // message and no rows read.
                if (isHeader) {
                    isHeader = false;
                    if (!checkValidHeader(lineArray)) {
                        return;
                    }
                    continue;
                }

                if (checkValidData(lineArray)) {
                    parseLine(lineArray);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.settings_data_import_csv_error, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.settings_data_import_csv_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts only a header of exactly eight columns, each equal, in order, to the export header
     * string resource for that column; a ninth column fails the length check.
     */
    private boolean checkValidHeader(String[] header) {
        boolean result = false;
        if (header.length == 8) {
            String noHeaderValue = header[0];
            String startHeaderValue = header[1];
            String endHeaderValue = header[2];
            String categoryHeaderValue = header[3];
            String totalTimeHeaderValue = header[4];
            String taskTimeHeaderValue = header[5];
            String pausingTimeHeaderValue = header[6];
            String memoHeaderValue = header[7];
            result = noHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_no));
            result &= startHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_start));
            result &= endHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_end));
            result &= categoryHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_category));
            result &= totalTimeHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_totaltime));
            result &= taskTimeHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_tasktime));
            result &= pausingTimeHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_pausingtime));
            result &= memoHeaderValue.equals(getResources().getString(R.string.settings_data_export_csv_header_memo));
        }

        return result;
    }

    /**
     * Imports one data row and returns true only when a task row was inserted; false when a
     * timestamp fails to parse, the task insert fails, or hasCollision returns true.
     */
    private boolean parseLine(String[] line) {
        boolean result = true;

        String noString = line[0];
        String startDateTimeString = line[1];
        String endDateTimeString = line[2];
        String categoryNameString = line[3];
        String totalTimeString = line[4];
        String taskTimeString = line[5];
        String pausingTimeString = line[6];
        String memoString = "";
        // Exactly eight fields means a memo is present; with more, such as a memo containing
        // commas, the memo is left empty.
        if (line.length == 8) {
            memoString = line[7];
        }

        Log.i(TAG, noString + " " + startDateTimeString + " " + endDateTimeString + " " + categoryNameString + " " + totalTimeString + " " + taskTimeString + " " + pausingTimeString + " " + memoString);

        Calendar startDateTime = Calendar.getInstance();
        Calendar endDateTime = Calendar.getInstance();
        // Timestamps are parsed with the yyyy-MM-dd HH:mm:ss pattern in the device's default time
        // zone; a parse failure skips the row before anything is written.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            startDateTime.setTime(format.parse(startDateTimeString));
            endDateTime.setTime(format.parse(endDateTimeString));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        long startTimeInMillis = startDateTime.getTimeInMillis();
        long endTimeInMillis = endDateTime.getTimeInMillis();

        // The category match is an exact, case-sensitive name comparison that takes the first
        // matching entry.
        Category targetCategory = null;
        for (int i = 0; i < mCategoryList.size(); i++) {
            Category category = (Category) mCategoryList.get(i).get(Category.HASHMAP_KEY_CATEGORY);
            if (categoryNameString.equals(category.getName())) {
                targetCategory = category;
                break;
            }
        }

        // An unknown name inserts a new category with color id 1 and a priority equal to the
        // current list size, e.g. 5 existing categories give priority 5; the new entry is then
        // appended so later rows reuse it.
        if (targetCategory == null) {
            DbHelper dbHelper = new DbHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long newCategoryPriority = mCategoryList.size();
            long newCategoryColorId = 1; // Default color

            ContentValues newCategoryValues = new ContentValues();
            newCategoryValues.put("name", categoryNameString);
            newCategoryValues.put("colorid", newCategoryColorId);
            newCategoryValues.put("priority", newCategoryPriority);

            long categoryId = db.insert("categoty", null, newCategoryValues);
            db.close();
            dbHelper.close();
            // insert returns -1 on failure, so only a positive id is added to the list.
            if (categoryId > 0) {
                targetCategory = new Category(categoryId, categoryNameString, newCategoryColorId, newCategoryPriority);
                HashMap hashMap = new HashMap();
                hashMap.put(Category.HASHMAP_KEY_CATEGORY, targetCategory);
                hashMap.put(Category.HASHMAP_KEY_COLORCODE, Category.getColorCodeFromId(this, newCategoryColorId));
                mCategoryList.add(hashMap);
            }
        }

        // Only insert the task when its time range has no collision
        if (!hasCollision(startTimeInMillis, endTimeInMillis, targetCategory)) {
            DbHelper dbHelper = new DbHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The task row stores start and finish as epoch millis, the category id and the memo,
            // which may be empty.
            ContentValues values = new ContentValues();
            values.put("starttime", startTimeInMillis);
            values.put("finishtime", endTimeInMillis);
            values.put("categoryid", targetCategory.getId());
            values.put("memo", memoString);

            long newRowId = db.insert("task", null, values);
            db.close();
            dbHelper.close();
            if (newRowId <= 0) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A row needs the seven fields parseLine reads; a blank or broken line is skipped.
     */
    private boolean checkValidData(String[] data) {
        return data.length >= 7;
    }

    private boolean hasCollision(long startTimeInMillis, long endTimeInMillis, Category category) {
        return false;
    }
}
