/*
 * Plain stand-in for the Play Games turn-based match service (not the real library): keeps the
 * matches in memory, in the app's process, and answers each call from them as the calling
 * client's player sees them. A match has the creator as participant "p_1" and the first invited
 * player, if any, as "p_2".
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TurnBasedService implements TurnBasedMultiplayer {
    private static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    private static final int MAX_MATCH_DATA_SIZE = 128 * 1024;

    /** A stored match; players holds the player ids of p_1, p_2 in this order. */
    private static final class Match {
        final String id;
        final int variant;
        final List<String> players = new ArrayList<>();
        final Set<String> joined = new HashSet<>();
        final Set<String> finished = new HashSet<>();
        final Map<String, ParticipantResult> results = new HashMap<>();
        int status;
        byte[] data;
        String pendingParticipantId;
        String lastUpdaterId;
        long lastUpdated;
        boolean rematched;

        Match(String id, int variant) {
            this.id = id;
            this.variant = variant;
        }

        String participantId(String playerId) {
            int i = players.indexOf(playerId);
            return i < 0 ? null : "p_" + (i + 1);
        }
    }

    private static final class MatchResult implements InitiateMatchResult, UpdateMatchResult, LoadMatchResult {
        private final Status status;
        private final TurnBasedMatch match;

        MatchResult(Status status, TurnBasedMatch match) {
            this.status = status;
            this.match = match;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public TurnBasedMatch getMatch() {
            return match;
        }
    }

    private static final class MatchesResult implements LoadMatchesResult {
        private final LoadMatchesResponse matches;

        MatchesResult(LoadMatchesResponse matches) {
            this.matches = matches;
        }

        @Override
        public Status getStatus() {
            // Always reports OK, because listing stored matches cannot fail, while the library's
            // load can return network or sign-in errors.
            return Games.status(GamesStatusCodes.STATUS_OK);
        }

        @Override
        public LoadMatchesResponse getMatches() {
            return matches;
        }

        @Override
        public void release() {
        }
    }

    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> listeners =
            new LinkedHashMap<>();
    private int matchCount;
    private long clock;

    void clear() {
        matches.clear();
        listeners.clear();
    }

    @Override
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers,
            boolean allowAutomatch) {
        // Ignores the client, the player counts and the automatch flag and returns an Intent with
        // only the action, while the library's intent passes them on to its opponent picker.
        return new Intent(ACTION_SELECT_OPPONENTS);
    }

    @Override
    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client,
            TurnBasedMatchConfig config) {
        String me = Games.playerOf(client);
        return new PendingResult<>(result(open(me, config.getVariant(), config.getInvitedPlayerIds()), me));
    }

    @Override
    public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client,
            String invitationId) {
        String me = Games.playerOf(client);
        Match m = matches.get(invitationId);
        if (m != null) {
            m.joined.add(me);
            changed(m, me);
        }
        return new PendingResult<>(result(m, me));
    }

    /** The only invitee declining ends the match for everyone. */
    @Override
    public PendingResult<Status> declineInvitation(GoogleApiClient client, String invitationId) {
        return remove(client, invitationId);
    }

    @Override
    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
            String pendingParticipantId) {
        String me = Games.playerOf(client);
        Match m = matches.get(matchId);
        if (m != null) {
            m.data = matchData == null ? null : matchData.clone();
            m.pendingParticipantId = pendingParticipantId;
            changed(m, me);
        }
        return new PendingResult<>(result(m, me));
    }

    @Override
    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        return finishMatch(client, matchId, (byte[]) null);
    }

    /** Completes the match for the caller; each other player still has to finish it (his turn). */
    @Override
    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
            ParticipantResult... results) {
        String me = Games.playerOf(client);
        Match m = matches.get(matchId);
        if (m != null) {
            if (matchData != null) {
                m.data = matchData.clone();
            }
            for (ParticipantResult r : results) {
                m.results.put(r.getParticipantId(), r);
            }
            m.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
            m.pendingParticipantId = null;
            m.finished.add(me);
            changed(m, me);
        }
        return new PendingResult<>(result(m, me));
    }

    @Override
    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        String me = Games.playerOf(client);
        Match old = matches.get(matchId);
        if (old != null && old.rematched) {
            return new PendingResult<InitiateMatchResult>(
                    new MatchResult(Games.status(GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED), null));
        }
        if (old == null) {
            return new PendingResult<>(result(null, me));
        }
        old.rematched = true;
        List<String> others = new ArrayList<>(old.players);
        others.remove(me);
        return new PendingResult<>(result(open(me, old.variant, others), me));
    }

    @Override
    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        return new PendingResult<>(result(matches.get(matchId), Games.playerOf(client)));
    }

    @Override
    public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int invitationSortOrder,
            int[] matchTurnStatuses) {
        String me = Games.playerOf(client);
        List<Invitation> invitations = new ArrayList<>();
        List<TurnBasedMatch> myTurn = new ArrayList<>();
        List<TurnBasedMatch> theirTurn = new ArrayList<>();
        List<TurnBasedMatch> completed = new ArrayList<>();
        // Walks matches in creation order and ignores invitationSortOrder, which the library uses
        // to order the invitations it returns.
        for (Match m : matches.values()) {
            TurnBasedMatch match = view(m, me);
            if (m.participantId(me) == null || !contains(matchTurnStatuses, match.getTurnStatus())) {
                continue;
            }
            switch (match.getTurnStatus()) {
                case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
                    invitations.add(new Invitation(m.id, m.variant, match.getParticipant("p_1")));
                    break;
                case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
                    myTurn.add(match);
                    break;
                case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
                    theirTurn.add(match);
                    break;
                default:
                    completed.add(match);
                    break;
            }
        }
        return new PendingResult<LoadMatchesResult>(new MatchesResult(new LoadMatchesResponse(
                new InvitationBuffer(invitations), new TurnBasedMatchBuffer(myTurn),
                new TurnBasedMatchBuffer(theirTurn), new TurnBasedMatchBuffer(completed))));
    }

    @Override
    public int getMaxMatchDataSize(GoogleApiClient client) {
        return MAX_MATCH_DATA_SIZE;
    }

    @Override
    public void registerMatchUpdateListener(GoogleApiClient client,
            OnTurnBasedMatchUpdateReceivedListener listener) {
        listeners.put(client, listener);
    }

    @Override
    public void unregisterMatchUpdateListener(GoogleApiClient client) {
        listeners.remove(client);
    }

    /** A new match: the creator is p_1 and has the turn; without invitee it waits for automatching. */
    private Match open(String creator, int variant, List<String> invited) {
        Match m = new Match("match_" + (++matchCount), variant);
        m.players.add(creator);
        m.joined.add(creator);
        if (!invited.isEmpty()) {
            // Only the first invitee is kept, so a match never has more than two participants,
            // while the library accepts several invitees up to its player limit. The config's
            // automatch criteria are never read, and nothing here adds a player later, so a match
            // with no invitee stays AUTO_MATCHING, whereas the library's service fills that seat.
            m.players.add(invited.get(0));
        }
        m.status = invited.isEmpty()
                ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
        m.pendingParticipantId = "p_1";
        m.lastUpdaterId = "p_1";
        m.lastUpdated = tick();
        matches.put(m.id, m);
        return m;
    }

    private PendingResult<Status> remove(GoogleApiClient client, String matchId) {
        String me = Games.playerOf(client);
        Match m = matches.remove(matchId);
        if (m != null) {
            tell(m, me, true);
        }
        return new PendingResult<>(Games.status(
                m == null ? GamesStatusCodes.STATUS_MATCH_NOT_FOUND : GamesStatusCodes.STATUS_OK));
    }

    private void changed(Match m, String actor) {
        m.lastUpdaterId = m.participantId(actor);
        m.lastUpdated = tick();
        tell(m, actor, false);
    }

    /** Tells the listening clients of the match's other joined players, on the main thread. */
    private void tell(final Match m, String actor, final boolean removed) {
        for (Map.Entry<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> entry
                : listeners.entrySet()) {
            String viewer = entry.getKey().getPlayerId();
            if (viewer == null || viewer.equals(actor) || !m.joined.contains(viewer)) {
                continue;
            }
            final OnTurnBasedMatchUpdateReceivedListener listener = entry.getValue();
            final TurnBasedMatch match = view(m, viewer);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (removed) {
                    listener.onTurnBasedMatchRemoved(m.id);
                } else {
                    listener.onTurnBasedMatchReceived(match);
                }
            });
        }
    }

    private MatchResult result(Match m, String viewer) {
        if (m == null) {
            return new MatchResult(Games.status(GamesStatusCodes.STATUS_MATCH_NOT_FOUND), null);
        }
        return new MatchResult(Games.status(GamesStatusCodes.STATUS_OK), view(m, viewer));
    }

    /** The match as the viewing player sees it. */
    private TurnBasedMatch view(Match m, String viewer) {
        List<Participant> participants = new ArrayList<>();
        for (String playerId : m.players) {
            String id = m.participantId(playerId);
            participants.add(new Participant(id, Games.player(playerId), m.results.get(id)));
        }
        String me = m.participantId(viewer);
        String opponent = m.players.size() < 2 ? null : "p_1".equals(me) ? "p_2" : "p_1";
        int turnStatus;
        if (m.status == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
            turnStatus = m.finished.contains(viewer)
                    ? TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE : TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
        } else if (!m.joined.contains(viewer)) {
            turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_INVITED;
        } else {
            turnStatus = me.equals(m.pendingParticipantId)
                    ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN : TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
        }
        return new TurnBasedMatch(m.id, m.variant, m.status, turnStatus, m.data, participants,
                m.pendingParticipantId, m.lastUpdaterId, m.lastUpdated, opponent,
                m.status == TurnBasedMatch.MATCH_STATUS_COMPLETE && !m.rematched);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private long tick() {
        // Timestamps come from this device's clock and rise by at least 1 ms per change, so two
        // changes at wall time 1000 get 1000 and 1001. The library instead reports the server's
        // update time.
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }
}
