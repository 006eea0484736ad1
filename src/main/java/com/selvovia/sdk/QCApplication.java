/*
 * Each platform callback runs its super implementation first and only then calls the matching
 * QCSDK singleton method.
 */
package com.selvovia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Application入口，将各个生命周期回调转发给QCSDK
 */
public class QCApplication extends Application {
    public QCApplication() {}

    /**
     * The int argument is ignored, so this builds the same object as the no-argument constructor.
     */
    public QCApplication(int i) {}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Placed after super so the base context is already attached when the SDK receives it.
        QCSDK.getInstance().onAppAttachBaseContext(this, base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QCSDK.getInstance().onAppConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onAppCreateAll always runs before onAppCreate, and both get this application.
        QCSDK.getInstance().onAppCreateAll(this);
        QCSDK.getInstance().onAppCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        QCSDK.getInstance().onTerminate();
    }
}
