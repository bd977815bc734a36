package com.app.tca;

import android.app.Application;

import com.app.tca.helpers.ApplicationLifecycleHandler;
import com.bugsnag.android.Bugsnag;

/**
 * Starts Bugsnag, whose metadata LoginActivity sets, and registers ApplicationLifecycleHandler for
 * both its callbacks: activity resumes (PIN re-lock, DeviceService restart) and memory trims (the
 * background flag).
 */
public class TcaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bugsnag.start(this);

        ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler();
        registerActivityLifecycleCallbacks(handler);
        registerComponentCallbacks(handler);
    }
}
