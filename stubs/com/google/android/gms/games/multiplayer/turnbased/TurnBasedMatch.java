/*
 * Plain stand-in for a Play Games turn-based match (not the real library): a snapshot of a match
 * as one player sees it when it is handed out; later changes to the match don't alter it.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public final class TurnBasedMatch implements Parcelable {
    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    /**
     * Expired and canceled, which the library also defines, are absent, so a match here only ever
     * has one of these three statuses.
     */
    public static final int MATCH_STATUS_COMPLETE = 2;

    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    /**
     * Holds only some of the library's match fields: no creator id, rematch id, version or
     * automatch criteria are kept.
     */
    private final String matchId;
    private final int variant;
    private final int status;
    private final int turnStatus;
    private final byte[] data;
    private final List<Participant> participants;
    private final String pendingParticipantId;
    private final String lastUpdaterId;
    private final long lastUpdatedTimestamp;
    private final String descriptionParticipantId;
    private final boolean canRematch;

    public TurnBasedMatch(String matchId, int variant, int status, int turnStatus, byte[] data,
            List<Participant> participants, String pendingParticipantId, String lastUpdaterId,
            long lastUpdatedTimestamp, String descriptionParticipantId, boolean canRematch) {
        this.matchId = matchId;
        this.variant = variant;
        this.status = status;
        this.turnStatus = turnStatus;
        this.data = data == null ? null : data.clone();
        this.participants = new ArrayList<>(participants);
        this.pendingParticipantId = pendingParticipantId;
        this.lastUpdaterId = lastUpdaterId;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.descriptionParticipantId = descriptionParticipantId;
        this.canRematch = canRematch;
    }

    public String getMatchId() {
        return matchId;
    }

    public byte[] getData() {
        return data;
    }

    public int getVariant() {
        return variant;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        return turnStatus;
    }

    /** The participant with that id; null if the match has none. */
    public Participant getParticipant(String participantId) {
        for (Participant participant : participants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        // Returns null for an unknown id, unlike the library, which throws IllegalStateException.
        return null;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : participants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    public String getPendingParticipantId() {
        return pendingParticipantId;
    }

    public String getLastUpdaterId() {
        return lastUpdaterId;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /** The viewing player's opponent; null while the match has none. */
    public Participant getDescriptionParticipant() {
        return descriptionParticipantId == null ? null : getParticipant(descriptionParticipantId);
    }

    public String getDescription() {
        if (status == MATCH_STATUS_COMPLETE) {
            return "Match over";
        }
        switch (turnStatus) {
            case MATCH_TURN_STATUS_INVITED:
                return "Invited";
            case MATCH_TURN_STATUS_MY_TURN:
                return "Your turn";
            default:
                return status == MATCH_STATUS_AUTO_MATCHING ? "Waiting for an opponent" : "Their turn";
        }
    }

    public boolean canRematch() {
        return canRematch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(matchId);
        out.writeInt(variant);
        out.writeInt(status);
        out.writeInt(turnStatus);
        out.writeByteArray(data);
        out.writeTypedList(participants);
        out.writeString(pendingParticipantId);
        out.writeString(lastUpdaterId);
        out.writeLong(lastUpdatedTimestamp);
        out.writeString(descriptionParticipantId);
        out.writeInt(canRematch ? 1 : 0);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            return new TurnBasedMatch(in.readString(), in.readInt(), in.readInt(), in.readInt(),
                    in.createByteArray(), in.createTypedArrayList(Participant.CREATOR), in.readString(),
                    in.readString(), in.readLong(), in.readString(), in.readInt() == 1);
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
