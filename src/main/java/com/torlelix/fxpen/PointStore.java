/*
 * Collects stroke samples in five parallel public arrays, one per attribute, all using the same
 * index. addPoint grows every array together in steps of 64 slots when they are full, writes the
 * sample at the next index and returns the new sample count.
 */
package com.torlelix.fxpen;

public class PointStore {

    private int capacity = 0;
    private int count = 0;

    public float xs[];
    public float ys[];
    public float pressures[];
    public float tilts[];
    public long times[];

    public int addPoint(float x, float y, float f, float tilt, long time) {
        // Growth runs only when the arrays are full; the first call finds capacity 0, skips the
        // copies because the arrays are still null, and allocates 64 slots.
        if (count == capacity) {
            float[] temp = new float[capacity+64];
            if (capacity > 0) System.arraycopy(xs, 0, temp, 0, xs.length);
            xs = temp;

            temp = new float[capacity+64];
            if (capacity > 0) System.arraycopy(ys, 0, temp, 0, ys.length);
            ys = temp;

            temp = new float[capacity+64];
            if (capacity > 0) System.arraycopy(pressures, 0, temp, 0, pressures.length);
            pressures = temp;

            temp = new float[capacity+64];
            if (capacity > 0) System.arraycopy(tilts, 0, temp, 0, tilts.length);
            tilts = temp;

            long[] ltemp = new long[capacity+64];
            if (capacity > 0) System.arraycopy(times, 0, ltemp, 0, times.length);
            times = ltemp;
            capacity += 64;
        }
        // The arrays can be longer than the number of samples, so readers must bound loops by the
        // count returned here rather than by array length; after 65 points each array has 128
        // slots.
        xs[count] = x;
        ys[count] = y;
        pressures[count] = f;
        tilts[count] = tilt;
        times[count] = time;
        count += 1;
        return count;
    }

    public void clear() {

    }
}
