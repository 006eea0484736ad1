/*
 * Callback through which the plug-in tells the game of a logout.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏的登出监听
 */
public interface OnLogoutListener {
    void onLogout(String msg);
}
