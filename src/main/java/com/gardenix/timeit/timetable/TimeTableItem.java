package com.gardenix.timeit.timetable;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * One task block on the time table, a plain coloured view. TimeTable sets its position and size.
 * A long press drags the block: it hides itself and passes itself as the drag's local state, and
 * TimeTableView moves it to the drop point and shows it again.
 */
public class TimeTableItem extends View {

    public TimeTableItem(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (startDrag(null, new DragShadowBuilder(v), v, 0)) {
                    v.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
    }
}
