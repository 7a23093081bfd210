/*
 * Connects each view the badge fragment uses to its field: the constructor finds every view by id
 * inside the source view and assigns it, and unbind sets all those fields back to null. Some views
 * are reached twice, once through a single field and again through one of two lists, so the lists
 * hold the same objects as the single fields. The target reference is the only state; unbind
 * clears it, which makes a second unbind throw.
 */
package com.lanvinor.virtualbadge.ui.badge;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public final class BadgeFragment_ViewBinding implements Unbinder {
    private BadgeFragment target;

    /**
     * source must be the inflated layout of the fragment; every lookup is required, so a layout
     * lacking any of these ids makes construction fail rather than leave a field null.
     */
    public BadgeFragment_ViewBinding(BadgeFragment target, View source) {
        this.target = target;

        // Each findRequiredViewAsType call checks the found view against the given class, so
        // changing a view's type in the layout means changing the field type here too; the quoted
        // string only labels the field in the error message.
        target.mBadgeTypeNameText = Utils.findRequiredViewAsType(source, R.id.text_badge_type_name, "field 'mBadgeTypeNameText'", TextView.class);
        target.mExpiresAtTopRightText = Utils.findRequiredViewAsType(source, R.id.text_expires_at_top_right, "field 'mExpiresAtTopRightText'", TextView.class);
        target.mBadgePhotoImage = Utils.findRequiredViewAsType(source, R.id.image_badge_photo, "field 'mBadgePhotoImage'", ImageView.class);
        target.mQrCodePhotoImage = Utils.findRequiredViewAsType(source, R.id.image_qr_code_photo, "field 'mQrCodePhotoImage'", ImageView.class);
        target.mUserFirstNameText = Utils.findRequiredViewAsType(source, R.id.text_user_first_name, "field 'mUserFirstNameText'", TextView.class);
        target.mUserLastNameText = Utils.findRequiredViewAsType(source, R.id.text_user_last_name, "field 'mUserLastNameText'", TextView.class);
        target.mBadgeNumber = Utils.findRequiredViewAsType(source, R.id.text_number, "field 'mBadgeNumber'", TextView.class);
        target.mOrganizationLogoImage = Utils.findRequiredViewAsType(source, R.id.image_organization_logo, "field 'mOrganizationLogoImage'", ImageView.class);
        target.mBadgeTypeLogoImage = Utils.findRequiredViewAsType(source, R.id.image_badge_type_logo, "field 'mBadgeTypeLogoImage'", ImageView.class);
        target.mOrganizationNameText = Utils.findRequiredViewAsType(source, R.id.text_organization_name, "field 'mOrganizationNameText'", TextView.class);
        target.mExpiresAtText = Utils.findRequiredViewAsType(source, R.id.text_expires_at, "field 'mExpiresAtText'", TextView.class);
        target.mStatusOverlayScrollView = Utils.findRequiredViewAsType(source, R.id.layout_status_overlay, "field 'mStatusOverlayScrollView'", ScrollView.class);
        target.mStatusOverlayTitle = Utils.findRequiredViewAsType(source, R.id.badge_status_overlay_title, "field 'mStatusOverlayTitle'", TextView.class);
        target.mStatusOverlayBody = Utils.findRequiredViewAsType(source, R.id.badge_status_overlay_body, "field 'mStatusOverlayBody'", TextView.class);
        // This same reject-reason view is bound again as the second element of mRejectReasonViews
        // below.
        target.mStatusOverlayRejectReason = Utils.findRequiredViewAsType(source, R.id.badge_status_overlay_text_reject_reason, "field 'mStatusOverlayRejectReason'", TextView.class);
        target.mAppIcon = Utils.findRequiredViewAsType(source, R.id.image_app_icon, "field 'mAppIcon'", ImageView.class);
        target.mPayNowButton = Utils.findRequiredViewAsType(source, R.id.pay_now_button, "field 'mPayNowButton'", Button.class);
        target.mCredentialsTextView = Utils.findRequiredViewAsType(source, R.id.text_label_credentials, "field 'mCredentialsTextView'", TextView.class);
        target.mCheckedInTextView = Utils.findRequiredViewAsType(source, R.id.text_checked_in, "field 'mCheckedInTextView'", TextView.class);
        target.mReapplyTextView = Utils.findRequiredViewAsType(source, R.id.badge_status_overlay_text_reapply_text, "field 'mReapplyTextView'", TextView.class);
        // listFilteringNull turns the array into a list without null entries; because both lookups
        // are required, the list here always has two items, the reject label first and then the
        // reject text.
        target.mRejectReasonViews = Utils.listFilteringNull(new TextView[]{Utils.findRequiredViewAsType(source, R.id.badge_status_overlay_text_label_reject_reason, "field 'mRejectReasonViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.badge_status_overlay_text_reject_reason, "field 'mRejectReasonViews'", TextView.class)});
        // Collects the seven text views already bound to single fields above, in this order: type
        // name, top-right expiry, first name, last name, number, organization name, expiry; code
        // that iterates mTextViews touches the same objects as the named fields.
        target.mTextViews = Utils.listFilteringNull(new TextView[]{Utils.findRequiredViewAsType(source, R.id.text_badge_type_name, "field 'mTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_expires_at_top_right, "field 'mTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_user_first_name, "field 'mTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_user_last_name, "field 'mTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_number, "field 'mTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_organization_name, "field 'mTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_expires_at, "field 'mTextViews'", TextView.class)});
    }

    @Override
    public void unbind() {
        // Copying to a local before clearing this.target lets the fields still be nulled after the
        // reference is dropped.
        BadgeFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the reference first means any later unbind hits the null check above and
        // throws.
        this.target = null;

        target.mBadgeTypeNameText = null;
        target.mExpiresAtTopRightText = null;
        target.mBadgePhotoImage = null;
        target.mQrCodePhotoImage = null;
        target.mUserFirstNameText = null;
        target.mUserLastNameText = null;
        target.mBadgeNumber = null;
        target.mOrganizationLogoImage = null;
        target.mBadgeTypeLogoImage = null;
        target.mOrganizationNameText = null;
        target.mExpiresAtText = null;
        target.mStatusOverlayScrollView = null;
        target.mStatusOverlayTitle = null;
        target.mStatusOverlayBody = null;
        target.mStatusOverlayRejectReason = null;
        target.mAppIcon = null;
        target.mPayNowButton = null;
        target.mCredentialsTextView = null;
        target.mCheckedInTextView = null;
        target.mReapplyTextView = null;
        // The lists are dropped as whole references; their contents are not cleared.
        target.mRejectReasonViews = null;
        target.mTextViews = null;
    }
}
