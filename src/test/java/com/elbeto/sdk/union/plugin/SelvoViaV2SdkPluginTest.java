/*
 * Robolectric tests that drive SelvoViaV2SdkPlugin as a game would and check what reaches the
 * channel classes and what the game's listeners hear. Each test builds a fresh plug-in whose
 * listeners append readable strings to mHeard, and points USDK_VERIFY_URL at a TokenVerifyServer
 * that the whole class shares. Channel answers are played through the listener that QCPlatform
 * holds. runAndWait then idles the main looper and joins new threads so that background token
 * checks finish before any assertion. tearDown restores the init result because QCPlatform is
 * reached through getInstance and outlives each test.
 */
package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.TokenVerifyServer;
import com.selvovia.sdk.QCApplication;
import com.selvovia.sdk.QCSDK;
import com.selvovia.sdk.entity.PayParams;
import com.selvovia.sdk.entity.UserExtraData;
import com.selvovia.sdk.platform.QCInitListener;
import com.selvovia.sdk.platform.QCPlatform;
import com.selvovia.sdk.verify.QCToken;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = QCApplication.class)
public class SelvoViaV2SdkPluginTest {
    /**
     * Expected start of a login line, "login:" + id + "," + name + "," + token, for userID 10001
     * with the name the verification server builds; the token varies, so it is left out.
     */
    private static final String USER = "login:10001,selvovia_10001,";
    /**
     * One server for the class, started before the first test and stopped after the last.
     */
    private static TokenVerifyServer sServer;
    /**
     * Synchronized because listeners may fire on threads the plug-in starts as well as on the main
     * thread.
     */
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());
    private Application mApp;
    private SelvoViaV2SdkPlugin mPlugin;
    private Activity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new TokenVerifyServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Reset before every test because loginFailuresReachGameAndNextLoginRetries changes the
        // address.
        setVerifyUrl(sServer.getVerifyUrl());
        mPlugin = new SelvoViaV2SdkPlugin(mApp);
        mPlugin.setOnSdkLoginListener(new OnLoginListener() {
            public void onLoginSuccess(UserInfo user) {
                mHeard.add("login:" + user.getUserId() + "," + user.getUserName() + "," + user.getToken());
            }

            public void onLoginFailed(String msg) {
                mHeard.add("loginFailed:" + msg);
            }
        });
        mPlugin.setOnSdkPayListener(new OnPayListener() {
            public void onPayFailed(String msg) {
                mHeard.add("payFailed:" + msg);
            }

            public void onPayCancel() {
                mHeard.add("payCancel");
            }
        });
        mPlugin.setOnSdkLogoutListener(msg -> mHeard.add("logout"));
        // Built after the plug-in, so its lifecycle hook records this activity as created and
        // current.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Tests that set another result, such as 2 for a failed init, would otherwise leave it for
        // the next test.
        QCPlatform.getInstance().setInitResult(1);
    }

    private void setVerifyUrl(String url) {
        Bundle metaData = new Bundle();
        metaData.putString("USDK_VERIFY_URL", url);
        // Writes into the package info that Robolectric's package manager returns, so the
        // plug-in's getApplicationInfo sees the new meta-data.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Runs the calls, lets the channel answer on the main looper and waits for the token checks. */
    private void runAndWait(Runnable calls) throws InterruptedException {
        // Snapshot of the live threads, so that only threads started by calls are waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        calls.run();
        // Runs posted main-thread work, such as the channel's queued answers, before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped because they may never end. Each other new thread gets up
            // to 10 s, and a thread still running after that passes silently.
            if (!before.contains(thread) && !thread.isDaemon())
                thread.join(10000);
        }
    }

    /**
     * The init listener the plug-in gave the channel; calling its methods plays the channel
     * answering.
     */
    private QCInitListener channel() {
        return QCPlatform.getInstance().getInitListener();
    }

    private void loggedIn() throws InterruptedException {
        runAndWait(() -> mPlugin.login(mActivity));
        // Consumes the login line so that the test continues with mHeard empty.
        assertTrue(mHeard.remove(0).startsWith(USER));
    }

    @Test
    public void appStartUpReachesQCSDKInOrder() {
        // Only the last five entries are compared; the start-up ones come from the configured
        // QCApplication being created for this test.
        List<String> calls = QCSDK.getInstance().getCalls();
        mApp.onConfigurationChanged(new Configuration());
        mApp.onTerminate();
        assertEquals(Arrays.asList("onAppAttachBaseContext", "onAppCreateAll", "onAppCreate", "onAppConfigurationChanged", "onTerminate"),
                calls.subList(calls.size() - 5, calls.size()));
    }

    @Test
    public void lifecycleCallsReachQCSDK() {
        List<String> calls = QCSDK.getInstance().getCalls();
        // Cleared so that only the calls below are compared.
        calls.clear();
        mPlugin.onApplicationCreate(mApp);
        mPlugin.onCreate(mActivity);
        mPlugin.onNewIntent(mActivity, new Intent());
        mPlugin.onRestart(mActivity);
        mPlugin.onStart(mActivity);
        mPlugin.onResume(mActivity);
        mPlugin.onPause(mActivity);
        mPlugin.onStop(mActivity);
        mPlugin.onDestroy(mActivity);
        mPlugin.onActivityResult(mActivity, 1, 2, null);
        mPlugin.onRequestPermissionsResult(mActivity, 3, new String[0], new int[0]);
        mPlugin.onBackPressed(mActivity);
        mPlugin.onUSDKInit();
        // onApplicationCreate, onBackPressed and onUSDKInit are expected to add nothing, and the
        // permission entry is spelt onRequestPermissionResult.
        assertEquals(Arrays.asList("onCreate", "onNewIntent", "onRestart", "onStart", "onResume", "onPause", "onStop",
                "onDestroy", "onActivityResult", "onRequestPermissionResult"), calls);
    }

    @Test
    public void loginTellsGameTheVerifiedUserOnce() throws Exception {
        // A second login while the channel is still initialising waits for the same init.
        runAndWait(() -> {
            mPlugin.login(mActivity);
            mPlugin.login(mActivity);
        });
        assertEquals(1, mHeard.size());
        // The length check makes sure a non-empty token follows the prefix.
        assertTrue(mHeard.get(0), mHeard.get(0).startsWith(USER) && mHeard.get(0).length() > USER.length());
    }

    @Test
    public void loginFailuresReachGameAndNextLoginRetries() throws Exception {
        // Result 2 makes the first login fail at channel init; switching back to 1 lets the later
        // logins initialise.
        QCPlatform.getInstance().setInitResult(2);
        runAndWait(() -> mPlugin.login(mActivity));
        QCPlatform.getInstance().setInitResult(1);
        // Code 5 with a null token is expected to reach the game as the generic failure "登录失败".
        runAndWait(() -> channel().onLoginResult(5, null));
        // the union server refuses an empty token, has no address, then cannot be reached; each
        // failure lets the next login go through the channel
        runAndWait(() -> channel().onLoginResult(4, new QCToken(10001L, "")));
        setVerifyUrl("");
        // With an empty address, tokenVerify returns null, and the game is expected to hear a
        // login failure.
        runAndWait(() -> mPlugin.login(mActivity));
        // The server has no handler for this path and answers 404, so getInputStream throws.
        setVerifyUrl(sServer.getVerifyUrl().replace("/verify", "/none"));
        runAndWait(() -> mPlugin.login(mActivity));
        setVerifyUrl(sServer.getVerifyUrl());
        runAndWait(() -> mPlugin.login(mActivity));
        // Six lines: five failures in call order, then the verified login.
        assertEquals(6, mHeard.size());
        assertEquals(Arrays.asList("loginFailed:渠道SDK初始化失败。", "loginFailed:登录失败", "loginFailed:token为空，验证失败",
                "loginFailed:登录失败。", "loginFailed:登录失败。"), mHeard.subList(0, 5));
        assertTrue(mHeard.get(5).startsWith(USER));
    }

    @Test
    public void repeatedVerificationIsSilentUntilAccountSwitch() throws Exception {
        loggedIn();
        runAndWait(() -> channel().onLoginResult(4, new QCToken(10001L, "t2")));
        runAndWait(() -> channel().onSwitchAccount(null));
        runAndWait(() -> channel().onLoginResult(4, new QCToken(10001L, "t3")));
        // Verifying the same user again with t2 tells the game nothing; after the account switch
        // the game hears logout, and then the t3 login.
        assertEquals(Arrays.asList("logout", USER + "t3"), mHeard);
    }

    @Test
    public void logoutTellsGameOrRestartsApp() throws Exception {
        loggedIn();
        runAndWait(() -> mPlugin.logout(mActivity));
        runAndWait(() -> mPlugin.login(mActivity));
        assertEquals("logout", mHeard.get(0));
        assertTrue(mHeard.get(1).startsWith(USER));

        // Registers Activity as the launcher so that restartApp's getLaunchIntentForPackage finds
        // it.
        ComponentName launcher = new ComponentName(mApp, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // With no logout listener, logout is expected to restart the app instead of notifying the
        // game.
        mPlugin.setOnSdkLogoutListener(null);
        runAndWait(() -> mPlugin.logout(mActivity));
        Intent restart = shadowOf(mApp).getNextStartedActivity();
        assertEquals(launcher, restart.getComponent());
        // Masks the flags so that any other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // finishAllActivity finished the activity the lifecycle hook had recorded.
        assertTrue(mActivity.isFinishing());
    }

    private RoleInfo role(int type, String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        RoleInfo role = new RoleInfo();
        role.setType(type);
        role.setServerId(serverId);
        role.setServerName(serverName);
        role.setRoleId(roleId);
        role.setRoleName(roleName);
        role.setRoleLevel(roleLevel);
        return role;
    }

    @Test
    public void roleReportHandsChannelTheRoleWithMappedType() {
        RoleInfo role = new RoleInfo();
        role.setType(3);
        role.setServerId("s1");
        role.setRoleName("勇者");
        role.setRoleLevel("12");
        mPlugin.onReportRoleInfo(role);
        UserExtraData data = QCPlatform.getInstance().getLastExtraData();
        // Fields left unset reach the channel as empty strings and power as "0"; type 3 passes
        // through unchanged.
        assertEquals(Arrays.asList("s1", "", "", "勇者", "12", "0"), Arrays.asList(data.getServerID(), data.getServerName(),
                data.getRoleID(), data.getRoleName(), data.getRoleLevel(), data.getPower()));
        assertEquals(3, data.getDataType());
        // Types 5 and 7 are expected to be mapped to 4 and 2.
        role.setType(5);
        mPlugin.onReportRoleInfo(role);
        assertEquals(4, QCPlatform.getInstance().getLastExtraData().getDataType());
        role.setType(7);
        mPlugin.onReportRoleInfo(role);
        data = QCPlatform.getInstance().getLastExtraData();
        assertEquals(2, data.getDataType());
        // A null role is ignored: the last extra data stays the very same object.
        mPlugin.onReportRoleInfo(null);
        assertSame(data, QCPlatform.getInstance().getLastExtraData());
    }

    private static PayInfo payInfo(String serverPayData, String roleId, String roleLevel) {
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData(serverPayData);
        payInfo.setRoleId(roleId);
        payInfo.setRoleLevel(roleLevel);
        return payInfo;
    }

    /**
     * Payload in the form the plug-in parses: money becomes the price 6.5, attach the order ID,
     * notify_url the notify URL and ext the extension.
     */
    private static final String PAY_DATA = "{\"money\":\"6.5\",\"attach\":\"order-1\",\"notify_url\":\"http://cp/notify\",\"ext\":\"e1\"}";

    @Test
    public void payHandsChannelTheOrderAndReportsUnpaid() throws Exception {
        loggedIn();
        PayInfo payInfo = payInfo(PAY_DATA, "r1", "12");
        payInfo.setProductId("p6");
        runAndWait(() -> mPlugin.pay(mActivity, payInfo));
        PayParams order = QCPlatform.getInstance().getLastPayParams();
        // The product name falls back to "游戏充值" because PayInfo leaves it null.
        assertEquals(Arrays.asList("order-1", "http://cp/notify", "e1", "p6", "游戏充值", "r1"), Arrays.asList(order.getOrderID(),
                order.getPayNotifyUrl(), order.getExtension(), order.getProductId(), order.getProductName(), order.getRoleId()));
        assertEquals(6.5f, order.getPrice(), 0f);
        assertEquals(12, order.getRoleLevel());
        // Once the channel answers, the game is expected to hear a failure with the message
        // "支付失败".
        assertEquals(Arrays.asList("payFailed:支付失败"), mHeard);
    }

    @Test
    public void payTakesCallerThenCachedRoleThenDefaults() {
        RoleInfo role = new RoleInfo();
        role.setServerId("s7");
        role.setRoleName("勇者");
        role.setRoleLevel("30");
        mPlugin.onReportRoleInfo(role);
        PayInfo payInfo = payInfo(PAY_DATA, null, null);
        payInfo.setRoleName("法师");
        mPlugin.pay(mActivity, payInfo);
        PayParams order = QCPlatform.getInstance().getLastPayParams();
        // Server id and role level come from the reported role and the role name from PayInfo; the
        // server name and role id, unset in both, fall back to "2".
        assertEquals(Arrays.asList("s7", "2", "2", "法师"), Arrays.asList(order.getServerId(), order.getServerName(),
                order.getRoleId(), order.getRoleName()));
        assertEquals(30, order.getRoleLevel());
    }

    @Test
    public void payRefusesBadServerDataAndReportsChannelCodes() throws Exception {
        loggedIn();
        PayParams before = QCPlatform.getInstance().getLastPayParams();
        mPlugin.pay(mActivity, payInfo("", "r1", "1"));
        mPlugin.pay(mActivity, payInfo("{\"money\":\"six\"}", "r1", "1"));
        // An empty payload and a non-numeric money never reach the channel, so the last order
        // stays the same object.
        assertSame(before, QCPlatform.getInstance().getLastPayParams());
        runAndWait(() -> {
            // Codes 33 and 34 are expected to reach the game as a cancel and as an unknown-error
            // failure.
            channel().onPayResult(33, "order-1");
            channel().onPayResult(34, "order-1");
        });
        // The second message is the NumberFormatException text for "six".
        assertEquals(Arrays.asList("payFailed:server pay data is null", "payFailed:For input string: \"six\"", "payCancel",
                "payFailed:支付失败,未知错误"), mHeard);
    }

    @Test
    public void exitShowsDialogThatCancelCloses() throws Exception {
        // A null role and a null listener are both accepted.
        runAndWait(() -> mPlugin.exit(mActivity, null, null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The neutral button is the exit button; the positive one is cancel.
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that the dismissal posted by the click runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.isShowing());
    }
}
