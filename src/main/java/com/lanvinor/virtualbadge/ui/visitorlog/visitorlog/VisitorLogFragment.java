/*
 * Screen that shows the visitor log of one site: the site name, the visitor count, a search box,
 * and a check-in list with pull to refresh. The presenter drives the screen through the
 * VisitorLogView methods. The fragment sends user actions back to it: refresh, retry, row click,
 * change site and search text. setPresenter must run before the fragment resumes, and onCreateView
 * must run before any show method, because both set fields those methods use without checks.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.visitorlog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Checkin;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import base.BaseFragment;

import contract.VisitorLogPresenter;
import contract.VisitorLogView;

import app.badge.support.Preconditions;

import io.reactivex.Observable;

public class VisitorLogFragment extends BaseFragment implements
        VisitorLogView,
        SwipeRefreshLayout.OnRefreshListener,
        CheckinsAdapter.ItemClickListener {

    @BindView(R.id.visitor_log_text_site_name)
    TextView mSiteName;
    @BindView(R.id.visitor_log_text_visitor_count)
    TextView mVisitorCount;
    @BindView(R.id.visitor_log_search)
    SearchView mSearch;
    @BindView(R.id.visitor_log_swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.visitor_log_checkins_recycler)
    RecyclerView mCheckinsRecycler;

    /**
     * Set only through setPresenter. onResume, onRefresh and the click handlers use it directly.
     */
    private VisitorLogPresenter presenter;
    private CheckinsAdapter adapter;
    /**
     * Stays null until the first load error, which is why hideLoadError checks it.
     */
    private Snackbar snackbar = null;

    public static VisitorLogFragment newInstance() {
        return new VisitorLogFragment();
    }

    @Override
    public void setPresenter(VisitorLogPresenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter, "presenter cannot be null");
    }

    @Override
    public void onRefresh() {
        presenter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_log, container, false);
        // Must run before any bound field is used. It fills those fields and wires the change-site
        // click.
        ButterKnife.bind(this, view);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The adapter exists only after onCreateView, so showCheckins must not be called earlier.
        adapter = new CheckinsAdapter(this);
        mCheckinsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mCheckinsRecycler.setAdapter(adapter);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Subscribes here and unsubscribes in onPause, so the two calls stay paired.
        presenter.subscribe();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with subscribe in onResume.
        presenter.unsubscribe();
    }

    @Override
    public void setRefreshing(boolean pullToRefresh) {
        mSwipeRefreshLayout.setRefreshing(pullToRefresh);
    }

    @Override
    public Observable<CharSequence> searchQueryChanges() {
        // A new stream is built from the bound search view on each call, so it needs onCreateView
        // to have run.
        return com.jakewharton.rxbinding2.widget.RxSearchView.queryTextChanges(mSearch);
    }

    @Override
    public void showSiteName(String siteName) {
        mSiteName.setText(siteName);
    }

    @Override
    public void showVisitorCount(int visitorCount) {
        // The number is turned into text first; setText with a bare int would look it up as a
        // string resource id.
        mVisitorCount.setText(String.valueOf(visitorCount));
    }

    @Override
    public void showCheckins(List<Checkin> checkins) {
        Preconditions.checkNotNull(checkins, "checkins cannot be null");
        adapter.updateCheckins(checkins);
    }

    @Override
    public void showLoadError() {
        // The indefinite length keeps the error up until it is dismissed. Each error replaces the
        // stored reference.
        snackbar = Snackbar.make(mSwipeRefreshLayout, "Error loading checkins", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_retry, this::onRetryClick)
                .setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void hideLoadError() {
        // hideLoadError can be called before any error was shown, when no snackbar exists yet.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * The snackbar's retry action, with the same effect as pulling to refresh.
     */
    private void onRetryClick(View view) {
        presenter.refresh();
    }

    @Override
    public void onItemClick(Checkin checkin) {
        presenter.onCheckinClick(checkin);
    }

    @Override
    public void clearSearch() {
        // Passing false empties the query without submitting it; the two lines after drop focus
        // and collapse the search view.
        mSearch.setQuery("", false);
        mSearch.clearFocus();
        mSearch.setIconified(true);
    }

    @OnClick(R.id.visitor_log_button_change_site)
    public void onChangeSiteClick() {
        presenter.changeSite();
    }
}
