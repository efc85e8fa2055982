/*
 * Wraps one timed task, given either as a Task or as raw ids and epoch milliseconds, and caches
 * its start and end split into calendar fields in the default time zone so the smart log can read
 * and print them. Both filling constructors and setTask fill the same fields in the same order,
 * and each derives duration as end minus start. The overlap methods first map each task's clock
 * time onto one shared reference day. Tasks from different dates are therefore compared by time of
 * day alone, and the shared span is measured in milliseconds.
 */
package com.gardenix.timeit.smartlog;

import android.text.format.DateUtils;

import com.gardenix.timeit.datastructure.Task;

import java.util.Calendar;

public class TaskFormatter {
	private long taskid;
	
	/**
	 * Calendars the cached fields are read from; setTask writes into these same objects rather
	 * than creating new ones.
	 */
	private Calendar start;
	private Calendar end;
	private int startYear;
	/**
	 * Month fields are zero-based, as Calendar returns them, which is why the print methods add
	 * one; the day fields hold DAY_OF_WEEK, where Sunday is 1.
	 */
	private int startMonth;
	private int startDate;
	private int startDay;
	private int startTimeHour;
	private int startTimeMin;
	/**
	 * The seconds have no getter; the start seconds only feed startTimeOfToday.
	 */
	private int startTimeSec;
	private int endYear;
	private int endMonth;
	private int endDate;
	private int endDay;
	private int endTimeHour;
	private int endTimeMin;
	private int endTimeSec;
	
	private long starttime;
	private long endtime;
	/**
	 * No check is made that end follows start, so an earlier end gives a negative value here.
	 */
	private long duration;
	/**
	 * Day of the year, counted from 1, widened to long.
	 */
	private long startD;
	private long endD;
	private long categoryid;
	private String category;
	
	private String inhwanKim;
	
	/**
	 * Reads the task's own Calendars, so the cached int fields reflect their values at
	 * construction only.
	 */
	public TaskFormatter(Task task) {
		start = task.getStartTimeCalendar();
		end = task.getEndTimeCalendar();
		
		taskid = task.getId();
		
		starttime = start.getTimeInMillis();
		endtime = end.getTimeInMillis();
		duration = endtime - starttime;
		categoryid = task.getCategory().getId();
		category = task.getCategory().getName();
		
		startMonth = start.get(Calendar.MONTH);
		startDate = start.get(Calendar.DATE);
		startDay = start.get(Calendar.DAY_OF_WEEK);
		endMonth = end.get(Calendar.MONTH);
		endDate = end.get(Calendar.DATE);
		endDay = end.get(Calendar.DAY_OF_WEEK);
	
		startTimeHour = start.get(Calendar.HOUR_OF_DAY);
		startTimeMin = start.get(Calendar.MINUTE);
		startTimeSec = start.get(Calendar.SECOND);
		
		endTimeHour = end.get(Calendar.HOUR_OF_DAY);
		endTimeMin = end.get(Calendar.MINUTE);
		endTimeSec = end.get(Calendar.SECOND);
		
		startD = start.get(Calendar.DAY_OF_YEAR);
		startYear = start.get(Calendar.YEAR);
		endD = end.get(Calendar.DAY_OF_YEAR);
		endYear = end.get(Calendar.YEAR);
		
	}
	
	public 	TaskFormatter() {
		
	}
	
	
	
	/**
	 * Builds new Calendars in the default time zone from epoch milliseconds; the field extraction
	 * below matches the Task constructor.
	 */
	public TaskFormatter(long taskid, long starttime, long endtime, long categoryid, String category) {
		this.taskid = taskid;
		start = Calendar.getInstance();
		end = Calendar.getInstance();
		this.starttime = starttime;
		this.endtime = endtime;
		duration = endtime - starttime;
		this.categoryid = categoryid;
		this.category = category;
		start.setTimeInMillis(starttime);
		end.setTimeInMillis(endtime);
		
		startMonth = start.get(Calendar.MONTH);
		startDate = start.get(Calendar.DATE);
		startDay = start.get(Calendar.DAY_OF_WEEK);
		endMonth = end.get(Calendar.MONTH);
		endDate = end.get(Calendar.DATE);
		endDay = end.get(Calendar.DAY_OF_WEEK);
	
		startTimeHour = start.get(Calendar.HOUR_OF_DAY);
		startTimeMin = start.get(Calendar.MINUTE);
		startTimeSec = start.get(Calendar.SECOND);
		
		endTimeHour = end.get(Calendar.HOUR_OF_DAY);
		endTimeMin = end.get(Calendar.MINUTE);
		endTimeSec = end.get(Calendar.SECOND);
		
		startD = start.get(Calendar.DAY_OF_YEAR);
		startYear = start.get(Calendar.YEAR);
		endD = end.get(Calendar.DAY_OF_YEAR);
		endYear = end.get(Calendar.YEAR);
		
	}
	
	/**
	 * Reuses the Calendars created by a constructor and recomputes every cached field, so one
	 * formatter can be reloaded for another task.
	 */
	public void setTask(long taskid, long starttime, long endtime, long categoryid, String category){
		this.taskid = taskid;
		this.starttime = starttime;
		this.endtime = endtime;
		duration = endtime - starttime;
		this.categoryid = categoryid;
		this.category = category;
		start.setTimeInMillis(starttime);
		end.setTimeInMillis(endtime);
		
		startMonth = start.get(Calendar.MONTH);
		startDate = start.get(Calendar.DATE);
		startDay = start.get(Calendar.DAY_OF_WEEK);
		endMonth = end.get(Calendar.MONTH);
		endDate = end.get(Calendar.DATE);
		endDay = end.get(Calendar.DAY_OF_WEEK);
	
		startTimeHour = start.get(Calendar.HOUR_OF_DAY);
		startTimeMin = start.get(Calendar.MINUTE);
		startTimeSec = start.get(Calendar.SECOND);
		
		endTimeHour = end.get(Calendar.HOUR_OF_DAY);
		endTimeMin = end.get(Calendar.MINUTE);
		endTimeSec = end.get(Calendar.SECOND);
		
		startD = start.get(Calendar.DAY_OF_YEAR);
		startYear = start.get(Calendar.YEAR);
		endD = end.get(Calendar.DAY_OF_YEAR);
		endYear = end.get(Calendar.YEAR);
		
	}

