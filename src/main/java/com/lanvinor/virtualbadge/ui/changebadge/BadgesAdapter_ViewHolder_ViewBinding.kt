/*
 * Fills the four view fields of a BadgesAdapter.ViewHolder from a row view by id. Each lookup is
 * optional, so a row lacking one of the ids leaves that field null, and unbind releases nothing.
 */
package com.lanvinor.virtualbadge.ui.changebadge

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.Unbinder
import com.lanvinor.virtualbadge.R
import butterknife.internal.Utils

/**
 * All binding happens once in init; target is held but not read afterwards.
 */
class `BadgesAdapter$ViewHolder_ViewBinding`(private var target: BadgesAdapter.ViewHolder, view: View) : Unbinder {
    init {
        target.mLogoImage = Utils.findOptionalViewAsType(view, R.id.image_logo, "field 'mLogoImage'",
                ImageView::class.java)
        target.mOverlay = Utils.findOptionalViewAsType(view, R.id.text_image_overlay,
                "field 'mOverlay'", TextView::class.java)
        target.mBadgeTypeName = Utils.findOptionalViewAsType(view, R.id.text_name_row_1,
                "field 'mBadgeTypeName'", TextView::class.java)
        target.mOrganizationName = Utils.findOptionalViewAsType(view, R.id.text_name_row_2,
                "field 'mOrganizationName'", TextView::class.java)
    }

    override fun unbind() {
        // Nothing to release
    }
}
