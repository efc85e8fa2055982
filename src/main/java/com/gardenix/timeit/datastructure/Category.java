/*
 * Models a task category (id, name, color id, display priority) and loads it from the "categoty"
 * and "color" tables through DbHelper. Each static reader except the overload that takes a
 * database opens its own readable database, reads a cursor into Category objects or color strings,
 * and closes the cursor, the database and the helper before returning. Color codes are stored as
 * strings in the "color" table and looked up by a category's color id. Parcelable support writes
 * and reads the four fields in one fixed order, so instances can be passed between Android
 * components.
 */
package com.gardenix.timeit.datastructure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An object representation of Category record in database. 
 * Category record contains information about the task category
 *
 */
public class Category implements Parcelable {

    public static final String TAG = "Category";
    
    /**
     * Id zero marks a category that has not been set; isNotSet tests for it, and the Context
     * constructor starts from it.
     */
    public static final long DEFAULT_CATEGORY_ID = 0;
    public static final long DEFAULT_COLOR_ID = 17;
    /**
     * Priority given to the placeholder built by the Context constructor; getCategoryList orders
     * by priority ascending.
     */
    public static final long DEFAULT_PRIORITY = -1;
    
    /**
     * Keys of each map that getCategoryList returns: the Category object under this key, and its
     * rgbcode string under HASHMAP_KEY_COLORCODE.
     */
    public static final String HASHMAP_KEY_CATEGORY = "category";
    public static final String HASHMAP_KEY_COLORCODE = "colorcode";
    
    private long mId;
    private String mName;
    private long mColorId;
    private long mPriority;
    
    /**
     * Builds a placeholder category: default id, color and priority, with its name taken from a
     * string resource, so isNotSet() returns true until an id is assigned.
     */
    public Category(Context context) {
        mId = DEFAULT_CATEGORY_ID;
        mName = context.getResources().getString(R.string.datastructure_category_defaultname);
        mColorId = DEFAULT_COLOR_ID;
        mPriority = DEFAULT_PRIORITY;
    }
    
    public Category(long id, String name, long colorId, long priority) {
        mId = id;
        mName = name;
        mColorId = colorId;
        mPriority = priority;
    }
    
    /**
     * Get array of category object from database
     * @param context the context from the using activities
     * @param columns column used in query
     * @param selection where clause
     * @param selectionArgs value for where clause
     * @param groupBy group by clause
     * @param having having clause
     * @param orderBy order by clause
     * @return array of category, empty if no category is returned
     */
    public static ArrayList<Category> retrieveCategoriesFromDB(
            Context context,
            String[] columns, String selection, String[] selectionArgs, 
            String groupBy, String having, String orderBy) {
        
        ArrayList<Category> categories = new ArrayList<Category>();
        
        DbHelper myDbHelper = new DbHelper(context);
        SQLiteDatabase db = myDbHelper.getReadableDatabase();
        
        // The loop below reads _id, name, colorid and priority by name, so the columns argument
        // must include all four, or be null to select every column.
        Cursor cursor = db.query(
                "categoty", 
                columns, 
                selection, 
                selectionArgs, 
                groupBy, 
                having, 
                orderBy);
        
        Category category;
        while (cursor.moveToNext()) {
            
            long id = cursor.getLong(
                    cursor.getColumnIndex("_id"));
            
            String name = cursor.getString(
                    cursor.getColumnIndex("name"));
            
            long colorId = cursor.getLong(
                    cursor.getColumnIndex("colorid"));
            
            // Priority is read as an int here and widened to long by the constructor.
            int priority = cursor.getInt(
                    cursor.getColumnIndex("priority"));
            
            category = new Category(id, name, colorId, priority);
            categories.add(category);
        }
        // Everything opened in this method is closed once the rows are copied, so the returned
        // list holds no database resources.
        cursor.close();
        db.close();
        myDbHelper.close();
        
        return categories;
    }
    
