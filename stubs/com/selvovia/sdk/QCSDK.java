/*
 * STAND-IN for the SelvoVia channel SDK's QCSDK (the real SDK is not to be had here).
 * Each call is logged under its own name and kept in order in getCalls().
 */
package com.selvovia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class QCSDK {
    private static final QCSDK INSTANCE = new QCSDK();
    private final List<String> mCalls = new ArrayList<>();

    public static QCSDK getInstance() {
        return INSTANCE;
    }

    public List<String> getCalls() {
        return mCalls;
    }

    private void call(String name) {
        Log.d("QCSDK", name);
        mCalls.add(name);
    }

    public void onAppAttachBaseContext(Application application, Context base) {
        call("onAppAttachBaseContext");
    }

    public void onAppConfigurationChanged(Configuration newConfig) {
        call("onAppConfigurationChanged");
    }

    public void onAppCreateAll(Application application) {
        call("onAppCreateAll");
    }

    public void onAppCreate(Application application) {
        call("onAppCreate");
    }

    public void onTerminate() {
        call("onTerminate");
    }

    public void onCreate() {
        call("onCreate");
    }

    public void onNewIntent(Intent intent) {
        call("onNewIntent");
    }

    public void onRestart() {
        call("onRestart");
    }

    public void onStart() {
        call("onStart");
    }

    public void onResume() {
        call("onResume");
    }

    public void onPause() {
        call("onPause");
    }

    public void onStop() {
        call("onStop");
    }

    public void onDestroy() {
        call("onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        call("onActivityResult");
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        call("onRequestPermissionResult");
    }
}
