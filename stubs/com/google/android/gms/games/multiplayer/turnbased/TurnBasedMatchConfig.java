/*
 * Plain stand-in for the Play Games settings of a new match (not the real library): the invited
 * players and the variant. A match without invitee waits for an automatched opponent, so the
 * automatch criteria need not be kept.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public final class TurnBasedMatchConfig {
    private final ArrayList<String> invitedPlayerIds;
    private final int variant;

    private TurnBasedMatchConfig(ArrayList<String> invitedPlayerIds, int variant) {
        this.invitedPlayerIds = invitedPlayerIds;
        this.variant = variant;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return new ArrayList<>(invitedPlayerIds);
    }

    public int getVariant() {
        return variant;
    }

    public static final class Builder {
        private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
        private int variant;

        private Builder() {
        }

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            invitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(new ArrayList<>(invitedPlayerIds), variant);
        }
    }
}
