/*
 * Plain stand-in for a Play Games match participant (not the real library): a player in a match
 * under his participant id ("p_1", "p_2"), with his result once the match is finished.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public final class Participant implements Parcelable {
    private final String participantId;
    private final Player player;
    private final ParticipantResult result;

    public Participant(String participantId, Player player, ParticipantResult result) {
        this.participantId = participantId;
        this.player = player;
        this.result = result;
    }

    public String getParticipantId() {
        return participantId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getDisplayName() {
        return player.getDisplayName();
    }

    public Uri getIconImageUri() {
        return player.getIconImageUri();
    }

    /** The participant's result in a finished match; null before. */
    public ParticipantResult getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(participantId);
        out.writeString(player.getPlayerId());
        out.writeString(player.getDisplayName());
        out.writeParcelable(result, flags);
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in.readString(), new Player(in.readString(), in.readString()),
                    in.<ParticipantResult>readParcelable(ParticipantResult.class.getClassLoader()));
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
