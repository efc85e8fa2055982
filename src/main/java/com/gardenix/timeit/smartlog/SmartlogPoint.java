package com.gardenix.timeit.smartlog;

/**
 * A point of the SmartLog clustering. SmartLogEngine puts a task's start time in x, its end time in
 * y and its duration in z, all in milliseconds.
 */
public class SmartlogPoint {

    private long mX;
    private long mY;
    private long mZ;

    public SmartlogPoint(long x, long y, long z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    public long getX() {
        return mX;
    }

    public void setX(long x) {
        mX = x;
    }

    public long getY() {
        return mY;
    }

    public void setY(long y) {
        mY = y;
    }

    public long getZ() {
        return mZ;
    }

    public void setZ(long z) {
        mZ = z;
    }

    /**
     * Euclidean distance between the two points in all three coordinates.
     */
    public double distance(SmartlogPoint other) {
        double dx = mX - other.getX();
        double dy = mY - other.getY();
        double dz = mZ - other.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
