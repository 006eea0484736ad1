/*
 * Runs the plug-in once from start to end, as a host app would. It points the verify URL at a
 * local TokenVerifyServer and registers listeners that print what the game hears. It then drives
 * lifecycle, login, role report, pay, logout and exit in that order, idling the main looper after
 * each step so that posted channel work runs. A latch lets login, whose token check finishes off
 * the main thread, complete before the role report. Nothing is asserted, so results are read from
 * the output.
 */
package com.elbeto.sdk.union.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.TokenVerifyServer;
import com.selvovia.sdk.QCApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the part of the union SDK host (not to be had here) that loads the plug-in, and
 * prints what the game hears. It asserts nothing. Run: mvn -B -ntp test -Dtest=UnionHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QCApplication.class)
public class UnionHostExample {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        TokenVerifyServer server = new TokenVerifyServer();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("USDK_VERIFY_URL", server.getVerifyUrl());
        // Same meta-data setup as in the tests, so that tokenVerify reaches the local server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        SelvoViaV2SdkPlugin plugin = new SelvoViaV2SdkPlugin(app);
        // Counted down on success or on failure, so the wait ends either way.
        final CountDownLatch loginHeard = new CountDownLatch(1);
        plugin.setOnSdkLoginListener(new OnLoginListener() {
            public void onLoginSuccess(UserInfo user) {
                System.out.println("游戏收到登录成功: userId=" + user.getUserId() + ", userName=" + user.getUserName() + ", token=" + user.getToken());
                loginHeard.countDown();
            }

            public void onLoginFailed(String msg) {
                System.out.println("游戏收到登录失败: " + msg);
                loginHeard.countDown();
            }
        });
        plugin.setOnSdkPayListener(new OnPayListener() {
            public void onPayFailed(String msg) {
                System.out.println("游戏收到支付失败: " + msg);
            }

            public void onPayCancel() {
                System.out.println("游戏收到支付取消");
            }
        });
        plugin.setOnSdkLogoutListener(msg -> System.out.println("游戏收到登出"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onApplicationCreate(app);
        plugin.onCreate(activity);
        plugin.onUSDKInit();
        idle();

        plugin.login(activity);
        idle();
        // Waits up to 10 s; the result is ignored, so a timeout simply moves on.
        loginHeard.await(10, TimeUnit.SECONDS);

        RoleInfo role = new RoleInfo();
        role.setType(1);
        role.setServerId("1");
        role.setRoleName("勇者");
        plugin.onReportRoleInfo(role);
        idle();

        PayInfo payInfo = new PayInfo();
        // Empty notify_url and ext, with an order ID and money only; PayInfo leaves the role
        // fields null.
        payInfo.setServerPayData("{\"money\":\"6.00\",\"attach\":\"order-0001\",\"notify_url\":\"\",\"ext\":\"\"}");
        payInfo.setProductName("六元礼包");
        plugin.pay(activity, payInfo);
        idle();

        plugin.logout(activity);
        idle();

        // Passes the role reported earlier; the title of the exit dialog is printed below.
        plugin.exit(activity, role, null);
        idle();
        System.out.println("退出对话框: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        System.out.println("PluginVersion: " + PluginVersion.name + " " + PluginVersion.versionName + " " + PluginVersion.buildTime);
        server.stop();
    }
}
