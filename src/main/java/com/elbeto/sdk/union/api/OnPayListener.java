/*
 * Payment outcomes reported to the game: a failure with a message, or a cancel.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏的支付结果监听
 */
public interface OnPayListener {
    void onPayFailed(String msg);

    void onPayCancel();
}
