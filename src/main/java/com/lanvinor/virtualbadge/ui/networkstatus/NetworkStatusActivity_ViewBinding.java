/*
 * Binds NetworkStatusActivity's toolbar, five status text views and sync button from the inflated
 * layout into the activity's fields. The sync button also gets a debouncing click listener that
 * calls onSyncClick, and that view is kept so unbind can remove the listener. unbind clears every
 * field and may be called only once.
 */
package com.lanvinor.virtualbadge.ui.networkstatus;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvinor.virtualbadge.R;

public final class NetworkStatusActivity_ViewBinding implements Unbinder {
  private NetworkStatusActivity target;

  private View syncButtonView;

  public NetworkStatusActivity_ViewBinding(final NetworkStatusActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view is not of the expected type.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.network_status_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mLastSynced = Utils.findRequiredViewAsType(source, R.id.network_status_text_last_synced, "field 'mLastSynced'", TextView.class);
    target.mNetworkStatus = Utils.findRequiredViewAsType(source, R.id.network_status_text_status, "field 'mNetworkStatus'", TextView.class);
    target.mPendingFormsCount = Utils.findRequiredViewAsType(source, R.id.network_status_text_pending_forms_count, "field 'mPendingFormsCount'", TextView.class);
    target.mPendingImagesCount = Utils.findRequiredViewAsType(source, R.id.network_status_text_pending_images_count, "field 'mPendingImagesCount'", TextView.class);
    target.mPendingSelfCheckinsCount = Utils.findRequiredViewAsType(source, R.id.network_status_text_pending_self_checkins_count, "field 'mPendingSelfCheckinsCount'", TextView.class);
    // Looked up first for the click method, then cast to a Button for mSyncNow, so both use the
    // same view.
    view = Utils.findRequiredView(source, R.id.network_status_button_sync, "method 'onSyncClick'");
    target.mSyncNow = Utils.castView(view, R.id.network_status_button_sync, "field 'mSyncNow'", Button.class);
    syncButtonView = view;
    // The debouncing listener ignores a click that comes too soon after another, so a quick double
    // tap starts one sync.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSyncClick();
      }
    });
  }

  @Override
  public void unbind() {
    NetworkStatusActivity target = this.target;
    // A second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mLastSynced = null;
    target.mNetworkStatus = null;
    target.mPendingFormsCount = null;
    target.mPendingImagesCount = null;
    target.mPendingSelfCheckinsCount = null;
    target.mSyncNow = null;

    // Removing the listener drops its reference to the activity from the button.
    syncButtonView.setOnClickListener(null);
    syncButtonView = null;
  }
}
