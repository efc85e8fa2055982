/*
 * Orders keys by their values in the given map, smaller first; equal values return 1, never 0.
 */
package com.gardenix.timeit.view.main;

import java.util.Comparator;
import java.util.Map;

public class LongValueComparator implements Comparator<Long> {
    private Map<Long, Long> base;

    public LongValueComparator(Map<Long, Long> base){
        this.base = base;
    }

    @Override
    public int compare(Long lhs, Long rhs) {
        return base.get(lhs) >= base.get(rhs) ? 1 : -1;
    }
}
