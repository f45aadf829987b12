/*
 * Base type for all player kinds. It stores the side it plays and answers false to every query,
 * and its move makes no move and returns false.
 */
package com.brarato.hnefatafl;

import android.os.AsyncTask;

public abstract class Player {
    protected final Game.Player player;

    Player(Game.Player active) {
        this.player = active;
    }

    public boolean move(Game game, AsyncTask<Integer, Integer, Boolean> task) {
        return false;
        //nothing to do here
    }
    public boolean isRemote() {
        return false;
    }
    public boolean isLocalHuman() { return false; }
    public boolean isAI() {
        return false;
    }
}
