/*
 * Shows the list of sites in a RecyclerView with pull-to-refresh, acting as the passive view for
 * SiteSelectPresenter. The presenter pushes sites, the loading state and errors in through the
 * SiteSelectView methods. Refresh gestures and site taps go back to the presenter. The presenter
 * runs only while the fragment is resumed.
 */
package com.lanvinor.virtualbadge.ui.siteselect;

import static app.badge.support.Preconditions.checkNotNull;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Site;
import com.google.android.material.snackbar.Snackbar;

import siteselect.SiteSelectPresenter;
import siteselect.SiteSelectPresenter.SiteSelectView;

import java.util.List;

public class SiteSelectFragment extends BaseFragment
        implements SiteSelectView, SwipeRefreshLayout.OnRefreshListener, SitesAdapter.SiteClickListener {

    @BindView(R.id.site_select_recycler)
    RecyclerView mSiteRecycler;

    @BindView(R.id.site_select_swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Must be set via setPresenter before onResume, onRefresh or a site click run, since those call it
     * without a null check.
     */
    private SiteSelectPresenter presenter;
    private SitesAdapter adapter;

    public SiteSelectFragment() {
    }

    public static SiteSelectFragment newInstance() {
        return new SiteSelectFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without attaching, since the fragment system adds the returned view;
        // ButterKnife then fills the bound fields used below.
        final View view = inflater.inflate(R.layout.fragment_site_select, container, false);
        ButterKnife.bind(this, view);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The adapter exists only once onCreateView has run, so showSites depends on the view
        // having been created.
        adapter = new SitesAdapter(this);
        mSiteRecycler.setAdapter(adapter);
        mSiteRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started after the base class's handling. onPause stops it.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the start in onResume, so the presenter stops whenever the fragment leaves the
        // foreground.
        presenter.stop();
    }

    @Override
    public void setPresenter(SiteSelectPresenter presenter) {
        // A null presenter is rejected here instead of failing later in a lifecycle call.
        this.presenter = checkNotNull(presenter, "presenter cannot be null");
    }

    @Override
    public void showSites(List<Site> sites) {
        checkNotNull(sites, "sites cannot be null");
        // Replaces the whole list; a null list is rejected before the adapter is touched.
        adapter.setSites(sites);
    }

    @Override
    public void onRefresh() {
        // The refresh spinner shows until the presenter calls setLoading(false).
        presenter.refresh();
    }

    @Override
    public void showError() {
        // The indefinite snackbar stays until it is dismissed or replaced, and it has no retry
        // action.
        Snackbar.make(mSwipeRefreshLayout, "Error loading", Snackbar.LENGTH_INDEFINITE).show();
    }

    @Override
    public void setLoading(boolean isLoading) {
        mSwipeRefreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onSiteClick(Site site) {
        checkNotNull(site, "site cannot be null");
        // Taps are forwarded from the adapter's row holders; a null site is rejected before it
        // reaches the presenter.
        presenter.selectSite(site);
    }
}