    /**
     * Retrieve category from id. Returns null if nothing is retrieved
     * @param context
     * @param categoryId
     */
    public static Category retrieveCategoryFromDB(Context context, long categoryId) {
        
        // Starts from a default-filled object carrying the requested id; the loop then overwrites
        // name, color and priority from the row.
        Category retrievedCategory = new Category(context);
        retrievedCategory.setId(categoryId);
        
        DbHelper myDbHelper = new DbHelper(context);
        SQLiteDatabase db = myDbHelper.getReadableDatabase();
        
        // The numeric id is placed directly into the clause, for example categoryId 5 gives "_id =
        // 5".
        String whereClause = "_id = " + categoryId;
        String[] columns = {
            "_id", 
            "name",
            "colorid",
            "priority"
        };
        
        Cursor cursor = db.query(
                "categoty", 
                columns,
                whereClause,
                null,
                null, null, null);
        
        // With no matching row, the default-filled object is discarded and null is returned, so
        // callers must check for null.
        if (cursor.getCount()==0) {
            Log.e(TAG, "No category founded");
            cursor.close();
            db.close();
            myDbHelper.close();
            return null;
        }
        
        // Each row overwrites the fields, so if several rows matched, the last one's values
        // remain.
        while (cursor.moveToNext()) {
            retrievedCategory.setName(cursor.getString(
                    cursor.getColumnIndexOrThrow("name")));
            retrievedCategory.setColorId(cursor.getLong(
                    cursor.getColumnIndexOrThrow("colorid")));
            retrievedCategory.setPriority(cursor.getLong(
                    cursor.getColumnIndexOrThrow("priority")));
        }
        
        cursor.close();
        db.close();
        myDbHelper.close();
        
        return retrievedCategory;
    }
    
    /**
     * Retrieve a category from database. This method is using the provided db to process
     * @param context
     * @param db
     * @param categoryId
     */
    public static Category retrieveCategoryFromDB(Context context, SQLiteDatabase db, long categoryId) {
        
        // Same lookup as the Context-only overload, but on a database the caller supplies; only
        // the cursor is closed here, so the caller keeps ownership of db and must close it.
        Category retrievedCategory = new Category(context);
        retrievedCategory.setId(categoryId);
        
        String whereClause = "_id = " + categoryId;
        String[] columns = {
            "_id", 
            "name",
            "colorid",
            "priority"
        };
        
        Cursor cursor = db.query(
                "categoty", 
                columns,
                whereClause,
                null,
                null, null, null);
        
        // Only the cursor is closed on this early return; db stays open for the caller.
        if (cursor.getCount()==0) {
            Log.e(TAG, "No category founded");
            cursor.close();
            return null;
        }
        
        while (cursor.moveToNext()) {
            retrievedCategory.setName(cursor.getString(
                    cursor.getColumnIndexOrThrow("name")));
            retrievedCategory.setColorId(cursor.getLong(
                    cursor.getColumnIndexOrThrow("colorid")));
            retrievedCategory.setPriority(cursor.getLong(
                    cursor.getColumnIndexOrThrow("priority")));
        }
        
        cursor.close();
        
        return retrievedCategory;
    }
    
    public long getId() {
        return mId;
    }
    
