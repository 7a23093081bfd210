/*
 * Connects the form submission screen's views to the activity. It finds each required view and
 * stores it in the activity's fields. It routes text changes in the case-file name box to the
 * activity's handler, and clicks on the lookup, clear, GPS refresh and submit buttons to theirs.
 * The views that got listeners are also kept here, because unbind must detach the listeners from
 * those same views after nulling the activity's fields. The constructor runs against the inflated
 * layout, and unbind may run only once after it.
 */
package com.lanvinor.virtualbadge.ui.formsubmission;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class FormSubmissionActivity_ViewBinding implements Unbinder {
  private FormSubmissionActivity target;

  /**
   * Views that hold a listener, kept so unbind can remove exactly what the constructor added. The
   * submit button has no activity field, so this is the only reference to it.
   */
  private View caseFileNameInputView;
  private TextWatcher caseFileNameWatcher;
  private View caseFileLookupButtonView;
  private View caseFileClearButtonView;
  private View refreshButtonView;
  private View submitButtonView;

  public FormSubmissionActivity_ViewBinding(FormSubmissionActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.form_submission_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mQuestionsLayout = Utils.findRequiredViewAsType(source, R.id.layout_questions, "field 'mQuestionsLayout'", LinearLayout.class);
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.form_submission_coordinator_layout, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    View view;
    // findRequiredView followed by castView yields the typed field and also keeps the untyped View
    // for the listener. The description names both the field and the handler, so a missing view
    // reports which binding failed.
    view = Utils.findRequiredView(source, R.id.form_submission_input_case_file_name, "field 'mCaseFileNameInput' and method 'onCaseFileNameInputTextChanged'");
    target.mCaseFileNameInput = Utils.castView(view, R.id.form_submission_input_case_file_name, "field 'mCaseFileNameInput'", EditText.class);
    caseFileNameInputView = view;
    // Only onTextChanged calls the activity, so onCaseFileNameInputTextChanged runs once per edit,
    // including text set in code with setText. The other two callbacks do nothing.
    caseFileNameWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onCaseFileNameInputTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(caseFileNameWatcher);
    target.mCaseFileButtonsLayout = Utils.findRequiredViewAsType(source, R.id.form_submission_layout_case_file_buttons, "field 'mCaseFileButtonsLayout'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.form_submission_button_case_file_lookup, "field 'mCaseFileLookupButton' and method 'onCaseFileLookupClick'");
    target.mCaseFileLookupButton = Utils.castView(view, R.id.form_submission_button_case_file_lookup, "field 'mCaseFileLookupButton'", Button.class);
    caseFileLookupButtonView = view;
    // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCaseFileLookupClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.form_submission_button_case_file_clear, "field 'mCaseFileClearButton' and method 'onCaseFileClearClick'");
    target.mCaseFileClearButton = Utils.castView(view, R.id.form_submission_button_case_file_clear, "field 'mCaseFileClearButton'", Button.class);
    caseFileClearButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCaseFileClearClick();
      }
    });
    target.mGpsText = Utils.findRequiredViewAsType(source, R.id.gps_location_display_text_gps, "field 'mGpsText'", TextView.class);
    target.mAccuracyText = Utils.findRequiredViewAsType(source, R.id.gps_location_display_text_accuracy, "field 'mAccuracyText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.gps_location_display_button_refresh, "field 'mRefreshButton' and method 'onGpsRefreshClick'");
    target.mRefreshButton = Utils.castView(view, R.id.gps_location_display_button_refresh, "field 'mRefreshButton'", ImageButton.class);
    refreshButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGpsRefreshClick();
      }
    });
    // Submit is bound by method only. The activity gets no field for it; only the click handler is
    // attached.
    view = Utils.findRequiredView(source, R.id.form_submission_button_submit, "method 'onSubmitClick'");
    submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubmitClick();
      }
    });
  }

  @Override
  public void unbind() {
    FormSubmissionActivity target = this.target;
    // A second unbind throws IllegalStateException here, before it can run on the already-nulled
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mQuestionsLayout = null;
    target.mCoordinatorLayout = null;
    target.mCaseFileNameInput = null;
    target.mCaseFileButtonsLayout = null;
    target.mCaseFileLookupButton = null;
    target.mCaseFileClearButton = null;
    target.mGpsText = null;
    target.mAccuracyText = null;
    target.mRefreshButton = null;

    ((TextView) caseFileNameInputView).removeTextChangedListener(caseFileNameWatcher);
    // Passing null removes the debounced listener that the constructor added.
    caseFileLookupButtonView.setOnClickListener(null);
    caseFileClearButtonView.setOnClickListener(null);
    refreshButtonView.setOnClickListener(null);
    submitButtonView.setOnClickListener(null);
    // The watcher and click listeners have just been removed from their views, so later edits and
    // taps no longer reach the released activity. Only after that are the references dropped.
    caseFileNameWatcher = null;
    caseFileNameInputView = null;
    caseFileLookupButtonView = null;
    caseFileClearButtonView = null;
    refreshButtonView = null;
    submitButtonView = null;
  }
}
