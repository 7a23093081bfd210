/*
 * Binds the single text view of a form row to the holder's mName field and clears it on unbind,
 * which may be called only once.
 */
package com.lanvinor.virtualbadge.ui.forms;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public class FormsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private FormsAdapter.ViewHolder target;

    public FormsAdapter$ViewHolder_ViewBinding(FormsAdapter.ViewHolder target, View source) {
        this.target = target;

        // The row layout must contain this id as a TextView, or binding fails.
        target.mName = Utils.findRequiredViewAsType(source, R.id.row_text_text_view, "field 'mName'", TextView.class);
    }

    @Override
    public void unbind() {
        FormsAdapter.ViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mName = null;
    }
}
