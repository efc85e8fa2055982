/*
 * Home screen: a start button that opens TimerActivity, a day-by-day chart pager and an expandable
 * daily summary list. The pager opens on its middle page, the current date, and each page
 * selection moves mDisplayedDate by one day and rebuilds the summary adapter for it. While
 * resumed, a receiver listens for the timer start and stop broadcasts and redraws the button from
 * the application's timer state. onResume registers it and onPause unregisters it, so the two
 * calls must stay paired. Clicking a summary row toggles whether it counts toward the day's total.
 */
package com.gardenix.timeit.view.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.timer.TimerActivity;

import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    private static final String TAG = "HomeFragment";

    public static final String KEY = "Home";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the arguments in onCreate; nothing else in this class uses them.
     */
    private String mParam1;
    private String mParam2;

    private DailyChartViewPager mViewPager;
    private DailyChartPagerAdapter mViewPagerAdapter;
    /**
     * Last selected page, used to tell a swipe back from a swipe forward.
     */
    private int mPreviousAdapterPosition;

    private ExpandableListView mExpandableListView;
    private DailySummaryAdapter mExpandableListAdapter;

    /**
     * The day the summary list shows; shared by the pager listener and onResume. The pager adapter
     * copies it, so changing it here does not move the pages.
     */
    private Calendar mDisplayedDate;

    private BroadcastReceiver mTimerActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both actions lead to the same redraw; the button reads the current state from the
            // application, not from the intent.
            if (action.equals("com.gardenix.timeit.TIMER_ACTION_START") ||
                    action.equals("com.gardenix.timeit.TIMER_ACTION_STOP")) {
                TimeItApplication app = (TimeItApplication) getActivity().getApplication();
                int timerState = app.getTimerState();
                drawStartButton(timerState);
            }
        }
    };

    public HomeFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle so they are restored when the fragment is
        // recreated; onCreate reads them back.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        Button startButton = (Button) view.findViewById(R.id.home_startbutton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TimerActivity.class);
                startActivity(intent);
            }
        });

        // Today; both the summary list and the pager start from this date.
        mDisplayedDate = Calendar.getInstance();
        mExpandableListAdapter = new DailySummaryAdapter(getContext(), mDisplayedDate);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.home_dailysummary);
        mExpandableListView.setAdapter(mExpandableListAdapter);
        mExpandableListView.setOnChildClickListener(this);
        mExpandableListView.setOnGroupClickListener(this);

        mViewPager = (DailyChartViewPager) view.findViewById(R.id.home_dailychartviewpager);
        mViewPagerAdapter = new DailyChartPagerAdapter(getChildFragmentManager(), mDisplayedDate);
        mViewPager.setAdapter(mViewPagerAdapter);
        // Middle page, 365 with the adapter's 730 pages, which is the date passed in.
        mPreviousAdapterPosition = mViewPagerAdapter.getCount() / 2;
        mViewPager.setCurrentItem(mPreviousAdapterPosition);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A lower position means a move to an earlier day. The date moves one day per
                // selection, whatever the gap between positions.
                if (mPreviousAdapterPosition > position) {
                    mDisplayedDate.add(Calendar.DATE, -1);
                } else {
                    mDisplayedDate.add(Calendar.DATE, 1);
                }

                // A new adapter reloads that day's data and resets all rows to checked.
                mExpandableListAdapter = new DailySummaryAdapter(getContext(), mDisplayedDate);
                mExpandableListView.setAdapter(mExpandableListAdapter);

                // Stored after the date change so the next selection compares against this page.
                mPreviousAdapterPosition = position;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gardenix.timeit.TIMER_ACTION_START");
        intentFilter.addAction("com.gardenix.timeit.TIMER_ACTION_STOP");
        // Registered here and unregistered in onPause, so updates arrive only while the fragment
        // is resumed.
        getActivity().registerReceiver(mTimerActionReceiver, intentFilter);

        TimeItApplication app = (TimeItApplication) getActivity().getApplication();
        int timerState = app.getTimerState();
        // Redraws at once, since a start or stop may have happened while the receiver was
        // unregistered.
        drawStartButton(timerState);

        // Clears the list before it gets a new adapter, so the day's data is reloaded on return
        // and all rows show as checked again.
        mExpandableListView.setAdapter((ExpandableListAdapter) null);
        mExpandableListAdapter = new DailySummaryAdapter(getContext(), mDisplayedDate);
        mExpandableListView.setAdapter(mExpandableListAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mTimerActionReceiver);
    }

    private void drawStartButton(int timerState) {
        // Needs the view from onCreateView; the callers here run only after it exists.
        Button button = (Button) getView().findViewById(R.id.home_startbutton);

        // 0 means the timer is stopped
        if (timerState == TimeItApplication.TIMER_STATE_READY) {
            button.setText(R.string.home_start);
            button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.home_startbutton_background_default));
        } else {
            // A running timer colours the button with the current task's category colour.
            Task task = ((TimeItApplication) getActivity().getApplication()).getCurrentTask();
            button.setText(getResources().getString(R.string.main_menu_trackingnow));
            button.setBackgroundColor(task.getCategory().getColorCodeInInteger(getContext()));
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // Flips the row's flag; notifyDataSetChanged then rebinds the rows and the group total.
        mExpandableListAdapter.setChildChecked(childPosition, !mExpandableListAdapter.getChildChecked(childPosition));
        mExpandableListAdapter.notifyDataSetChanged();

        // False leaves the click to the list's own handling.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // False keeps the list's normal expand and collapse on group clicks.
        return false;
    }
}
