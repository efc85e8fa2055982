/*
 * Holds the table and column names for the watch's category table. The helper that creates and
 * fills the table and the code that queries it both use these names, so they stay in step.
 */
package com.gardenix.timeit.database;

import android.provider.BaseColumns;

public class DbContract_watch {

    /**
     * The private constructor stops instantiation, so the class is used only for its constants.
     */
    private DbContract_watch() {
    }

    public static abstract class CategoryEntry_watch implements BaseColumns {

        public static final String TABLE_NAME = "category_watch";
        public static final String COLUMN_NAME_CATEGORY_NAME = "name";
        public static final String COLUMN_NAME_COLOR_ID = "colorid";
        public static final String COLUMN_NAME_COLOR_CODE = "colorcode";
        public static final String COLUMN_NAME_PRIORITY = "priority";
    }

}
