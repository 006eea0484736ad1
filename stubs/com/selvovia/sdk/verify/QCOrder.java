/*
 * STAND-IN for the SelvoVia channel SDK's QCOrder (the real SDK is not to be had here).
 */
package com.selvovia.sdk.verify;

public class QCOrder {
}
