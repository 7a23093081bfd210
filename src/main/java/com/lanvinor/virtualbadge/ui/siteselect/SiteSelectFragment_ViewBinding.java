/*
 * Binds SiteSelectFragment's swipe-refresh layout and site list from the fragment's view into its
 * fields. Each lookup throws if the id is missing or has the wrong type. unbind nulls both fields
 * and throws if called a second time.
 */
package com.lanvinor.virtualbadge.ui.siteselect;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvinor.virtualbadge.R;

public class SiteSelectFragment_ViewBinding implements Unbinder {
  private SiteSelectFragment target;

  public SiteSelectFragment_ViewBinding(SiteSelectFragment target, View source) {
    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.site_select_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mSiteRecycler = Utils.findRequiredViewAsType(source, R.id.site_select_recycler, "field 'mSiteRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SiteSelectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;
    target.mSiteRecycler = null;
  }
}
