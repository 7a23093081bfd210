/*
 * Lists the forms of one badge and opens a submission screen for the one the user taps. The badge
 * id comes from the launching intent built by createIntent; without it the activity finishes at
 * once. onCreate binds views, sets up the list and builds the presenter, which is stored only when
 * setPresenter is called; the presenter is subscribed on resume and unsubscribed on pause.
 * showForms, showError, setLoading and openFormSubmission are the calls through which results
 * reach the screen.
 */
package com.lanvinor.virtualbadge.ui.forms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Form;
import com.lanvinor.virtualbadge.data.repositories.FormRepository;
import com.lanvinor.virtualbadge.ui.formsubmission.FormSubmissionActivity;
import com.google.android.material.snackbar.Snackbar;

import forms.FormsPresenter;
import forms.FormsPresenterImpl;
import forms.FormsView;

import java.util.List;

import base.BaseActivity;

import app.badge.support.ErrorLogger;
import app.badge.support.Preconditions;

public class FormsActivity extends BaseActivity implements FormsView, FormsAdapter.OnFormClickListener {

    @BindView(R.id.forms_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.forms_swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.forms_recycler)
    RecyclerView mFormsRecycler;

    private FormsPresenter presenter;

    private FormsAdapter adapter;

    /**
     * Both arguments are checked for null. The badge id travels under the extra key that onCreate
     * reads back, so the two strings must stay identical.
     */
    public static Intent createIntent(Context context, String badgeId) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");
        Intent intent = new Intent(context, FormsActivity.class);
        intent.putExtra("com.lanvinor.virtualbadge.extras.forms.badge_id", badgeId);
        return intent;
    }

    @Override
    public void showForms(List<Form> forms) {
        Preconditions.checkNotNull(forms, "forms cannot be null");
        // Copies the list into the adapter and redraws every row; an empty list clears the screen.
        adapter.setForms(forms);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openFormSubmission(Form form, String badgeId) {
        // Passes the form's id, not the Form object, together with the badge id.
        startActivity(FormSubmissionActivity.createIntent(this, badgeId, form.getId()));
    }

    @Override
    public void showError() {
        // Shown for a long period with a Retry action that asks the presenter to load the forms
        // again.
        Snackbar.make(mFormsRecycler, "Error loading forms", Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.loadForms();
                    }
                })
                .setActionTextColor(Color.WHITE)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms);
        ButterKnife.bind(this);

        // An intent with no extras, or with extras lacking the badge id, logs a warning and closes
        // the activity. Returning right after finish keeps the rest of onCreate from running
        // without a badge.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            ErrorLogger.logWarning("FormsActivity started without extras");
            finish();
            return;
        }

        String badgeId = extras.getString("com.lanvinor.virtualbadge.extras.forms.badge_id");
        if (badgeId == null) {
            ErrorLogger.logWarning("FormsActivity started without badge id");
            finish();
            return;
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Pull-to-refresh is disabled, but the layout is kept so setLoading can still show its
        // spinner.
        mSwipeRefreshLayout.setEnabled(false);
        adapter = new FormsAdapter(FormsActivity.this);

        mFormsRecycler.setAdapter(adapter);
        mFormsRecycler.setLayoutManager(new LinearLayoutManager(FormsActivity.this));

        // The instance is not kept here; the presenter field is filled only through setPresenter,
        // and onResume and onPause assume it is set by then.
        new FormsPresenterImpl(this, badgeId, FormRepository.getInstance(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home item goes through the same back path as the navigation icon.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unsubscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.subscribe();
    }

    @Override
    public void onFormClick(Form form) {
        Preconditions.checkNotNull(form, "form cannot be null");
        presenter.openForm(form);
    }

    @Override
    public void setLoading(boolean loading) {
        mSwipeRefreshLayout.setRefreshing(loading);
    }

    @Override
    public void setPresenter(FormsPresenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter, "presenter cannot be null");
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
