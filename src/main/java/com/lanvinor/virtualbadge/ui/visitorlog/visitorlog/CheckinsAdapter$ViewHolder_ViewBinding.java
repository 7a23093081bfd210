/*
 * Binds the row views of a check-in list holder. The constructor finds four views by id in the row
 * and stores them in the holder's fields. unbind clears those fields and the stored holder, so it
 * can run only once. A second call throws.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.visitorlog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public class CheckinsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CheckinsAdapter.ViewHolder target;

  public CheckinsAdapter$ViewHolder_ViewBinding(CheckinsAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type. The
    // quoted field name appears in that error.
    target.mName = Utils.findRequiredViewAsType(source, R.id.row_checkin_text_name, "field 'mName'", TextView.class);
    target.mCheckedInAt = Utils.findRequiredViewAsType(source, R.id.row_checkin_text_checked_in_at, "field 'mCheckedInAt'", TextView.class);
    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.row_checkin_image_photo, "field 'mPhoto'", ImageView.class);
    target.mBadgedUser = Utils.findRequiredViewAsType(source, R.id.row_checkin_image_badged_user, "field 'mBadgedUser'", ImageView.class);
  }

  @Override
  public void unbind() {
    CheckinsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later unbind finds null and throws.
    this.target = null;

    target.mName = null;
    target.mCheckedInAt = null;
    target.mPhoto = null;
    target.mBadgedUser = null;
  }
}
