/*
 * Base class for one form question. It inflates a shared layout holding the prompt, a required
 * marker and a content area, and subclasses inflate their own controls into that area through
 * getContentView. The question passed in is kept for its id and required flag, and each subclass
 * supplies isAnswered.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Question;

import app.badge.support.Preconditions;

public abstract class QuestionView extends LinearLayout
{
    private final Question question;
    private LinearLayout contentView;

    public QuestionView( Context context, Question question )
    {
        super( context );

        this.question = Preconditions.checkNotNull( question, "question cannot be null" );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // With attachToRoot true, inflate returns this view itself, so the hide-keyboard listener
        // covers the whole question. Subclasses that call setOnClickListener replace it.
        View view = inflater.inflate( R.layout.question_view_base, this, true );
        view.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v )
            {
                hideKeyboard();
            }
        } );

        setOrientation( VERTICAL );

        contentView = findViewById( R.id.question_view_content );

        TextView textPrompt = findViewById( R.id.question_view_text_prompt );
        textPrompt.setText( question.getText() );

        TextView textRequired = findViewById( R.id.question_view_text_required );
        // The required marker is either shown or removed from the layout entirely, so an optional
        // question leaves no gap.
        if ( question.isRequired() )
            textRequired.setVisibility( VISIBLE );
        else
            textRequired.setVisibility( GONE );
    }

    public void hideKeyboard()
    {
        InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        // Uses the content area's window token, so this has an effect only while the view is
        // attached to a window.
        methodManager.hideSoftInputFromWindow( getContentView().getWindowToken(), 0 );
    }

    public String getQuestionId()
    {
        return question.getId();
    }

    public final boolean isRequired()
    {
        return question.isRequired();
    }

    public abstract boolean isAnswered();

    protected final LinearLayout getContentView()
    {
        return contentView;
    }
}
