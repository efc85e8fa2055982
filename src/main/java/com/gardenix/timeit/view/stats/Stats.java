/*
 * Shared intent extra keys, the weekly and monthly type codes with their count, and a
 * shown-category limit for the stats screens.
 */
package com.gardenix.timeit.view.stats;

public class Stats {
	public static final String INTENT_TYPE = "statsType";
	public static final String INTENT_CALENDAR = "calendar";
	public static final int TYPE_WEEKLY = 0;
	public static final int TYPE_MONTHLY = 1;
	public static final int NUM_TYPES = 2;
	public static final int OPTIONS_BYCATEGORY_NUMBER_OF_CATEGORY_SHOWN = 3;
}