	public long getStarttime() {
		return starttime;
	}

	public long getEndtime() {
		return endtime;
	}

	public long getDuration() {
		return duration;
	}
	public long getCategoryid() {
		return categoryid;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getStartDay(){
		return startDay;
	}
	
	public int getEndDay(){
		return endDay;
	}
	
	public int getStartDate(){
		return startDate;
	}
	
	public int getEndDate(){
		return endDate;
	}
	
	public int getStartMonth(){
		return startMonth;
	}
	
	public int getEndMonth(){
		return endMonth;
	}
	
	
	
	public long getStartD(){
		return startD;
	}
	
	public int getStartYear(){
		return startYear;
	}
	
	public long getEndD(){
		return endD;
	}
	
	public int getEndYear(){
		return endYear;
	}
	
	public int getStartTimeHour() {
		return startTimeHour;
	}
	
	public int getStartTimeMin() {
		return startTimeMin;
	}
	
	public int getEndTimeHour() {
		return endTimeHour;
	}
	
	public int getEndTimeMin() {
		return endTimeMin;
	}

	public long getTaskid() {
		return taskid;
	}

	public void setTaskid(long taskid) {
		this.taskid = taskid;
	}
	
	/**
	 * Places the start clock time on 2 January 1970, local time, as a fixed reference day, with
	 * milliseconds cleared so equal clock times compare equal. When the start hour is later than
	 * the end hour the span crosses midnight, so the start moves back a day: 23:00 to 01:00
	 * anchors at 1 January 23:00, and endTimeOfToday lands on 2 January 01:00.
	 */
	public long startTimeOfToday(){
		Calendar anchoredStart = Calendar.getInstance();
		anchoredStart.set(1970, Calendar.JANUARY, 2, startTimeHour, startTimeMin, startTimeSec);
		anchoredStart.set(Calendar.MILLISECOND, 0);
		if(startTimeHour > endTimeHour)
			return anchoredStart.getTimeInMillis() - DateUtils.DAY_IN_MILLIS;
		return anchoredStart.getTimeInMillis();
	}
	
	/**
	 * Adds the real duration to the anchored start, so a task longer than a day ends past the
	 * reference day.
	 */
	public long endTimeOfToday(){
		return startTimeOfToday() + endtime - starttime;
	}
	
	/**
	 * With non-negative durations this reduces to: the other task ends at or after this one starts
	 * and starts at or before this one ends. Bounds are closed, so 9:00 to 10:00 and 10:00 to
	 * 11:00 count as overlapping.
	 */
	public boolean isOverlapped(TaskFormatter cTask){
		
		if((cTask.startTimeOfToday() >= this.startTimeOfToday() || cTask.endTimeOfToday() >= this.startTimeOfToday())
			&&((cTask.startTimeOfToday() <= this.endTimeOfToday()) || (cTask.endTimeOfToday() <= this.endTimeOfToday())))
			return true;
		else
			return false;
	}
	
	
	
	
	/**
	 * Chooses one of four cases by which task starts first and which ends last. For this task at
	 * 9:00 to 11:00 and the other at 10:00 to 12:00, this one starts and ends earlier, so the
	 * result is 11:00 minus 10:00, one hour. When one task lies inside the other, the inner task's
	 * duration is returned; touching tasks give 0.
	 */
	public long overlappedTime(TaskFormatter cTask){
		if(!isOverlapped(cTask)){
			return 0;
		}else {
			if(this.startTimeOfToday() >= cTask.startTimeOfToday()){
				if(this.endTimeOfToday() >= cTask.endTimeOfToday())
					return cTask.endTimeOfToday() - this.startTimeOfToday();
				else
					return duration;
			}else{
				if(this.endTimeOfToday() >= cTask.endTimeOfToday())
					return cTask.getDuration();
				else
					return this.endTimeOfToday() - cTask.startTimeOfToday();
			}
		}
	}
	
	/**
	 * Values are joined without zero padding: March 5 2014, 09:05 prints as "2014. 3. 5   9:5".
	 */
	public String startTimePrint2(){
		return new String() + getStartYear() + ". " + (getStartMonth() + 1) + ". " + getStartDate() + "   "
				+ getStartTimeHour() + ":" + getStartTimeMin(); 
	}
	/**
	 * Hour and minute only, both unpadded, from the 24-hour fields.
	 */
	public String startTimePrint1(){
		return new String() + getStartTimeHour() + ":" + getStartTimeMin(); 
	}
	/**
	 * End-time counterpart of the dated format, with the month shifted from zero-based in the same
	 * way.
	 */
	public String endTimePrint2(){
		return new String() + getEndYear() + ". " + (getEndMonth() + 1) + ". " + getEndDate() + "   "
				+ getEndTimeHour() + ":" + getEndTimeMin(); 
	}
	public String endTimePrint1(){
		return new String() + getEndTimeHour() + ":" + getEndTimeMin(); 
	}

}
