/*
 * Binds a site row holder's name text view from the row layout. The lookup throws if the view is
 * missing, and unbind clears the field and may run only once.
 */
package com.lanvinor.virtualbadge.ui.siteselect;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvinor.virtualbadge.R;

public class SitesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SitesAdapter.ViewHolder target;

  public SitesAdapter$ViewHolder_ViewBinding(SitesAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mName = Utils.findRequiredViewAsType(source, R.id.row_text_text_view, "field 'mName'", TextView.class);
  }

  @Override
  public void unbind() {
    SitesAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
  }
}
