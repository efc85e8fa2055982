package com.gardenix.timeit.timetable;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * One task block on the time table, a plain coloured view. TimeTable sets its position and size.
 */
public class TimeTableItem extends View {

    public TimeTableItem(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }
}
