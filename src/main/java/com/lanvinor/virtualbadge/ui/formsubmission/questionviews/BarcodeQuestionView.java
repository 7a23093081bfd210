/*
 * Question view for a barcode answer. A scan button asks an outside listener to perform the scan,
 * and the result is shown once a caller passes it to setValue. The view never scans by itself; it
 * hands its question id to the listener so the caller knows which view should receive the scanned
 * text. isAnswered depends only on whether a non-null value has been set.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.Question;

@SuppressLint( "ViewConstructor" )
public class BarcodeQuestionView extends QuestionView
{
    public interface OnScanBarcodeClickListener
    {
        void onScanBarcodeClick( String questionId );
    }

    private final TextView valueText;
    /**
     * Null means unanswered. Any non-null string, even an empty one, counts as an answer.
     */
    private String value = null;
    private OnScanBarcodeClickListener scanListener;

    public BarcodeQuestionView(
        Context context,
        Question question,
        FormSubmission.Answer answer
    )
    {
        super( context, question );
        // Rejects any other question type before inflating, so a wrong type fails at construction
        // rather than when answers are read.
        if ( question.getType() != Question.Type.BARCODE )
            throw new IllegalArgumentException( "question must be BARCODE type" );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        LinearLayout contentView = getContentView();
        inflater.inflate( R.layout.question_view_barcode, contentView, true );

        Button scanButton = findViewById( R.id.question_view_barcode_button );
        scanButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // The keyboard is hidden even when no listener is set; without a listener, the tap
                // does nothing else.
                hideKeyboard();
                if ( scanListener != null )
                    scanListener.onScanBarcodeClick( getQuestionId() );
            }
        } );

        valueText = findViewById( R.id.question_view_text_value );

        // An existing answer pre-fills the value, so the question shows it and counts as answered,
        // unless that value is null.
        if ( answer != null )
            setValue( answer.getValue() );
    }

    public void setValue( String value )
    {
        this.value = value;
        valueText.setText( value );
    }

    @Override
    public boolean isAnswered()
    {
        return value != null;
    }

    public void setOnScanBarcodeClickListener( OnScanBarcodeClickListener scanListener )
    {
        this.scanListener = scanListener;
    }
}
