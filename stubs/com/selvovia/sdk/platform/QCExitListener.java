/*
 * STAND-IN for the SelvoVia channel SDK's exit callback (the real SDK is not to be had here).
 */
package com.selvovia.sdk.platform;

public interface QCExitListener {
    void onGameExit();
}
