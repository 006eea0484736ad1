/*
 * Adapts the QCSDK/QCPlatform channel SDK to the AbsSDKPlugin bridge: Activity lifecycle hooks are
 * forwarded to QCSDK, while login, logout, pay, exit and role reporting go through QCPlatform.
 * Login runs as a chain: login calls initChannelSDK, which either runs the login listener at once
 * or starts sdkInit; onInitResult then runs the stored listener, which calls the channel login. A
 * channel login with code 4 then starts tokenCheck on a background thread, and that thread
 * verifies the token and notifies the game. The init state, the isLogin and isNotifyLoginGame
 * flags, and the role fields cached by onReportRoleInfo are shared across these callbacks, and pay
 * falls back on the cached role fields. Channel logout and account switch clear the login flags,
 * then either notify the game's logout listener or restart the app.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.selvovia.sdk.QCSDK;
import com.selvovia.sdk.entity.PayParams;
import com.selvovia.sdk.entity.ProductQueryResult;
import com.selvovia.sdk.entity.UserExtraData;
import com.selvovia.sdk.platform.QCExitListener;
import com.selvovia.sdk.platform.QCInitListener;
import com.selvovia.sdk.platform.QCPlatform;
import com.selvovia.sdk.verify.QCOrder;
import com.selvovia.sdk.verify.QCRealNameInfo;
import com.selvovia.sdk.verify.QCToken;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class SelvoViaV2SdkPlugin extends AbsSDKPlugin {
    /**
     * Only INIT_SUCCESS and INIT_ING stop initChannelSDK from starting a new init, so both UN_INIT
     * and INIT_FAIL cause the next login to call sdkInit again.
     */
    public enum SDKInitState {
        UN_INIT,//未开始初始化
        INIT_ING,//正在初始化
        INIT_SUCCESS,//初始化成功
        INIT_FAIL//初始化失败
    }

    /**
     * Set to INIT_ING by initChannelSDK and to INIT_SUCCESS or INIT_FAIL only inside onInitResult.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;
    private boolean isLogin = false;//标识渠道是否已经登录系统
    // 判断渠道是否通知游戏登录成功
    boolean isNotifyLoginGame = false;
    /**
     * The listener from the most recent initChannelSDK call; onInitResult calls whichever listener
     * is stored when the channel answers.
     */
    private OnEventChainListener mOnLoginEventChainListener;
    /**
     * These five cached fields are filled by onReportRoleInfo and read by pay only when the
     * matching PayInfo field is empty; until a report arrives they are null.
     */
    private String mCacheServerId;
    private String mCacheServerName;
    private String mCacheRoleId;
    private String mCacheRoleName;
    private String mCacheRoleLevel;

    public SelvoViaV2SdkPlugin(Context context) {
        super(context);
    }

    /**
     * 初始化渠道SDK
     */
    private void initChannelSDK(final Activity activity) {
        // The state stays INIT_ING until the channel reports a result through onInitResult, so a
        // login made meanwhile only waits for that result.
        mSDKInitState = SDKInitState.INIT_ING;
        sdkInit(activity);
    }

    /**
     * 初始化渠道SDK
     */
    private void initChannelSDK(final Activity activity, OnEventChainListener listener) {
        // Stored before the state check so that, while init is pending, onInitResult can still
        // reach this listener; a second login during INIT_ING replaces the first listener, so only
        // the newer one gets the result.
        this.mOnLoginEventChainListener = listener;
        // Already initialised: the listener runs synchronously on the caller's thread, so login
        // proceeds to the channel login immediately.
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {//已经初始化成功了
            //通知游戏SDK初始化成功
            if (listener != null)
                listener.onExecute(true,"渠道SDK已初始化成功。");
        } else if (mSDKInitState == SDKInitState.INIT_ING) {//正在初始化中
            // Nothing else happens here; the stored listener is called later from onInitResult.
            debug("渠道SDK正在初始化，请稍候");
        } else {//开始初始化
            // Reached for UN_INIT and INIT_FAIL, so a failed init is retried on the next login.
            initChannelSDK(activity);
        }
    }

    /**
     * 渠道角色信息上报
     */
    private void reportRoleInfo(RoleInfo roleInfo) {
        // A null report submits nothing; onReportRoleInfo still calls this method with null, and
        // this check is what stops it.
        if (roleInfo == null)
            return;

        // Defaults replace null or empty fields: empty strings for ids and names, and "0" for
        // level and power.
        String serverId = "";
        String serverName = "";
        String roleId = "";
        String roleName = "";
        String roleLevel = "0";
        String rolePower = "0";

        if (!TextUtils.isEmpty(roleInfo.getServerId())) {
            serverId = roleInfo.getServerId();
        }
        if (!TextUtils.isEmpty(roleInfo.getServerName())) {
            serverName = roleInfo.getServerName();
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleId())) {
            roleId = roleInfo.getRoleId();
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleName())) {
            roleName = roleInfo.getRoleName();
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleLevel())) {
            roleLevel = roleInfo.getRoleLevel();
        }
        if (!TextUtils.isEmpty(roleInfo.getRolePower())) {
            rolePower = roleInfo.getRolePower();
        }

        UserExtraData userExtraData = new UserExtraData();
        // 上报类型映射为渠道的数据类型，类型5映射为4，其余未知类型按2处理
        int type = roleInfo.getType();
        // Types 1 to 3 pass through unchanged; type 4, like any other unlisted value, becomes 2,
        // so a report with type 4 is submitted as type 2.
        if(type == 1) {
            userExtraData.setDataType(1);
        } else if (type == 2) {
            userExtraData.setDataType(2);
        } else if(type == 3){
            userExtraData.setDataType(3);
        } else if(type == 5) {
            userExtraData.setDataType(4);
        } else {
            userExtraData.setDataType(2);
        }

        // Money, extension, VIP and gender are constants and do not depend on the role.
        userExtraData.setMoneyNum(100);
        // Creation time and level-up time are both the current time in whole seconds, so 12345 ms
        // becomes 12.
        userExtraData.setRoleCreateTime(System.currentTimeMillis() / 1000);
        userExtraData.setRoleID(roleId);
        userExtraData.setRoleName(roleName);
        userExtraData.setRoleLevel(roleLevel);
        userExtraData.setRoleLevelUpTime(System.currentTimeMillis() / 1000);
        userExtraData.setServerID(serverId);
        userExtraData.setServerName(serverName);
        userExtraData.setPower(rolePower);
        userExtraData.setExtension("100");
        userExtraData.setVip("1");
        userExtraData.setRoleGender(0);
        QCPlatform.getInstance().submitExtraData(userExtraData);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
    }

    /**
     * Each lifecycle hook from here down to onRequestPermissionsResult logs and forwards to the
     * same-named QCSDK method, dropping the Activity argument; onApplicationCreate and
     * onBackPressed only log.
     */
    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
        QCSDK.getInstance().onCreate();
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
        QCSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
        QCSDK.getInstance().onRestart();
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
        QCSDK.getInstance().onStart();
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
        QCSDK.getInstance().onResume();
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
        QCSDK.getInstance().onPause();
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
        QCSDK.getInstance().onStop();
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
        QCSDK.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
        QCSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        debug("onRequestPermissionsResult");
        QCSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed(Activity activity) {
        debug("onBackPressed");
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    /**
     * 角色上报
     * @param roleInfo 角色信息
     */
    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        // The cache is written before submission so that a later pay missing server or role data
        // can use these values; values are copied as-is, and pay skips null or empty ones.
        if (roleInfo != null) {
            debug("DanDanSDKPlugin.onReportRoleInfo->" + roleInfo.getType());

            //角色信息缓存处理
            mCacheServerId = roleInfo.getServerId();
            mCacheServerName = roleInfo.getServerName();
            mCacheRoleId = roleInfo.getRoleId();
            mCacheRoleName = roleInfo.getRoleName();
            mCacheRoleLevel = roleInfo.getRoleLevel();
            debug("缓存角色信息->cacheServerId=" + mCacheServerId + ",cacheServerName=" + mCacheServerName + ",cacheRoleId=" + mCacheRoleId + ",cacheRoleName=" + mCacheRoleName + ",cacheRoleLevel=" + mCacheRoleLevel);
        }
        reportRoleInfo(roleInfo);
    }


    @Override
    public void login(final Activity activity) {
        debug("login");
        // The listener runs either right away, if init already succeeded, or later from
        // onInitResult.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean result, String msg) {
                if (result) {//渠道SDK初始化成功
                    // isLogin becomes true as soon as the channel reports login code 4, before the
                    // token is verified. A failed verification clears it again, so the next login
                    // goes through the channel.
                    if (isLogin) {//判断渠道SDK是否已经登录成功
                        debug("渠道SDK已经登录成功，请勿重复登录");
                    } else {
                        debug("调用渠道sdk登录");
                        // The outcome arrives asynchronously in onLoginResult inside the sdkInit
                        // listener.
                        QCPlatform.getInstance().login(activity);
                    }
                } else {//初始化失败，通知登录失败
                    // Init failed: the state is now INIT_FAIL, so a later login retries init, and
                    // the game receives the listener's message.
                    isLogin = false;
                    notifyLoginFailed(msg);
                }
            }
        });
    }

    /**
     * 登出，直接调用渠道SDK的登出接口
     */
    @Override
    public void logout(Activity activity) {
        debug("logout");
        // Flags are not cleared here; they are reset when the channel calls back onLogout.
        QCPlatform.getInstance().logout();
    }

    /**
     * 支付
     */
    @Override
    public void pay(final Activity activity, PayInfo payInfo) {
        debug("pay");
        final String goodsRealPrice;
        final String goodsOrderId;
        final String cpNotifyUrl;
        final String goodsExtension;

        // Server pay data must be a JSON string; optString returns an empty string for any missing
        // key among money, attach, notify_url and ext.
        String buyData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(buyData)) {
            // With no server data the channel is never called and only the failure is reported.
            notifyPayFailed("server pay data is null");
        } else {
            try {
                JSONObject dataJSONObject = new JSONObject(buyData);
                goodsRealPrice = dataJSONObject.optString("money");
                goodsOrderId = dataJSONObject.optString("attach");
                cpNotifyUrl = dataJSONObject.optString("notify_url");
                goodsExtension = dataJSONObject.optString("ext");
                // Product id "1" and name "游戏充值" are used when PayInfo leaves them empty; the name
                // also fills the product description.
                String productId = "1";
                String goodsName = "游戏充值";
                if (!TextUtils.isEmpty(payInfo.getProductId())) {
                    productId = payInfo.getProductId();
                }
                if (!TextUtils.isEmpty(payInfo.getProductName())) {
                    goodsName = payInfo.getProductName();
                }
                // Each field uses the PayInfo value if it is non-empty, otherwise the cached value
                // if non-empty, otherwise this default. For example, an empty PayInfo server id
                // with a cached "s1" gives "s1", and both empty gives "2".
                String serverId = "2";
                String serverName = "2";
                String roleId = "2";
                String roleName = "2";
                String roleLevel = "0";
                if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                    debug("CP支付传的区服id为空，用缓存的区服id代替");
                    serverId = mCacheServerId;
                } else if (!TextUtils.isEmpty(payInfo.getServerId())) {
                    serverId = payInfo.getServerId();
                }
                if (TextUtils.isEmpty(payInfo.getServerName()) && !TextUtils.isEmpty(mCacheServerName)) {
                    debug("CP支付传的区服名为空，用缓存的区服名代替");
                    serverName = mCacheServerName;
                } else if (!TextUtils.isEmpty(payInfo.getServerName())) {
                    serverName = payInfo.getServerName();
                }
                if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                    debug("CP支付传的角色id为空，用缓存的角色id代替");
                    roleId = mCacheRoleId;
                } else if (!TextUtils.isEmpty(payInfo.getRoleId())) {
                    roleId = payInfo.getRoleId();
                }
                if (TextUtils.isEmpty(payInfo.getRoleName()) && !TextUtils.isEmpty(mCacheRoleName)) {
                    debug("CP支付传的角色名为空，用缓存的角色名代替");
                    roleName = mCacheRoleName;
                } else if (!TextUtils.isEmpty(payInfo.getRoleName())) {
                    roleName = payInfo.getRoleName();
                }
                if (TextUtils.isEmpty(payInfo.getRoleLevel()) && !TextUtils.isEmpty(mCacheRoleLevel)) {
                    debug("CP支付传的角色等级为空，用缓存的角色等级代替");
                    roleLevel = mCacheRoleLevel;
                } else if (!TextUtils.isEmpty(payInfo.getRoleLevel())) {
                    roleLevel = payInfo.getRoleLevel();
                }

                PayParams payParams = new PayParams();
                // The "attach" value becomes the channel order id, and "ext" becomes the
                // extension.
                payParams.setOrderID(goodsOrderId);
                payParams.setBuyNum(1);
                payParams.setCoinNum(100);
                payParams.setExtension(goodsExtension);
                // A missing or non-numeric money value, such as "", throws NumberFormatException,
                // which the catch turns into a pay failure; "6.00" gives 6.0f.
                payParams.setPrice(Float.parseFloat(goodsRealPrice));
                payParams.setProductId(productId);
                payParams.setProductName(goodsName);
                payParams.setProductDesc(goodsName);
                payParams.setRoleId(roleId);
                // The level must be an integer string; "12.5" throws, and the catch reports the
                // exception message as the pay failure.
                payParams.setRoleLevel(Integer.parseInt(roleLevel));
                payParams.setRoleName(roleName);
                payParams.setServerId(serverId);
                payParams.setServerName(serverName);
                payParams.setVip("1");
                payParams.setPayNotifyUrl(cpNotifyUrl);
                // The result comes back in onPayResult of the sdkInit listener.
                QCPlatform.getInstance().pay(activity, payParams);
            } catch (Exception ex) {
                ex.printStackTrace();
                debug("pay->catch->" + ex.getMessage());
                // The exception message is used when it is non-empty, otherwise the generic
                // "支付失败。".
                String message;
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    message = ex.getMessage();
                } else {
                    message = "支付失败。";
                }
                notifyPayFailed(message);
            }
        }
    }


    /**
     * 退出SDK的时候调用
     */
    @Override
    public void exit(final Activity activity, RoleInfo roleInfo, final OnExitListener onExitListener) {
        debug("退出");
        // The dialog is shown only when the channel calls onGameExit; the roleInfo and
        // onExitListener arguments are not read in this method.
        QCPlatform.getInstance().exitSDK(new QCExitListener() {
            @Override
            public void onGameExit() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("退出确认");
                builder.setMessage("确认是否退出游戏");
                // Cancelable, so back or an outside tap dismisses the dialog without exiting.
                builder.setCancelable(true);
                // The positive button is labelled "取消" and only dismisses the dialog.
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setNeutralButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Activities are finished before System.exit(0) ends the process.
                        finishAllActivity();
                        System.exit(0);
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * 渠道初始化
     */
    private void sdkInit(Activity activity) {
        debug("sdkInit -> start");
        // A single listener receives every channel callback: init, login, pay, account switch and
        // logout.
        QCPlatform.getInstance().init(activity, new QCInitListener() {
            @Override
            public void onDestroy() {
                debug("sdk QCInitListener->onDestroy");
            }

            @Override
            public void onLoginResult(int code, QCToken qcToken) {
                // Only codes 4 (success) and 5 (failure) are handled; other codes are ignored.
                switch (code) {
                    case 4:
                        // qcToken is dereferenced without a check, so code 4 requires a token.
                        debug("sdk 登录成功 token=" + qcToken.getToken() + ",userId=" + qcToken.getUserID());
                        // Set before verification, so login calls made while tokenCheck runs do
                        // not start a second channel login.
                        isLogin = true;
                        tokenCheck(qcToken.getToken(), qcToken.getUserID());
                        break;
                    case 5:
                        debug("sdk 登录失败");
                        isLogin = false;
                        isNotifyLoginGame = false;
                        notifyLoginFailed("登录失败");
                        break;
                }
            }

            @Override
            public void onPayResult(int payResult, String orderId) {
                debug("pay result. code:" + payResult + ";orderID:" + orderId);
                // 33 means cancel, 11 failure, 10 success and 34 unknown; success is only logged
                // and is not forwarded to the game here, and other codes are ignored.
                switch (payResult) {
                    case 33:
                        debug("sdk onPayResult->CODE_PAY_CANCEL");
                        notifyPayCancel();
                        break;
                    case 11:
                        debug("sdk onPayResult->CODE_PAY_FAIL");
                        notifyPayFailed("支付失败");
                        break;
                    case 10:
                        debug("sdk onPayResult->CODE_PAY_SUCCESS");
                        break;
                    case 34:
                        debug("sdk onPayResult->CODE_PAY_UNKNOWN");
                        notifyPayFailed("支付失败,未知错误");
                        break;
                }
            }

            @Override
            public void onSwitchAccount(QCToken qcToken) {
                // The new token is not used; flags are cleared so the next login goes straight to
                // the channel login, because init has already succeeded.
                debug("sdk onSwitchAccount");
                isLogin = false;
                isNotifyLoginGame = false;
                if (getOnSdkLogoutListener() != null) {
                    debug("onSwitchAccount->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(null);
                } else {
                    debug("onSwitchAccount->getOnSdkLogoutListener() is null");
                    // With no logout listener registered, the app is restarted from the current
                    // activity instead.
                    restartApp(getCurrentActivity());
                }
            }

            @Override
            public void onProductQueryResult(List<ProductQueryResult> list) {
                debug("sdk QCInitListener->onProductQueryResult");
            }

            @Override
            public void onRealnameResult(QCRealNameInfo qcRealNameInfo) {
                debug("sdk QCInitListener->onRealnameResult");
            }

            @Override
            public void onResult(int stateCode, String result) {
                debug("sdk QCInitListener->onResult code=" + stateCode + ",msg=" + result);
            }

            @Override
            public void onSinglePayResult(int code, QCOrder qcOrder) {
                debug("sdk QCInitListener->onSinglePayResult");
            }

            @Override
            public void onInitResult(int result, String msg) {
                debug("init result.code:" + result + ";msg:" + msg);
                // Codes 1 and 2 settle the state; any other code leaves it at INIT_ING, so later
                // logins only log that init is in progress.
                switch (result) {
                    case 1:
                        debug("初始化成功");
                        //初始化成功
                        mSDKInitState = SDKInitState.INIT_SUCCESS;
                        // This continues the login chain, and the listener then calls the channel
                        // login.
                        if (mOnLoginEventChainListener != null)
                            mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
                        break;
                    case 2:
                        debug("初始化失败");
                        //初始化失败
                        mSDKInitState = SDKInitState.INIT_FAIL;
                        if (mOnLoginEventChainListener != null)
                            mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败。");
                        break;

                }
            }

            @Override
            public void onLogout() {
                // Same handling as onSwitchAccount: clear both flags, then notify the game's
                // logout listener or restart the app.
                debug("sdk onLogout");
                isLogin = false;
                isNotifyLoginGame = false;
                if (getOnSdkLogoutListener() != null) {
                    debug("onLogout->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(null);
                } else {
                    debug("onLogout->getOnSdkLogoutListener() is null");
                    restartApp(getCurrentActivity());
                }
            }
        });
    }

    /**
     * 验证登录验证
     */
    private void tokenCheck(final String token, final long uid) {
        // tokenVerify runs on a new thread, and the login success or failure notice is sent from
        // that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> params = new Hashtable<>();
                    params.put("token", token);
                    // uid is boxed to a Long in the parameter table.
                    params.put("userID", uid);
                    TokenVerifyResponse response = tokenVerify(getCurrentActivity(), "", params);
                    if (response != null) {
                        if (response.isSuccess()) {
                            // 验证成功 回调登录成功事件给游戏
                            UserInfo userInfo = createUsdkUserInfo(response);
                            // The current user is set before the game is notified, and it is
                            // updated on every successful verification.
                            setCurrentUser(userInfo);
                            // A second code-4 login in the same session verifies again but does
                            // not notify the game again.
                            if(!isNotifyLoginGame) {
                                isNotifyLoginGame = true;
                                notifyLoginSuccess(userInfo);
                            }
                        } else {
                            // 验证失败 回调登录失败事件给游戏
                            isLogin = false;
                            notifyLoginFailed(response.getRespMsg());
                        }
                    } else {
                        isLogin = false;
                        notifyLoginFailed("登录失败。");
                    }
                } catch (Exception e) {
                    // Any exception during verification is reported as a generic login failure.
                    e.printStackTrace();
                    isLogin = false;
                    notifyLoginFailed("登录失败。");
                }
            }
        }).start();
    }
}
