/*
 * Plain stand-in for a Play Games participant's result (not the real library): how a participant
 * ended a finished match and his placing.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParticipantResult implements Parcelable {
    public static final int MATCH_RESULT_WIN = 0;
    /**
     * Defines only win and loss, unlike the library's fuller set with tie; placing is kept but,
     * unlike the library, has no getter.
     */
    public static final int MATCH_RESULT_LOSS = 1;

    private final String participantId;
    private final int result;
    private final int placing;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
        this.result = result;
        this.placing = placing;
    }

    public String getParticipantId() {
        return participantId;
    }

    public int getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(participantId);
        out.writeInt(result);
        out.writeInt(placing);
    }

    public static final Creator<ParticipantResult> CREATOR = new Creator<ParticipantResult>() {
        @Override
        public ParticipantResult createFromParcel(Parcel in) {
            return new ParticipantResult(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public ParticipantResult[] newArray(int size) {
            return new ParticipantResult[size];
        }
    };
}
