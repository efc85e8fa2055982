package com.gardenix.timeit.datastructure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object representation of Pause record in database.
 * Pause record contains information about the pause activities of a task, which useful to 
 * record the pause duration
 *
 */
public class Pause implements Parcelable {
    
    public static final String TAG = "Pause";

    private long mStartTimeInMillis;
	/**
	 * A value of 0 means that time has not been recorded. A pause that is still running has end 0.
	 */
	private long mEndTimeInMillis;
	
	public Pause() {
		mStartTimeInMillis = 0;
		mEndTimeInMillis = 0;
	}
	
	public Pause(long startTimeInMillis) {
		mStartTimeInMillis = startTimeInMillis;
		mEndTimeInMillis = 0;
	}
	
	public Pause(long startTimeInMillis, long endTimeInMillis) {
		mStartTimeInMillis = startTimeInMillis;
		mEndTimeInMillis = endTimeInMillis;
	}
	
	public void setTime(long startTimeInMillis, long endTimeInMillis) {
		mStartTimeInMillis = startTimeInMillis;
		mEndTimeInMillis = endTimeInMillis;
	}
	
	public long getDurationInMillis() {
		long durationInMillis = 0;
		// Either time at 0 counts as an unfinished pause and gives a duration of 0. For example,
		// start 1000 and end 4000 give 3000.
		if ((mStartTimeInMillis == 0) 
				|| (mEndTimeInMillis == 0)) {
			return 0;
		}
		else {
			durationInMillis = mEndTimeInMillis - mStartTimeInMillis;
			
			// An end before the start (the clock set back) gives a duration of 0.
			if (durationInMillis < 0) {
				durationInMillis = 0;
			}
		}
		return durationInMillis;
	}
	
	public void setStartTime(long startTime) {
		mStartTimeInMillis = startTime;
	}
	
	public void setEndTime(long endTime) {
		mEndTimeInMillis = endTime;
	}
	
	public long getStartTimeInMillis() {
		return mStartTimeInMillis;
	}
	
	public long getEndTimeInMillis() {
		return mEndTimeInMillis;
	}
	
	/*
	 * Parcel of pause
	 */
	public static final Parcelable.Creator<Pause> CREATOR = new Parcelable.Creator<Pause>()
    {
        @Override
        public Pause createFromParcel(Parcel in)
        {
            return new Pause(in);
        }
 
        @Override
        public Pause[] newArray(int size)
        {
            return new Pause[size];
        }
    };
 
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        //write all the property to parcel
        out.writeLong(mStartTimeInMillis);
        // The write order (start, end) must match the reads in Pause(Parcel).
        out.writeLong(mEndTimeInMillis);
    }
    
    //Constructor which is accessed from the creator, used to create record from parcel
    private Pause(Parcel in) {
        
        mStartTimeInMillis = in.readLong();
        mEndTimeInMillis = in.readLong();
    }
}
