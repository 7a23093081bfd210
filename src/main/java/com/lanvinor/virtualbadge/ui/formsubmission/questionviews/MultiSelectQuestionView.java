/*
 * Question view for picking several options. Tapping it opens a dialog of check boxes, one per
 * option, and the chosen options are listed in a text line under the prompt. Each check box gets
 * the id 1000 plus its option's index, and optionsById maps that id back to the option.
 * selectedIds holds the chosen ids and feeds the displayed text, getSelectedOptionIds and
 * isAnswered. OK reads the boxes into selectedIds, Cancel unchecks them all and empties it, and
 * onClick re-checks the stored ids each time the dialog opens.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.Option;
import com.lanvinor.virtualbadge.data.Question;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint( "ViewConstructor" )
public class MultiSelectQuestionView extends QuestionView implements View.OnClickListener
{
    /**
     * Insertion order follows the question's options, so walking keySet visits the options in
     * their listed order.
     */
    private final Map<Integer,Option> optionsById = new LinkedHashMap<>();
    /**
     * Holds check-box ids, not option ids; they are converted through optionsById when read.
     */
    private final List<Integer> selectedIds = new ArrayList<>();
    private final AlertDialog dialog;
    private final TextView selectedValuesText;

    public MultiSelectQuestionView( Context context, Question question, FormSubmission.Answer answer )
    {
        super( context, question );
        if ( question.getType() != Question.Type.MULTI_SELECT )
            throw new IllegalArgumentException( "question must be MULTI_SELECT type" );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        LinearLayout contentView = getContentView();
        inflater.inflate( R.layout.question_view_multi_select, contentView, true );

        // Replaces the hide-keyboard listener that QuestionView set on this view, which is why
        // onClick hides the keyboard itself.
        setOnClickListener( this );
        selectedValuesText = findViewById( R.id.question_view_multi_select_selected_values );

        List<String> answeredOptionIds = null;
        if ( answer != null )
            answeredOptionIds = answer.getOptionIds();

        // This view is passed only for layout params and the wrapper is not attached here; it
        // becomes the dialog's content.
        View checkboxLayoutWrapper = inflater.inflate( R.layout.question_view_multi_select_checkbox_dialog_layout, this, false );
        LinearLayout checkboxLayout = checkboxLayoutWrapper.findViewById( R.id.question_view_multi_select_checkbox_layout );
        int i = 0;
        for ( Option option : question.getOptions() )
        {
            CheckBox checkBox = (CheckBox) inflater.inflate( R.layout.question_view_multi_select_checkbox, this, false );
            checkBox.setText( option.getValue() );
            // Example: options A, B and C get ids 1000, 1001 and 1002. If the answer lists B's
            // option id, selectedIds starts as [1001] and the text reads B.
            checkBox.setId( i + 1000 );
            checkboxLayout.addView( checkBox );

            optionsById.put( checkBox.getId(), option );

            // Without a prior answer nothing starts selected, and the text line is empty.
            if ( answeredOptionIds != null )
            {
                if ( answeredOptionIds.contains( option.getId() ) )
                    selectedIds.add( checkBox.getId() );
            }
            ++i;
        }

        updateSelectedText();

        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setView( checkboxLayoutWrapper )
            .setTitle( question.getText() )
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    selectedIds.clear();
                    // Rebuilds selectedIds in option order from the boxes' checked state. With A
                    // and C checked it becomes [1000, 1002], shown as A, C.
                    for ( int checkboxId : optionsById.keySet() )
                    {
                        // Goes through the outer dialog field because the parameter named dialog
                        // hides it. A box that isn't found is skipped.
                        CheckBox checkBox = MultiSelectQuestionView.this.dialog.findViewById( checkboxId );
                        if ( checkBox != null )
                        {
                            if ( checkBox.isChecked() )
                                selectedIds.add( checkboxId );
                        }
                    }

                    updateSelectedText();

                    dialog.dismiss();
                }
            } ).setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    // Cancel does not restore the earlier choice. It unchecks every box and clears
                    // the selection, which leaves the question unanswered.
                    selectedIds.clear();
                    for ( int checkboxId : optionsById.keySet() )
                    {
                        CheckBox checkBox = MultiSelectQuestionView.this.dialog.findViewById( checkboxId );
                        if ( checkBox != null )
                            checkBox.setChecked( false );
                    }

                    updateSelectedText();

                    dialog.dismiss();
                }
            } );

        dialog = builder.create();
    }

    private void updateSelectedText()
    {
        List<String> values = new ArrayList<>();
        // The text follows the order of selectedIds, joined with a comma and a space. No selection
        // gives an empty string.
        for ( int id : selectedIds )
            values.add( optionsById.get( id ).getValue() );

        String text = TextUtils.join( ", ", values );
        selectedValuesText.setText( text );
    }

    public List<String> getSelectedOptionIds()
    {
        List<String> optionIds = new ArrayList<>();

        // Maps each stored check-box id back to its option's own id, in selectedIds order.
        for ( int id : selectedIds )
            optionIds.add( optionsById.get( id ).getId() );

        return optionIds;
    }

    @Override
    public void onClick( View v )
    {
        hideKeyboard();
        dialog.show();
        // The boxes are looked up after show, because the dialog builds its content views when it
        // is shown.
        for ( int id : selectedIds )
        {
            CheckBox checkBox = dialog.findViewById( id );
            if ( checkBox != null )
                checkBox.setChecked( true );
        }
    }

    @Override
    public boolean isAnswered()
    {
        // Answered as soon as at least one option is selected.
        return selectedIds.size() > 0;
    }
}