    public void setId(long id) {
        mId = id;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public long getColorId() {
        return mColorId;
    }
    
    public void setColorId(long colorId) {
        mColorId = colorId;
    }
    
    public long getPriority() {
        return mPriority;
    }
    
    public void setPriority(long priority) {
        mPriority = priority;
    }
    
    /**
     * Retrieve list of category-color in the display order
     * @param context
     */
    public static List<HashMap> getCategoryList(Context context) {
        // Each element is a map pairing a Category with its rgbcode string, listed in ascending
        // priority order.
        List<HashMap> categoryList = new ArrayList<HashMap>();
        
        //get all the category from database
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // Joins each category to its color row via colorid = color._id; a category whose color id
        // matches no color row is left out of the result. Only rgbcode comes from color, so the
        // "_id" column read below is the category's id.
        Cursor cursor = db.rawQuery("SELECT " 
                + "categoty.*" 
                + ", "
                + "color.rgbcode"
                + " FROM " 
                + "categoty" 
                + ", " 
                + "color"
                + " WHERE " 
                + "categoty.colorid" 
                + " = " 
                + "color._id"
                + " ORDER BY " + "categoty.priority"
                + " ASC",
                null);
        
        //write the category to array
        while (cursor.moveToNext()) {
            //category
            long id = cursor.getLong(
                    cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(
                    cursor.getColumnIndexOrThrow("name"));
            long colorId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("colorid"));
            //color code
            String colorCode = cursor.getString(
                    cursor.getColumnIndexOrThrow("rgbcode"));
            //priority
            long priority = cursor.getLong(
                    cursor.getColumnIndexOrThrow("priority"));
            
            Category category = new Category(id, name, colorId, priority);
            
            HashMap categoryColorHashMap = new HashMap();
            categoryColorHashMap.put(HASHMAP_KEY_CATEGORY, category);
            categoryColorHashMap.put(HASHMAP_KEY_COLORCODE, colorCode);
            categoryList.add(categoryColorHashMap);
        }
        
        cursor.close();
        db.close();
        dbHelper.close();
        
        return categoryList;
    }
    
    /**
     * Retrieve color rgb code from color id
     * @param context
     * @param colorId
     */
    public static String getColorCodeFromId(Context context, long colorId) {
        // Opens and closes its own database for a single color lookup by id.
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(
                "color", 
                new String[]{"_id", "rgbcode"}, 
                "_id = " + colorId, 
                null, 
                null, null, null);
        
        // Returned unchanged when no color row matches, for example a colorId with no row yields
        // "#ffffff".
        String colorCode = "#ffffff";
        while (cursor.moveToNext()) {
            colorCode = cursor.getString(
                    cursor.getColumnIndexOrThrow("rgbcode"));
        }
        
        cursor.close();
        db.close();
        dbHelper.close();
        
        return colorCode;
    }
    
    /**
     * Retrieve category color from database
     * @param context
     */
    public String getCategoryColorCode(Context context) {
        // Same lookup as getColorCodeFromId, but uses this instance's mColorId and the same
        // "#ffffff" fallback.
        String colorCode = "#ffffff";
        
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        String whereClause = "_id = " + mColorId;
        
        Cursor cursor = db.query(
                "color", 
                new String[]{"_id", "rgbcode"}, 
                whereClause, 
                null, 
                null, null, null);
        
        while (cursor.moveToNext()) {
            colorCode = cursor.getString(
                    cursor.getColumnIndexOrThrow("rgbcode"));
        }
        
        cursor.close();
        db.close();
        dbHelper.close();
        
        return colorCode;
    }
    
    /**
     * Retrieve category color in integer
     * @param context
     */
    public int getColorCodeInInteger(Context context) {
        // Color.parseColor turns the stored string into an ARGB int, for example "#ffffff" gives
        // opaque white; it throws IllegalArgumentException if the stored string is not a format it
        // accepts.
        String rgbString = getCategoryColorCode(context);
        return Color.parseColor(rgbString);
    }
    
    /**
     * Test the category id to determine whether a category has been set
     */
    public boolean isNotSet() {
        // True for any category whose id is 0, including one built with the Context constructor
        // and never given another id.
        return (mId == Category.DEFAULT_CATEGORY_ID);
    }
    
    /*
     * Parcel of category
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>()
    {
        // Delegates to the private Parcel constructor, which reads fields in the order
        // writeToParcel wrote them.
        @Override
        public Category createFromParcel(Parcel in)
        {
            return new Category(in);
        }
 
        @Override
        public Category[] newArray(int size)
        {
            return new Category[size];
        }
    };
 
    @Override
    public int describeContents()
    {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }
    
    /**
     * Fields are written as id, name, colorId, priority; the private Parcel constructor must read
     * them back in exactly this order, or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        //write all the property to parcel
        out.writeLong(mId);
        out.writeString(mName);
        out.writeLong(mColorId);
        out.writeLong(mPriority);
    }
    
    //Constructor which is accessed from the creator, used to create record from parcel
    private Category(Parcel in) {
        
        // Reads mirror the write order in writeToParcel: long, string, long, long.
        mId = in.readLong();
        mName = in.readString();
        mColorId = in.readLong();
        mPriority = in.readLong();
    }
    
    //equals
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        
        // Exact class comparison, so an instance of a subclass never equals a plain Category.
        if (getClass() != object.getClass()) {
            return false;
        }
        
        //check the properties
        Category cat2 = (Category) object;
        
        // All four fields must match; names are compared by content rather than by reference.
        return (cat2.getId() == mId) 
                && (cat2.getName().equals(mName)) 
                && (cat2.getColorId() == mColorId)
                && (cat2.getPriority() == mPriority);
    }
    
    @Override
    public int hashCode() {
        
        // Sums the fields truncated to int, so equal categories give equal hashes; for example id
        // 3, name "A" (hash 65), color 17 and priority 1 give 3 + 65 + 17 + 1 = 86.
        return (int) mId + mName.hashCode() + (int) mColorId + (int) mPriority;
    }
}
