/*
 * Models the other player in a match: either a computer opponent driven by a difficulty level, or
 * a remote player identified by device and Google player ids. For a computer opponent, setting the
 * difficulty through a constructor or setDifficulty calls setSuccessRate. That fills both the base
 * success rate and the weighted answer-delay distribution, from which getAnswerIndex and
 * getRandomTimeToAnswer draw random outcomes. The remote-player constructor leaves difficulty
 * unset, so setDifficulty must be called before getRandomTimeToAnswer. Parcelling writes the
 * Player fields first and the Opponent fields after, and the delay distribution is rebuilt on
 * reading.
 */
package com.melredex.melredex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melredex.melredex.utils.Utils;

public class Opponent extends Player {
    public enum Difficulty {
        DIFFICULTY_1, DIFFICULTY_2, DIFFICULTY_3, DIFFICULTY_4, DIFFICULTY_5, DIFFICULTY_6
    }

    public enum Gender {
        MALE, FEMALE
    }

    private Gender gender;
    private Difficulty difficulty;
    private int successRate;
    /**
     * Boxed Boolean, written with writeValue so that a null survives parcelling.
     */
    private Boolean answerDisplayed;
    /**
     * This is not written to the Parcel, so an unparcelled Opponent always starts disconnected.
     */
    private boolean isConnected;

    /**
     * Built by setSuccessRate from the difficulty. It is null until a difficulty has been set, and
     * it is never parcelled.
     */
    private RandomCollection<Integer> timeToAnswer;

    /**
     * Computer opponent at difficulty 3 with a placeholder name; gender stays null until set.
     */
    public Opponent() {
        super("Unknown");

        this.difficulty = Difficulty.DIFFICULTY_3;
        this.answerDisplayed = false;
        this.isConnected = false;

        setSuccessRate();
    }

    /**
     * Remote opponent: no token is passed to Player and no difficulty is set, so successRate stays
     * 0 and timeToAnswer stays null.
     */
    public Opponent(String name, int deviceId, String googlePlayerId, int avatarResourceId) {
        super(name, deviceId, null, googlePlayerId, avatarResourceId);

        this.answerDisplayed = false;
        this.isConnected = false;
    }

    public Opponent(String name, Difficulty difficulty) {
        super(name);

        this.difficulty = difficulty;
        this.answerDisplayed = false;
        this.isConnected = false;

        setSuccessRate();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    /**
     * Changing difficulty rebuilds both the success rate and the delay distribution.
     */
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
        setSuccessRate();
    }

    public Boolean getAnswerDisplayed() {
        return answerDisplayed;
    }

