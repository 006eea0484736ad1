/*
 * STAND-IN for the SelvoVia channel SDK's platform (sign-in and billing are not rebuilt here).
 * Each call is answered later on the main looper, as the channel's own screens would, through the
 * QCInitListener that init was given: init succeeds (or answers the code a test set), login signs
 * in a stand-in account with a fresh token (and fails while init has not answered), logout and
 * exit hand back, and pay is always answered unpaid (11).
 */
package com.selvovia.sdk.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvovia.sdk.entity.PayParams;
import com.selvovia.sdk.entity.UserExtraData;
import com.selvovia.sdk.verify.QCToken;

import java.util.UUID;

public class QCPlatform {
    private static final String TAG = "QCPlatform";
    private static final long STAND_IN_USER_ID = 10001L;
    private static final QCPlatform INSTANCE = new QCPlatform();

    private QCInitListener mInitListener;
    private int mInitResult = 1;
    private boolean mInitDone;
    private PayParams mLastPayParams;
    private UserExtraData mLastExtraData;

    public static QCPlatform getInstance() {
        return INSTANCE;
    }

    public QCInitListener getInitListener() {
        return mInitListener;
    }

    /** For a test's own call: the code that later inits answer (1 success, 2 failure). */
    public void setInitResult(int initResult) {
        mInitResult = initResult;
    }

    public PayParams getLastPayParams() {
        return mLastPayParams;
    }

    public UserExtraData getLastExtraData() {
        return mLastExtraData;
    }

    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void init(Activity activity, final QCInitListener listener) {
        Log.d(TAG, "init");
        mInitListener = listener;
        mInitDone = false;
        post(() -> {
            mInitDone = mInitResult == 1;
            listener.onInitResult(mInitResult, mInitDone ? "init success" : "init failed");
        });
    }

    public void login(Activity activity) {
        Log.d(TAG, "login");
        final QCInitListener listener = mInitListener;
        final boolean initDone = mInitDone;
        post(() -> {
            if (initDone) {
                listener.onLoginResult(4, new QCToken(STAND_IN_USER_ID, UUID.randomUUID().toString()));
            } else {
                listener.onLoginResult(5, null);
            }
        });
    }

    public void logout() {
        Log.d(TAG, "logout");
        final QCInitListener listener = mInitListener;
        post(() -> listener.onLogout());
    }

    public void pay(Activity activity, final PayParams payParams) {
        Log.d(TAG, "pay " + payParams.getOrderID());
        mLastPayParams = payParams;
        final QCInitListener listener = mInitListener;
        post(() -> listener.onPayResult(11, payParams.getOrderID()));
    }

    public void submitExtraData(UserExtraData extraData) {
        Log.d(TAG, "submitExtraData " + extraData.getDataType());
        mLastExtraData = extraData;
    }

    public void exitSDK(final QCExitListener listener) {
        Log.d(TAG, "exitSDK");
        post(() -> listener.onGameExit());
    }
}
