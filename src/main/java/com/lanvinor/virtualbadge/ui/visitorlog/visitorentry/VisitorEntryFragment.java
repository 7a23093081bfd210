/*
 * Collects a visitor's details and a camera photo, then hands them to a presenter for check-in.
 * The presenter is started on resume and stopped on pause, and it reads the form back through the
 * getters. It drives the screen through calls such as setLoading, showError, showSuccess and
 * closeScreen. Photos always go to one file under the app's files directory. A shouldReloadPhoto
 * flag records that a photo was taken, so it can be shown again after the fragment is recreated.
 * The date of birth is kept as a DateTime, separate from its displayed text.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.visitorentry;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import app.badge.support.DelimitedRecord;
import app.badge.support.Preconditions;
import app.badge.support.ViewUtils;

import app.visitorentry.EntryPresenter;
import app.visitorentry.EntryView;

import com.lanvinor.virtualbadge.R;
import com.google.android.material.snackbar.Snackbar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;

import com.squareup.picasso.Picasso;

import base.BaseFragment;

import org.joda.time.DateTime;

/**
 * Form for entering a visitor. Badge data can be prefilled from a delimited record through
 * setScannedRecord, and a photo is taken into a fixed file. The presenter reads the fields back
 * through the getters.
 */
public class VisitorEntryFragment extends BaseFragment implements EntryView {

    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    public static final int REQUEST_TAKE_PHOTO = 300;
    /**
     * Passed to requestPermissions on the host activity, so any permission result goes to that
     * activity.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 400;
    /**
     * Bundle key under which shouldReloadPhoto is saved and restored.
     */
    private static final String STATE_KEY_SHOULD_RELOAD_PHOTO = "state_key_should_reload_photo";

    @BindView(R.id.visitor_entry_progress)
    ProgressBar mProgressBar;
    @BindView(R.id.visitor_entry_layout_photo)
    FrameLayout mPhotoLayout;
    @BindView(R.id.visitor_entry_image_photo)
    ImageView mVisitorPhoto;
    @BindView(R.id.visitor_entry_text_value_badge_number)
    TextView mBadgeNumber;
    @BindView(R.id.visitor_entry_text_value_gps_location)
    TextView mGpsLocation;
    @BindView(R.id.visitor_entry_input_first_name)
    EditText mFirstName;
    @BindView(R.id.visitor_entry_input_last_name)
    EditText mLastName;
    @BindView(R.id.visitor_entry_input_phone)
    EditText mPhone;
    @BindView(R.id.visitor_entry_input_organization)
    EditText mOrganization;
    @BindView(R.id.visitor_entry_input_title_role)
    EditText mTitle;
    @BindView(R.id.visitor_entry_input_date_of_birth)
    TextView mDateOfBirth;
    @BindView(R.id.visitor_entry_input_notes)
    EditText mNotes;
    @BindView(R.id.visitor_entry_button_checkin)
    Button mCheckinButton;

    private EntryPresenter presenter;
    /**
     * The value getBirthDate returns; the TextView holds only the formatted text.
     */
    private DateTime selectedDateOfBirth;
    /**
     * Badge code from the last valid scanned record, returned by getVisitorBadgeId.
     */
    private String badgeCode;
    private Snackbar snackbar;
    /**
     * Becomes true only after the camera returns RESULT_OK.
     */
    private boolean shouldReloadPhoto;

