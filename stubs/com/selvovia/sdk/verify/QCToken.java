/*
 * STAND-IN for the SelvoVia channel SDK's login token (the real SDK is not to be had here).
 */
package com.selvovia.sdk.verify;

public class QCToken {
    private final long userID;
    private final String token;

    public QCToken(long userID, String token) {
        this.userID = userID;
        this.token = token;
    }

    public long getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }
}
