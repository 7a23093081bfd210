/*
 * Connects the views the activity needs to the activity: it looks up its toolbar and fab menu by
 * id and wires the two fab items to its click handlers. unbind clears all of these references so
 * they do not outlive the bound view.
 */
package com.lanvinor.virtualbadge.ui.visitorlog;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvinor.virtualbadge.R;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

public class VisitorLogActivity_ViewBinding implements Unbinder {
  private VisitorLogActivity target;

  private View manualEntryFabView;

  private View scanBadgeFabView;

  public VisitorLogActivity_ViewBinding(final VisitorLogActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups fail at once if an id is missing from the layout or has the wrong type.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.visitor_log_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mFabMenu = Utils.findRequiredViewAsType(source, R.id.visitor_log_fab_menu, "field 'mFabMenu'", FloatingActionsMenu.class);
    view = Utils.findRequiredView(source, R.id.visitor_log_fab_manual_entry, "method 'onManualEntryFabClick'");
    manualEntryFabView = view;
    // The debouncing listener ignores a second tap that arrives in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onManualEntryFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.visitor_log_fab_scan_badge, "method 'onScanBadgeFabClick'");
    scanBadgeFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScanBadgeFabClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VisitorLogActivity target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mFabMenu = null;

    // The listeners are removed so the views no longer hold references to the activity.
    manualEntryFabView.setOnClickListener(null);
    manualEntryFabView = null;
    scanBadgeFabView.setOnClickListener(null);
    scanBadgeFabView = null;
  }
}
