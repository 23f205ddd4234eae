/*
 * Generic single-method callback that receives one result of type T through onResult.
 */
package com.melvonor.appschov2.mClass;

public interface BooleanCallback<T> {
    public void onResult(T result);
}
