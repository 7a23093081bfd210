/*
 * Question view for picking one option. Tapping it opens a dialog with a radio group, and the
 * chosen option's text is shown under the prompt. Radio buttons get the id 1000 plus their option
 * index, optionsById maps them back to options, and selectedButtonId records the choice. The
 * initial choice comes from the submitted answer, or else from an answer saved in
 * SharedPrefsSessionManager for this question id. The dialog has no buttons; a change of the
 * checked radio button stores it and closes the dialog.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.Option;
import com.lanvinor.virtualbadge.data.Question;
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint( "ViewConstructor" )
public class SelectQuestionView extends QuestionView implements View.OnClickListener
{
    private final Map<Integer, Option> optionsById = new LinkedHashMap<>();
    /**
     * Null while nothing is chosen. optionsById.get(null) then returns null, which the readers
     * treat as no selection.
     */
    private Integer selectedButtonId = null;
    private final AlertDialog dialog;
    private final TextView selectedValueText;
    private final RadioGroup radioGroup;

    public SelectQuestionView(
            Context context,
            Question question,
            FormSubmission.Answer answer
    )
    {
        super( context, question );
        if ( question.getType() != Question.Type.SELECT )
            throw new IllegalArgumentException( "question must be SELECT type" );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        LinearLayout contentView = getContentView();
        inflater.inflate( R.layout.question_view_select, contentView, true );

        // Replaces QuestionView's click listener, which is why onClick hides the keyboard itself.
        setOnClickListener( this );
        selectedValueText = findViewById( R.id.question_view_select_selected_value );

        String selectedId = null;
        if ( answer != null )
        {
            List<String> answeredOptionIds = answer.getOptionIds();
            // Only the first listed option id is used, since one choice is allowed. An empty list
            // leaves selectedId null, so the saved-answer fallback runs.
            if ( !answeredOptionIds.isEmpty() )
                selectedId = answeredOptionIds.get( 0 );
        }

        // The fallback applies only when the answer gave no id.
        if ( selectedId == null )
        {
            SharedPrefsSessionManager sessionManager = new SharedPrefsSessionManager( context );
            selectedId = sessionManager.getSavedAnswer( getQuestionId() );
        }

        View dialogView = inflater.inflate( R.layout.question_view_select_radio_dialog_layout, this, false );
        radioGroup = dialogView.findViewById( R.id.question_view_select_radio_dialog_radio_group );
        // Any change of the checked button stores its id, refreshes the text and dismisses the
        // dialog.
        radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId )
            {
                selectedButtonId = group.getCheckedRadioButtonId();
                updateSelectedText();
                dialog.dismiss();
            }
        } );

        int index = 0;
        for ( Option option : question.getOptions() )
        {
            RadioButton radioButton = (RadioButton) inflater.inflate( R.layout.question_view_select_radio_button, this, false );
            radioButton.setText( option.getValue() );
            // Example: options x and y become ids 1000 and 1001. A prior id for y sets
            // selectedButtonId to 1001, and the text shows y's value.
            radioButton.setId( index + 1000 );
            radioGroup.addView( radioButton );

            optionsById.put( radioButton.getId(), option );
            // An id that matches no option leaves selectedButtonId null, so the question starts
            // unanswered.
            if ( option.getId().equals( selectedId ) )
                selectedButtonId = radioButton.getId();

            index++;
        }

        updateSelectedText();

        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setView( dialogView )
                .setTitle( question.getText() );

        dialog = builder.create();
    }

    private void updateSelectedText()
    {
        // Shows empty text when nothing, or an id missing from optionsById, is selected.
        Option selectedOption = optionsById.get( selectedButtonId );
        if ( selectedOption != null )
            selectedValueText.setText( selectedOption.getValue() );
        else
            selectedValueText.setText( "" );
    }

    public String getSelectedOptionId()
    {
        Option selectedOption = optionsById.get( selectedButtonId );
        // Returns null when nothing is selected.
        if ( selectedOption != null )
            return selectedOption.getId();

        return null;
    }

    @Override
    public void onClick( View v )
    {
        hideKeyboard();
        // Marks the stored choice in the group before showing the dialog.
        if ( selectedButtonId != null )
            radioGroup.check( selectedButtonId );
        dialog.show();
    }

    @Override
    public boolean isAnswered()
    {
        // Answered whenever a button id is stored, including one restored from
        // SharedPrefsSessionManager.
        return selectedButtonId != null;
    }
}
