/*
 * Shows the user's badges in a two-column grid and hands a tapped badge to the presenter. The
 * presenter is injected through setPresenter and must be set before the view is created, because
 * onViewCreated subscribes to it and onDestroyView unsubscribes. showBadges and showError are the
 * entry points for results, and the adapter reports taps back through onBadgeSelected.
 */
package com.lanvinor.virtualbadge.ui.changebadge;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import changebadge.ChangeBadgePresenter;
import changebadge.ChangeBadgeView;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Badge;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import base.BaseFragment;

import app.badge.support.Preconditions;

public class ChangeBadgeFragment extends BaseFragment implements ChangeBadgeView, BadgesAdapter.OnBadgeClickListener {

    @BindView(R.id.change_badge_recycler)
    RecyclerView mBadgesRecycler;
    @BindView(R.id.change_badge_swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    private ChangeBadgePresenter presenter;
    private BadgesAdapter adapter;

    public static ChangeBadgeFragment newInstance() {
        return new ChangeBadgeFragment();
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void setPresenter(ChangeBadgePresenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter, "presenter cannot be null");
    }

    @Override
    public void showBadges(List<Badge> badges) {
        // The first call builds the adapter around the given list; later calls replace the data
        // inside the existing adapter and notify it. setAdapter runs in both cases, which is what
        // attaches the adapter on the first call.
        if (adapter == null) {
            adapter = new BadgesAdapter(badges, this);
        } else {
            adapter.replaceBadges(badges);
            adapter.notifyDataSetChanged();
        }
        mBadgesRecycler.setAdapter(adapter);
    }

    @Override
    public void showError() {
        // Indefinite, so the message stays until the user acts; Retry asks the presenter to load
        // the badges again.
        Snackbar.make(mBadgesRecycler, R.string.change_badge_error_loading_badges, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.loadBadges();
                    }
                })
                .setActionTextColor(Color.WHITE)
                .show();
    }

    @Override
    public void onBadgeSelected(Badge badge) {
        Preconditions.checkNotNull(badge, "badge cannot be null");
        presenter.selectBadge(badge);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_change_badge, container, false);
        ButterKnife.bind(this, view);

        // Two columns per row. Swiping to refresh is disabled, so a reload is requested through
        // the retry action in showError instead.
        mBadgesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mSwipeRefreshLayout.setEnabled(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribing only after the views are bound ensures that results from the presenter find
        // mBadgesRecycler already set.
        presenter.subscribe();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes before super.onDestroyView, while the views still exist.
        presenter.unsubscribe();
        super.onDestroyView();
    }
}
