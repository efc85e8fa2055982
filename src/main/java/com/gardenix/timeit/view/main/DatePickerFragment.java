package com.gardenix.timeit.view.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/*
This class is for selecting date of stats.
User can select the date for showing stats on the main pie charts.
This class uses simple date picker.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Opens on the saved target date, or on today when none is saved yet. The keys and the
     * zero-based month match what the pie chart fragments read.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // load saved target date
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        Calendar today = Calendar.getInstance();

        int year = pref.getInt("MainStatsYear", today.get(Calendar.YEAR));
        int month = pref.getInt("MainStatsMonth", today.get(Calendar.MONTH));
        int date = pref.getInt("MainStatsDate", today.get(Calendar.DAY_OF_MONTH));

        // open date picker initialized with saved date
        return new DatePickerDialog(getActivity(), this, year, month, date);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // save new target date
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("MainStatsYear", year);
        editor.putInt("MainStatsMonth", monthOfYear);
        editor.putInt("MainStatsDate", dayOfMonth);
        // Written before the pager is rebuilt below, because the new fragments read these values
        // in their onResume.
        editor.commit();

        // change date display
        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, monthOfYear);
        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String dateString;

        // Korean language example : 4월 9일 토요일
        // else  example : April 9 Saturday
        if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
            // Locale.equals compares language and country, so this branch matches only ko_KR or
            // plain ko.
            dateString = newDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + dayOfMonth
                    + "일 " + newDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            dateString = newDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + dayOfMonth
                    + " " + newDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        }
        // This dialog must be hosted by MainActivity, or this cast throws.
        MainActivity activity = (MainActivity) getActivity();

        activity.getDateTextView().setText(dateString);

        // change main activity date
        activity.getPagerAdapter().changeDate(activity.getPager());

        // change pager indicator color, moves to the first position, since user should have date in mind
        for (int i = 0; i < activity.getPagerIndicatorLayout().getChildCount(); i++) {
            // Resetting the pager's adapter returns it to the first page, so only the first
            // indicator is highlighted.
            TextView tv = (TextView) activity.getPagerIndicatorLayout().getChildAt(i);

            if (i == 0) {
                tv.setTextColor(Color.parseColor("#666666"));
            } else {
                tv.setTextColor(Color.parseColor("#dddddd"));
            }
        }
    }
}
