package com.lanvinor.virtualbadge.ui.visitorlog.checkindetails;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import i1.b_2;
import i1.d_2;

/**
 * Wires the views and click handlers of CheckinDetailsFragment. Views that carry listeners are
 * kept so unbind can detach them.
 */
public class CheckinDetailsFragment_ViewBinding implements Unbinder {
  private CheckinDetailsFragment target;

  private View checkoutView;

  private View goBackView;

  public CheckinDetailsFragment_ViewBinding(final CheckinDetailsFragment target, View source) {
    this.target = target;

    View view;
    target.mProgressBar = d_2.e(source, R.id.checkin_details_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mBadgeNumber = d_2.e(source, R.id.checkin_details_text_badge_number, "field 'mBadgeNumber'", TextView.class);
    target.mNoBadgeNumber = d_2.e(source, R.id.checkin_details_text_no_badge, "field 'mNoBadgeNumber'", TextView.class);
    target.mVisitorName = d_2.e(source, R.id.checkin_details_text_visitor_name, "field 'mVisitorName'", TextView.class);
    target.mTitle = d_2.e(source, R.id.checkin_details_text_title, "field 'mTitle'", TextView.class);
    target.mOrganization = d_2.e(source, R.id.checkin_details_text_organization, "field 'mOrganization'", TextView.class);
    target.mPhoto = d_2.e(source, R.id.checkin_details_image_photo, "field 'mPhoto'", ImageView.class);
    target.mPhone = d_2.e(source, R.id.checkin_details_text_phone, "field 'mPhone'", TextView.class);
    target.mBirthDate = d_2.e(source, R.id.checkin_details_text_birth_date, "field 'mBirthDate'", TextView.class);
    target.mCheckedInAtDate = d_2.e(source, R.id.checkin_details_text_checked_in_at_date, "field 'mCheckedInAtDate'", TextView.class);
    target.mCheckedInAtTimeAgo = d_2.e(source, R.id.checkin_details_text_checked_in_at_time_ago, "field 'mCheckedInAtTimeAgo'", TextView.class);
    target.mLocation = d_2.e(source, R.id.checkin_details_text_location, "field 'mLocation'", TextView.class);
    // The checkout button is both a field and a click target, so it is looked up once and reused
    // for both.
    view = d_2.d(source, R.id.checkin_details_button_checkout, "field 'mCheckoutButton' and method 'onCheckoutClick'");
    target.mCheckoutButton = d_2.b(view, R.id.checkin_details_button_checkout, "field 'mCheckoutButton'", Button.class);
    checkoutView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View v) {
        target.onCheckoutClick();
      }
    });
    // Go back has no field, only a click handler. goBackView is kept solely so unbind can clear
    // that handler.
    view = d_2.d(source, R.id.checkin_details_button_go_back, "method 'onGoBackClick'");
    goBackView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View v) {
        target.onGoBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Target is cleared first, so a second unbind throws instead of running twice.
    CheckinDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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

    // The anonymous listeners hold the fragment. Clearing them lets the fragment be released even
    // if the views outlive it.
    checkoutView.setOnClickListener(null);
    checkoutView = null;
    goBackView.setOnClickListener(null);
    goBackView = null;
  }
}
