/*
 * Plain stand-in for the Play Games status codes (not the real library).
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    /**
     * Only four of the library's many codes exist here; others fall to the default text.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
    public static final int STATUS_MATCH_ERROR_ALREADY_REMATCHED = 6505;
    public static final int STATUS_MATCH_NOT_FOUND = 6506;

    private GamesStatusCodes() {
    }

    public static String getStatusString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK:
                return "OK";
            case STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
                return "Network error: operation deferred";
            case STATUS_MATCH_ERROR_ALREADY_REMATCHED:
                return "Match already rematched";
            case STATUS_MATCH_NOT_FOUND:
                return "Match not found";
            default:
                return "Unknown status " + statusCode;
        }
    }
}
