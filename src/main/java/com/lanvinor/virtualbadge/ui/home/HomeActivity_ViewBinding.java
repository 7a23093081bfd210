/*
 * Binds HomeActivity's toolbar, floating action menu and six floating action buttons from the
 * inflated layout into the activity's fields. Each button also gets a debouncing click listener
 * that calls the matching activity handler. The button views are also kept here so unbind can
 * detach those listeners after clearing the activity's fields. The constructor must run once after
 * the layout exists, and unbind may be called only once.
 */
package com.lanvinor.virtualbadge.ui.home;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvinor.virtualbadge.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

public final class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private HomeActivity target;

  /**
   * Kept separately from the activity's fields so unbind can still reach each view to remove its
   * listener after those fields are nulled.
   */
  private View networkStatusFabView;

  private View formsFabView;

  private View assignmentsFabView;

  private View approveBadgesFabView;

  private View selfCheckinFabView;

  private View selfCheckoutFabView;

  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the
    // description string names the field in that failure's message.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.home_toolbar, "field 'mToolbar'", Toolbar.class);
    // Looked up once as a plain view, then cast for the field, so the same instance serves both
    // the field and the click handler.
    view = Utils.findRequiredView(source, R.id.home_fab_network_status, "field 'mNetworkStatusFab' and method 'onNetworkStatusFabClick'");
    target.mNetworkStatusFab = Utils.castView(view, R.id.home_fab_network_status, "field 'mNetworkStatusFab'", FloatingActionButton.class);
    networkStatusFabView = view;
    // The debouncing listener ignores a click that follows another too quickly, so a double tap
    // runs the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNetworkStatusFabClick();
      }
    });
    // The menu is bound as a field only and gets no click listener here.
    target.mFloatingActionsMenu = Utils.findRequiredViewAsType(source, R.id.home_fab_menu, "field 'mFloatingActionsMenu'", FloatingActionsMenu.class);
    view = Utils.findRequiredView(source, R.id.home_fab_forms, "field 'mFormsFab' and method 'onFormsFabClick'");
    target.mFormsFab = Utils.castView(view, R.id.home_fab_forms, "field 'mFormsFab'", FloatingActionButton.class);
    formsFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFormsFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_fab_assignments, "field 'mAssignmentsFab' and method 'onAssignmentsFabClick'");
    target.mAssignmentsFab = Utils.castView(view, R.id.home_fab_assignments, "field 'mAssignmentsFab'", FloatingActionButton.class);
    assignmentsFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAssignmentsFabClick();
      }
    });
    // Tapping this button calls onBadgeRequestFabClick.
    view = Utils.findRequiredView(source, R.id.home_fab_approve_badges, "field 'mApproveBadgesFab' and method 'onBadgeRequestFabClick'");
    target.mApproveBadgesFab = Utils.castView(view, R.id.home_fab_approve_badges, "field 'mApproveBadgesFab'", FloatingActionButton.class);
    approveBadgesFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBadgeRequestFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_fab_self_checkin, "field 'mSelfCheckinFab' and method 'onSelfCheckinClick'");
    target.mSelfCheckinFab = Utils.castView(view, R.id.home_fab_self_checkin, "field 'mSelfCheckinFab'", FloatingActionButton.class);
    selfCheckinFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelfCheckinClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_fab_self_checkout, "field 'mSelfCheckoutFab' and method 'onSelfCheckoutClick'");
    target.mSelfCheckoutFab = Utils.castView(view, R.id.home_fab_self_checkout, "field 'mSelfCheckoutFab'", FloatingActionButton.class);
    selfCheckoutFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelfCheckoutClick();
      }
    });
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Clearing the fields stops the activity from holding on to views from a layout it no longer
    // uses.
    target.mToolbar = null;
    target.mNetworkStatusFab = null;
    target.mFloatingActionsMenu = null;
    target.mFormsFab = null;
    target.mAssignmentsFab = null;
    target.mApproveBadgesFab = null;
    target.mSelfCheckinFab = null;
    target.mSelfCheckoutFab = null;

    // Each listener captures the activity, so removing it stops the button from keeping the
    // activity reachable.
    networkStatusFabView.setOnClickListener(null);
    networkStatusFabView = null;
    formsFabView.setOnClickListener(null);
    formsFabView = null;
    assignmentsFabView.setOnClickListener(null);
    assignmentsFabView = null;
    approveBadgesFabView.setOnClickListener(null);
    approveBadgesFabView = null;
    selfCheckinFabView.setOnClickListener(null);
    selfCheckinFabView = null;
    selfCheckoutFabView.setOnClickListener(null);
    selfCheckoutFabView = null;
  }
}
