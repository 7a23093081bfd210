/*
 * Finds the toolbar, the swipe-refresh layout and the forms recycler in the given view and assigns
 * them to the activity; unbind clears them and throws if called again.
 */
package com.lanvinor.virtualbadge.ui.forms;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public class FormsActivity_ViewBinding implements Unbinder {
    private FormsActivity target;

    public FormsActivity_ViewBinding(FormsActivity target, View source) {
        this.target = target;

        // Each lookup is required and type-checked, so a missing id or a view of the wrong class
        // stops the constructor; the quoted text names the field in that error.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.forms_toolbar, "field 'mToolbar'", Toolbar.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.forms_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mFormsRecycler = Utils.findRequiredViewAsType(source, R.id.forms_recycler, "field 'mFormsRecycler'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        FormsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mToolbar = null;
        target.mSwipeRefreshLayout = null;
        target.mFormsRecycler = null;
    }
}
