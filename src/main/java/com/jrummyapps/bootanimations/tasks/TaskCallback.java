/*
 * BackgroundTask posts onComplete to the main handler with its result and any exception.
 */
package com.jrummyapps.bootanimations.tasks;

public interface TaskCallback<T> {

    void onComplete(T result, Exception exception);
}
