/*
 * Hosts the visitor-log screens in one content container: site select, the site's visitor log,
 * check-in details and the visitor entry form. The activity is the navigator the presenters call
 * back into, and it builds a new presenter each time it shows a screen. It also keeps a current
 * device location from Google Play location services, which presenters and the scan flow read
 * through getLastLocation. Scanning a badge works in three steps. The camera permission comes
 * first, then the scanner activity with request code 200. onActivityResult only stores the text,
 * and onResume either opens the confirmation form or submits the check-in as a multipart request.
 */
package com.lanvinor.virtualbadge.ui.visitorlog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Checkin;
import com.lanvinor.virtualbadge.data.SessionManager;
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager;
import com.lanvinor.virtualbadge.data.Site;
import com.lanvinor.virtualbadge.data.repositories.SiteRepository;
import com.lanvinor.virtualbadge.ui.siteselect.SiteSelectFragment;
import com.lanvinor.virtualbadge.ui.visitorlog.checkindetails.CheckinDetailsFragment;
import com.lanvinor.virtualbadge.ui.visitorlog.visitorentry.VisitorEntryFragment;
import com.lanvinor.virtualbadge.ui.visitorlog.visitorlog.VisitorLogFragment;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.google.zxing.client.android.Intents;

import base.BaseActivity;

import checkin.CheckinDetailsPresenterImpl;

import checkins.CheckinApi;

import contracts.VisitorLogNavigator;

import app.visitorentry.EntryPresenterImpl;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.Map;

import logs.VisitorLogPresenterImpl;

import app.network.ApiClient;
import app.network.ErrorBody;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Converter;
import retrofit2.Response;

import siteselect.SiteSelectPresenter;
import siteselect.SiteSelectPresenter.Listener;

import app.badge.support.DelimitedRecord;
import app.badge.support.ErrorLogger;
import app.badge.support.FragmentHelper;
import app.badge.support.Preconditions;

import visitors.VisitorApi;

/**
 * The presenters use the activity as their navigator. It is also the Play services connection
 * callback, the fused location listener and the site-select listener.
 */
public class VisitorLogActivity extends BaseActivity implements VisitorLogNavigator,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        Listener
{

    /****** Member variables ******/
    private SessionManager sessionManager;
    @BindView(R.id.visitor_log_toolbar) Toolbar mToolbar;
    @BindView(R.id.visitor_log_fab_menu) FloatingActionsMenu mFabMenu;

    // Converter used to parse API error bodies so they can be shown to the user
    private final Converter<ResponseBody, ErrorBody> errorConverter = ApiClient.getClient().responseBodyConverter(ErrorBody.class, new Annotation[0]);

    /* Fragments */
    private SiteSelectFragment siteSelectFragment;
    private VisitorLogFragment visitorLogFragment;
    private CheckinDetailsFragment checkinDetailsFragment;
    private VisitorEntryFragment visitorEntryFragment;

    /* State */
    private boolean hasScanResult = false;
    private String scanResult = null; // Holds scan result until it can be processed in onResume.
    /**
     * The selected site, loaded from the session manager. It is null until a site is chosen, and
     * setCurrentSite keeps it in step with the session.
     */
    @Nullable private String siteId;
    @Nullable private String siteName;
    /**
     * Chooses in onResume whether a valid scan opens the confirmation form (true) or is submitted
     * at once (false).
     */
    private Boolean requireConfirmation;
    /**
     * The activity's own badge, taken from the "badge_id" extra that createIntent sets. It is
     * passed to every presenter and API call.
     */
    private String badgeId;

    /* APIs */
    private CheckinApi checkinApi;
    private VisitorApi visitorApi;

    /* Submit visitor feature */
    private io.reactivex.disposables.CompositeDisposable submitSubscription;

    /****** Location Services ******/
    private GoogleApiClient googleApiClient;
    /**
     * Built in onCreate: updates about every 10 s, no faster than every 5 s, at high accuracy.
     */
    private LocationRequest locationRequest;
    /**
     * The newest fix received. It may be null. It is written to the saved-instance bundle and
     * attached to scanned check-ins.
     */
    private Location lastLocation;
    /**
     * Set by startLocationUpdates so that onResume does not register the same listener a second
     * time.
     */
    private boolean requestingLocation;


