/*
 * Carries the state of one quiz round (its mode, category, question array, timer and progress
 * flags) and moves it between Android components as a Parcelable. Apart from type, category and
 * questions, all three public constructors give the same starting state: the timer at
 * Constants.TIME_PER_QUESTION, the first question selected, no known correct answer (-1) and every
 * flag false. Callers advance the round through the setters. getCurrentQuestion reads questions at
 * currentQuestionIndex, so the array must be set first. writeToParcel and the Parcel constructor
 * must handle fields in the same order.
 */
package com.melredex.melredex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Game implements Parcelable {
    private GameType gameType;
    private boolean isOnline;
    private Category category;
    private Question[] questions;
    /**
     * No constructor sets this, so it stays 0 until setQuestionCount is called. It is stored
     * separately from the length of questions.
     */
    private int questionCount;
    private int timeLeft;
    private boolean readyToStart;
    private boolean started;
    private boolean expectingAnswer;
    private int currentQuestionIndex;
    /**
     * -1 means no correct answer is known yet, and every constructor starts here.
     */
    private int correctAnswerIndex;
    private boolean gameResultSaved;

    /**
     * Defaults to NORMAL with no category and no questions, so getCurrentQuestion throws until
     * setQuestions is called.
     */
    public Game() {
        this.gameType = GameType.NORMAL;
        this.isOnline = false;
        this.category = null;
        this.timeLeft = Constants.TIME_PER_QUESTION;
        this.readyToStart = false;
        this.started = false;
        this.expectingAnswer = false;
        this.currentQuestionIndex = 0;
        this.correctAnswerIndex = -1;
        this.gameResultSaved = false;
    }

    public Game(GameType gameType) {
        this.gameType = gameType;
        this.isOnline = false;
        this.category = null;
        this.timeLeft = Constants.TIME_PER_QUESTION;
        this.readyToStart = false;
        this.started = false;
        this.expectingAnswer = false;
        this.currentQuestionIndex = 0;
        this.correctAnswerIndex = -1;
        this.gameResultSaved = false;
    }

    public Game(GameType gameType, Category category, Question[] questions) {
        this.gameType = gameType;
        this.isOnline = false;
        this.category = category;
        this.questions = questions;
        this.timeLeft = Constants.TIME_PER_QUESTION;
        this.readyToStart = false;
        this.started = false;
        this.expectingAnswer = false;
        this.currentQuestionIndex = 0;
        this.correctAnswerIndex = -1;
        this.gameResultSaved = false;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public boolean isReadyToStart() {
        return readyToStart;
    }

    public void setReadyToStart(boolean readyToStart) {
        this.readyToStart = readyToStart;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isExpectingAnswer() {
        return expectingAnswer;
    }

    public void setExpectingAnswer(boolean expectingAnswer) {
        this.expectingAnswer = expectingAnswer;
    }

    public int getCurrentQuestionIndex() {
        return currentQuestionIndex;
    }

    public void setCurrentQuestionIndex(int currentQuestionIndex) {
        this.currentQuestionIndex = currentQuestionIndex;
    }

    public int getCorrectAnswerIndex() {
        return correctAnswerIndex;
    }

    public void setCorrectAnswerIndex(int correctAnswerIndex) {
        this.correctAnswerIndex = correctAnswerIndex;
    }

    public boolean isGameResultSaved() {
        return gameResultSaved;
    }

    public void setGameResultSaved(boolean gameResultSaved) {
        this.gameResultSaved = gameResultSaved;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    /**
     * The four mode checks compare against the stored type, so all of them return false when
     * gameType is null, as it can be after unparcelling a Game whose type was null.
     */
    public boolean isMulti() {
        return getGameType() == GameType.MULTI;
    }

    public boolean isNormal() {
        return getGameType() == GameType.NORMAL;
    }

    public boolean isSurvival() {
        return getGameType() == GameType.SURVIVAL;
    }

    public boolean isFriends() {
        return getGameType() == GameType.FRIENDS;
    }

    /**
     * One-based number for display: index 0 gives question 1.
     */
    public int getQuestionNumber() {
        return currentQuestionIndex + 1;
    }

    /**
     * Throws if questions is null or the index is past the end of the array, because no bounds
     * check is done here.
     */
    public Question getCurrentQuestion() {
        return questions[currentQuestionIndex];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are stored as their ordinal, with -1 for null, so this encoding depends on the
        // declaration order of the GameType and Category constants. Each boolean becomes one byte.
        dest.writeInt(this.gameType == null ? -1 : this.gameType.ordinal());
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
        dest.writeInt(this.category != null ? this.category.ordinal() : -1);
        // Question must be Parcelable. writeTypedArray writes the length first and accepts a null
        // array, which createTypedArray restores as null.
        dest.writeTypedArray(this.questions, flags);
        dest.writeInt(this.questionCount);
        dest.writeInt(this.timeLeft);
        dest.writeByte(this.readyToStart ? (byte) 1 : (byte) 0);
        dest.writeByte(this.started ? (byte) 1 : (byte) 0);
        dest.writeByte(this.expectingAnswer ? (byte) 1 : (byte) 0);
        dest.writeInt(this.currentQuestionIndex);
        dest.writeInt(this.correctAnswerIndex);
        dest.writeByte(this.gameResultSaved ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on one
     * side without the other shifts every later read.
     */
    protected Game(Parcel in) {
        int tmpGameType = in.readInt();
        // An ordinal outside GameType.values() throws ArrayIndexOutOfBoundsException here, while
        // -1 restores null.
        this.gameType = tmpGameType == -1 ? null : GameType.values()[tmpGameType];
        this.isOnline = in.readByte() != 0;
        int tmpCategory = in.readInt();
        this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];
        this.questions = in.createTypedArray(Question.CREATOR);
        this.questionCount = in.readInt();
        this.timeLeft = in.readInt();
        this.readyToStart = in.readByte() != 0;
        this.started = in.readByte() != 0;
        this.expectingAnswer = in.readByte() != 0;
        this.currentQuestionIndex = in.readInt();
        this.correctAnswerIndex = in.readInt();
        this.gameResultSaved = in.readByte() != 0;
    }

    /**
     * Android uses this CREATOR to rebuild Game objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel source) {
            return new Game(source);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
