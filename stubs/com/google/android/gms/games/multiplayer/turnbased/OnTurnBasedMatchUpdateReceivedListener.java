/*
 * Plain stand-in for the Play Games match update listener (not the real library): told, on the
 * main thread, when another player changes or removes one of the listening player's matches.
 */
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener {
    void onTurnBasedMatchReceived(TurnBasedMatch match);

    void onTurnBasedMatchRemoved(String matchId);
}
