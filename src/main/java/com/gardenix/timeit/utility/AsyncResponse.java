/*
 * Single-method callback that hands a finished operation's typed result to its receiver.
 */
package com.gardenix.timeit.utility;

public interface AsyncResponse<T> {
    void processFinish(T output);
}
