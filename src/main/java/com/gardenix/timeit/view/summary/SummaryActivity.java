/*
 * Shows one day's summary in a three-page ViewPager (previous day, selected day, next day) that
 * always rests on the middle page, starting from a date read from shared preferences. When a swipe
 * settles, the listener shifts mSelectedDateCalendar by one day, adds a page on the far side,
 * drops the opposite page, rebuilds the page states and jumps back to the middle, while mDayId
 * holds the "day" table row for that date, created if absent. The camera button opens a
 * camera-or-gallery chooser. onActivityResult shows the image as a background, hands a copy to
 * FastBlur whose result arrives in processFinish, and replaces the day's photo rows.
 * mCurrentPhotoPath links createImageFile, the result handler and the saved instance state.
 */
package com.gardenix.timeit.view.summary;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.utility.AsyncResponse;
import com.gardenix.timeit.utility.BlurParam;
import com.gardenix.timeit.utility.FastBlur;
import com.gardenix.timeit.utility.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SummaryActivity extends FragmentActivity implements AsyncResponse<Bitmap>{
    private static final String TAG = "SummaryActivity";
    /**
     * Request code used for the combined chooser, so a camera result and a gallery result both
     * arrive under it.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int MAX_ITEM_IN_LIST = 4;
    private FirebaseAnalytics mFirebaseAnalytics;

    private SummarySlidePagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Date of the middle page; each settled swipe moves it exactly one day.
     */
    private Calendar mSelectedDateCalendar;
    private int mScreenHeight;
    /**
     * _id of the "day" row for the selected date, written as dayid when a photo is linked.
     */
    private long mDayId;
    /**
     * Path later stored in the photo table: set by createImageFile before the camera runs, or by
     * the gallery lookup in onActivityResult.
     */
    private String mCurrentPhotoPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        // The camera app may outlive this activity; the file it writes to comes back here.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }

        //initialize selected date calendar variable
        mSelectedDateCalendar = Calendar.getInstance();
        //check if user come from main activity
        SharedPreferences sp = getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
        // Each default is today's field, so when nothing is stored the summary opens on today; the
        // time of day stays at the current time, since only year, month and date are set.
        int YYYY = sp.getInt("MainStatsYear", mSelectedDateCalendar.get(Calendar.YEAR));
        int MM = sp.getInt("MainStatsMonth", mSelectedDateCalendar.get(Calendar.MONTH));
        int DD = sp.getInt("MainStatsDate", mSelectedDateCalendar.get(Calendar.DATE));
        mSelectedDateCalendar.set(Calendar.YEAR, YYYY);
        mSelectedDateCalendar.set(Calendar.MONTH, MM);
        mSelectedDateCalendar.set(Calendar.DATE, DD);
        //get day id from database and set to variable
        mDayId = getDayIdFromDB();

        //initialize view pager and its listener
        mViewPager = (ViewPager) findViewById(R.id.summary_viewpager);
        // The adapter reads the same preference keys to build its three pages, so page 1 starts on
        // the same date as mSelectedDateCalendar.
        mViewPagerAdapter = new SummarySlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        //set current item position to 1 (mid)
        mViewPager.setCurrentItem(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Positions of the previous and latest selection within one swipe; both start on the
            // middle page.
            private int oldPosition = 1;
            private int newPosition = 1;

            @Override
            public void onPageSelected(int position) {
                oldPosition = newPosition;
                newPosition = position;
                mDayId = getDayIdFromDB(); //get day id from database and set to variable
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Reacts only once scrolling has stopped and the selection really changed.
                if (state == ViewPager.SCROLL_STATE_IDLE && oldPosition != newPosition) {
                    //clone a calendar for the date of the newly added fragment
                    Calendar checkNewOrOldDayCal = (Calendar) mSelectedDateCalendar.clone();

                    // Example: pages hold the 9th, 10th and 11th with the 10th selected; selecting
                    // page 0 moves the calendar to the 9th, the clone of the 10th minus 2 gives
                    // the 8th, which goes in front, the 11th is dropped, leaving the 8th, 9th and
                    // 10th, and pages 1 and 2 are rebuilt as current and next.
                    if (oldPosition > newPosition/*slide right*/) {//to the day before
                        Log.d(TAG, "slide to prev day");
                        //change calendar
                        mSelectedDateCalendar.add(Calendar.DATE, -1);
                        //clone a calendar for prev fragment
                        checkNewOrOldDayCal.add(Calendar.DATE, -2);

                        //update view pager
                        Fragment frag = SummaryFragment.newInstance(SummaryFragment.STATE_PREV, checkNewOrOldDayCal.getTimeInMillis());
                        mViewPagerAdapter.addFirst(frag);
                        mViewPagerAdapter.removeLast(mViewPager);
                        mViewPagerAdapter.setState(mViewPager, 1, SummaryFragment.STATE_CURRENT);
                        mViewPagerAdapter.setState(mViewPager, 2, SummaryFragment.STATE_NEXT);

                    } else if (oldPosition < newPosition/*slide left*/) {//to the day after
                        // Mirror of the backward case: with the 10th selected, the calendar
                        // becomes the 11th, the clone plus 2 gives the 12th, which is appended,
                        // the 9th is dropped, and pages 0 and 1 become prev and current.
                        Log.d(TAG, "slide to next day");
                        //change selected date value
                        mSelectedDateCalendar.add(Calendar.DATE, 1);
                        //clone a calendar for next fragment
                        checkNewOrOldDayCal.add(Calendar.DATE, 2);

                        //update view pager
                        mViewPagerAdapter.addLast(SummaryFragment.newInstance(SummaryFragment.STATE_NEXT, checkNewOrOldDayCal.getTimeInMillis()));
                        mViewPagerAdapter.removeFirst(mViewPager);
                        mViewPagerAdapter.setState(mViewPager, 0, SummaryFragment.STATE_PREV);
                        mViewPagerAdapter.setState(mViewPager, 1, SummaryFragment.STATE_CURRENT);
                    }

                    //refresh view pages by using adapter;
                    mViewPagerAdapter.notifyDataSetChanged();
                    //set current item (mid) on scrolling end
                    mViewPager.setCurrentItem(1, false);
                    // Back on the middle page: a drag that snaps back must not count as a swipe.
                    oldPosition = newPosition = 1;
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the camera's output path survives if this activity is recreated while the camera
        // app is in front.
        outState.putString("currentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // A gallery pick returns a content Uri in data, while a camera capture given
            // EXTRA_OUTPUT writes to the prepared file, so data without a Uri is treated as a
            // camera result.
            boolean isGallery = (data != null && data.getData() != null);

            Bitmap bitmap;
            if (isGallery) {//get image from gallery

                //get image
                Uri selectedImageUri = data.getData();
                bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

                    //convert uri to string.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // Looks up the file path behind the Uri in the DATA column so it can be
                    // stored; if the query yields no row, mCurrentPhotoPath keeps its previous
                    // value.
                    Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                    if (cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        mCurrentPhotoPath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing was loaded: the day keeps its photo.
                    return;
                }
            } else {//get image from camera
                //get image
                bitmap = Utility.getScaleDownedImage(this, mCurrentPhotoPath);
            }

            //add photo effect
            if(bitmap!=null) {
                // The blur runs through FastBlur with this activity as delegate, so the blurred
                // copy lands later in processFinish, while the unblurred bitmap becomes the
                // background at once.
                final BlurParam mBlurParm = new BlurParam(bitmap, 0.2f, 4);
                FastBlur fastBlur = new FastBlur();
                fastBlur.setDelegate(this);
                fastBlur.execute(mBlurParm);
                LinearLayout photoBgView = (LinearLayout) findViewById(R.id.summary_photobg);
                photoBgView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }

            //save photo and photo-day relation data into data base
            DbHelper dbHelper = new DbHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.query(
                    "photo_day_relation",
                    new String[] {"_id", "photoid"},
                    "dayid = ?",
                    new String[] {Long.toString(mDayId)},
                    null, null, null);

            //delete old photo if any
            while(c.moveToNext()) {
                long relation_id = c.getLong(c.getColumnIndex("_id"));
                long photo_id = c.getLong(c.getColumnIndex("photoid"));

                // The old file on disk is removed only when the new photo comes from the camera,
                // and only if it is a camera file made by createImageFile: a picked gallery image
                // stays. For a gallery pick only the rows are deleted.
                if(!isGallery) {
                    //get path from database
                    Cursor photo = db.query(
                            "photo",
                            new String[]{"_id", "path"},
                            "_id = ?",
                            new String[]{Long.toString(photo_id)},
                            null, null, null);

                    //delete photo from local file
                    if (photo.moveToNext()) {
                        String old_path = photo.getString(photo.getColumnIndex("path"));
                        File old_photo_file = new File(old_path);
                        // Deletes the file only if its name begins with "JPEG_" and it sits
                        // directly in the public Pictures directory, the pattern createImageFile
                        // produces.
                        if (old_photo_file.getName().startsWith("JPEG_") && Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).equals(old_photo_file.getParentFile())) {
                            old_photo_file.delete();
                        }
                    }
                    photo.close();
                }

                //delete photo
                db.delete(
                        "photo",
                        "_id = ?",
                        new String[]{Long.toString(photo_id)});

                //delete relation
                db.delete(
                        "photo_day_relation",
                        "_id = ?",
                        new String[]{Long.toString(relation_id)});
            }

            //insert new row into photo table
            ContentValues newPhoto = new ContentValues();
            newPhoto.put("path", mCurrentPhotoPath);
            // insert returns the new row id, or -1 if the insert fails; that id is then written as
            // the relation's photoid.
            long photo_id = db.insert(
                    "photo",
                    null,
                    newPhoto);

            //insert new row into photo-day relation table
            ContentValues newRelation = new ContentValues();
            newRelation.put("dayid", mDayId);
            newRelation.put("photoid", photo_id);
            long relationId = db.insert(
                    "photo_day_relation",
                    null,
                    newRelation);
            Log.d(TAG, "add new photo. photo-day relation id: " + relationId + ", photo id: " + photo_id +", day id: " + mDayId);

            c.close();
            db.close();
            dbHelper.close();
        }
    }

    public void onShareButtonClick(View v) {
        String type = "image/*";
        // A failed capture yields null, and then nothing is shared.
        File screenShot = takeScreenShot();
        if (screenShot == null) {
            return;
        }
        String fileNameAndPath = screenShot.getAbsolutePath();
        createInstagramIntent(type, fileNameAndPath);
    }

    /**
     * Builds a generic ACTION_SEND chooser with the file as EXTRA_STREAM; no target app is fixed,
     * so the user picks one.
     */
    private void createInstagramIntent(String type, String mediaPath){

        // Create the new Intent using the 'Send' action.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        shareIntent.setType(type);

        // Create the URI from the media
        File media = new File(mediaPath);
        Uri uri = Uri.fromFile(media);

        // Add the URI to the Intent.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Broadcast the Intent.
        startActivity(Intent.createChooser(shareIntent, "Share to"));
    }

    /**
     * Copies the decor view's drawing cache with createBitmap before the cache is disabled, then
     * writes it as a PNG named "capture_" plus a timestamp in the public Pictures directory; PNG
     * is lossless, so the quality value of 70 has no effect, and any exception makes the method
     * return null.
     */
    private File takeScreenShot(){
        try {
            // create bitmap screen capture
            View rootView = getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "capture_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png");
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 70;
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);

                outputStream.flush();
            }

            return imageFile;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only logs the "state" argument of each pager page.
     */
    public void onMemoClick(View v) {
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Bundle bd = ((SummaryFragment)mViewPagerAdapter.getItem(i)).getArguments();
            Log.d(TAG, "state: " + bd.getInt("state"));
        }
    }

    /**
     * The camera intent is the chooser's main entry and the gallery pick is offered through
     * EXTRA_INITIAL_INTENTS; if no camera activity resolves or the output file can't be created,
     * no chooser is shown, so the gallery is not offered either.
     */
    public void onCameraClick(View v) {
        //get photo from gallery
        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        pickPhoto.setAction(Intent.ACTION_PICK);

        //use camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));

                Intent chooserIntent = Intent.createChooser(takePictureIntent, "Select source...");
                // Provide intents from which user can choose
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] { pickPhoto });

                startActivityForResult(chooserIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * The name is "JPEG_" plus a timestamp, and createTempFile appends its own unique digits
     * before ".jpg"; as a side effect the absolute path is stored in mCurrentPhotoPath for
     * onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Save the file path
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**********************************************
     *              private methods               *
     **********************************************/
    private long getDayIdFromDB() {
        // Matches the day row by the selected date formatted as yyyy-MM-dd and inserts a row with
        // that date if none exists, so the returned id is either the existing _id or the newly
        // inserted one.
        Date d = new Date();
        d.setTime(mSelectedDateCalendar.getTimeInMillis());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(d);
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //get day Id from database if exist or create a row if not exist
        long dayId;
        Cursor c = db.query(
                "day",
                new String[] {"_id", "date", "comment"},
                "date = ?",
                new String[] {date},
                null, null, null);
        if(c.moveToNext()) {
            dayId = c.getLong(c.getColumnIndex("_id"));
        } else {//add new date to database
            ContentValues newDay = new ContentValues();
            newDay.put("date", new SimpleDateFormat("yyyy-MM-dd").format(d));
            dayId = db.insert("day", null, newDay);
        }
        c.close();
        db.close();
        dbHelper.close();
        Log.d(TAG, "day id: " + dayId);

        return dayId;
    }


    /*
    blur event handler
     */
    @Override
    public void processFinish(Bitmap bitmap) {
        // Receives the FastBlur result started in onActivityResult and shows it on the separate
        // blur layer.
        LinearLayout photoBlurView = (LinearLayout) findViewById(R.id.summary_photobg_blur);
        photoBlurView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }




    /*
    private class
     */

    private class SummarySlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages in display order: three after construction and again after each settled swipe,
         * once one page has been added and one removed.
         */
        private ArrayList<Fragment> mFragmentList;

        /**
         * Builds the previous, selected and next day pages from the same stored date the activity
         * reads in onCreate.
         */
        public SummarySlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            mFragmentList = new ArrayList<Fragment>();

            //get previous activity info
            Calendar today = Calendar.getInstance();
            SharedPreferences sp = getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
            int YYYY = sp.getInt("MainStatsYear", today.get(Calendar.YEAR));
            int MM = sp.getInt("MainStatsMonth", today.get(Calendar.MONTH));
            int DD = sp.getInt("MainStatsDate", today.get(Calendar.DATE));
            today.set(Calendar.YEAR, YYYY);
            today.set(Calendar.MONTH, MM);
            today.set(Calendar.DATE, DD);

            Calendar prevDay = (Calendar)today.clone();
            Calendar nextDay = (Calendar)today.clone();
            prevDay.add(Calendar.DATE, -1);
            nextDay.add(Calendar.DATE, +1);

            SummaryFragment prev = SummaryFragment.newInstance(SummaryFragment.STATE_PREV, prevDay.getTimeInMillis());
            SummaryFragment current = SummaryFragment.newInstance(SummaryFragment.STATE_CURRENT, today.getTimeInMillis());
            SummaryFragment next = SummaryFragment.newInstance(SummaryFragment.STATE_NEXT, nextDay.getTimeInMillis());
            addLast(prev);
            addLast(current);
            addLast(next);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFirst(Fragment fragment) {
            addFragment(fragment, 0);
        }

        public void addLast(Fragment fragment) {
            addFragment(fragment, mFragmentList.size());
        }

        public void addFragment(Fragment fragment, int position) {
            mFragmentList.add(position, fragment);
        }

        public void removeFirst(ViewPager vp) {
            removeFragment(vp, 0);
        }

        public void removeLast(ViewPager vp) {
            removeFragment(vp, mFragmentList.size() - 1);
        }

        /**
         * Detaching and reattaching the adapter makes the ViewPager rebuild its pages from the
         * changed list.
         */
        public void removeFragment(ViewPager vp, int position) {
            vp.setAdapter(null);
            mFragmentList.remove(position);
            vp.setAdapter(this);
        }

        /**
         * Swaps the page at index for a new SummaryFragment with the same date and the given
         * state, since a page's state is fixed by newInstance; getSelectedDateCalendar supplies
         * the date of the page being replaced.
         */
        public void setState(ViewPager vp, int index, int state) {
            vp.setAdapter(null);
            Fragment frag = SummaryFragment.newInstance(state, ((SummaryFragment)mFragmentList.get(index)).getSelectedDateCalendar().getTimeInMillis());
            mFragmentList.remove(index);
            mFragmentList.add(index, frag);
            vp.setAdapter(this);
        }
    }
}
