/*
 * Stateless static helpers used across the app: dp and pixel conversion, text for millisecond
 * durations, filling hour and minute TextViews for a duration, a day's time window from a
 * day-start preference, downscaled photo decoding, packing category fields into a Wearable
 * DataMap, and SHA-256 hex hashing. The duration methods split millis the same way into whole
 * hours, leftover minutes and leftover seconds, truncating toward zero.
 * getElapsedTimeStringFromMillis relies on convertTwoDigitNumber for its padding. No method keeps
 * state between calls, but getFromAndToTimeInMillis can move the caller's calendar back a day.
 */
package com.gardenix.timeit.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.google.android.gms.wearable.DataMap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Utility {
    private static final String TAG = "Utility";
    /**
     * Format codes for getElapsedTimeStringFromMillis; any value other than 1, 2 or 3 is handled
     * like TIME_FORMAT_COLON_HMS_AUTO.
     */
    public static final int TIME_FORMAT_COLON_HMS_AUTO = 0;
    public static final int TIME_FORMAT_COLON_HM = 1;
    public static final int TIME_FORMAT_COLON_HMS = 2;
    public static final int TIME_FORMAT_STRING_HMS_AUTO = 3;

    /**
     * Notation codes for updateTimeDurationTextView; any value other than
     * TIMEDURATION_NOTATION_SHORT selects the long unit strings.
     */
    public static final int TIMEDURATION_NOTATION_LONG = 0;
    public static final int TIMEDURATION_NOTATION_SHORT = 1;

    /**
     * Scales dp by the display density through TypedValue, e.g. 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Inverse of dpToPx: divides by the density, so 48 px at density 3.0 gives 16 dp.
     */
    public static float pxToDp(Activity activity, float px) {
        Resources r = activity.getResources();
        return px / r.getDisplayMetrics().density;
    }

    /**
     * Pads 0 to 9 with a leading zero (7 gives "07"); larger values print as they are (123 gives
     * "123") and negative values yield an empty string.
     */
    public static String convertTwoDigitNumber(int number) {
        if (number < 0) {
            return "";
        } else if (number < 10) {
            return "0" + Integer.toString(number);
        } else {
            return  Integer.toString(number);
        }
    }

    /**
     * Reads the "isPremium" flag from the default shared preferences; false when it has never been
     * stored.
     */
    public static boolean isPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPremium", false);
    }

    /**
     * Returns {start, end} in epoch millis for the day of fromTimeCalendar's date, where a day
     * begins at the hour from the day-start preference instead of midnight. The passed calendar
     * itself is moved back one day when the current time is still before today's start hour.
     */
    public static long[] getFromAndToTimeInMillis(Context context, Calendar fromTimeCalendar) {
        long[] timeInMillis = new long[2];

        // The fallback is the option key at the default index of the option array, used when no
        // choice has been stored.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.preference_key_datestarttime_premium), context.getResources().getStringArray(R.array.preference_key_datestarttime_optionkey)[context.getResources().getInteger(R.integer.default_datestarttime_index)]);
        // Only the digits of the stored option are kept and read as an hour offset; the value must
        // contain at least one digit or parseInt throws NumberFormatException, and an offset of 12
        // is treated as 0, a day starting at midnight.
        value = value.replaceAll("[^0-9]", "");
        int timeDiff = Integer.parseInt(value);
        if (timeDiff == 12) {
            timeDiff = 0;
        }

        // Shifting the current time back by the offset lands on another day of the month exactly
        // when the clock is still before the start hour, e.g. offset 5 at 03:00 lands at 22:00 the
        // day before, so the date is stepped back.
        Calendar currentFromTimeCalendar = Calendar.getInstance();
        int dayOfMonth = currentFromTimeCalendar.get(Calendar.DAY_OF_MONTH);
        currentFromTimeCalendar.add(Calendar.HOUR_OF_DAY, timeDiff * -1);
        boolean isChangeDateNow = dayOfMonth == currentFromTimeCalendar.get(Calendar.DAY_OF_MONTH) ? false : true;

        if (isChangeDateNow) {
            fromTimeCalendar.add(Calendar.DATE, -1);
        }

        // Start is midnight of the possibly adjusted date plus the offset; with offset 5 on day D
        // it is day D at 05:00:00.000.
        Calendar fromCalendar = (Calendar) fromTimeCalendar.clone();
        fromCalendar.set(Calendar.HOUR_OF_DAY, fromCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        fromCalendar.set(Calendar.MINUTE, fromCalendar.getActualMinimum(Calendar.MINUTE));
        fromCalendar.set(Calendar.SECOND, fromCalendar.getActualMinimum(Calendar.SECOND));
        fromCalendar.set(Calendar.MILLISECOND, fromCalendar.getActualMinimum(Calendar.MILLISECOND));
        fromCalendar.add(Calendar.HOUR_OF_DAY, timeDiff);

        // End is 23:59:59.999 of the same date plus the offset, so with offset 5 it is
        // 04:59:59.999 on the following day.
        Calendar toCalendar = (Calendar) fromTimeCalendar.clone();
        toCalendar.set(Calendar.HOUR_OF_DAY, toCalendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        toCalendar.set(Calendar.MINUTE, toCalendar.getActualMaximum(Calendar.MINUTE));
        toCalendar.set(Calendar.SECOND, toCalendar.getActualMaximum(Calendar.SECOND));
        toCalendar.set(Calendar.MILLISECOND, toCalendar.getActualMaximum(Calendar.MILLISECOND));
        toCalendar.add(Calendar.HOUR_OF_DAY, timeDiff);

        timeInMillis[0] = fromCalendar.getTimeInMillis();
        timeInMillis[1] = toCalendar.getTimeInMillis();

        return timeInMillis;
    }

    /**
     * Splits the millis into total hours plus leftover minutes and seconds and renders them in one
     * of the TIME_FORMAT styles; hours are never wrapped at 24.
     */
    public static String getElapsedTimeStringFromMillis(int timeFormat, long elapsedTimeInMillis) {
        String timeString;
        long elapsedSecond = elapsedTimeInMillis / 1000;
        long elapsedMinute = elapsedSecond / 60;
        int elapsedHour = (int) (elapsedMinute / 60);
        int elapsedDisplayHour;
        int elapsedDisplayMinute = (int) (elapsedMinute % 60);
        int elapsedDisplaySecond = (int) (elapsedSecond % 60);

        // Word style drops the smallest unit once a larger one exists: 3,725,000 ms (1 h 2 min 5
        // s) gives "1h 2m", 125,000 ms gives "2m 5s", 5,000 ms gives "5s", and anything under one
        // second gives "0s".
        if (timeFormat == TIME_FORMAT_STRING_HMS_AUTO) {
            if (elapsedHour > 0) {
                timeString = elapsedHour + "h";
                if (elapsedDisplayMinute > 0) {
                    timeString += " " + elapsedDisplayMinute + "m";
                }
            } else {
                if (elapsedDisplayMinute > 0) {
                    timeString = elapsedDisplayMinute + "m";
                    if (elapsedDisplaySecond > 0) {
                        timeString += " " + elapsedDisplaySecond + "s";
                    }
                } else {
                    timeString = elapsedDisplaySecond + "s";
                }
            }
        } else {
            elapsedDisplayHour = elapsedHour;
            String elapsedHourString;
            String elapsedDisplayMinuteString;
            // Hours go through the same two-digit padding, so 100 or more hours print in full and
            // negative parts become empty strings.
            elapsedHourString = Utility.convertTwoDigitNumber(elapsedHour);
            elapsedDisplayMinuteString = Utility.convertTwoDigitNumber(elapsedDisplayMinute);

            // Fixed formats: 3,725,000 ms gives "01:02" for hours and minutes, or "01:02:05" with
            // seconds.
            if (timeFormat == TIME_FORMAT_COLON_HM) {
                timeString = elapsedHourString + ":" + elapsedDisplayMinuteString;
            } else if (timeFormat == TIME_FORMAT_COLON_HMS) {
                String elapsedDisplaySecondString = Utility.convertTwoDigitNumber(elapsedDisplaySecond);
                timeString = elapsedHourString + ":" + elapsedDisplayMinuteString + ":" + elapsedDisplaySecondString;
            } else { // timeFormat == TIME_FORMAT_COLON_HMS_AUTO
                // Auto style shows hours and minutes once there is at least one hour, otherwise
                // minutes and seconds, e.g. 125,000 ms gives "02:05".
                if (elapsedDisplayHour > 0) {
                    timeString = elapsedHourString + ":" + elapsedDisplayMinuteString;
                } else {
                    String elapsedDisplaySecondString = Utility.convertTwoDigitNumber(elapsedDisplaySecond);
                    timeString = elapsedDisplayMinuteString + ":" + elapsedDisplaySecondString;
                }
            }
        }

        return timeString;
    }

    /**
     * Builds a label from whole hours and minutes with localized units, dropping seconds:
     * 5,400,000 ms gives "1" plus the hour unit, a space, then "30" plus the minute unit. Under
     * one minute the result is empty, and a whole number of hours keeps the trailing space.
     */
    public static String getTimeDurationString(Context context, long elapsedTimeInMillis) {
        long elapsedSecond = elapsedTimeInMillis / 1000;
        long elapsedMinute = elapsedSecond / 60;
        int elapsedDisplayHour = (int) (elapsedMinute / 60);
        int elapsedDisplayMinute = (int) (elapsedMinute % 60);

        String timeString = "";
        if (elapsedDisplayHour > 0) {
            timeString += elapsedDisplayHour + context.getResources().getString(R.string.timeduration_hour) + " ";
        }
        if (elapsedDisplayMinute > 0) {
            timeString += elapsedDisplayMinute + context.getResources().getString(R.string.time_minute);
        }

        return timeString;
    }

    /**
     * Shows a duration across four TextViews found in view by the given ids, hiding the hour or
     * minute pair when that part is not shown and choosing singular or plural, short or long unit
     * strings.
     */
    public static void updateTimeDurationTextView(View view, int timeNotation, long timeDurationInMillis, int hourValueTextViewId, int hourUnitTextViewId, int minuteValueTextViewId, int minuteUnitTextViewId) {
        long timeDurationSecond = timeDurationInMillis / 1000;
        long timeDurationMinute = timeDurationSecond / 60;
        int timeDurationHour = (int) (timeDurationMinute / 60);
        int timeDurationMinuteRemaining = (int) (timeDurationMinute % 60);
        int timeDurationSecondRemaining = (int) (timeDurationSecond % 60);

        TextView hourValueTextView = (TextView) view.findViewById(hourValueTextViewId);
        TextView hourUnitTextView = (TextView) view.findViewById(hourUnitTextViewId);
        TextView minuteValueTextView = (TextView) view.findViewById(minuteValueTextViewId);
        TextView minuteUnitTextView = (TextView) view.findViewById(minuteUnitTextViewId);

        // The hour pair appears only for at least one whole hour; exactly 1 takes the singular
        // unit.
        if (timeDurationHour <= 0) {
            hourValueTextView.setVisibility(View.GONE);
            hourUnitTextView.setVisibility(View.GONE);
        } else {
            hourValueTextView.setVisibility(View.VISIBLE);
            hourUnitTextView.setVisibility(View.VISIBLE);
            hourValueTextView.setText(Integer.toString(timeDurationHour));
            if (timeDurationHour == 1) {
                if (timeNotation == TIMEDURATION_NOTATION_SHORT) {
                    hourUnitTextView.setText(R.string.timeduration_hr);
                } else {
                    hourUnitTextView.setText(R.string.timeduration_hour);
                }
            } else {
                if (timeNotation == TIMEDURATION_NOTATION_SHORT) {
                    hourUnitTextView.setText(R.string.timeduration_hrs);
                } else {
                    hourUnitTextView.setText(R.string.timeduration_hours);
                }
            }
        }

        // The minute pair is hidden when the leftover minutes are negative, or zero with no
        // leftover seconds; e.g. 45,000 ms shows a minute value of "0", while 3,600,000 ms hides
        // the minute pair.
        if (timeDurationMinuteRemaining <= 0 && (timeDurationMinuteRemaining != 0 || timeDurationSecondRemaining <= 0)) {
            minuteValueTextView.setVisibility(View.GONE);
            minuteUnitTextView.setVisibility(View.GONE);
        } else {
            minuteValueTextView.setVisibility(View.VISIBLE);
            minuteUnitTextView.setVisibility(View.VISIBLE);
            minuteValueTextView.setText(Integer.toString(timeDurationMinuteRemaining));
            // Plural unit only for two or more minutes; 1 minute and the zero-minutes-with-seconds
            // case both take the singular unit in long notation, while short notation uses the
            // same string either way.
            if (timeDurationMinuteRemaining != 1 && (timeDurationMinuteRemaining != 0 || timeDurationSecondRemaining <= 0)) {
                if (timeNotation == TIMEDURATION_NOTATION_SHORT) {
                    minuteUnitTextView.setText(R.string.time_min);
                } else {
                    minuteUnitTextView.setText(R.string.time_minutes);
                }
            } else {
                if (timeNotation == TIMEDURATION_NOTATION_SHORT) {
                    minuteUnitTextView.setText(R.string.time_min);
                } else {
                    minuteUnitTextView.setText(R.string.time_minute);
                }
            }
        }

        // Anything under one second puts the no-data text in the hour value view alone; this runs
        // last so it overrides the visibility set above.
        if (timeDurationHour == 0 && timeDurationMinuteRemaining == 0 && timeDurationSecondRemaining == 0) {
            hourValueTextView.setVisibility(View.VISIBLE);
            hourUnitTextView.setVisibility(View.GONE);
            minuteValueTextView.setVisibility(View.GONE);
            minuteUnitTextView.setVisibility(View.GONE);
            hourValueTextView.setText(R.string.nodata);
        }
    }

    /**
     * Decodes the image file at reduced size for a full-width area below the status bar, returning
     * what BitmapFactory.decodeFile returns, which is null when the file cannot be decoded.
     */
    public static Bitmap getScaleDownedImage(Activity activity, String imagePath) {
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        // The status bar height comes from the platform's status_bar_height dimension and is
        // subtracted from the display height to give the target area.
        int statusBarHeight = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int targetWidth = displaySize.x;
        int targetHeight = displaySize.y - statusBarHeight;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills in only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;

        // How many times the target fits into the photo on both sides, e.g. a 4320 x 7200 photo
        // for a 1080 x 1800 target gives 4.
        int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);

        // Second pass reuses the same options object for a full decode.
        options.inJustDecodeBounds = false;
        // Decodes at half width and half height, a quarter of the pixels, or at about
        // 1 / scaleFactor of them where the photo is larger still (the decoder rounds the factor
        // down to a power of 2).
        options.inSampleSize = Math.max(2, scaleFactor);
        options.inPurgeable = true;

        Log.d(TAG, "targetWidth: " + targetWidth + ", targetHeight: " + targetHeight);
        Log.d(TAG, "photoWidth: " + photoWidth + ", photoHeight: " + photoHeight);
        Log.d(TAG, "scaleFactor: " + scaleFactor);

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Packs a category's fields under fixed string keys into a Wearable DataMap; any reader has to
     * use the same keys, and the Long arguments are unboxed by putLong, so a null one throws
     * NullPointerException.
     */
    public static DataMap getCategoryDataMap(Long categoryId, String categoryName, Long categoryColorId, String categoryColorCode, Long categoryPriority) {
        DataMap dataMap = new DataMap();

        dataMap.putLong("datamapcategoryid", categoryId);
        dataMap.putString("datamapcategoryname", categoryName);
        dataMap.putLong("datamapcategorycolorid", categoryColorId);
        dataMap.putString("datamapcategorycolorcode", categoryColorCode);
        dataMap.putLong("datamapcategorypriority", categoryPriority);

        return dataMap;
    }

    /**
     * Returns the SHA-256 digest of the string's bytes in the platform default charset as 64
     * lowercase hex characters, or null when no SHA-256 provider is available.
     */
    public static String getSHA256(String str) {
        String sha256 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(str.getBytes());
            byte[] mdMsg = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdMsg.length; i++) {
                // Adding 0x100 forces a three-digit hex string whose first digit is then dropped,
                // keeping the leading zero: byte 0x0A gives 266, "10a", then "0a".
                hexString.append(Integer.toString((mdMsg[i] & 0xFF) + 0x100, 16).substring(1));
            }
            sha256 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sha256;
    }
}
