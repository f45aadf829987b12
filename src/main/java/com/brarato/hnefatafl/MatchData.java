/*
 * Plain holder for a match's variant number, identifier, display texts and icon URI, plus a
 * match-state enum.
 */
package com.brarato.hnefatafl;

import android.net.Uri;

public class MatchData {
    public static enum State {
        INVITATION,
        MY_TURN,
        THEIR_TURN,
        COMPLETE
    }
    int variant;
    String matchID;
    String displayName;
    String displayedState;
    Uri icon;
}
