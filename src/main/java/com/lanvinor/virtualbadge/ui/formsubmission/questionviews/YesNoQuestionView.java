/*
 * Shows a yes/no question as a radio group that always has one button checked. The starting choice
 * comes from the previous answer, then from an answer saved in the session manager under this
 * question id, and otherwise defaults to No. Because a choice always exists, the question always
 * reports itself as answered, and getValue maps the checked button back to "Yes" or "No".
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioGroup;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.Question;
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager;

@SuppressLint("ViewConstructor")
public class YesNoQuestionView extends QuestionView {

    private final RadioGroup radioGroup;

    public YesNoQuestionView(Context context, Question question, FormSubmission.Answer answer) {
        super(context, question);

        // Only YES_NO questions are accepted; other types fail before inflation.
        if(question.getType() != Question.Type.YES_NO) {
            throw new IllegalArgumentException("question must be YES_NO type");
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        inflater.inflate(R.layout.question_view_yes_no, getContentView(), true);

        radioGroup = findViewById(R.id.question_view_yes_no_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                hideKeyboard();
            }
        });

        String previousAnswerValue = null;
        if(answer != null) {
            previousAnswerValue = answer.getValue();
        }

        // The session manager is consulted only when there is no previous answer or its value is
        // null.
        if(previousAnswerValue == null) {
            final SharedPrefsSessionManager sessionManager = new SharedPrefsSessionManager(context);
            previousAnswerValue = sessionManager.getSavedAnswer(getQuestionId());
        }

        // Exact, case-sensitive match: "Yes" selects yes, while "yes", "No", null or any other
        // text selects no.
        final boolean isYesValue = "Yes".equals(previousAnswerValue);
        if(isYesValue) {
            radioGroup.check(R.id.question_view_yes_radio_button);
        }
        else {
            radioGroup.check(R.id.question_view_no_radio_button);
        }
    }

    @Override
    public boolean isAnswered() {
        // Always true, since the constructor checks one of the two buttons in every case.
        return true;
    }

    public String getValue() {
        // Any checked id other than the yes button returns "No", including -1 when no button is
        // checked.
        return radioGroup.getCheckedRadioButtonId() == R.id.question_view_yes_radio_button ? "Yes" :
                "No";
    }
}
