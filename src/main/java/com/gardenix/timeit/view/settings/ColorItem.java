/*
 * Holds a color's id and its code string, set once in the constructor and only read afterwards.
 */
package com.gardenix.timeit.view.settings;

public class ColorItem {

    private long mId;
    private String mCode;

    public ColorItem(long id, String code) {
        mId = id;
        mCode = code;
    }

    public long getId() {
        return mId;
    }

    public String getCode() {
        return mCode;
    }

}
