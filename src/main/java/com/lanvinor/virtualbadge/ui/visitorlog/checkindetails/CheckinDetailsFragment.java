/*
 * Shows one check-in record and lets the operator check the visitor out. The fragment is a passive
 * view: a presenter set through setPresenter is started in onResume and stopped in onPause, and it
 * pushes each value in through the setters. Views are looked up by the matching binding class when
 * onCreateView binds the layout. The checkout button asks for confirmation first, and a network
 * error offers a retry that calls presenter.checkout again. The last snackbar is kept in a field
 * so hideSnackbar can dismiss it later.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.checkindetails;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.badge.support.ViewUtils;

import com.lanvinor.virtualbadge.R;
import com.google.android.material.snackbar.Snackbar;

import com.squareup.picasso.Picasso;

import base.BaseFragment;

import checkin.CheckinPresenter;
import checkin.CheckinView;

public class CheckinDetailsFragment extends BaseFragment implements CheckinView {

    @BindView(R.id.checkin_details_progress)
    ProgressBar mProgressBar;

    @BindView(R.id.checkin_details_text_badge_number)
    TextView mBadgeNumber;

    @BindView(R.id.checkin_details_text_no_badge)
    TextView mNoBadgeNumber;

    @BindView(R.id.checkin_details_text_visitor_name)
    TextView mVisitorName;

    @BindView(R.id.checkin_details_text_title)
    TextView mTitle;

    @BindView(R.id.checkin_details_text_organization)
    TextView mOrganization;

    @BindView(R.id.checkin_details_image_photo)
    ImageView mPhoto;

    @BindView(R.id.checkin_details_text_phone)
    TextView mPhone;

    @BindView(R.id.checkin_details_text_birth_date)
    TextView mBirthDate;

    @BindView(R.id.checkin_details_text_checked_in_at_date)
    TextView mCheckedInAtDate;

    @BindView(R.id.checkin_details_text_checked_in_at_time_ago)
    TextView mCheckedInAtTimeAgo;

    @BindView(R.id.checkin_details_text_location)
    TextView mLocation;

    @BindView(R.id.checkin_details_button_checkout)
    Button mCheckoutButton;

    /**
     * Required by onResume, onPause and every click and retry handler.
     */
    private CheckinPresenter presenter;
    /**
     * Holds only the most recent error snackbar, and stays null until showNetworkError has run
     * once.
     */
    private com.google.android.material.snackbar.Snackbar snackbar;

    /**
     * No arguments are put into a Bundle, so all content must come from the presenter after the
     * fragment is shown.
     */
    public static CheckinDetailsFragment newInstance() {
        return new CheckinDetailsFragment();
    }

    /**
     * There is no null check here, so the presenter has to be set before onResume runs, because onResume calls
     * start on it.
     */
    @Override
    public void setPresenter(CheckinPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_checkin_details, container, false);
        // Fills every @BindView field from root; the setters below need this to have run, or the
        // view fields are still null.
        ButterKnife.bind(this, root);
        return root;
    }


    /**
     * Calls the base class before starting the presenter; onPause does the same before stopping it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume, not just the first, so the presenter is asked to start each
        // time the screen returns to the foreground.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void setLoading(boolean active) {
        // The progress bar is the only loading indicator; the other fields are not hidden while
        // data loads.
        ViewUtils.setVisible(mProgressBar, active);
    }

    @Override
    public void setLocation(String locationString) {
        mLocation.setText(locationString);
    }

    @Override
    public void setCheckedInAtTimeAgo(String text) {
        mCheckedInAtTimeAgo.setText(text);
    }

    @Override
    public void setCheckedInAtDate(String text) {
        mCheckedInAtDate.setText(text);
    }

    @Override
    public void disableCheckout() {
        // Checkout is enabled and disabled only through these two calls, so the button's state is
        // whatever the presenter last set.
        mCheckoutButton.setEnabled(false);
    }

    @Override
    public void enableCheckout() {
        mCheckoutButton.setEnabled(true);
    }


    @Override
    public void loadPhoto(String uri) {
        // The placeholder drawable is shown until Picasso finishes loading uri into mPhoto, and it
        // stays if the load fails.
        Picasso.with(getContext())
                .load(uri)
                .placeholder(R.drawable.badge_photo_placeholder)
                .into(mPhoto);
    }

    @Override
    public void setPhone(String text) {
        // Null and an empty string are treated the same: both show the "not provided" string
        // resource rather than a blank line.
        if (text == null || text.isEmpty()) {
            mPhone.setText(R.string.checkin_details_not_provided);
        } else {
            mPhone.setText(text);
        }
    }

    @Override
    public void setBirthDate(String text) {
        // Same rule as setPhone: null or "" shows the "not provided" text.
        if (text == null || text.isEmpty()) {
            mBirthDate.setText(R.string.checkin_details_not_provided);
        } else {
            mBirthDate.setText(text);
        }
    }

    @Override
    public void showNetworkError() {
        // The snackbar is attached to the progress bar's view tree and uses LENGTH_INDEFINITE, so
        // it stays on screen until dismissed, for example through hideSnackbar. Each call replaces
        // the field, so only the newest snackbar can be dismissed that way.
        snackbar = com.google.android.material.snackbar.Snackbar.make(mProgressBar, R.string.error_network, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry goes straight to checkout without the confirmation dialog that the
                        // checkout button shows.
                        presenter.checkout();
                    }
                })
                .setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void setTitle(String text) {
        mTitle.setText(text);
    }

    @Override
    public void setOrganization(String text) {
        mOrganization.setText(text);
    }

    @Override
    public void setVisitorName(String text) {
        mVisitorName.setText(text);
    }

    @Override
    public void setTitleVisible(boolean visible) {
        ViewUtils.setVisible(mTitle, visible);
    }

    @Override
    public void setOrganizationVisible(boolean visible) {
        ViewUtils.setVisible(mOrganization, visible);
    }

    @Override
    public void setBadgeNumberVisible(boolean visible) {
        // Hiding uses INVISIBLE, not GONE, so the badge number keeps its space in the layout and
        // the views around it do not shift.
        if (visible) {
            ViewUtils.setVisible(mBadgeNumber, true);
        } else {
            mBadgeNumber.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setNoBadgeNumberVisible(boolean visible) {
        // Hidden the same way as the badge number, with INVISIBLE, so the two labels can swap
        // without moving the layout.
        if (visible) {
            ViewUtils.setVisible(mNoBadgeNumber, true);
        } else {
            mNoBadgeNumber.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setBadgeNumber(String text) {
        // text is passed as the format argument of the string resource, so the label wording comes
        // from the resource and only the number comes from the presenter.
        mBadgeNumber.setText(getString(R.string.checkin_details_formatted_badge_number, text));
    }

    @Override
    public void hideSnackbar() {
        // The guard covers the case where no network error has been shown yet.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @OnClick(R.id.checkin_details_button_go_back)
    public void onGoBackClick() {
        presenter.goBack();
    }

    @OnClick(R.id.checkin_details_button_checkout)
    public void onCheckoutClick() {
        // checkout runs only from the positive button; the negative button has no listener, so it
        // only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.checkin_details_confirmation_dialog_title)
                .setMessage(R.string.checkin_details_confirmation_dialog_text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.checkout();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
