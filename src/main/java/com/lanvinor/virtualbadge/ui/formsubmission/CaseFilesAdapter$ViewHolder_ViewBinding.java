/*
 * Fills a case-file row holder's name and last-form text fields from the row layout, and nulls
 * them on unbind. A missing id or a view of the wrong type makes the lookup fail at bind time.
 */
package com.lanvinor.virtualbadge.ui.formsubmission;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public class CaseFilesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CaseFilesAdapter.ViewHolder target;

  public CaseFilesAdapter$ViewHolder_ViewBinding(CaseFilesAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mCaseFileName = Utils.findRequiredViewAsType(source, R.id.row_case_file_name, "field 'mCaseFileName'", TextView.class);
    target.mLastFormInfo = Utils.findRequiredViewAsType(source, R.id.row_case_file_last_form_info, "field 'mLastFormInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    CaseFilesAdapter.ViewHolder target = this.target;
    // Unbinding twice throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaseFileName = null;
    target.mLastFormInfo = null;
  }
}
