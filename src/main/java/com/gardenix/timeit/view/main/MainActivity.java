/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and a content area that starts with
 * the home fragment. Drawer selections are handed to a custom toggle that runs the chosen screen
 * change only after the drawer has stopped moving. A back stack listener switches the toolbar
 * button between opening the drawer and going back, depending on whether any fragment entries are
 * stacked. On the first launch it makes sure the database holds initial data. On every create it
 * starts billing setup, whose callback queries purchases and stores the premium flag in the
 * default preferences.
 */
package com.gardenix.timeit.view.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.inappbillingutil.IabHelper;
import com.gardenix.timeit.inappbillingutil.IabResult;
import com.gardenix.timeit.inappbillingutil.Inventory;
import com.gardenix.timeit.view.feed.FeedFragment;
import com.gardenix.timeit.view.home.HomeFragment;
import com.gardenix.timeit.view.settings.SettingsActivity;
import com.gardenix.timeit.view.stats.CategoryStatsActivity;
import com.gardenix.timeit.view.stats.PeriodStatsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    public static final String TAG = "MainActivity";

    private Toolbar mToolbar;
    private DrawerLayout mDrawer;
    /**
     * Shared by the drawer listener, the back stack listener and item selection; it also holds the
     * one pending screen change.
     */
    private SmoothActionBarDrawerToggle mToggle;
    private NavigationView mNavigationView;

    private IabHelper mHelper;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    /**
     * Product id looked up in the purchase inventory to decide the stored premium flag.
     */
    private String mPremiumItemId = "premium_version";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assign Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle("");

        // Drawer Layout
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Actionbar Toggle to Drawer
        mToggle = new SmoothActionBarDrawerToggle(this, mDrawer,
                mToolbar, 0, 0);
        // The toggle is also the drawer listener, so it sees the state changes that trigger
        // pending navigation work; the two zeros are passed as the open and close description
        // resources.
        mDrawer.setDrawerListener(mToggle);
        // Draws the toggle icon to match the drawer's current open or closed state.
        mToggle.syncState();

        // Navigation View
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Set the first screen of the fragment
        HomeFragment homeFragment = HomeFragment.newInstance("", "");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaced without adding to the back stack, so the stack starts empty and the back stack
        // listener treats home as the root.
        fragmentTransaction.replace(R.id.content_main, homeFragment).commit();

        // If it back button is pressed, update action bar
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Log.d(TAG, "BackButton is pressed!");
                        // A count above zero means a stacked fragment such as the feed is showing,
                        // so the toolbar button becomes an up arrow that acts like Back; at zero
                        // it goes back to the drawer icon.
                        int count = getSupportFragmentManager().getBackStackEntryCount();
                        if (count > 0){
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            // Setting this listener replaces the toggle's own toolbar click
                            // handling, which is why the zero-count branch below has to open the
                            // drawer itself.
                            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });
                        }else{
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            // Restores the drawer icon that the up arrow replaced.
                            mToggle.syncState();
                            mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    mDrawer.openDrawer(Gravity.START);
                                }
                            });

                            // Turn on check of drawer menu's home item
                            for(int i=0; i<mNavigationView.getMenu().size(); i++){
                                mNavigationView.getMenu().getItem(i).setChecked(false);
                            }
                            mNavigationView.getMenu().getItem(0).setChecked(true);
                        }
                    }
                });

        // Initialize Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Get a setting
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        // Check the first running of this app, initialize data in database if needed
        boolean isFirstRunning = pref.getBoolean("isFirstRunning", true);
        if (isFirstRunning){
            DbHelper helper = new DbHelper(this);
            SQLiteDatabase db = helper.getReadableDatabase();

            // In the case that database is created but it is not initialized for something reason
            try{
                // An existing but empty categoty table, or a query that throws because the table
                // is absent or unreadable, both lead to helper.init filling the database.
                Cursor cursor = db.query("categoty",
                        null, null, null, null, null, null);
                if(cursor.getCount() < 1){
                    helper.init(this);
                }
                cursor.close();
                helper.close();
            } catch (SQLiteException e){
                helper.init(this);
                helper.close();
            }

            editor.putBoolean("isFirstRunning", false);
            // commit writes synchronously, so the flag is stored before setup continues.
            editor.commit();
        }

        // Setup helper
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup finishes asynchronously; the callback reads mGotInventoryListener from the field
        // when it fires, so the listener assigned below is the one used.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "InAppBilling - mHelper start setup");
                if (!result.isSuccess()) {
                    // There was a problem.
                    Log.d(TAG, "InAppBilling - Problem setting up In-app Billing: " + result);
                }
                // Get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // Make listener
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Only a result that is not a failure updates isPremium; on failure the previously
                // stored value is left as it was.
                if (!result.isFailure()) {
                    // Update Preference file
                    Context context = getApplicationContext();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = pref.edit();

                    // True when the inventory holds a purchase of the premium product id, e.g.
                    // false for a user who never bought it.
                    boolean hasPurchase = inventory.hasPurchase(mPremiumItemId);
                    editor.putBoolean("isPremium", hasPurchase);
                    editor.commit();

                    Log.d(TAG, "InAppBilling - hasPurchase = " + String.valueOf(hasPurchase));
                }
            }
        };
    }

    @Override
    public void onResume(){
        super.onResume();
        // Turn on check of drawer menu's home item
        for(int i=0; i<mNavigationView.getMenu().size(); i++){
            mNavigationView.getMenu().getItem(i).setChecked(false);
        }
        mNavigationView.getMenu().getItem(0).setChecked(true);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // If the drawer is opened at the time that back button is pressed
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            // Each branch queues its work with runWhenIdle and then closes the drawer, so the
            // fragment swap or activity launch happens after the close animation settles;
            // returning true marks the item as handled.
            mToggle.runWhenIdle(new Runnable() {
                public void run() {
                    HomeFragment homeFragment = HomeFragment.newInstance("", "");
                    // No back stack entry here, so showing home does not enable the up arrow.
                    fragmentManager.beginTransaction().
                            replace(R.id.content_main, homeFragment, "Home").commit();
                }
            });
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_feed) {
            mToggle.runWhenIdle(new Runnable() {
                public void run() {
                    FeedFragment feedFragment = FeedFragment.newInstance("", "");
                    // addToBackStack raises the entry count, which makes the back stack listener
                    // switch the toolbar to an up arrow.
                    fragmentManager.beginTransaction().
                            replace(R.id.content_main, feedFragment, "Feed").addToBackStack("").commit();
                }
            });
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_stats_period) {
            mToggle.runWhenIdle(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), PeriodStatsActivity.class);
                    startActivity(intent);
                }
            });
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_stats_category) {
            mToggle.runWhenIdle(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), CategoryStatsActivity.class);
                    startActivity(intent);
                }
            });
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_preference) {
            mToggle.runWhenIdle(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                }
            });
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        }

        // Any other item id is reported as not handled.
        return false;
    }


    /**
     * Drawer toggle that holds at most one pending Runnable and runs it the next time the drawer
     * reaches STATE_IDLE; a later runWhenIdle call made before then replaces the earlier one.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {
        private Runnable mRunnable;

        public SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                           @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Asks the activity to rebuild its options menu after the drawer opens; onDrawerClosed
            // does the same.
            MainActivity.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            MainActivity.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);

            // Clearing after running makes each queued runnable fire once; intermediate states
            // such as dragging or settling leave it pending.
            if (mRunnable != null && newState == DrawerLayout.STATE_IDLE) {
                mRunnable.run();
                mRunnable = null;
            }
        }

        public void runWhenIdle(Runnable runnable) {
            mRunnable = runnable;
        }
    }
}
