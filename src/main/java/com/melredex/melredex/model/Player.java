/*
 * Holds one participant's identity (name, device id, token, Google player id, avatar resource) and
 * per-game tallies (last answer, answered flag, correct and wrong counts, score), and moves them
 * between Android components as a Parcelable. Every constructor starts the tallies at zero, with
 * no answer (-1) and hasAnswered false. The shorter constructors use -1 for deviceId and
 * avatarResourceId and null for token and Google player id. Opponent extends this class and
 * appends its own fields after these in the Parcel.
 */
package com.melredex.melredex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Player implements Parcelable {
    private String name;
    private int deviceId;
    private String token;
    private String googlePlayerId;
    private int avatarResourceId;
    /**
     * Boxed so that null is representable; writeValue and readValue carry a null through the
     * Parcel.
     */
    private Boolean hasAnswered;
    /**
     * -1 means no answer has been recorded yet.
     */
    private int lastAnswer;
    private int correctCount;
    private int wrongCount;
    private int score;

    public Player() {
        this.name = "Unknown";
        this.deviceId = -1;
        this.token = null;
        this.googlePlayerId = null;
        this.avatarResourceId = -1;
        this.hasAnswered = false;
        this.lastAnswer = -1;
        this.correctCount = 0;
        this.wrongCount = 0;
        this.score = 0;
    }

    public Player(String name) {
        this.name = name;
        this.deviceId = -1;
        this.token = null;
        this.googlePlayerId = null;
        this.avatarResourceId = -1;
        this.hasAnswered = false;
        this.lastAnswer = -1;
        this.correctCount = 0;
        this.wrongCount = 0;
        this.score = 0;
    }

    public Player(String name, int deviceId, String token, String googlePlayerId, int avatarResourceId) {
        this.name = name;
        this.deviceId = deviceId;
        this.token = token;
        this.googlePlayerId = googlePlayerId;
        this.avatarResourceId = avatarResourceId;
        this.hasAnswered = false;
        this.lastAnswer = -1;
        this.correctCount = 0;
        this.wrongCount = 0;
        this.score = 0;
    }

    /**
     * Reads in exactly the order of writeToParcel. Opponent's Parcel constructor calls this first
     * and continues reading from the same position, so any change here also shifts Opponent's
     * fields.
     */
    protected Player(Parcel in) {
        this.name = in.readString();
        this.deviceId = in.readInt();
        this.token = in.readString();
        this.googlePlayerId = in.readString();
        this.avatarResourceId = in.readInt();
        this.hasAnswered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.lastAnswer = in.readInt();
        this.correctCount = in.readInt();
        this.wrongCount = in.readInt();
        this.score = in.readInt();
    }

    /**
     * Always creates a plain Player, so subclasses must supply their own CREATOR, as Opponent
     * does.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getAvatarResourceId() {
        return avatarResourceId;
    }

    public String getGooglePlayerId() {
        return googlePlayerId;
    }

    public void setGooglePlayerId(String googlePlayerId) {
        this.googlePlayerId = googlePlayerId;
    }

    public void setAvatarResourceId(int avatarResourceId) {
        this.avatarResourceId = avatarResourceId;
    }

    public Boolean getHasAnswered() {
        return hasAnswered;
    }

    public void setHasAnswered(Boolean hasAnswered) {
        this.hasAnswered = hasAnswered;
    }

    public int getLastAnswer() {
        return lastAnswer;
    }

    public void setLastAnswer(int lastAnswer) {
        this.lastAnswer = lastAnswer;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a missing name, token or Google player id round-trips as
        // null.
        dest.writeString(this.name);
        dest.writeInt(this.deviceId);
        dest.writeString(this.token);
        dest.writeString(this.googlePlayerId);
        dest.writeInt(this.avatarResourceId);
        dest.writeValue(this.hasAnswered);
        dest.writeInt(this.lastAnswer);
        dest.writeInt(this.correctCount);
        dest.writeInt(this.wrongCount);
        dest.writeInt(this.score);
    }
}
