package com.elbeto.sdk.union.api;

/**
 * 游戏退出监听，由游戏传入 exit()
 */
public interface OnExitListener {
}
