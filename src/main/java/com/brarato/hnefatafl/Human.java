/*
 * Human player whose local flag, true by default, decides the answers: local counts as a local
 * human, and otherwise the player counts as remote.
 */
package com.brarato.hnefatafl;

public class Human extends Player {

    boolean local;

    public Human(Game.Player active) {
        super(active);
        local = true;
    }
    public Human(Game.Player active, boolean local) {
        super(active);
        this.local = local;
    }
    public boolean isLocalHuman()
    {
        return local;
    }

    @Override
    public boolean isRemote() {
        return !local;
    }
}
