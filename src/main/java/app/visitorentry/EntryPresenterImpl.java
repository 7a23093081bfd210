/*
 * Drives the visitor check-in screen: start() fills the view from the scanned record and the last
 * known location. checkin() validates both names, then packs the form values, coordinates and an
 * optional photo into a multipart request to the visitor API. Results reach one of two handlers on
 * the Android main thread; each handler ends loading and re-enables submit. stop() cancels any
 * pending request.
 */
package app.visitorentry;

import android.location.Location;

import app.badge.support.Preconditions;

import app.network.ApiClient;
import app.network.ErrorBody;

import visitors.VisitorApi;

import dates.ServerDateTimeFormat;

import retrofit2.Converter;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;

import location.LocationController;

import org.joda.time.DateTime;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

public class EntryPresenterImpl implements EntryPresenter {

    private final EntryView view;
    private final LocationController locationController;
    private final VisitorApi checkinService;
    private final String badgeId;
    private final String siteId;
    private final String scannedRecord;
    /**
     * Holds each check-in request; stop() clears it, so a pending request's handlers no longer
     * reach the view.
     */
    private final CompositeDisposable subscriptions;
    private final Converter<ResponseBody, ErrorBody> errorConverter;

    public EntryPresenterImpl(EntryView visitorEntryView,
                              LocationController controller,
                              VisitorApi checkinService,
                              String badgeId,
                              String siteId,
                              String scannedRecord) {
        this.subscriptions = new CompositeDisposable();
        // Built once from the shared Retrofit client to turn non-2xx response bodies into
        // ErrorBody.
        this.errorConverter = ApiClient.getClient().responseBodyConverter(ErrorBody.class, new Annotation[0]);
        // Every argument except scannedRecord must be non-null; scannedRecord may be null.
        this.view = Preconditions.checkNotNull(visitorEntryView,
                "visitorEntryView cannot be null");
        this.locationController = Preconditions.checkNotNull(controller, "controller cannot be null");
        this.checkinService = Preconditions.checkNotNull(checkinService, "checkinService cannot be null");
        this.badgeId = Preconditions.checkNotNull(badgeId, "badgeId cannot be null");
        this.siteId = Preconditions.checkNotNull(siteId, "siteId cannot be null");
        // Hands this presenter to the view during construction.
        visitorEntryView.setPresenter(this);
        this.scannedRecord = scannedRecord;

    }

    private static RequestBody textBody(String data) {
        return RequestBody.create(MediaType.parse("text/plain"), data);
    }

    /**
     * Uses String.valueOf, so 51.5 is sent as the text 51.5.
     */
    private static RequestBody doubleBody(double data) {
        return textBody(String.valueOf(data));
    }

    private static RequestBody dateBody(DateTime data) {
        // happened_at and birth_date share the formatter from ServerDateTimeFormat.formatter().
        return textBody(data.toString(ServerDateTimeFormat.formatter()));
    }

    @Override
    public void start() {
        view.setScannedRecord(scannedRecord);
        // Only a null record (manual entry) shows the photo block; an empty string still hides it.
        view.setPhotoVisible(scannedRecord == null);
        // With no stored fix nothing is shown; checkin() leaves out the coordinates in the same
        // case.
        Location location = locationController.getLastLocation();
        if (location != null) {
            view.showLocation(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void checkin() {
        // Both names are checked before returning, so an empty first name and a null last name
        // show both errors at once and send nothing.
        boolean isDataValid = true;
        String firstName = view.getFirstName();
        String lastName = view.getLastName();
        if (firstName == null || firstName.equals("")) {
            view.showFirstNameError();
            isDataValid = false;
        }
        if (lastName == null || lastName.equals("")) {
            view.showLastNameError();
            isDataValid = false;
        }
        if (!isDataValid) {
            return;
        }
        // Taken at submit time, once validation passes, and sent as happened_at.
        DateTime happenedAt = new DateTime();
        String phoneNumber = view.getPhone();
        String organization = view.getOrganization();
        String title = view.getTitle();
        DateTime birthDate = view.getBirthDate();
        String notes = view.getNotes();
        // The visitor's badge goes in the body as badge_id; the badgeId field (the host's badge) is
        // the first argument to checkin.
        String visitorBadgeId = view.getVisitorBadgeId();
        // Boxed so that null marks a missing fix; the two coordinates are added to the body
        // together or not at all.
        Double latitude = null;
        Double longitude = null;
        Location location = locationController.getLastLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        MultipartBody.Part photo = null;
        File photoFile = view.getPhotoFile();
        // getPhotoFile() must not return null; a path with no file behind it just sends no photo
        // part.
        if (photoFile.exists()) {
            RequestBody requestFile = RequestBody.create(
                MediaType.parse("image/*"),
                photoFile
            );
            photo = MultipartBody.Part.createFormData("photo", photoFile.getName(), requestFile);
        }

        // LinkedHashMap keeps the parts in insertion order: required fields first, then whichever
        // optional ones are present.
        LinkedHashMap<String, RequestBody> body = new LinkedHashMap<>();
        body.put("first_name", textBody(firstName));
        body.put("last_name", textBody(lastName));
        body.put("happened_at", dateBody(happenedAt));
        // Optional fields are skipped only when null; an empty string is still sent as an empty
        // part.
        if (phoneNumber != null) {
            body.put("phone", textBody(phoneNumber));
        }
        if (organization != null) {
            body.put("organization", textBody(organization));
        }
        if (title != null) {
            body.put("title", textBody(title));
        }
        if (birthDate != null) {
            body.put("birth_date", dateBody(birthDate));
        }
        if (notes != null) {
            body.put("notes", textBody(notes));
        }
        if (visitorBadgeId != null) {
            body.put("badge_id", textBody(visitorBadgeId));
        }
        if (latitude != null && longitude != null) {
            body.put("latitude", doubleBody(latitude));
            body.put("longitude", doubleBody(longitude));
        }

        // The returned disposable is kept in subscriptions so that stop() can cancel the request.
        subscriptions.add(checkinService.checkInVisitor(badgeId,
            siteId, body, photo)

            .doOnSubscribe(new Consumer<Disposable>() {
                @Override
                public void accept(Disposable disposable) throws Exception {
                    // Runs on subscription, before any result: the form is cleared at once, and
                    // both handlers below later end loading and re-enable submit.
                    view.resetForm();
                    view.setLoading(true);
                    view.setSubmitEnabled(false);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> handleCheckinResponse(response),
                error -> handleCheckinError(error)
            )
        );
    }

    /**
     * isSuccessful() means a 2xx status; any other status is read as a server-reported error. If
     * the error body cannot be converted, the thrown exception goes to handleCheckinError instead.
     */
    private void handleCheckinResponse(Response response) throws IOException {
        if (response.isSuccessful()) {
            // The location is cleared only after a success, so a failed attempt keeps it for a
            // retry.
            locationController.clearLocation();
            view.setLoading(false);
            view.setSubmitEnabled(true);
            view.showSuccess();
            view.closeScreen();
        } else {
            ErrorBody errorBody = errorConverter.convert(response.errorBody());

            String errorMessage = errorBody.getMessage();
            view.showError(errorMessage);
            view.setLoading(false);
            view.setSubmitEnabled(true);
        }
    }

    private void handleCheckinError(Throwable t) {
        t.printStackTrace();
        // A failure with no HTTP response has no server message, so null is passed.
        view.showError(null);
        view.setLoading(false);
        view.setSubmitEnabled(true);
    }

    @Override
    public void stop() {
        // clear() rather than dispose() leaves the container usable for later check-ins.
        subscriptions.clear();
    }

}
