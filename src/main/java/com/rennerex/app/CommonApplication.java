/*
 * Hooks process-wide lifecycle events. Each time the app as a whole comes to the foreground, it
 * constructs AppCommon with the application context and calls startStoreCheck; when the app goes
 * to the background, it calls onAppPause.
 */
package com.rennerex.app;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class CommonApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        // Observe the whole app going to foreground and background
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void createListener() {
                // AppCommon is constructed on every resume before startStoreCheck, the same call
                // each activity makes in its own onCreate.
                new AppCommon(getApplicationContext());
                AppCommon.startStoreCheck();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public void pauseListener() {
                AppCommon.onAppPause();
            }

        });
    }
}
