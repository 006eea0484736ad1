/*
 * STAND-IN for the SelvoVia channel SDK's ProductQueryResult (the real SDK is not to be had here).
 */
package com.selvovia.sdk.entity;

public class ProductQueryResult {
}