    public static VisitorEntryFragment newInstance() {
        return new VisitorEntryFragment();
    }
    @Override
    public void setPresenter(EntryPresenter presenter) {
        // Rejects null here, so onResume, onPause and the click handlers can call presenter
        // without checking it.
        this.presenter = Preconditions.checkNotNull(presenter, "presenter cannot be null");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_visitor_entry, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    /**
     * Restores the flag and, if it is set, reloads the photo from the file, because the image view
     * starts empty after recreation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            shouldReloadPhoto = savedInstanceState.getBoolean(STATE_KEY_SHOULD_RELOAD_PHOTO, false);
            if (shouldReloadPhoto) {
                loadPhoto();
            }
        }
    }

    /**
     * The path is fixed, so this loads whatever photo was written last. The image is resized to
     * the square size given by the dimension resource and center-cropped.
     */
    private void loadPhoto() {
        Picasso.with(getContext())
                .load(getPhotoFile())
                .resizeDimen(R.dimen.fragment_visitor_entry_photo_size, R.dimen.fragment_visitor_entry_photo_size)
                .centerCrop()
                .into(mVisitorPhoto);
    }

    /**
     * Retry calls checkin again with whatever the form holds now.
     */
    private void onRetryClick(View view) {
        presenter.checkin();
    }

    @Override
    public void setLoading(boolean active) {
        ViewUtils.setVisible(mProgressBar, active);
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        // ViewUtils changes both enabled state and alpha, so a disabled button also looks faded.
        ViewUtils.setEnabledAndAlpha(mCheckinButton, enabled);
    }

    @Override
    public void showError(String errorMessage) {
        // With a null message the snackbar falls back to the generic network-error string.
        if (errorMessage == null) {
            errorMessage = requireContext().getString(R.string.error_network);
        }
        // Indefinite duration: the snackbar stays until resetForm dismisses it or a newer one
        // replaces the field.
        snackbar = Snackbar.make(mProgressBar, errorMessage, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_retry, this::onRetryClick)
                .setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void setPhotoVisible(boolean visible) {
        ViewUtils.setVisible(mPhotoLayout, visible);
    }

    @OnClick(R.id.visitor_entry_button_photo)
    public void onPhotoClick() {

        File photoFile = getPhotoFile();

        int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // When the permission is denied, this tap only asks for it; the camera is not launched, so
        // the user has to tap again once it is granted.
        if (permission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        } else {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // If no installed app handles ACTION_IMAGE_CAPTURE, the tap does nothing.
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // The authority string must match the FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        "com.lanvinor.virtualbadge.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The flags let the camera app write the photo into the app's private file through
                // the content URI.
                takePictureIntent.setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public File getPhotoFile() {
        // Returns the same path on every call, so each new photo overwrites the last one. mkdirs
        // creates the "forms" directory if it is absent and does nothing if it already exists.
        File directory = new File(getContext().getFilesDir(), "forms");
        File photo = new File(directory,"visitor_photo" + ".jpg");
        photo.getParentFile().mkdirs();
        return photo;
    }

    @OnClick(R.id.visitor_entry_button_checkin)
    public void onCheckinClick() {
        presenter.checkin();
    }

    @OnClick(R.id.visitor_entry_input_date_of_birth)
    public void onDateOfBirthClick() {
        // The picker opens on 1 January 1990, with month 0 meaning January. For example, picking 5
        // March 1990 gives monthOfYear 2, so the date is built as 1990-03-05 and shown as
        // "03/05/1990".
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog,
                                   int year,
                                   int monthOfYear,
                                   int dayOfMonth) {
                        // Month is zero-based
                        selectedDateOfBirth = new DateTime(year , monthOfYear + 1, dayOfMonth, 0, 0, 0);
                        String formattedDate = org.joda.time.format.DateTimeFormat.forPattern("MM/dd/yyyy").print(selectedDateOfBirth);
                        mDateOfBirth.setText(formattedDate);
                    }
                }, 1990, 0, 1);
        // The year picker opens first, so a birth year far from the initial 1990 is reached in
        // fewer steps.
        dpd.showYearPickerFirst(true);

        dpd.show(getParentFragmentManager(), "DateOfBirthPickerDialog");
    }

    @OnLongClick(R.id.visitor_entry_input_date_of_birth)
    public boolean onDateOfBirthLongClick() {
        // Long press clears both the stored date and its text. Returning true consumes the event,
        // so the normal click that opens the picker does not also fire.
        selectedDateOfBirth = null;
        mDateOfBirth.setText(null);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag so onActivityCreated can reload the photo after recreation.
        outState.putBoolean(STATE_KEY_SHOULD_RELOAD_PHOTO, shouldReloadPhoto);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // A cancelled capture leaves the flag and any earlier photo as they were.
                if (resultCode == Activity.RESULT_OK) {
                    shouldReloadPhoto = true;
                    loadPhoto();
                }
                break;
            default:
                // Other request codes are passed to the base class unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void resetForm() {
        // Only dismisses the error snackbar; field contents are left as they are.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void closeScreen() {
        // Deletes the photo so its content does not carry over to the next visitor.
        getPhotoFile().delete();
    }

    @Override
    public void showFirstNameError() {
        mFirstName.setError(getString(R.string.visitor_entry_error_required_first_name));
    }

    @Override
    public void showLastNameError() {
        mLastName.setError(getString(R.string.visitor_entry_error_required_last_name));
    }


    /**
     * Null until setScannedRecord receives a valid record, and null again after
     * setScannedRecord(null) or a successful check-in.
     */
    @Override
    public String getVisitorBadgeId() {
        return badgeCode;
    }

    @Override
    public void showLocation(double latitude, double longitude) {
        // %s prints each double with Double.toString, so 40.5 and -73.25 give "40.5, -73.25".
        mGpsLocation.setText(String.format("%s, %s", latitude, longitude));
    }


    @Override
    public void showSuccess() {
        // Clears the badge code, the date of birth and every text field. The photo file and
        // shouldReloadPhoto are not touched here.
        badgeCode = null;
        mBadgeNumber.setText(null);
        mGpsLocation.setText(null);
        mFirstName.setText(null);
        mFirstName.setText(null);
        mLastName.setText(null);
        mPhone.setText(null);
        mOrganization.setText(null);
        mTitle.setText(null);
        selectedDateOfBirth = null;
        mDateOfBirth.setText(null);
        mNotes.setText(null);
    }


    @Override
    public String getFirstName() {
        // An empty field gives an empty string, not null, and the text is not trimmed.
        return mFirstName.getText().toString();
    }


    @Override
    public String getLastName() {
        return mLastName.getText().toString();
    }



    @Override
    public String getPhone() {
        return mPhone.getText().toString();
    }


    @Override
    public String getOrganization() {
        return mOrganization.getText().toString();
    }


    @Override
    public String getTitle() {
        return mTitle.getText().toString();
    }




    @Override
    public void setScannedRecord(String scannedRecord) {
        // A null record clears the badge code and badge number and leaves the other fields
        // unchanged.
        if (scannedRecord == null) {
            badgeCode = null;
            mBadgeNumber.setText(null);
            return;
        }

        DelimitedRecord record = new DelimitedRecord(scannedRecord);
        // An invalid record is ignored: the fields, and any badge code from an earlier scan, keep
        // their current values.
        if (!record.getValid()) {
            return;
        }

        // Record fields in order: the first is the badge code kept for getVisitorBadgeId, and the third
        // is the badge number shown. The fourth to sixth are first name, last name and phone; the
        // second is not used here.
        this.badgeCode = record.getBadgeId();
        mBadgeNumber.setText(record.getBadgeNumber());
        mFirstName.setText(record.getFirstName());
        mLastName.setText(record.getLastName());
        mPhone.setText(record.getPhone());
    }

    @Override
    public String getNotes() {
        return mNotes.getText().toString();
    }

    /**
     * Null when no date was picked, the date was cleared with a long press, or the last check-in
     * succeeded.
     */
    @Override
    public DateTime getBirthDate() {
        return selectedDateOfBirth;
    }

}
