/*
 * Plain stand-in for a Play Games match list (not the real library); it holds nothing to free,
 * so release() does nothing.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public final class TurnBasedMatchBuffer {
    private final List<TurnBasedMatch> matches;

    public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        this.matches = new ArrayList<>(matches);
    }

    public int getCount() {
        return matches.size();
    }

    public TurnBasedMatch get(int i) {
        return matches.get(i);
    }

    public void release() {
    }
}