    public void setAnswerDisplayed(Boolean answerDisplayed) {
        this.answerDisplayed = answerDisplayed;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * Draws a delay from timeToAnswer, and throws NullPointerException when no difficulty has been
     * set yet.
     */
    public int getRandomTimeToAnswer() {
        return timeToAnswer.next();
    }

    /**
     * Returns FEMALE only when the draw equals 1 and MALE for every other value. It neither reads
     * nor changes the stored gender.
     */
    public Gender getRandomGender() {
        int rand = Utils.randInt(1, 7);

        if (rand == 1) {
            return Gender.FEMALE;
        } else {
            return Gender.MALE;
        }
    }

    /**
     * Maps a skill rank of 1 to 10 to a pool of difficulties and picks one entry at random. Odd
     * ranks list two adjacent levels once each. Even ranks list the higher level twice, so it
     * fills two of the three slots; for example, rank 4 gives {2, 3, 3}. Ranks outside 1 to 10
     * draw from levels 1 to 3.
     */
    public static Difficulty randomDifficulty(int skillRank) {
        Difficulty[] result;

        switch (skillRank) {
            case 1:
                result = new Difficulty[]{Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2};
                break;
            case 2:
                result = new Difficulty[]{Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_2};
                break;
            case 3:
                result = new Difficulty[]{Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3};
                break;
            case 4:
                result = new Difficulty[]{Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_3};
                break;
            case 5:
                result = new Difficulty[]{Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_4};
                break;
            case 6:
                result = new Difficulty[]{Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_4};
                break;
            case 7:
                result = new Difficulty[]{Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_5};
                break;
            case 8:
                result = new Difficulty[]{Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_5};
                break;
            case 9:
                result = new Difficulty[]{Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6};
                break;
            case 10:
                result = new Difficulty[]{Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6, Difficulty.DIFFICULTY_6};
                break;
            default:
                result = new Difficulty[]{Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3};
                break;
        }

        return result[Utils.randInt(0, result.length - 1)];
    }

    /**
     * Called whenever difficulty changes. A null difficulty would make the switch throw, which is
     * why the Parcel constructor checks first. Each call replaces timeToAnswer with a fresh
     * collection rather than adding to the old one.
     */
    private void setSuccessRate() {
        switch (this.difficulty) {
            case DIFFICULTY_1:
                this.successRate = Constants.SUCCESS_RATE_1;
                break;
            case DIFFICULTY_2:
                this.successRate = Constants.SUCCESS_RATE_2;
                break;
            case DIFFICULTY_3:
                this.successRate = Constants.SUCCESS_RATE_3;
                break;
            case DIFFICULTY_4:
                this.successRate = Constants.SUCCESS_RATE_4;
                break;
            case DIFFICULTY_5:
                this.successRate = Constants.SUCCESS_RATE_5;
                break;
            case DIFFICULTY_6:
                this.successRate = Constants.SUCCESS_RATE_6;
                break;
        }

        // Weighted distribution of answer delays in seconds; harder opponents answer faster
        this.timeToAnswer = new RandomCollection<>();

        // The weights in both tables add up to 1. Levels 5 and 6 put 0.8 of the weight on delays 0
        // to 4 and stop at 9. All other levels put 0.6 on delays 2 to 4 and run to 14.
        switch (this.difficulty) {
            case DIFFICULTY_5:
            case DIFFICULTY_6:
                this.timeToAnswer.add(.2, 0);
                this.timeToAnswer.add(.15, 1);
                this.timeToAnswer.add(.15, 2);
                this.timeToAnswer.add(.15, 3);
                this.timeToAnswer.add(.15, 4);
                this.timeToAnswer.add(.1, 5);
                this.timeToAnswer.add(.04, 6);
                this.timeToAnswer.add(.04, 7);
                this.timeToAnswer.add(.01, 8);
                this.timeToAnswer.add(.01, 9);
                break;
            default:
                this.timeToAnswer.add(.04, 0);
                this.timeToAnswer.add(.05, 1);
                this.timeToAnswer.add(.2, 2);
                this.timeToAnswer.add(.2, 3);
                this.timeToAnswer.add(.2, 4);
                this.timeToAnswer.add(.12, 5);
                this.timeToAnswer.add(.06, 6);
                this.timeToAnswer.add(.06, 7);
                this.timeToAnswer.add(.02, 8);
                this.timeToAnswer.add(.01, 9);
                this.timeToAnswer.add(.01, 10);
                this.timeToAnswer.add(.01, 11);
                this.timeToAnswer.add(.01, 12);
                this.timeToAnswer.add(.005, 13);
                this.timeToAnswer.add(.005, 14);
                break;
        }
    }

    public int getSuccessRate() {
        return successRate;
    }

    /**
     * The chance of a correct answer starts at successRate. It rises 5 points for each rank the
     * player sits below 5 and falls 5 for each rank above; with successRate 50 and skillRank 3, 50
     * + (10 - 3 - 5) * 5 = 60. The player's last result then adds or subtracts 10, and the total
     * is clamped to 5..95.
     */
    public int getAnswerIndex(int correctAnswerIndex, float skillRank, boolean playerAnsweredCorrectLastQuestion, boolean playerAnsweredWrongLastQuestion) {
        int successChance = Math.round(this.successRate + (Constants.MAX_SKILL_RANK - skillRank - 5) * 5);

        if (playerAnsweredCorrectLastQuestion) {
            successChance += 10;
        }

        if (playerAnsweredWrongLastQuestion) {
            successChance -= 10;
        }

        if (successChance > 95) {
            successChance = 95;
        }

        if (successChance < 5) {
            successChance = 5;
        }

        // The draw is compared to successChance as a percentage: a chance of 60 succeeds when the
        // draw is 0 to 59.
        boolean success = Utils.randInt(0, 100) < successChance;

        if (success) {
            return correctAnswerIndex;
        }

        // Pick a wrong answer, shifting past the correct index
        int[] possibleIndex = new int[3];

        // Maps 0..2 onto the three indices other than the correct one among 0..3; with
        // correctAnswerIndex 1, the candidates are {0, 2, 3}. This assumes four answers.
        for (int i = 0; i < 3; i++) {
            possibleIndex[i] = i >= correctAnswerIndex ? i + 1 : i;
        }

        return possibleIndex[Utils.randInt(0, 2)];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Player fields go first so that Player(Parcel) reads them before the Opponent fields. The
        // order here must match the Parcel constructor below.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeInt(this.difficulty == null ? -1 : this.difficulty.ordinal());
        dest.writeInt(this.successRate);
        dest.writeValue(this.answerDisplayed);
    }

    protected Opponent(Parcel in) {
        super(in);
        int tmpGender = in.readInt();
        this.gender = tmpGender == -1 ? null : Gender.values()[tmpGender];
        int tmpDifficulty = in.readInt();
        this.difficulty = tmpDifficulty == -1 ? null : Difficulty.values()[tmpDifficulty];
        this.successRate = in.readInt();
        this.answerDisplayed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Rebuilds timeToAnswer, which is not parcelled. This also resets successRate from
        // difficulty, overwriting the value just read.
        if (this.difficulty != null) setSuccessRate();
    }

    /**
     * Shadows Player.CREATOR so that unparcelling produces an Opponent with its extra fields.
     */
    public static final Creator<Opponent> CREATOR = new Creator<Opponent>() {
        @Override
        public Opponent createFromParcel(Parcel source) {
            return new Opponent(source);
        }

        @Override
        public Opponent[] newArray(int size) {
            return new Opponent[size];
        }
    };
}
