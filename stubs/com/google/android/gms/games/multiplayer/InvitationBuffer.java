/*
 * Plain stand-in for a Play Games invitation list (not the real library); it holds nothing to
 * free, so release() does nothing.
 */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.List;

public final class InvitationBuffer {
    private final List<Invitation> invitations;

    public InvitationBuffer(List<Invitation> invitations) {
        this.invitations = new ArrayList<>(invitations);
    }

    public int getCount() {
        return invitations.size();
    }

    public Invitation get(int i) {
        return invitations.get(i);
    }

    public void release() {
    }
}
