/*
 * Holds one answer choice as an id and its text, and lets it be passed between Android components
 * as a Parcelable. The parcel format is the id, then the text, read back in that same order by the
 * protected constructor.
 */
package com.melredex.melredex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Answer implements Parcelable {
    private int answerId;
    private String answerText;

    public Answer(int answerId, String answerText) {
        this.answerId = answerId;
        this.answerText = answerText;
    }

    public int getAnswerId() {
        return answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel format: the parcel constructor must read an int
        // first, then a string, or the values come back shifted.
        dest.writeInt(this.answerId);
        dest.writeString(this.answerText);
    }

    /**
     * Used only through CREATOR, and reads the fields in the same order writeToParcel wrote them.
     */
    protected Answer(Parcel in) {
        this.answerId = in.readInt();
        this.answerText = in.readString();
    }

    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel source) {
            return new Answer(source);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
}
