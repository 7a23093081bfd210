/*
 * Finds the grid recycler and the swipe-refresh layout in the fragment's view and stores them in
 * its fields; unbind nulls both and can run only once, after which it throws.
 */
package com.lanvinor.virtualbadge.ui.changebadge;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public class ChangeBadgeFragment_ViewBinding implements Unbinder {
    private ChangeBadgeFragment target;

    public ChangeBadgeFragment_ViewBinding(ChangeBadgeFragment target, View source) {
        this.target = target;

        // Both lookups are required: a missing id or a view of another class makes the constructor
        // fail.
        target.mBadgesRecycler = Utils.findRequiredViewAsType(source, R.id.change_badge_recycler, "field 'mBadgesRecycler'", RecyclerView.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.change_badge_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
        ChangeBadgeFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mBadgesRecycler = null;
        target.mSwipeRefreshLayout = null;
    }
}
