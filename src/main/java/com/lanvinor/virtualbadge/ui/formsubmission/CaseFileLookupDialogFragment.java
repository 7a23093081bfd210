/*
 * Shows a list of case files in a dialog with no title bar, and reports the picked one, or a
 * toolbar back tap, to the hosting context. onAttach casts the host to the listener interface.
 * onCreateView binds the views and builds the adapter, whose row clicks are forwarded to that
 * listener. onDetach drops the listener again. Callers fill the list through setCaseFiles and
 * toggle the progress bar through setProgressVisible; both use the adapter or views created in
 * onCreateView, so they only work once the view exists.
 */
package com.lanvinor.virtualbadge.ui.formsubmission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.CaseFile;

import java.util.List;

import app.badge.support.Preconditions;
import app.badge.support.ViewUtils;

public class CaseFileLookupDialogFragment extends androidx.fragment.app.DialogFragment
{
    interface OnCaseFileLookupDialogInteractionListener
    {
        void onBackClick();
        void onCaseFileSelected( CaseFile caseFile );
    }

    private OnCaseFileLookupDialogInteractionListener listener;
    private CaseFilesAdapter adapter;

    @BindView( R.id.case_file_lookup_dialog_toolbar )
    Toolbar mToolbar;

    @BindView( R.id.case_file_lookup_dialog_progress )
    ProgressBar mProgress;

    @BindView( R.id.case_file_lookup_dialog_recycler )
    RecyclerView mCaseFileRecycler;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Dialog dialog = super.onCreateDialog( savedInstanceState );
        // Removes the dialog's own title bar before the content is set, because the layout carries
        // its own toolbar.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        return dialog;
    }

    /**
     * Call only after onCreateView has run, because the adapter is created there. The adapter copies the
     * list, and an empty list clears the rows.
     */
    public void setCaseFiles( List<CaseFile> caseFiles )
    {
        Preconditions.checkNotNull( caseFiles, "caseFiles cannot be null" );
        adapter.replaceCaseFiles( caseFiles );
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        try
        {
            // The host Context must implement the listener. A host that doesn't fails here, with a
            // message naming it, instead of on the first click.
            listener = (OnCaseFileLookupDialogInteractionListener) context;
        }
        catch ( ClassCastException e )
        {
            throw new ClassCastException( context.toString() + " must implement OnCaseFileLookupDialogInteractionListener" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View view = inflater.inflate( R.layout.fragment_case_file_lookup_dialog, container, false );
        ButterKnife.bind( this, view );

        // The navigation icon only forwards to onBackClick. Nothing here dismisses the dialog, so
        // closing it is left to the host.
        mToolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                listener.onBackClick();
            }
        } );

        mCaseFileRecycler.setLayoutManager( new LinearLayoutManager( getContext() ) );

        // Row taps arrive as CaseFile objects and are passed straight on to the host's
        // onCaseFileSelected.
        adapter = new CaseFilesAdapter( new CaseFilesAdapter.OnCaseFileClickListener() {
            @Override
            public void onCaseFileClick( CaseFile caseFile )
            {
                listener.onCaseFileSelected( caseFile );
            }
        } );

        mCaseFileRecycler.setAdapter( adapter );

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    /**
     * Takes no arguments, so no Bundle is set; the data arrives later through setCaseFiles.
     */
    public static CaseFileLookupDialogFragment newInstance()
    {
        return new CaseFileLookupDialogFragment();
    }

    /**
     * Needs mProgress, which is bound in onCreateView, so this must not be called before the view
     * exists.
     */
    public void setProgressVisible( boolean visible )
    {
        ViewUtils.setVisible( mProgress, visible );
    }
}
