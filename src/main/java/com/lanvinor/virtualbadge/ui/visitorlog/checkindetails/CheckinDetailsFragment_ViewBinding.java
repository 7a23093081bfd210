/*
 * Binding class for CheckinDetailsFragment in the form ButterKnife uses. The constructor finds
 * each view in source, writes it into the fragment's package-visible fields, and attaches click
 * listeners for the checkout and go-back buttons. It keeps those two button views so unbind can
 * detach the listeners. unbind then clears every field, and it can be called only once.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.checkindetails;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CheckinDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared in unbind; a null value marks the binding as already
   * released.
   */
  private CheckinDetailsFragment target;

  /**
   * Kept only so unbind can remove the click listener from the checkout button.
   */
  private View checkoutView;

  /**
   * The go-back button has no field on the fragment, so this is the only reference unbind can use
   * to detach its listener.
   */
  private View goBackView;

  public CheckinDetailsFragment_ViewBinding(final CheckinDetailsFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of another type fails here, when the binding is created, rather than
    // later in a setter. The quoted text names the field in that failure message.
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.checkin_details_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mBadgeNumber = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_badge_number, "field 'mBadgeNumber'", TextView.class);
    target.mNoBadgeNumber = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_no_badge, "field 'mNoBadgeNumber'", TextView.class);
    target.mVisitorName = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_visitor_name, "field 'mVisitorName'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_title, "field 'mTitle'", TextView.class);
    target.mOrganization = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_organization, "field 'mOrganization'", TextView.class);
    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.checkin_details_image_photo, "field 'mPhoto'", ImageView.class);
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_phone, "field 'mPhone'", TextView.class);
    target.mBirthDate = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_birth_date, "field 'mBirthDate'", TextView.class);
    target.mCheckedInAtDate = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_checked_in_at_date, "field 'mCheckedInAtDate'", TextView.class);
    target.mCheckedInAtTimeAgo = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_checked_in_at_time_ago, "field 'mCheckedInAtTimeAgo'", TextView.class);
    target.mLocation = Utils.findRequiredViewAsType(source, R.id.checkin_details_text_location, "field 'mLocation'", TextView.class);
    // Looked up once and used twice: as the mCheckoutButton field and as the target of the
    // onCheckoutClick listener.
    view = Utils.findRequiredView(source, R.id.checkin_details_button_checkout, "field 'mCheckoutButton' and method 'onCheckoutClick'");
    target.mCheckoutButton = Utils.castView(view, R.id.checkin_details_button_checkout, "field 'mCheckoutButton'", Button.class);
    checkoutView = view;
    // DebouncingOnClickListener ignores a second click that arrives before the first one has been
    // handled, so a double tap opens only one confirmation dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckoutClick();
      }
    });
    // Only the click handler needs this view, so it is not cast or stored on the fragment.
    view = Utils.findRequiredView(source, R.id.checkin_details_button_go_back, "method 'onGoBackClick'");
    goBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGoBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    CheckinDetailsFragment target = this.target;
    // A second unbind throws instead of failing silently, because target is nulled on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view fields drops the fragment's references to the destroyed view hierarchy.
    target.mProgressBar = null;
    target.mBadgeNumber = null;
    target.mNoBadgeNumber = null;
    target.mVisitorName = null;
    target.mTitle = null;
    target.mOrganization = null;
    target.mPhoto = null;
    target.mPhone = null;
    target.mBirthDate = null;
    target.mCheckedInAtDate = null;
    target.mCheckedInAtTimeAgo = null;
    target.mLocation = null;
    target.mCheckoutButton = null;

    // Detaching the listeners removes the views' references back to the fragment through the
    // anonymous classes.
    checkoutView.setOnClickListener(null);
    checkoutView = null;
    goBackView.setOnClickListener(null);
    goBackView = null;
  }
}
