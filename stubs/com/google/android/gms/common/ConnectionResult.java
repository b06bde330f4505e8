package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the play-services-base AAR does not go
 * through this build's aapt step): the status codes the app compares against. Called members only.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private ConnectionResult() {
    }
}
