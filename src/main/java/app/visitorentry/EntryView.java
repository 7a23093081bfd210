/*
 * Screen contract that the entry presenter drives: it supplies the form values and a photo file,
 * and shows loading, errors, success and the location.
 */
package app.visitorentry;

import java.io.File;

import org.joda.time.DateTime;

import base.BaseView;

public interface EntryView extends BaseView<EntryPresenter> {

    void setScannedRecord(String scannedRecord);

    void setPhotoVisible(boolean photoVisible);

    String getFirstName();
    String getLastName();
    String getPhone();
    String getOrganization();
    String getTitle();
    DateTime getBirthDate();
    String getNotes();
    String getVisitorBadgeId();
    /**
     * Must not return null, since the presenter calls exists() on the result without a check.
     */
    File getPhotoFile();

    /**
     * Gets null when the request failed without a server response body.
     */
    void showError(String errorMessage);
    void showSuccess();
    void closeScreen();
    void setSubmitEnabled(boolean submitEnabled);
    void setLoading(boolean loading);

    void resetForm();

    void showFirstNameError();
    void showLastNameError();

    void showLocation(double latitude, double longitude);
}