    /****** Lifecycle methods ******/
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_visitor_log);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        setNavigationChoice(R.id.nav_visitor_log);

        // Verify required extras
        Bundle extras = getIntent().getExtras();
        // Returning right after finish skips the rest of onCreate, which needs badgeId and the
        // session.
        if (extras == null) {
            ErrorLogger.logWarning("VisitorLogActivity started without extras");
            finish();
            return;
        }
        // Badge Id is required
        badgeId = extras.getString("badge_id");
        if (badgeId == null) {
            ErrorLogger.logWarning("VisitorLogActivity started without badge id");
            finish();
            return;
        }

        // Set up fragments
        siteSelectFragment = (SiteSelectFragment)getSupportFragmentManager().findFragmentByTag("siteSelectFragment");
        // Fragments the fragment manager restored after recreation are found by tag and reused, so
        // presenters attach to the instances actually on screen.
        visitorLogFragment = (VisitorLogFragment)getSupportFragmentManager().findFragmentByTag("visitorLogFragment");
        visitorEntryFragment = (VisitorEntryFragment)getSupportFragmentManager().findFragmentByTag("visitorEntryFragment");
        if (siteSelectFragment == null) {
            siteSelectFragment = SiteSelectFragment.newInstance();
        }
        if (visitorLogFragment == null) {
            visitorLogFragment = VisitorLogFragment.newInstance();
        }
        // Check-in details is never looked up by tag, so a new instance is built each time the
        // activity is created.
        if (checkinDetailsFragment == null) {
            checkinDetailsFragment = CheckinDetailsFragment.newInstance();
        }
        if (visitorEntryFragment == null) {
            visitorEntryFragment = VisitorEntryFragment.newInstance();
        }

        // Set up session manager and APIs
        sessionManager = new SharedPrefsSessionManager(this);
        // Both API clients carry the stored authentication token.
        visitorApi = ApiClient.getClient(sessionManager.getAuthenticationToken()).create(VisitorApi.class);
        checkinApi = ApiClient.getClient(sessionManager.getAuthenticationToken()).create(CheckinApi.class);
        // The site choice is kept in the session, so a site picked earlier is still in effect
        // after the activity restarts.
        siteId = sessionManager.getCurrentSiteId();
        siteName = sessionManager.getCurrentSiteName();
        requireConfirmation = sessionManager.getCurrentSiteRequireConfirmation();

        // Set up shared presenter
        new SiteSelectPresenter(
                siteSelectFragment,
                VisitorLogActivity.this,
                SiteRepository.getInstance(VisitorLogActivity.this),
                badgeId
        );

        /******* Location services setup ********/
        if (googleApiClient == null) {
            // Only connection callbacks are registered. onStart connects and onStop disconnects.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Each key is checked before reading. onSaveInstanceState writes only "lastLocation", so
        // requestingLocation keeps its default unless some other code stores it.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains("lastLocation")) {
                lastLocation = savedInstanceState.getParcelable("lastLocation");
            }
            if (savedInstanceState.keySet().contains("requestingLocation")) {
                requestingLocation = savedInstanceState.getBoolean("requestingLocation");
            }
        }
        // The request is only built here. Updates start once the client connects and the
        // fine-location permission is granted.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        /******* Fragment Setup
         *  - Initialize presenters for the currently displayed fragment
         ******/
        Fragment currentlyDisplayed = getSupportFragmentManager().findFragmentById(R.id.visitor_log_content);
        // Nothing in the container means a fresh start rather than a recreation.
        if (currentlyDisplayed == null) {
            // Nothing is currently displayed, show the current site or the site select screen
            showCurrentSite();
        } else {
            // Init presenters for the currently displayed fragment
            if (currentlyDisplayed instanceof VisitorEntryFragment) {
                // The entry presenter is rebuilt with a null scanned body, so the restored form
                // gets no scan text from here.
                new EntryPresenterImpl(visitorEntryFragment, this, visitorApi, this.badgeId, siteId, null);
                hideFab();
            } else if (currentlyDisplayed instanceof CheckinDetailsFragment) {
                // No Checkin is kept across recreation, so a restored details screen falls back to
                // the current site (or to site select).
                showCurrentSite();
            } else if (currentlyDisplayed instanceof SiteSelectFragment) {
                // Nothing to restore, the site select presenter is initialized above
                hideFab();
            } else if (currentlyDisplayed instanceof VisitorLogFragment)  {
                // Reattaches a presenter to the restored log fragment, using the site read from
                // the session above.
                new VisitorLogPresenterImpl(
                        visitorLogFragment,
                        VisitorLogActivity.this,
                        visitorApi,
                        siteId,
                        siteName,
                        badgeId
                );
                showFab();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three conditions must hold. This also starts updates after a location grant, because
        // the permission result itself is not handled for request code 100.
        if (googleApiClient.isConnected() && !requestingLocation
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
        // onActivityResult runs before onResume, so the scan is handled here where fragment
        // transactions can run on a resumed activity.
        if (hasScanResult) {
            // The flag is cleared first so a later resume cannot process the same scan again.
            hasScanResult = false;
            if (validateScanResult(scanResult)) {
                // Valid scan result, submit it
                if (requireConfirmation) {
                    showManualEntry(scanResult);
                } else {
                    submitScannedVisitor();
                }
            }
            // This is cleared only after the branches above, because submitScannedVisitor reads
            // the field synchronously.
            scanResult = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (submitSubscription != null) {
            // Disposing stops any in-flight check-in from calling back into a destroyed activity.
            submitSubscription.dispose();
        }
    }
    /****** End lifecycle methods ******/


    /****** Location services ******/
    private void requestLastLocation() {
        // The fused provider may return null when it has no cached fix. In that case the previous
        // lastLocation is kept.
        Location location =
                LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            lastLocation = location;
        }
        // Continuous updates are started after the one-off read, whether or not a cached fix
        // existed.
        startLocationUpdates();
    }
    protected void startLocationUpdates() {
        requestingLocation = true;
        // The activity is the listener, so each fix lands in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }
    private void requestLocationPermission() {
        // Request code 100 has no case in onRequestPermissionsResult. A grant takes effect through
        // the check in onResume.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                100);
    }
    /**
     * A camera grant repeats the scan tap. A denial does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101:
                // An empty result array is logged as an error rather than treated as a denial.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        onScanBadgeFabClick();
                    }
                } else {
                    ErrorLogger.logError("Camera permissions returned empty grantResults.");
                }
                break;
            default:
                // Every other request code, including location (100), goes to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the last good location is kept.
        if (location != null) {
            lastLocation = location;
        }
    }
    @Override
    public Location getLastLocation() {
        // May return null before the first fix or after clearLocation.
        return lastLocation;
    }
    @Override
    public void clearLocation() {
        // Until the next fix arrives, check-ins are sent without coordinates.
        lastLocation = null;
    }
    @Override
    public String getCurrentSiteName() {
        return siteName;
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Called after googleApiClient.connect() in onStart succeeds. Without permission it only
        // requests it; with permission it reads the cached fix and starts updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            requestLastLocation(); // permission has been granted
        }
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Lifecycle methods will start updates when connection succeeds
    }


    /****** Implemented Views ******/
    @Override
    public void hideFab() {
        // The menu is collapsed first so its expanded items do not hang above the hidden button.
        // It then slides down by its own height plus the fab margin while fading to transparent.
        mFabMenu.collapse();
        mFabMenu.animate()
                .alpha(0)
                .setInterpolator(new androidx.interpolator.view.animation.FastOutLinearInInterpolator())
                .translationY(mFabMenu.getHeight() + getResources().getDimension(R.dimen.fab_margin));
    }
    @Override
    public void showFab() {
        // Reverses hideFab: fades back in and returns to the original position.
        mFabMenu.animate()
                .alpha(1)
                .setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator())
                .translationY(0);
    }

    /**
     * Determines if a site has been selected. If it has, it is immediately loaded,
     * otherwise the site select screen is displayed.
     */
    @Override
    public void showCurrentSite() {
        // Reads the session rather than the fields. Both id and name must be present to open the
        // log.
        String siteId = sessionManager.getCurrentSiteId();
        String siteName = sessionManager.getCurrentSiteName();
        if (siteId != null && siteName != null) {
            showVisitorLog(siteId, siteName);
        } else {
            showSiteSelect();
        }
    }

    public void showVisitorLog(@NonNull String siteId, @NonNull String siteName) {
        // Adds the fragment only when it is not already attached. The toolbar, fab and a new
        // presenter are set up on every call.
        if (!visitorLogFragment.isAdded()) {
            FragmentHelper.replaceFragmentWithAnimation(getSupportFragmentManager(), visitorLogFragment,
                    R.id.visitor_log_content, "visitorLogFragment",
                    FragmentHelper.SlideDirection.SLIDE_DIRECTION_LEFT);
        }
        mToolbar.setTitle(R.string.title_activity_visitor_log);
        showFab();
        new VisitorLogPresenterImpl(
                visitorLogFragment,
                VisitorLogActivity.this,
                visitorApi,
                siteId,
                siteName,
                badgeId
        );
    }

    @Override
    public void showSiteSelect() {
        // No presenter is built here. The one created in onCreate already drives
        // siteSelectFragment.
        if (!siteSelectFragment.isAdded()) {
            FragmentHelper.replaceFragmentWithAnimation(getSupportFragmentManager(), siteSelectFragment,
                    R.id.visitor_log_content, "siteSelectFragment",
                    FragmentHelper.SlideDirection.SLIDE_DIRECTION_LEFT);
        }
        mToolbar.setTitle(R.string.title_activity_visitor_log_site_select);
        hideFab();
    }

    @Override
    public void showCheckinDetails(Checkin checkin) {
        if (!checkinDetailsFragment.isAdded()) {
            FragmentHelper.replaceFragmentWithAnimation(getSupportFragmentManager(), checkinDetailsFragment,
                    R.id.visitor_log_content, "checkinDetailsFragment",
                    FragmentHelper.SlideDirection.SLIDE_DIRECTION_LEFT);
        }
        mToolbar.setTitle(R.string.title_activity_visitor_log_checkin_details);
        // A new presenter is built for each checkin shown, even when the details fragment is
        // already attached.
        new CheckinDetailsPresenterImpl(checkinDetailsFragment,
                VisitorLogActivity.this,
                checkin,
                checkinApi,
                siteId,
                badgeId);
        // Closes any soft keyboard the previous screen left open.
        hideKeyboard();
    }


    /****** helper methods  ******/
    private void showManualEntry(@Nullable String scannedBody) {
        // A null scannedBody gives a blank manual form; a non-null value is the scan text to
        // confirm. The presenter is built before the fragment is attached.
        hideFab();
        mToolbar.setTitle(R.string.title_activity_visitor_log_confirm_visitor_entry);
        new EntryPresenterImpl(visitorEntryFragment, this, visitorApi,
                badgeId, siteId, scannedBody);
        if (!visitorEntryFragment.isAdded()) {
            FragmentTransaction visitorEntryTransaction = getSupportFragmentManager().beginTransaction();
            visitorEntryTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            visitorEntryTransaction.replace(R.id.visitor_log_content, visitorEntryFragment, "visitorEntryFragment");
            // Unlike the other screens, this one goes on the back stack with a fade.
            visitorEntryTransaction.addToBackStack(null);
            visitorEntryTransaction.commit();
        }
    }
    /**
     * Request code 101 matches the case in onRequestPermissionsResult, so a grant retries the scan
     * tap.
     */
    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                101);
    }
    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    private Boolean validateScanResult(String scan) {
        // A DelimitedRecord that is not valid shows a snackbar that stays until dismissed, and
        // nothing is submitted.
        DelimitedRecord delimitedRecord = new DelimitedRecord(scan);
        if (!delimitedRecord.getValid()) {
            Snackbar.make(mToolbar, R.string.visitor_log_invalid_qr_code_scanned, Snackbar.LENGTH_INDEFINITE).show();
            return false;
        } else {
            return true;
        }
    }
    /**
     * A non-2xx response has its error body parsed with errorConverter and its message shown. An
     * IOException thrown here is passed by RxJava's lambda subscriber to onCheckinError.
     */
    private void onCheckinResult(Response<Void> response) throws IOException {
        if (response.isSuccessful()) {
            // Successful, navigate back to the current site.
            Toast.makeText(this, "Visitor was checked in!", Toast.LENGTH_SHORT).show();
            // Returns to the log of the current site, or to site select if none is stored.
            showCurrentSite();
        } else {
            // Failure, notify user
            ErrorBody apiError = errorConverter.convert(response.errorBody());
            Snackbar.make(mToolbar, apiError.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
        }
    }
    private void submitScannedVisitor() {
        // The scan is parsed again here. A null or invalid scan sends nothing and shows no
        // message.
        if (scanResult == null) return;
        DelimitedRecord delimitedRecord = new DelimitedRecord(scanResult);
        if (!delimitedRecord.getValid()) return;
        String firstName = delimitedRecord.getFirstName();
        String lastName = delimitedRecord.getLastName();
        // The check-in time is the device's current time at submission, not the time of the scan.
        DateTime happenedAt = new DateTime();
        String phone = delimitedRecord.getPhone();
        // The scanned visitor's badge; badgeId is the activity's own badge and is passed as its own
        // argument below.
        String visitorBadgeId = delimitedRecord.getBadgeId();
        Location lastLocation = getLastLocation();
        Double latitude = null;
        Double longitude = null;
        // Coordinates are sent only as a pair, and only when a fix exists.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        // Load visitor's photo if it exists
        MultipartBody.Part photo = null;
        File visitorPhotoDir = new File(getFilesDir(), "forms");
        // The photo path is <filesDir>/forms/visitor_photo.jpg. It is attached as the "photo" part
        // only if that file exists; otherwise photo stays null.
        File visitorPhoto = new File(visitorPhotoDir, "visitor_photo" + ".jpg");
        visitorPhoto.getParentFile().mkdirs(); // attempts to create pathways it if it doesn't exist
        if (visitorPhoto.exists()) {
            RequestBody photoRequestBody = RequestBody.create(MediaType.parse("image/*"), visitorPhoto);
            photo = MultipartBody.Part.createFormData("photo", visitorPhoto.getName(), photoRequestBody);
        }

        // A LinkedHashMap keeps the parts in insertion order. first_name, last_name and
        // happened_at are always added, and the rest only when present.
        Map<String, RequestBody> body = new LinkedHashMap<>();
        body.put("first_name", textBody(firstName));
        body.put("last_name", textBody(lastName));
        body.put("happened_at", timestampBody(happenedAt));
        if (phone != null) {
            body.put("phone", textBody(phone));
        }
        if (visitorBadgeId != null) {
            body.put("badge_id", textBody(visitorBadgeId));
        }
        if (latitude != null && longitude != null) {
            body.put("latitude", doubleBody(latitude));
            body.put("longitude", doubleBody(longitude));
        }

        // A new container is created for each submission. onDestroy disposes the most recent one.
        submitSubscription = new io.reactivex.disposables.CompositeDisposable();
        // The path uses the activity's badge and site. Results are observed on the main thread
        // because both handlers show a toast or snackbar.
        submitSubscription.add(visitorApi.checkInVisitor(this.badgeId, this.siteId, body, photo)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCheckinResult, this::onCheckinError));
    }
    private void onCheckinError(Throwable throwable) {
        // A toast, as the log's own load error may take the snackbar at the same moment.
        logError(throwable);
        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
    }
    private static void logError(Throwable throwable) {
        // Only prints the stack trace; nothing is sent to ErrorLogger.
        throwable.printStackTrace();
    }
    private void hideKeyboard() {
        // Hide the keyboard if a view has focus
        View view = this.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /****** end helper methods  ******/


    /****** fab menu item click handlers ******/
    @OnClick(R.id.visitor_log_fab_manual_entry)
    public void onManualEntryFabClick() {
        // A null body opens an empty form for typing a visitor by hand.
        showManualEntry(null);
    }

    @OnClick(R.id.visitor_log_fab_scan_badge)
    public void onScanBadgeFabClick() {
        // Without the camera permission this only asks for it. A grant calls this method again
        // from onRequestPermissionsResult.
        mFabMenu.collapse();
        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else {
            // Starts the scanner with scan history off. Request code 200 is the one
            // onActivityResult watches for.
            Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
            intent.setAction(Intents.Scan.ACTION);
            intent.putExtra("SAVE_HISTORY", false);
            startActivityForResult(intent, 200);
        }
    }
    /****** End fab menu item click handlers ******/


    /****** implemented SiteSelectView ******/
    @Override
    public void onSiteClick(Site site) {
        // The site is saved to the session and fields before the log opens, so later scans and
        // restarts use it.
        setCurrentSite(site.getId(), site.getName(), site.getRequireConfirmation());
        showVisitorLog(site.getId(), site.getName());
    }

    public void onSiteChangeRequested(){
    }
    /***** End implemented SiteSelectView *******/

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    protected void onStart() {
        // The client connects before super.onStart. onConnected then handles permission and
        // location.
        googleApiClient.connect();
        super.onStart();
    }
    @Override
    protected void onStop() {
        // Disconnecting the client as the activity stops ends its use of location services.
        googleApiClient.disconnect();
        super.onStop();
    }



    /****** Utility Methods ******/
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // lastLocation may be null. onCreate checks for the key before reading it back.
        outState.putParcelable("lastLocation", lastLocation);
    }

    /****** End Utility Methods ******/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scan text is only stored here. resultCode is not checked; a null intent leaves
        // hasScanResult false.
        if (requestCode == 200) {
            if (intent != null) {
                scanResult = intent.getStringExtra(Intents.Scan.RESULT);
                hasScanResult = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (!consumeBackPress()) {
            // The fragments are found by tag rather than through the fields, so the visibility
            // check uses the instances the fragment manager holds.
            VisitorEntryFragment visitorEntryFragment =
                    (VisitorEntryFragment) getSupportFragmentManager().findFragmentByTag("visitorEntryFragment");
            CheckinDetailsFragment checkinDetailsFragment =
                    (CheckinDetailsFragment) getSupportFragmentManager().findFragmentByTag("checkinDetailsFragment");
            // Back from entry or details, when that fragment's isVisible() check passes, returns to the
            // current site instead of leaving the activity.
            if ((visitorEntryFragment != null &&
                    visitorEntryFragment.isVisible())
                    || (checkinDetailsFragment != null &&
                    checkinDetailsFragment.isVisible())) {
                showCurrentSite();
                showFab();
            } else {
                // Any other screen is left through the base class's back handling.
                navigateBack();
            }
        }
    }

    /**
     * Only context is checked. A null badgeId makes onCreate log a warning and finish.
     */
    public static Intent createIntent(Context context, String badgeId) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Intent intent = new Intent(context, VisitorLogActivity.class);
        intent.putExtra("badge_id", badgeId);
        return intent;
    }


    public void setCurrentSite(String id, String name, Boolean requireConfirmation) {
        // The session is updated first, then the fields that later submissions read.
        sessionManager.setCurrentSite(id, name, requireConfirmation);
        siteId = id;
        siteName = name;
        this.requireConfirmation = requireConfirmation;
    }

    private static RequestBody timestampBody(DateTime timestamp) {
        // Formats with Joda's ISO pattern yyyy-MM-dd'T'HH:mm:ss.SSSZZ, including milliseconds and
        // the zone offset.
        return textBody(timestamp.toString(org.joda.time.format.ISODateTimeFormat.dateTime()));
    }

    private static RequestBody doubleBody(double value) {
        // Uses Java's double-to-text form. For example 51.5 becomes "51.5", but 0.0001 becomes
        // "1.0E-4".
        return textBody(String.valueOf(value));
    }

    private static RequestBody textBody(String text) {
        // Each form field is sent as a text/plain part.
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }
}
