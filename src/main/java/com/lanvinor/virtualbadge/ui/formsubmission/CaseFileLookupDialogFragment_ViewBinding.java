/*
 * Finds the dialog fragment's toolbar, progress bar and recycler view in the inflated layout and
 * stores them in its fields; unbind nulls those fields again. findRequiredViewAsType fails if an
 * id is missing or the view has another type, so the layout and these fields must stay in step.
 */
package com.lanvinor.virtualbadge.ui.formsubmission;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public class CaseFileLookupDialogFragment_ViewBinding implements Unbinder {
  private CaseFileLookupDialogFragment target;

  public CaseFileLookupDialogFragment_ViewBinding(CaseFileLookupDialogFragment target,
      View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.case_file_lookup_dialog_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.case_file_lookup_dialog_progress, "field 'mProgress'", ProgressBar.class);
    target.mCaseFileRecycler = Utils.findRequiredViewAsType(source, R.id.case_file_lookup_dialog_recycler, "field 'mCaseFileRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CaseFileLookupDialogFragment target = this.target;
    // target marks whether the binding is live. A second unbind throws, because the first one
    // cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mProgress = null;
    target.mCaseFileRecycler = null;
  }
}
