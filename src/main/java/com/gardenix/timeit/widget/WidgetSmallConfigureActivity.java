package com.gardenix.timeit.widget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardenix.timeit.R;

/**
 * The configuration screen for the {@link WidgetSmall WidgetSmall} AppWidget.
 */
public class WidgetSmallConfigureActivity extends Activity{

	private LinearLayout mBackgroundLayout;
	private SeekBar mSeekbar;
	private ImageView mBackgroundImageView;
	private int mProgressValue=100;

	private int mWidgetID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_widget_small_configure);
		
		//Initialize
		mBackgroundLayout=(LinearLayout)findViewById(R.id.widget_small_configure_bg);
		mSeekbar = (SeekBar)findViewById(R.id.widget_small_configure_opacityseekbar);
		mSeekbar.setProgress(100);
		mBackgroundImageView = (ImageView)findViewById(R.id.widget_small_configure_background);
		// The preview alpha is progress / 100f, so 40 gives 0.4. The widget later applies the
		// saved percent as 255 * percent / 100.
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mProgressValue=progress;
				mBackgroundImageView.setAlpha(mProgressValue/100f);
			}
		});
		
		// Find the widget id from the intent. 
		mWidgetID = 0;
        Intent intent = getIntent();
        // INVALID_APPWIDGET_ID is 0, so missing extras also fall into the check below.
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	mWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // If they gave us an intent without the widget id, just bail.
        if (mWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        
        //Set the layout to wallpaper
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        // The wallpaper is used as the preview background so the chosen opacity looks as it will
        // on the home screen.
        Drawable wallpaper = wallpaperManager.getDrawable();
        mBackgroundLayout.setBackgroundDrawable(wallpaper);
	}
	
	/**
	 * Public, taking a single View, which is the signature an XML onClick handler needs.
	 */
	public void mainOk_small(View view){
		
		//Set Opacity
		SharedPreferences pref = getSharedPreferences("WIDGET_OPACITY", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("WIDGET_OPACITY", mProgressValue);
		// commit writes synchronously, so the value is stored before finish. WidgetMedium reads
		// the same key.
		editor.commit();
		
		// Set opacity: the placed widget is drawn whole, buttons included, from the saved value
		new WidgetSmall().setSmallWidget(this);
		
		// Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // RESULT_OK with the same id tells the host to keep the widget. Without it, the earlier
        // RESULT_CANCELED removes the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
        setResult(RESULT_OK, resultValue);
        finish();
	}
}
