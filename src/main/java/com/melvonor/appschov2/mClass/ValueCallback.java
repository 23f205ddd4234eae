/*
 * Generic single-method callback that passes one result of type T to onResponse.
 */
package com.melvonor.appschov2.mClass;

public interface ValueCallback<T> {
    public void onResponse(T result);
}
