/*
 * Plain stand-in for the Play Games service (not the real library): keeps, in the app's process
 * and in memory, the players it knows, the signed-in player, the achievements each player unlocked
 * and (through TurnBasedMultiplayer) the turn-based matches; no network. Who is signed in can be
 * switched, so a second player can act on the same matches in the same process.
 */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final String EXTRA_PLAYER_IDS = "player_ids";

    private static final TurnBasedService SERVICE = new TurnBasedService();
    public static final TurnBasedMultiplayer TurnBasedMultiplayer = SERVICE;

    private static final String DEFAULT_PLAYER_ID = "player";
    private static final String DEFAULT_PLAYER_NAME = "Player";
    private static final Map<String, String> names = new HashMap<>();
    private static final Map<String, Set<String>> achievements = new HashMap<>();
    private static String signedInPlayerId;

    static {
        reset();
    }

    private Games() {
    }

    /**
     * Registers a player with his display name and makes him the signed-in player: clients that
     * connect from now on act as him.
     */
    public static void setSignedInPlayer(String playerId, String displayName) {
        names.put(playerId, displayName);
        signedInPlayerId = playerId;
    }

    /** The player a client signs in as when it connects now. */
    public static String signedInPlayerId() {
        return signedInPlayerId;
    }

    /** Forgets all players, achievements, matches and listeners; the default player signs in. */
    public static void reset() {
        names.clear();
        achievements.clear();
        SERVICE.clear();
        setSignedInPlayer(DEFAULT_PLAYER_ID, DEFAULT_PLAYER_NAME);
    }

    /** The player as the service knows him; a player never registered shows his id as name. */
    static Player player(String playerId) {
        String name = names.get(playerId);
        return new Player(playerId, name == null ? playerId : name);
    }

    static String playerOf(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getPlayerId();
    }

    static Status status(int statusCode) {
        return new Status(statusCode, GamesStatusCodes.getStatusString(statusCode));
    }

    /** Popups (achievement banners) are not shown by the stand-in. */
    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        client.disconnect();
        return new PendingResult<>(status(GamesStatusCodes.STATUS_OK));
    }

    public static final class Players {
        private Players() {
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            return player(playerOf(client));
        }
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static void unlock(GoogleApiClient client, String id) {
            String playerId = playerOf(client);
            if (!achievements.containsKey(playerId)) {
                achievements.put(playerId, new HashSet<String>());
            }
            achievements.get(playerId).add(id);
        }

        /** The ids of the achievements the player unlocked. */
        public static Set<String> getUnlocked(String playerId) {
            Set<String> unlocked = achievements.get(playerId);
            return unlocked == null ? Collections.<String>emptySet() : new HashSet<>(unlocked);
        }
    }
}
