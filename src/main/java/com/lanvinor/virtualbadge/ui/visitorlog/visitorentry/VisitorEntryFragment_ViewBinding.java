/*
 * Binding class for VisitorEntryFragment in the form ButterKnife uses. The constructor finds each
 * view in source, stores it in the fragment's fields, and attaches click handlers for the photo
 * and check-in buttons. The date-of-birth field gets both a click and a long-click handler. Views
 * that carry listeners are kept in fields so unbind can detach those listeners. unbind then nulls
 * everything, and it can be called only once.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.visitorentry;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VisitorEntryFragment_ViewBinding implements Unbinder {
  /**
   * A null value after unbind marks the binding as released.
   */
  private VisitorEntryFragment target;

  /**
   * Kept so unbind can remove both the click and the long-click listener from this view.
   */
  private View dateOfBirthView;

  private View checkinView;

  /**
   * The photo button has no field on the fragment; this reference exists only for removing its
   * listener.
   */
  private View photoView;

  public VisitorEntryFragment_ViewBinding(final VisitorEntryFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup fails at binding time if the id is missing or the view has the wrong type; the
    // quoted text names the field in that failure message.
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.visitor_entry_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mPhotoLayout = Utils.findRequiredViewAsType(source, R.id.visitor_entry_layout_photo, "field 'mPhotoLayout'", FrameLayout.class);
    target.mVisitorPhoto = Utils.findRequiredViewAsType(source, R.id.visitor_entry_image_photo, "field 'mVisitorPhoto'", ImageView.class);
    target.mBadgeNumber = Utils.findRequiredViewAsType(source, R.id.visitor_entry_text_value_badge_number, "field 'mBadgeNumber'", TextView.class);
    target.mGpsLocation = Utils.findRequiredViewAsType(source, R.id.visitor_entry_text_value_gps_location, "field 'mGpsLocation'", TextView.class);
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.visitor_entry_input_first_name, "field 'mFirstName'", EditText.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.visitor_entry_input_last_name, "field 'mLastName'", EditText.class);
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.visitor_entry_input_phone, "field 'mPhone'", EditText.class);
    target.mOrganization = Utils.findRequiredViewAsType(source, R.id.visitor_entry_input_organization, "field 'mOrganization'", EditText.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.visitor_entry_input_title_role, "field 'mTitle'", EditText.class);
    // The date of birth is a TextView that acts as a button: one view serves as the field and as
    // the target of both handlers.
    view = Utils.findRequiredView(source, R.id.visitor_entry_input_date_of_birth, "field 'mDateOfBirth', method 'onDateOfBirthClick', and method 'onDateOfBirthLongClick'");
    target.mDateOfBirth = Utils.castView(view, R.id.visitor_entry_input_date_of_birth, "field 'mDateOfBirth'", TextView.class);
    dateOfBirthView = view;
    // Debouncing ignores a repeat tap before the first one has been handled, so the date picker
    // dialog is not opened twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDateOfBirthClick();
      }
    });
    // The long-click listener is not debounced. Its boolean result passes through, so the
    // fragment's true consumes the press.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onDateOfBirthLongClick();
      }
    });
    target.mNotes = Utils.findRequiredViewAsType(source, R.id.visitor_entry_input_notes, "field 'mNotes'", EditText.class);
    view = Utils.findRequiredView(source, R.id.visitor_entry_button_checkin, "field 'mCheckinButton' and method 'onCheckinClick'");
    target.mCheckinButton = Utils.castView(view, R.id.visitor_entry_button_checkin, "field 'mCheckinButton'", Button.class);
    checkinView = view;
    // A double tap on check-in reaches onCheckinClick only once while the first click is still
    // being handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckinClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.visitor_entry_button_photo, "method 'onPhotoClick'");
    photoView = view;
    // Debounced like the other clicks, so one tap starts at most one permission request or camera
    // launch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPhotoClick();
      }
    });
  }

  @Override
  public void unbind() {
    VisitorEntryFragment target = this.target;
    // Calling unbind twice throws, because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mPhotoLayout = null;
    target.mVisitorPhoto = null;
    target.mBadgeNumber = null;
    target.mGpsLocation = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mPhone = null;
    target.mOrganization = null;
    target.mTitle = null;
    target.mDateOfBirth = null;
    target.mNotes = null;
    target.mCheckinButton = null;

    // Both listeners on the date-of-birth view are removed, since each keeps a reference to the
    // fragment.
    dateOfBirthView.setOnClickListener(null);
    dateOfBirthView.setOnLongClickListener(null);
    dateOfBirthView = null;
    checkinView.setOnClickListener(null);
    checkinView = null;
    // This is the last listener removal; afterwards no bound view points back to the fragment.
    photoView.setOnClickListener(null);
    photoView = null;
  }
}
