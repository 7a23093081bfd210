/*
 * Binds the visitor log fragment's views and its change-site click. The constructor finds five
 * views by id and stores them in the fragment's fields. It then gives the change-site button a
 * listener that calls onChangeSiteClick. unbind clears the fields, removes that listener and drops
 * the fragment, so it can run only once; a second call throws.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.visitorlog;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VisitorLogFragment_ViewBinding implements Unbinder {
  private VisitorLogFragment target;

  /**
   * Kept only so unbind can remove the listener it set.
   */
  private View changeSiteView;

  public VisitorLogFragment_ViewBinding(final VisitorLogFragment target, View source) {
    this.target = target;

    target.mSiteName = Utils.findRequiredViewAsType(source, R.id.visitor_log_text_site_name, "field 'mSiteName'", TextView.class);
    target.mVisitorCount = Utils.findRequiredViewAsType(source, R.id.visitor_log_text_visitor_count, "field 'mVisitorCount'", TextView.class);
    target.mSearch = Utils.findRequiredViewAsType(source, R.id.visitor_log_search, "field 'mSearch'", SearchView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.visitor_log_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mCheckinsRecycler = Utils.findRequiredViewAsType(source, R.id.visitor_log_checkins_recycler, "field 'mCheckinsRecycler'", RecyclerView.class);
    // The button is not stored in the fragment. It is needed only to attach the click handler, and
    // the quoted method name appears in the error if the id is missing.
    View view = Utils.findRequiredView(source, R.id.visitor_log_button_change_site, "method 'onChangeSiteClick'");
    changeSiteView = view;
    // DebouncingOnClickListener ignores extra clicks that arrive in quick succession, so rapid
    // taps do not call changeSite more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChangeSiteClick();
      }
    });
  }

  @Override
  public void unbind() {
    VisitorLogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind throw instead of running twice.
    this.target = null;

    target.mSiteName = null;
    target.mVisitorCount = null;
    target.mSearch = null;
    target.mSwipeRefreshLayout = null;
    target.mCheckinsRecycler = null;

    // Removing the listener stops a click after unbind from reaching the fragment.
    changeSiteView.setOnClickListener(null);
    changeSiteView = null;
  }
}
