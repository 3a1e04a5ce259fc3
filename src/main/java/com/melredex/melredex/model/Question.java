/*
 * Models one quiz question: its text, image link and attribution, difficulty, an answer id, the
 * answer choices and the index the player picked. It can be passed between Android components as a
 * Parcelable. The parcel holds every field except the loaded bitmap, which is set separately
 * through setImage. After unparcelling, the image is therefore null and hasImage returns false
 * until it is set again.
 */
package com.melredex.melredex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Question implements Parcelable {
    private int questionId;
    private String questionText;
    private String imageUrl;
    private String imageAttribution;
    private int difficulty;
    private int answerId;
    private Answer[] answers;
    private int answeredIndex;
    // The loaded image stays with the game screen; it is not parcelled
    private Bitmap image;

    public Question(int questionId, String questionText, String imageUrl, String imageAttribution,
                    int difficulty, int answerId, Answer[] answers) {
        this.questionId = questionId;
        this.questionText = questionText;
        this.imageUrl = imageUrl;
        this.imageAttribution = imageAttribution;
        this.difficulty = difficulty;
        this.answerId = answerId;
        this.answers = answers;
        // -1 stands for no answer picked yet; a new question always starts in that state.
        this.answeredIndex = -1;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageAttribution() {
        return imageAttribution;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getAnswerId() {
        return answerId;
    }

    public Answer[] getAnswers() {
        return answers;
    }

    /**
     * True only after setImage has been given a non-null bitmap; a question built from a parcel
     * starts without one.
     */
    public boolean hasImage() {
        return image != null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public int getAnsweredIndex() {
        return answeredIndex;
    }

    /**
     * No range check is made, so any index, including -1 to clear the pick, is stored as given.
     */
    public void setAnsweredIndex(int answeredIndex) {
        this.answeredIndex = answeredIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.questionId);
        dest.writeString(this.questionText);
        dest.writeString(this.imageUrl);
        dest.writeString(this.imageAttribution);
        dest.writeInt(this.difficulty);
        dest.writeInt(this.answerId);
        // The answers array is written with each element's own writeToParcel, and is read back
        // with Answer.CREATOR in the parcel constructor.
        dest.writeTypedArray(this.answers, flags);
        dest.writeInt(this.answeredIndex);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding a field means adding
     * it at the same place in both. The image is not read, so it stays null here.
     */
    protected Question(Parcel in) {
        this.questionId = in.readInt();
        this.questionText = in.readString();
        this.imageUrl = in.readString();
        this.imageAttribution = in.readString();
        this.difficulty = in.readInt();
        this.answerId = in.readInt();
        // Rebuilds the Answer array through Answer.CREATOR, pairing with writeTypedArray.
        this.answers = in.createTypedArray(Answer.CREATOR);
        this.answeredIndex = in.readInt();
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
