/*
 * STAND-IN for the SelvoVia channel SDK's callback interface (the real SDK is not to be had here).
 */
package com.selvovia.sdk.platform;

import com.selvovia.sdk.entity.ProductQueryResult;
import com.selvovia.sdk.verify.QCOrder;
import com.selvovia.sdk.verify.QCRealNameInfo;
import com.selvovia.sdk.verify.QCToken;

import java.util.List;

public interface QCInitListener {
    void onInitResult(int result, String msg);

    void onLoginResult(int code, QCToken token);

    void onSwitchAccount(QCToken token);

    void onLogout();

    void onPayResult(int payResult, String orderId);

    void onSinglePayResult(int code, QCOrder order);

    void onProductQueryResult(List<ProductQueryResult> list);

    void onRealnameResult(QCRealNameInfo realNameInfo);

    void onResult(int stateCode, String result);

    void onDestroy();
}
