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

    target.mSwipeRefreshLayout = Utils.e(source, R.id.site_select_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mSiteRecycler = Utils.e(source, R.id.site_select_recycler, "field 'mSiteRecycler'", RecyclerView.class);
  }
}
