/*
 * Plain stand-in for the Play Games turn-based multiplayer API (not the real library): the calls
 * on turn-based matches and the results they answer with. Games.TurnBasedMultiplayer implements it.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.ParticipantResult;

public interface TurnBasedMultiplayer {
    interface InitiateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    interface UpdateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    interface LoadMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    interface LoadMatchesResult extends Result {
        LoadMatchesResponse getMatches();

        void release();
    }

    /** An Intent for the service's own opponent picker, which answers in Games.EXTRA_PLAYER_IDS. */
    Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers,
            boolean allowAutomatch);

    PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config);

    PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId);

    PendingResult<Status> declineInvitation(GoogleApiClient client, String invitationId);

    PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
            String pendingParticipantId);

    PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId);

    PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
            ParticipantResult... results);

    PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId);

    PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId);

    PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int invitationSortOrder,
            int[] matchTurnStatuses);

    int getMaxMatchDataSize(GoogleApiClient client);

    void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener);

    void unregisterMatchUpdateListener(GoogleApiClient client);
}
