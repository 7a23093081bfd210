/*
 * Adapts a list of case files to RecyclerView rows. Each row shows a name and, when both are
 * known, who last submitted a form and when. The adapter owns its own list, which replaceCaseFiles
 * refills before redrawing every row. onCreateViewHolder hands each holder the click listener, and
 * bind records the row's case file, so a tap reports the case file the row currently shows.
 */
package com.lanvinor.virtualbadge.ui.formsubmission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.CaseFile;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import app.badge.support.Preconditions;

class CaseFilesAdapter extends RecyclerView.Adapter<CaseFilesAdapter.ViewHolder>
{
    /**
     * Private copy of the shown items. replaceCaseFiles is the only writer and copies the caller's
     * elements in, so later changes to the caller's list don't reach the rows.
     */
    private final List<CaseFile> caseFiles = new ArrayList<>();
    private final OnCaseFileClickListener listener;

    interface OnCaseFileClickListener
    {
        void onCaseFileClick( CaseFile caseFile );
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The case file last passed to bind. It is null until the first bind, and a tap is ignored
         * while it is null.
         */
        private CaseFile caseFile;

        @BindView( R.id.row_case_file_name )
        TextView mCaseFileName;

        @BindView( R.id.row_case_file_last_form_info )
        TextView mLastFormInfo;

        public ViewHolder( View itemView, final OnCaseFileClickListener listener )
        {
            super( itemView );
            ButterKnife.bind( this, itemView );

            itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    if ( caseFile != null )
                        listener.onCaseFileClick( caseFile );
                }
            } );
        }

        void bind( CaseFile caseFile )
        {
            this.caseFile = Preconditions.checkNotNull( caseFile, "caseFile cannot be null" );
            mCaseFileName.setText( caseFile.getName() );
            DateTime lastFormSubmittedAt = caseFile.getLastFormSubmittedAt();
            String lastFormSubmittedBy = caseFile.getLastFormSubmittedBy();
            // The last-form line is filled only when both the submission time and the submitter are
            // present; otherwise it is cleared, as the row may have shown another case file.
            if ( lastFormSubmittedAt != null && lastFormSubmittedBy != null )
            {
                // The pattern gives the hour without a leading zero, the minutes and the AM/PM
                // marker, then the literal word on, the month and day without leading zeros, and a
                // four-digit year. The string resource receives this text and the submitter as its
                // two arguments.
                String dateTimeStr = org.joda.time.format.DateTimeFormat.forPattern( "h:mma 'on' M/d, yyyy" ).print( lastFormSubmittedAt );
                mLastFormInfo.setText( itemView.getContext().getString( R.string.row_case_file_last_form_info, dateTimeStr, lastFormSubmittedBy ) );
            }
            else
            {
                mLastFormInfo.setText( null );
            }
        }
    }

    CaseFilesAdapter( OnCaseFileClickListener listener )
    {
        this.listener = Preconditions.checkNotNull( listener, "listener cannot be null" );
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        // position indexes caseFiles directly, so getItemCount must match that list.
        // replaceCaseFiles keeps the two in step by notifying after each change.
        holder.bind( caseFiles.get( position ) );
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        // The parent is used only for layout params and the view is not attached, because
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.row_case_file, parent, false );
        return new ViewHolder( view, listener );
    }

    void replaceCaseFiles( List<CaseFile> caseFiles )
    {
        Preconditions.checkNotNull( caseFiles, "caseFiles cannot be null" );
        // Clearing before addAll replaces the content instead of appending to it. An empty list
        // leaves zero rows, and notifyDataSetChanged redraws every row because no finer change is
        // tracked.
        this.caseFiles.clear();
        this.caseFiles.addAll( caseFiles );
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return caseFiles.size();
    }

}
