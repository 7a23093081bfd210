/*
 * Shows a free-text question as a single edit field, pre-filled from any previous answer. It is
 * answered whenever the field holds at least one character, and getValue returns the raw text for
 * the caller to store.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.Question;

@SuppressLint("ViewConstructor")
public class TextQuestionView extends QuestionView {

    private final EditText editText;

    public TextQuestionView(Context context, Question question, FormSubmission.Answer previousAnswer) {
        super(context, question);

        // Only TEXT questions are accepted; any other type fails before inflation.
        if(question.getType() != Question.Type.TEXT) {
            throw new IllegalArgumentException("question must be TEXT type");
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        inflater.inflate(R.layout.question_view_text, getContentView(), true);

        editText = findViewById(R.id.question_view_text_value);
        // Hides the soft keyboard once the field loses focus, such as when the user moves to
        // another question.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard();
                }
            }
        });

        if(previousAnswer != null) {
            // Restores the earlier value so editing a saved submission starts from what was
            // entered before.
            editText.setText(previousAnswer.getValue());
        }
    }

    @Override
    public boolean isAnswered() {
        // No trimming is done, so a field holding only " " counts as answered.
        return editText.getText().toString().length() > 0;
    }

    public String getValue() {
        return editText.getText().toString();
    }
}
