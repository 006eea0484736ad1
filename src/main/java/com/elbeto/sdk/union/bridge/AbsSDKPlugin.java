/*
 * Base class that every channel plug-in extends. The game's lifecycle, login, pay, role-report and
 * exit calls arrive at the abstract methods. The subclass reports back through the notify methods,
 * which forward to whatever listener the game registered and only log when none is set. The
 * constructor registers an application-wide lifecycle hook that tracks live activities and the
 * resumed one, which feeds getCurrentActivity, finishAllActivity and restartApp. tokenVerify posts
 * channel login data to the union server address read from manifest meta-data and wraps the JSON
 * reply. createUsdkUserInfo turns that reply into the UserInfo the game receives.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnLogoutListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * 联运SDK插件基类：游戏的调用经由它转给各渠道插件，渠道结果经由它通知游戏
 */
public abstract class AbsSDKPlugin {
    private static final String TAG = "USDK";
    /** 联运服务器token验证地址在应用manifest中的meta-data名 */
    public static final String META_VERIFY_URL = "USDK_VERIFY_URL";

    /** 事件链回调 */
    public interface OnEventChainListener {
        void onExecute(boolean result, String msg);
    }

    /** 联运服务器token验证结果 */
    public static class TokenVerifyResponse {
        /**
         * Must be non-null, because each getter reads it directly.
         */
        private final JSONObject mJson;

        public TokenVerifyResponse(JSONObject json) {
            mJson = json;
        }

        public boolean isSuccess() {
            // optBoolean gives false when "success" is missing or not a boolean, so such a reply
            // counts as a failure.
            return mJson.optBoolean("success");
        }

        public String getRespMsg() {
            // optString gives an empty string for a missing key, never null; the same holds for
            // the getters below.
            return mJson.optString("msg");
        }

        public String getUserId() {
            return mJson.optString("userId");
        }

        public String getUserName() {
            return mJson.optString("userName");
        }

        public String getToken() {
            return mJson.optString("token");
        }
    }

    /**
     * Fallback context for restartApp and tokenVerify when the caller passes null.
     */
    protected final Context mContext;
    /**
     * Activities created and not yet destroyed, in creation order, kept up to date by the
     * lifecycle hook.
     */
    private final List<Activity> mActivities = new ArrayList<>();
    /**
     * The activity most recently resumed; it is cleared only when that activity is destroyed, so
     * it may point at a paused one.
     */
    private Activity mCurrentActivity;
    private UserInfo mCurrentUser;
    /**
     * Set by the game; while a listener is null, the matching notify call only logs.
     */
    private OnLoginListener mOnSdkLoginListener;
    private OnPayListener mOnSdkPayListener;
    private OnLogoutListener mOnSdkLogoutListener;

    /**
     * The context must lead to an Application, because of the cast below. Activities created
     * before this plug-in is built are never added to the list.
     */
    public AbsSDKPlugin(Context context) {
        mContext = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        mActivities.add(activity);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        mCurrentActivity = activity;
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        mActivities.remove(activity);
                        // The field is cleared only when the destroyed activity is the current
                        // one, so another activity that has resumed stays current.
                        if (mCurrentActivity == activity)
                            mCurrentActivity = null;
                    }
                });
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void onCreate(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onRestart(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void onBackPressed(Activity activity);

    public abstract void onUSDKInit();

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener);

    protected void debug(String msg) {
        Log.d(TAG, msg);
    }

    public Activity getCurrentActivity() {
        // Null before any activity resumes, or after the current one is destroyed.
        return mCurrentActivity;
    }

    /**
     * 关闭所有仍存活的Activity
     */
    public void finishAllActivity() {
        // Iterates over a copy so that the list can change through onActivityDestroyed without
        // breaking the loop.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }

    /**
     * 在新的任务栈中重新启动应用的启动Activity
     */
    public void restartApp(Activity activity) {
        // Falls back to the plug-in's context when no activity is given; the NEW_TASK flag below
        // lets a non-activity context start the launch.
        Context context = activity != null ? activity : mContext;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the package has no launcher activity; the app is then only closed, not
        // restarted.
        if (intent == null) {
            debug("restartApp->找不到启动Activity");
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // Runs in both branches, after the start request, so the old activities finish even when
        // nothing restarts.
        finishAllActivity();
    }

    public void setOnSdkLoginListener(OnLoginListener listener) {
        mOnSdkLoginListener = listener;
    }

    public void setOnSdkPayListener(OnPayListener listener) {
        mOnSdkPayListener = listener;
    }

    public void setOnSdkLogoutListener(OnLogoutListener listener) {
        mOnSdkLogoutListener = listener;
    }

    public OnLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    public void notifyLoginSuccess(UserInfo userInfo) {
        debug("通知游戏登录成功");
        if (mOnSdkLoginListener != null)
            mOnSdkLoginListener.onLoginSuccess(userInfo);
    }

    public void notifyLoginFailed(String msg) {
        debug("通知游戏登录失败->" + msg);
        if (mOnSdkLoginListener != null)
            mOnSdkLoginListener.onLoginFailed(msg);
    }

    public void notifyPayFailed(String msg) {
        debug("通知游戏支付失败->" + msg);
        if (mOnSdkPayListener != null)
            mOnSdkPayListener.onPayFailed(msg);
    }

    public void notifyPayCancel() {
        debug("通知游戏支付取消");
        if (mOnSdkPayListener != null)
            mOnSdkPayListener.onPayCancel();
    }

    /**
     * 联运服务器验证token（阻塞，请在子线程调用）
     * @return 服务器的验证结果，未配置验证地址时为null
     */
    public TokenVerifyResponse tokenVerify(Context context, String extension, Hashtable<String, Object> params) throws Exception {
        // A null context falls back to mContext; getApplicationInfo throws NameNotFoundException
        // for an unknown package, and the exception reaches the caller.
        Context ctx = context != null ? context : mContext;
        Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String verifyUrl = metaData == null ? null : metaData.getString(META_VERIFY_URL);
        // A missing or empty address returns null instead of throwing, so callers must treat null
        // as "no verification possible".
        if (TextUtils.isEmpty(verifyUrl)) {
            debug("tokenVerify->未配置" + META_VERIFY_URL);
            return null;
        }
        // Builds a form-encoded body; Hashtable order is unspecified, so {userID=10001, token=t}
        // may become "userID=10001&token=t" or the reverse. Hashtable allows no null values, and
        // String.valueOf renders non-string values.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(verifyUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Ten-second limits on connecting and on reading; a timeout throws out of this method.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream completes the body before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            String reply;
            // getInputStream throws for error statuses such as 404. The \A delimiter makes next()
            // return the whole body at once, and an empty body throws NoSuchElementException.
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                reply = in.useDelimiter("\\A").next();
            }
            debug("tokenVerify->" + reply);
            // Throws JSONException when the reply is not a JSON object.
            return new TokenVerifyResponse(new JSONObject(reply));
        } finally {
            // Runs after success and after every exception above.
            connection.disconnect();
        }
    }

    public UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        // Fields missing from the reply become empty strings, not null, because the getters use
        // optString.
        return new UserInfo(response.getUserId(), response.getUserName(), response.getToken());
    }

    public void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }
}
