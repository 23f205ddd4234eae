/*
 * Generic single-method callback that hands one result of type T to onResult.
 */
package com.melvonor.appschov2.mClass;

public interface IntegerCallback<T> {
    public void onResult(T results);
}
