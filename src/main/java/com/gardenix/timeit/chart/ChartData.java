package com.gardenix.timeit.chart;

/**
 * One entry of a chart: a name, a value in the caller's unit and an ARGB colour.
 */
public class ChartData implements Comparable<ChartData> {

    private String mCategoryName;
    private float mCategoryValue;
    private int mCategoryColor;

    public ChartData(String categoryName, float categoryValue, int categoryColor) {
        mCategoryName = categoryName;
        mCategoryValue = categoryValue;
        mCategoryColor = categoryColor;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public float getCategoryValue() {
        return mCategoryValue;
    }

    public void setCategoryValue(float categoryValue) {
        mCategoryValue = categoryValue;
    }

    public int getCategoryColor() {
        return mCategoryColor;
    }

    /**
     * Larger values come first, as the pie charts draw them.
     */
    @Override
    public int compareTo(ChartData another) {
        return Float.compare(another.mCategoryValue, mCategoryValue);
    }
}
