/*
 * Holds the table and column names that DbHelper uses to build its CREATE TABLE statements, its
 * upgrade steps and its inserts, so each SQL string is assembled from these constants. Each nested
 * class names one table. Implementing BaseColumns gives each of them the _ID column, which
 * DbHelper declares as an autoincrementing primary key.
 */
package com.gardenix.timeit.database;

import android.provider.BaseColumns;

public class DbContract {

    /**
     * The private constructor means no instance can be made outside this class; callers only read
     * the static constants.
     */
    private DbContract() {}

    /**
     * In DbHelper, start and end times are INTEGER columns, while memo and categoryid are declared
     * TEXT.
     */
    public static abstract class TaskEntry implements BaseColumns {
        public static final String TABLE_NAME = "task";
        public static final String COLUMN_NAME_TASK_START_TIME_IN_MILLIS = "starttime";
        public static final String COLUMN_NAME_TASK_END_TIME_IN_MILLIS = "finishtime";
        public static final String COLUMN_NAME_CATEGORY_ID = "categoryid";
        public static final String COLUMN_NAME_MEMO = "memo";
    }

    public static abstract class CategoryEntry implements BaseColumns {
        /**
         * Every query and the priority migration use this table name exactly as spelled, so
         * changing it would leave rows already stored under the old name unread.
         */
        public static final String TABLE_NAME = "categoty";
        public static final String COLUMN_NAME_CATEGORY_NAME = "name";
        /**
         * The version 1 to 2 upgrade in DbHelper adds this column; it holds positions counted from
         * 0.
         */
        public static final String COLUMN_NAME_PRIORITY = "priority";
        public static final String COLUMN_NAME_COLOR_ID = "colorid";
    }

    public static abstract class ColorEntry implements BaseColumns {
        public static final String TABLE_NAME = "color";

        public static final String COLUMN_NAME_COLOR_CODE = "rgbcode";
    }

    public static abstract class PauseEntry implements BaseColumns {
        public static final String TABLE_NAME = "pause";

        /**
         * These reuse the column names starttime and finishtime from TaskEntry, which works
         * because they belong to different tables.
         */
        public static final String COLUMN_NAME_PAUSE_START_TIME_IN_MILLIS = "starttime";
        public static final String COLUMN_NAME_PAUSE_END_TIME_IN_MILLIS = "finishtime";
        public static final String COLUMN_NAME_TASK_ID = "taskid";
    }

    public static abstract class PhotoEntry implements BaseColumns {
        public static final String TABLE_NAME = "photo";

        public static final String COLUMN_NAME_PATH = "path";
    }

    public static abstract class DayEntry implements BaseColumns {
        public static final String TABLE_NAME = "day";

        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_COMMENT = "comment";
    }

    /**
     * Each relation table pairs a photoid with one other id column and nothing more; DbHelper
     * declares no foreign keys or uniqueness on them.
     */
    public static abstract class PhotoTaskRelationEntry implements BaseColumns {
        public static final String TABLE_NAME = "photo_task_relation";

        public static final String COLUMN_NAME_PHOTO_ID = "photoid";
        public static final String COLUMN_NAME_TASK_ID = "taskid";
    }

    public static abstract class PhotoCategoryRelationEntry implements BaseColumns {
        public static final String TABLE_NAME = "photo_category_relation";

        public static final String COLUMN_NAME_PHOTO_ID = "photoid";
        public static final String COLUMN_NAME_CATEGORY_ID = "categoryid";
    }

    public static abstract class PhotoDayRelationEntry implements BaseColumns {
        public static final String TABLE_NAME = "photo_day_relation";

        public static final String COLUMN_NAME_PHOTO_ID = "photoid";
        public static final String COLUMN_NAME_DAY_ID = "dayid";
    }
}
