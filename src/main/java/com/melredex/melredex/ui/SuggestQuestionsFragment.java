package com.melredex.melredex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.melredex.melredex.R;
import com.melredex.melredex.model.Constants;

/**
 * Fragment where the player can suggest a question with its four answers (the first one correct).
 * The suggestion is sent by email to the contact address.
 */
public class SuggestQuestionsFragment extends Fragment {
    protected Activity mActivity;
    private EditText mTxtQuestion;
    private EditText[] mTxtAnswers;

    public SuggestQuestionsFragment() {
        // Required empty public constructor
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater that will be used to inflate the layout.
     * @param container          The ViewGroup that this fragment's view will be added to.
     * @param savedInstanceState The Bundle of the state to saved to which any new state will be saved.
     *                           If not saved will be <em> null </em>.
     * @return The view that is inflated (the top view of the fragment layout)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_suggest_questions, container, false);
        mActivity.setTitle(getString(R.string.suggest_questions_title));

        mTxtQuestion = rootView.findViewById(R.id.txtSuggestQuestion);
        mTxtAnswers = new EditText[] {
                rootView.findViewById(R.id.txtSuggestCorrectAnswer),
                rootView.findViewById(R.id.txtSuggestWrongAnswer1),
                rootView.findViewById(R.id.txtSuggestWrongAnswer2),
                rootView.findViewById(R.id.txtSuggestWrongAnswer3)
        };
        rootView.findViewById(R.id.btnSendSuggestion).setOnClickListener(new View.OnClickListener() {
            /**
             * Send the suggested question
             * @param view - the view responsible for the callback
             */
            @Override
            public void onClick(View view) {
                sendSuggestion(view);
            }
        });
        return rootView;
    }

    /**
     * Called first to an activity, passing in the activity that is attaching this fragment.
     *
     * @param context - The Context to attach to.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Open an email app with the question and answers addressed to the contact email.
     * An empty question is refused with a message.
     *
     * @param view - a view to show the message from
     */
    private void sendSuggestion(View view) {
        String question = mTxtQuestion.getText().toString().trim();
        if (question.isEmpty()) {
            Snackbar.make(view, "Please write a question first.", Snackbar.LENGTH_SHORT).show();
            return;
        }
        StringBuilder body = new StringBuilder();
        body.append("Question: ").append(question).append("\n");
        body.append("Correct answer: ").append(mTxtAnswers[0].getText().toString().trim()).append("\n");
        for (int i = 1; i < mTxtAnswers.length; i++) {
            body.append("Wrong answer ").append(i).append(": ")
                    .append(mTxtAnswers[i].getText().toString().trim()).append("\n");
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.CONTACT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Question Suggestion");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(intent, "Send suggestion"));
    }
}
