/*
 * Runs the home screen. It swaps the badge, change-badge, payment and site-select fragments in one
 * container, drives the floating action buttons and handles location-based auto check-in. onCreate
 * binds views, opens the session, builds the receivers, location client and geofencing client, and
 * schedules heartbeat work; onResume registers the receivers and onPause unregisters them.
 * Presenters call back into the listener methods: onBadgeShown goes through tracking consent,
 * permissions, site loading and geofence registration, while addGeofences and removeGeofences keep
 * the session's stored geofence ids in step. The session flag askingPermission stops
 * showBadgeFragment while a permission prompt is open.
 */
package com.lanvinor.virtualbadge.ui.home

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Build.VERSION
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.afollestad.materialdialogs.MaterialDialog
import com.lanvinor.virtualbadge.BuildConfig
import com.lanvinor.virtualbadge.GeofenceBroadcastReceiver
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.SelfCheckin
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.Site
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.data.repositories.SiteRepository
import com.lanvinor.virtualbadge.sync.HeartbeatWorker
import com.lanvinor.virtualbadge.ui.accountinformation.AccountInfoActivity
import com.lanvinor.virtualbadge.ui.assignments.list.AssignmentsListActivity
import com.lanvinor.virtualbadge.ui.badge.BadgeFragment
import com.lanvinor.virtualbadge.ui.badgeapplication.BadgeApplicationActivity
import com.lanvinor.virtualbadge.ui.badgeapproval.BadgeApprovalActivity
import com.lanvinor.virtualbadge.ui.changebadge.ChangeBadgeFragment
import com.lanvinor.virtualbadge.ui.forms.FormsActivity
import com.lanvinor.virtualbadge.ui.networkstatus.NetworkStatusActivity
import com.lanvinor.virtualbadge.ui.siteselect.SiteSelectFragment
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import base.BaseActivity
import badge.ui.BadgeListener
import badge.ui.BadgePresenter
import changebadge.ChangeBadgeListener
import changebadge.ChangeBadgePresenter
import siteselect.SiteSelectPresenter
import payment.PaymentFragment
import app.badge.support.FragmentHelper
import app.badge.support.FragmentHelper.SlideDirection
import app.badge.support.ViewUtils
import extensions.setVisible
import tracking.TrackingApi
import app.network.ApiClient
import app.network.SuccessResponse
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

/**
 * Acts as the listener for the badge, change-badge and site-select presenters and for
 * GoogleApiClient connection and fused location callbacks, so most of the flow here starts in
 * those callbacks.
 */
class HomeActivity : BaseActivity(), ChangeBadgeListener, BadgeListener, SiteSelectPresenter.Listener,
    GoogleApiClient.ConnectionCallbacks, LocationListener {
    companion object {
        // tag for badge fragment
        private const val CURRENT_BADGE_TAG = "frag_tag_current_badge"

        // tag for badge payment fragment
        private const val BADGE_PAYMENT_TAG = "frag_tag_badge_payment"

        // tag for site selection fragment
        private const val SITE_SELECT_TAG = "frag_tag_site_select"

        /**
         * Both permission requests share this code; onRequestPermissionsResult never reads the
         * code and tells the requests apart only by the permissions array.
         */
        private const val PERMISSION_REQUEST_CODE = 100

        /**
         * The intent carries no extras; a badge id under the badge_id extra key is what onCreate
         * and onNewIntent read to preselect a badge.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, HomeActivity::class.java)
        }
    }

    /**
     * These views are bound by ButterKnife.bind in onCreate after setContentView; touching them
     * earlier throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.home_fab_approve_badges)
    lateinit var mApproveBadgesFab: FloatingActionButton
    @BindView(R.id.home_fab_assignments)
    lateinit var mAssignmentsFab: FloatingActionButton
    @BindView(R.id.home_fab_menu)
    lateinit var mFloatingActionsMenu: FloatingActionsMenu
    @BindView(R.id.home_fab_forms)
    lateinit var mFormsFab: FloatingActionButton
    @BindView(R.id.home_fab_network_status)
    lateinit var mNetworkStatusFab: FloatingActionButton
    @BindView(R.id.home_fab_self_checkin)
    lateinit var mSelfCheckinFab: FloatingActionButton
    @BindView(R.id.home_fab_self_checkout)
    lateinit var mSelfCheckoutFab: FloatingActionButton
    @BindView(R.id.home_toolbar)
    lateinit var mToolbar: Toolbar

    /**
     * Created in onCreate; almost every method dereferences it with !!, so none of them may run
     * before onCreate.
     */
    private var session: SessionManager? = null
    private var badgeFragment: BadgeFragment? = null
    private var paymentFragment: PaymentFragment? = null
    private var changeBadgeFragment: ChangeBadgeFragment? = null
    private var siteSelectFragment: SiteSelectFragment? = null
    private var badgeStatusReceiver: BroadcastReceiver? = null
    private var heartbeatReceiver: BroadcastReceiver? = null
    private var selfCheckinRepository: SelfCheckinRepository? = null
    /**
     * Set only through setCurrentSelfCheckin; onBadgeBound reads it to choose which of the
     * check-in and check-out buttons to hide.
     */
    private var hasSelfCheckin = false
    /**
     * Created together with badgeFragment in showBadgeFragment, disposed in showChangeBadge, and
     * used by onSelfCheckoutClick to confirm a check-out.
     */
    private var presenter: BadgePresenter? = null
    /**
     * Built once in onCreate; refreshLocation connects it and onResume disconnects it when
     * connected.
     */
    private var apiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null
    private var locationUpdatesActive = false
    /**
     * Filled by fetchLastLocation and onLocationChanged, and set back to null after each check-in
     * or check-out so a later record never reuses it; while null, records are saved without
     * coordinates.
     */
    private var lastLocation: Location? = null
    /**
     * Keeps the tracking consent dialog from being built twice in one activity instance when
     * onBadgeShown is re-entered.
     */
    private var trackingDialogShown = false
    private var siteRepository: SiteRepository? = null
    /**
     * True once geofences were added successfully; onBadgeShown skips the site fetch while it is
     * true, and onBadgeIdChanged and a failed fetch reset it.
     */
    private var sitesLoaded = false
    /**
     * Lets only one location-mode error dialog be open at a time; either of its buttons clears it.
     */
    private var geofenceErrorShown = false
    private var trackingApi: TrackingApi? = null
    /**
     * Consent dialogs are kept here so onDestroy can dismiss any still on screen.
     */
    private val dialogs: MutableList<Dialog> = ArrayList()

    /**
     * Holds the site subscription; unsubscribe clears it before each fetch, on a badge change and
     * in onDestroy.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Assigned in onCreate before the first removeGeofences call, which uses it.
     */
    lateinit var geofencingClient: GeofencingClient

    /**
     * The pending intent is built once per activity. The same intent and request code 0 make every
     * add refer to the one broadcast. Play services fills the transition into it, so it must be
     * mutable; FLAG_MUTABLE exists only from API 31 (S), hence the version check.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent.getBroadcast(this, 0, intent, flags)
    }

    /**
     * Example: stored ids ["SiteId-1","SiteId-5"], sites 1 (auto check-in, coordinates, radius)
     * and 2 (no radius). Site 2 is skipped, SiteId-1 is already stored so it is not rebuilt,
     * SiteId-5 is removed, the stored list becomes ["SiteId-1"], and nothing is added.
     */
    private fun addGeofences(badge: Badge, sites: List<Site>) {
        val geofencesToAdd: MutableList<Geofence> = ArrayList()
        // Ids of every eligible site, including ones already registered; it becomes the stored
        // list.
        val geofenceList: ArrayList<String> = ArrayList()

        for (site in sites) {
            // A site needs all four values to become a circle; a null autoCheckin counts as not
            // enabled.
            if (site.autoCheckin == true
                && site.latitude != null
                && site.longitude != null
                && site.radius != null) {

                // This format must match the stored ids, because removeGeofences and the skip
                // check below compare exact strings.
                val id = "SiteId-${site.id}"
                geofenceList.add(id)

                // An id that is stored and still eligible is assumed to be registered already, so
                // it is not sent again.
                if (session!!.geofenceList.contains(id)) {
                    Log.d("VB/Geofences", "Geofence already added: $id")
                    continue
                }

                Log.d("VB/Geofences", "Adding geofence: $id")
                geofencesToAdd.add(Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(
                        site.latitude,
                        site.longitude,
                        site.radius
                    )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build())
            }
        }

        // Must run before the stored list is overwritten, because removeGeofences reads the old
        // stored list to find ids absent from the new one.
        removeGeofences(geofenceList)
        // The list is stored before the add is confirmed; the failure listener below takes the
        // refused ids back out.
        session!!.geofenceList = geofenceList

        if (geofencesToAdd.size == 0) {
            Log.d("VB/Geofences", "All geofences already added!")
        } else {
            // With INITIAL_TRIGGER_ENTER, a device already inside a region gets an enter
            // transition as soon as it is registered.
            val request = GeofencingRequest.Builder().apply {
                setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                addGeofences(geofencesToAdd)
            }.build()

            // On success, sites are marked loaded, which stops onBadgeShown from fetching them
            // again, and a location refresh starts.
            geofencingClient.addGeofences(request, geofencePendingIntent).run {
                addOnSuccessListener {
                    Log.d("VB/Geofences", "Added geofences!")
                    sitesLoaded = true
                    refreshLocation()
                }
                addOnFailureListener {
                    Log.d("VB/Geofences", "Failed to add geofences!")
                    // The refused ids are not registered, so they leave the stored list and the
                    // next call adds them again.
                    session!!.geofenceList = ArrayList(session!!.geofenceList - geofencesToAdd.map { geofence -> geofence.requestId })

                    // Only the location-not-available status brings up a dialog; any other failure
                    // is only logged.
                    if ((it as ApiException).statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE && !geofenceErrorShown) {
                        geofenceErrorShown = true

                        AlertDialog.Builder(this@HomeActivity)
                            .setTitle("Location Settings Error")
                            .setMessage("This badge requires High Accuracy location mode. Please go to Settings->Location->Mode and tap on High Accuracy. Or go to Settings->Security & Location->Location->Advanced->Google Location Accuracy.")
                            .setCancelable(false)
                            .setPositiveButton("OK") { dialog, which ->
                                geofenceErrorShown = false
                                // OK retries the whole flow; sitesLoaded is still false, so the
                                // sites are fetched again.
                                onBadgeShown(badge)
                            }
                            .setNegativeButton("Cancel") { dialog, which ->
                                geofenceErrorShown = false
                                // Cancel drops the current badge and opens the badge picker.
                                session!!.currentBadgeId = null
                                showChangeBadge()
                            }
                            .show()
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchLastLocation() {
        // getLastLocation can return null when no fix is cached; lastLocation then keeps its old
        // value until the update requested next arrives.
        LocationServices.FusedLocationApi.getLastLocation(apiClient!!)?.let {
            lastLocation = it
        }

        startLocationUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        locationUpdatesActive = true

        // Because locationRequest has numUpdates = 1, each request delivers at most one fix to
        // onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(
            apiClient!!,
            locationRequest!!,
            this
        )
    }

    /**
     * Reached after refreshLocation calls connect; without fine location it asks for it and
     * returns, so no location is fetched until a later refreshLocation.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestFineLocationPermission()
            return
        }

        fetchLastLocation()
    }

    override fun onConnectionSuspended(cause: Int) {}

    override fun onLocationChanged(location: Location) {
        this.lastLocation = location
    }

    override fun onChangeBadgeRequested() {
        showChangeBadge()
    }

    /**
     * sitesLoaded is reset so the next onBadgeShown fetches sites for the new badge, and
     * unsubscribe drops site work still pending for the old badge.
     */
    override fun onBadgeIdChanged(badgeId: String) {
        // Written first so that showBadgeFragment and the presenter it builds use the new id.
        session!!.currentBadgeId = badgeId

        // mark as not loaded
        sitesLoaded = false

        // unsubscribe
        unsubscribe()

        // show the selected badge
        showBadgeFragment()

        // then fetch the latest data from API
        val progressDialog = MaterialDialog.Builder(this)
            .progress(true, 0)
            .content("Fetching badge data...")
            .cancelable(false)
            .build()

        // doOnSubscribe shows the progress dialog only once the load is actually subscribed.
        val single = BootstrapRepository.getInstance(this).loadBootstrap(badgeId).doOnSubscribe {
            progressDialog.show()
        }

        // The loaded value is not used here; both outcomes only close the progress dialog.
        single.subscribeBy(
            onError = {
                progressDialog.dismiss()
            },
            onSuccess = {
                progressDialog.dismiss()
            }
        )
    }

    /**
     * Reuses a PaymentFragment found by tag, otherwise makes one for this badge.
     */
    override fun payForBadge(badge: Badge) {
        paymentFragment = supportFragmentManager.findFragmentByTag(BADGE_PAYMENT_TAG) as? PaymentFragment
        paymentFragment = paymentFragment ?: PaymentFragment.newInstance(badge)

        // An empty container gets a tagged add; otherwise the current fragment is replaced with a
        // downward slide.
        if (supportFragmentManager.findFragmentById(R.id.content_home) == null) {
            FragmentHelper.addFragmentWithTag(
                supportFragmentManager,
                paymentFragment!!,
                R.id.content_home,
                BADGE_PAYMENT_TAG
            )
        } else {
            FragmentHelper.replaceFragmentWithSlide(
                supportFragmentManager,
                paymentFragment!!,
                R.id.content_home,
                SlideDirection.SLIDE_DIRECTION_DOWN
            )
        }
    }

    /**
     * Auto check-in flow: tracking consent, then OS location permissions, then site fetch, then
     * geofences. Each step either returns early or waits on a dialog or prompt and comes back
     * through onBadgeShown, so every step must tolerate being re-entered with the same badge.
     */
    override fun onBadgeShown(badge: Badge) {
        // A badge without auto check-in keeps no geofences: an empty keep list removes every
        // stored id, and the stored list is emptied.
        if (!badge.autoCheckin) {
            // clear out geofences
            removeGeofences(emptyList())

            // clear out geofence list
            session!!.geofenceList = ArrayList()

            return
        }

        // A missing entry is stored as false, so later reads find an explicit answer for this
        // badge.
        var allowed = session!!.acceptedTrackingPermission[badge.id]
        if (allowed == null) {
            allowed = false
            session!!.setAcceptedTrackingPermissionKeyValue(badge.id, false)
        }

        // The consent dialog appears only when consent is missing and it has not yet been shown by
        // this activity.
        if (!allowed && !trackingDialogShown) {
            trackingDialogShown = true
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.gps_permission_dialog_title)
                .setMessage(R.string.gps_permission_dialog_body)
                .setCancelable(false)
                .setNegativeButton(
                    R.string.gps_permission_dialog_negative
                ) { di: DialogInterface, which: Int ->
                    val authenticationToken = session!!.authenticationToken!!
                    trackingApi = ApiClient.getClient(authenticationToken)
                        .create(
                            TrackingApi::class.java
                        )

                    // Reports the refusal for this badge with a fixed reason string.
                    trackingApi!!.denyTracking(
                        badge.id,
                        "denied_tracking"
                    )
                        .enqueue(object : Callback<SuccessResponse?> {
                            override fun onResponse(
                                call: Call<SuccessResponse?>,
                                response: Response<SuccessResponse?>
                            ) {
                                // Retrofit calls onResponse for any HTTP reply, error codes
                                // included, so any reply saves the badge locally as rejected with
                                // this reason.
                                val rejectedBadge = badge.copy(
                                    status = "rejected",
                                    rejectReason = "Location tracking permission was not granted."
                                )
                                BadgeRepository.getInstance(applicationContext)
                                    .saveBadge(rejectedBadge)
                                di.dismiss()
                                dialogs.remove(di)
                            }

                            override fun onFailure(
                                call: Call<SuccessResponse?>,
                                t: Throwable
                            ) {
                                // On a network failure the stored consent stays false and the
                                // dialog is dropped from the tracked list.
                                session!!.setAcceptedTrackingPermissionKeyValue(
                                    badge.id,
                                    false
                                )
                                dialogs.remove(di)
                            }
                        })
                }
                .setPositiveButton(
                    R.string.gps_permission_dialog_positive
                ) { di, which ->
                    session!!.setAcceptedTrackingPermissionKeyValue(
                        badge.id,
                        true
                    )
                    // Consent is stored first, so re-entering onBadgeShown passes the consent
                    // check and moves on to permissions.
                    onBadgeShown(badge)
                    di.dismiss()
                }

            // show() returns the dialog, which is kept so onDestroy can dismiss it.
            dialogs.add(dialog.show())
        } else if (allowed && badge.isApproved) {

            // Example: on API 29 with fine location granted and background location denied, the
            // fold gives true && true, then true && false, so the result is false; below API 29
            // only fine location counts.
            val hasPermissions = when {
                VERSION.SDK_INT >= 29 -> {
                    arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
                }
                else -> {
                    arrayOf(ACCESS_FINE_LOCATION)
                }
            }.fold(true) { allGranted, permission ->
                allGranted && (ContextCompat.checkSelfPermission(this, permission) ==
                        PackageManager.PERMISSION_GRANTED)
            }

            if (badge.isApproved && !hasPermissions) {
                // The flag is set before the prompt, so showBadgeFragment does nothing until
                // onRequestPermissionsResult clears it.
                session!!.askingPermission = true
                requestLocationPermissions()

                return
            }
        }

        // Sites are fetched only for an approved, consented badge, and only until a successful
        // geofence add sets sitesLoaded.
        if (badge.isApproved && allowed && !sitesLoaded) {
            siteRepository = SiteRepository.getInstance(this)

            // Clearing the previous site subscription keeps two fetches from both calling
            // addGeofences.
            unsubscribe()

            // The disposable is added on subscribe so unsubscribe can cancel it; the fetch runs on
            // the io scheduler and results come back on the main thread, where addGeofences and
            // its dialogs run.
            val observable = siteRepository!!.getSites(badge.id)
                .doOnSubscribe { disposables += it }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            // Each emission runs addGeofences; emitting the same sites again does little, because
            // stored ids are skipped.
            observable.subscribeBy(
                onError = {
                    // the next onBadgeShown fetches the sites again
                    sitesLoaded = false
                },
                onNext = { sites ->
                    addGeofences(badge, sites)
                }
            )
        }
    }

    /**
     * A new fragment and presenter are made on every call.
     */
    fun showChangeBadge() {
        changeBadgeFragment = ChangeBadgeFragment.newInstance()
        ChangeBadgePresenter(
            changeBadgeFragment!!,
            BadgeRepository.getInstance(this),
            this
        )

        hideFloatingButtons()

        // unsubscribe
        if (presenter != null) {
            // Disposing the badge presenter stops its work for the badge being left.
            presenter!!.dispose()
        }

        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            changeBadgeFragment!!,
            R.id.content_home,
            SlideDirection.SLIDE_DIRECTION_DOWN
        )
    }

    /**
     * On confirm, saves an unsynced check-in with a random UUID, the current time and no check-out
     * time.
     */
    override fun onSiteClick(site: Site) {
        MaterialDialog.Builder(this)
            .content(R.string.checkin_dialog_body, site.name)
            .title(R.string.checkout_dialog_title)
            .positiveText(R.string.payment_required_dialog_positive)
            .negativeText(R.string.payment_required_dialog_negative)
            .onPositive { _, _ ->
                val uuid = UUID.randomUUID().toString()

                // Needs a selected badge; the self check-in button that leads here opens the site
                // list for the current badge id.
                val badgeId = session!!.currentBadgeId!!

                // Coordinates are added only when a fix arrived after refreshLocation; otherwise
                // the shorter constructor saves the record without them.
                if (lastLocation != null) {
                    selfCheckinRepository?.saveSelfCheckin(
                        SelfCheckin(
                            uuid,
                            badgeId,
                            site.id,
                            site.name,
                            false,
                            DateTime(),
                            null,
                            lastLocation!!.latitude,
                            lastLocation!!.longitude
                        ),
                        badgeId
                    )
                } else {
                    selfCheckinRepository?.saveSelfCheckin(
                        SelfCheckin(uuid, badgeId, site.id, site.name, false, DateTime(), null),
                        badgeId
                    )
                }

                // Cleared so the next check-in or check-out needs a new fix.
                lastLocation = null
                showBadgeFragment()
            }
            .show()
    }

    /**
     * The stored check-in is copied as unsynced with a check-out time, plus check-out coordinates
     * when a fix is known.
     */
    override fun onSelfCheckout(selfCheckin: SelfCheckin) {
        if (lastLocation != null) {
            selfCheckinRepository?.saveSelfCheckin(
                selfCheckin.copy(
                    synced = false,
                    checkedOutAt = DateTime(),
                    checkoutLatitude = lastLocation!!.latitude,
                    checkoutLongitude = lastLocation!!.longitude
                ),
                selfCheckin.badgeId!!
            )
        } else {
            selfCheckinRepository?.saveSelfCheckin(
                selfCheckin.copy(
                    synced = false,
                    checkedOutAt = DateTime()
                ),
                selfCheckin.badgeId!!
            )
        }

        // The check-out is saved, so the buttons flip back: check-in shown, check-out hidden.
        lastLocation = null
        ViewUtils.setVisible(mSelfCheckinFab, true)
        ViewUtils.setVisible(mSelfCheckoutFab, false)
        showFabMenu()
        // This clears hasSelfCheckin, so onBadgeBound shows the check-in button afterwards.
        setCurrentSelfCheckin(null)
    }

    @OnClick(R.id.home_fab_assignments)
    fun onAssignmentsFabClick() {
        mFloatingActionsMenu.collapse()
        startActivity(AssignmentsListActivity.createIntent(this))
    }

    override fun onBackPressed() {
        // When consumeBackPress returns true, the press is handled and nothing else happens.
        if (consumeBackPress()) {
            return
        }
        // Any other content in the container returns to the badge; only from the badge screen does
        // back leave the activity.
        if (supportFragmentManager.findFragmentById(R.id.content_home) !is BadgeFragment) {
            showBadgeFragment()
        } else {
            super.onBackPressed()
        }
    }

    @OnClick(R.id.home_fab_approve_badges)
    fun onBadgeRequestFabClick() {
        mFloatingActionsMenu.collapse()
        startActivity(
            Intent(
                this@HomeActivity,
                BadgeApprovalActivity::class.java
            )
        )
    }

    override fun onBadgeBound(badge: Badge) {
        // Every menu child is made visible first, so buttons hidden for an earlier badge do not
        // stay hidden.
        showFloatingButtons()
        showFabMenu()

        // The assignments button also stays hidden when BuildConfig.isBlue is the string "true".
        if (!badge.assignmentsFeature || BuildConfig.isBlue == "true") {
            ViewUtils.setVisible(mAssignmentsFab, false)
        }
        if (!badge.approvalPermission) {
            ViewUtils.setVisible(mApproveBadgesFab, false)
        }
        // An unapproved badge hides the whole menu and the network status button.
        if (!badge.isApproved) {
            ViewUtils.setVisible(mFloatingActionsMenu, false)
            ViewUtils.setVisible(mNetworkStatusFab, false)
        }
        // Example: with self check-in allowed and no open check-in, only the check-out button is
        // hidden; with an open check-in, only the check-in button is.
        if (badge.selfCheckinPermission) {
            if (hasSelfCheckin) {
                ViewUtils.setVisible(mSelfCheckinFab, false)
            } else {
                ViewUtils.setVisible(mSelfCheckoutFab, false)
            }
        } else {
            ViewUtils.setVisible(mSelfCheckinFab, false)
            ViewUtils.setVisible(mSelfCheckoutFab, false)
        }
    }

    /**
     * Only whether a check-in exists is kept, not the record itself.
     */
    override fun setCurrentSelfCheckin(checkin: SelfCheckin?) {
        hasSelfCheckin = (checkin != null)
    }

    override fun onChangeBadgeCancelled() {
        showBadgeFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        setContentView(R.layout.activity_home)
        // Must follow setContentView, since it binds the views of the inflated layout.
        ButterKnife.bind(this)

        setSupportActionBar(mToolbar)

        session = SharedPrefsSessionManager(this)

        // Reset at start so a flag left from an earlier run does not block showBadgeFragment.
        session!!.askingPermission = false

        // A badge id in the launch intent becomes the selected badge.
        intent.extras?.let { extras ->
            extras.getString("com.lanvinor.virtualbadge.extras.badge_id")?.let { badgeId ->
                session!!.currentBadgeId = badgeId
            }
        }

        badgeStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val badgeId = intent.getStringExtra("com.lanvinor.virtualbadge.extras.badge_id")
                val currentBadgeId = session!!.currentBadgeId

                // A badge status broadcast reloads data only when it concerns the badge being
                // shown.
                if (badgeId != null) {
                    if (badgeId == currentBadgeId) {
                        onBadgeIdChanged(badgeId)
                    }
                }
            }
        }

        heartbeatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status becomes an empty string, which updateHeartbeatColor shows as
                // red.
                val heartbeatStatus = intent.getStringExtra("com.lanvinor.virtualbadge.extras.heartbeat.status") ?: ""
                updateHeartbeatColor(heartbeatStatus)
            }
        }

        selfCheckinRepository = SelfCheckinRepository.getInstance(this)

        // Starts with no open check-in, so onBadgeBound shows the check-in button until the
        // presenter reports one.
        setCurrentSelfCheckin(null)

        showFloatingButtons()

        if (apiClient == null) {
            apiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build()
        }

        // One high-accuracy fix per request; each refreshLocation asks again.
        locationRequest = LocationRequest().apply {
            numUpdates = 1
        }
        locationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        geofencingClient = LocationServices.getGeofencingClient(this)

        // clear out any existing geofences
        removeGeofences(emptyList())
        // The stored list is emptied after the stored ids were passed for removal; onBadgeShown
        // registers the geofences again.
        session!!.geofenceList = ArrayList()

        // cancel all enqued work
        WorkManager.getInstance(applicationContext).cancelAllWork()

        // enqueue immediate heartbeat work
        val workRequest = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java).addTag("VB/Heartbeat").build()
        // The one-time heartbeat runs right away; REPLACE drops any pending run with the same
        // name.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork("VB/Heartbeat", ExistingWorkPolicy.REPLACE, workRequest)

        // enqueue repeating heartbeat checks
        val repeatingWorkRequest = PeriodicWorkRequest.Builder(
            HeartbeatWorker::class.java,
            15,
            TimeUnit.MINUTES
        ).addTag("VB/RepeatingHeartbeat")
         .setInitialDelay(HeartbeatWorker.getIntervalMillis(), TimeUnit.MILLISECONDS)
         .build()

        // 15 minutes is the shortest period WorkManager allows; the first periodic run waits
        // getIntervalMillis, and REPLACE swaps out an earlier schedule.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("VB/RepeatingHeartbeat", ExistingPeriodicWorkPolicy.REPLACE, repeatingWorkRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending site fetch so its result does not call addGeofences after the activity
        // is destroyed.
        unsubscribe()
        // Dismisses consent dialogs still on screen.
        for (dialog in dialogs) {
            dialog.dismiss()
        }
        dialogs.clear()
    }

    @OnClick(R.id.home_fab_forms)
    fun onFormsFabClick() {
        mFloatingActionsMenu.collapse()
        // Needs a selected badge id, since the forms screen is opened for it.
        startActivity(FormsActivity.createIntent(this, session!!.currentBadgeId!!))
    }

    @OnClick(R.id.home_fab_network_status)
    fun onNetworkStatusFabClick() {
        startActivity(NetworkStatusActivity.createIntent(this))
        mFloatingActionsMenu.collapseImmediately()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.extras?.let { extras: Bundle ->
            extras.getString("com.lanvinor.virtualbadge.extras.badge_id")?.let { badgeId: String ->
                session!!.currentBadgeId = badgeId
                // An instance already running switches to the badge named in the new intent.
                showBadgeFragment()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // These receivers are registered in onResume, so each pause and resume pair stays
        // balanced.
        unregisterReceiver(badgeStatusReceiver)
        unregisterReceiver(heartbeatReceiver)
        // The badge fragment is removed and the field set to null, so on resume showBadgeFragment
        // finds no tagged fragment and builds a new fragment and presenter.
        if (badgeFragment != null) {
            FragmentHelper.removeFragment(supportFragmentManager, badgeFragment!!)
        }
        if (changeBadgeFragment != null) {
            FragmentHelper.removeFragment(supportFragmentManager, changeBadgeFragment!!)
        }
        badgeFragment = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Example: on API 29 the user grants fine location but denies background location; the
        // results contain a denial and the request contains background location, so one of the two
        // explanation dialogs follows.
        if (grantResults.isEmpty() || grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            // A denial of the fine-location-only request just returns to the badge screen.
            if (!permissions.contains(ACCESS_BACKGROUND_LOCATION)) {
                session!!.askingPermission = false
                showBadgeFragment()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_BACKGROUND_LOCATION)) {
                // The system still allows asking again, so the dialog only explains and goes back
                // to the badge.
                AlertDialog.Builder(this)
                    .setTitle("Location Tracking Badge")
                    .setMessage("This badge requires High Accuracy background location tracking.")
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                        session!!.askingPermission = false
                        showBadgeFragment()
                    }
                    .show()
            } else {
                // Otherwise the user must grant it in settings; Cancel also drops the badge and
                // opens the picker.
                AlertDialog.Builder(this)
                    .setTitle("Location Tracking Badge")
                    .setMessage("This badge requires High Accuracy background location tracking. Please enable it for Virtual Badge in your settings.")
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                        session!!.askingPermission = false
                        showBadgeFragment()
                    }
                    .setNegativeButton("Cancel") { dialog: DialogInterface, which: Int ->
                        session!!.askingPermission = false
                        session!!.currentBadgeId = null
                        showChangeBadge()
                    }
                    .show()
            }
        } else {
            // Everything was granted: the flag is cleared and the badge screen shows again.
            session!!.askingPermission = false
            showBadgeFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        setNavigationChoice(R.id.nav_active_badge)
        // Only the app's own broadcasts may reach these receivers.
        registerOwnReceiver(badgeStatusReceiver, IntentFilter("badge_status_notification"))
        registerOwnReceiver(heartbeatReceiver, IntentFilter("heartbeat"))

        // A missing current user signs out; a user without badges goes to the badge application; a
        // user with no selected badge gets the picker; otherwise the badge is shown.
        val currentUser: CurrentUser? = session!!.currentUser
        if (currentUser != null) {
            if (currentUser.badgeCount == 0) {
                val intent = BadgeApplicationActivity.createIntent(this, false)
                // FLAG_ACTIVITY_NEW_TASK starts the application screen in a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else if (session!!.currentBadgeId == null) {
                showChangeBadge()
            } else {
                showBadgeFragment()
            }
        } else {
            signOut()
        }

        // The connection is dropped here, so the next refreshLocation reconnects and onConnected
        // fetches a location.
        if (apiClient != null && apiClient!!.isConnected) {
            apiClient!!.disconnect()
        }
    }

    @OnClick(R.id.home_fab_self_checkin)
    fun onSelfCheckinClick() {
        // Reuses a site list found by tag, otherwise makes one, and wires a presenter for the
        // current badge.
        siteSelectFragment = supportFragmentManager.findFragmentByTag(SITE_SELECT_TAG) as? SiteSelectFragment
        siteSelectFragment = siteSelectFragment ?: SiteSelectFragment.newInstance()
        SiteSelectPresenter(
            siteSelectFragment!!,
            this,
            SiteRepository.getInstance(this),
            session!!.currentBadgeId!!
        )
        hideFloatingButtons()
        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            siteSelectFragment!!,
            R.id.content_home,
            SlideDirection.SLIDE_DIRECTION_DOWN
        )
        // A location is requested now, so a fix may be ready by the time a site is confirmed in
        // onSiteClick.
        refreshLocation()
    }

    @OnClick(R.id.home_fab_self_checkout)
    fun onSelfCheckoutClick() {
        // Asked for before the confirmation, so onSelfCheckout may have coordinates.
        refreshLocation()

        if (presenter != null) {
            presenter!!.confirmSelfCheckout()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result of the biometric authentication screen
        if (requestCode == BadgeFragment.BADGE_BIOMETRIC_AUTH_ACTIVITY_FOR_RESULT) {
            // A failed or cancelled biometric check also clears the selected badge.
            if (resultCode == RESULT_OK) {
                session?.isBiometricAuthenticated = true
            } else {
                session?.isBiometricAuthenticated = false
                session?.currentBadgeId = null
            }
        } else if (requestCode == AccountInfoActivity.requestCode) {
            // After account info returns, the current badge is reloaded as if it had just been
            // chosen.
            session!!.currentBadgeId?.let { onBadgeIdChanged(it) }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun showBadgeFragment() {
        // Does nothing while a permission prompt is open, so the badge flow is not re-entered
        // mid-prompt.
        if (session!!.askingPermission) {
            return
        }

        badgeFragment = supportFragmentManager.findFragmentByTag(CURRENT_BADGE_TAG) as? BadgeFragment

        // A found fragment is reused only while a presenter exists; otherwise a new pair is made
        // so the fragment always has a presenter.
        if (badgeFragment == null || presenter == null) {
            badgeFragment = BadgeFragment.newInstance()
            presenter = BadgePresenter(
                badgeFragment!!,
                BadgeRepository.getInstance(this),
                session!!,
                this
            )
        }

        mFormsFab.title = "Forms"

        showFabMenu()

        // An empty container gets a tagged add; otherwise a downward slide replace.
        if (supportFragmentManager.findFragmentById(R.id.content_home) == null) {
            FragmentHelper.addFragmentWithTag(
                supportFragmentManager,
                badgeFragment!!,
                R.id.content_home,
                CURRENT_BADGE_TAG
            )
        } else {
            FragmentHelper.replaceFragmentWithSlide(
                supportFragmentManager,
                badgeFragment!!,
                R.id.content_home,
                SlideDirection.SLIDE_DIRECTION_DOWN
            )
        }

        setNavigationChoice(R.id.nav_active_badge)
    }

    private fun updateHeartbeatColor(heartbeatStatus: String) {
        if (heartbeatStatus == "heartbeat_status_green") {
            mNetworkStatusFab.setColorNormalResId(R.color.indicatorGreen)
            mNetworkStatusFab.setColorPressedResId(R.color.indicatorGreenLight)
        } else if (heartbeatStatus == "heartbeat_status_yellow") {
            mNetworkStatusFab.setColorNormalResId(R.color.indicatorYellow)
            mNetworkStatusFab.setColorPressedResId(R.color.indicatorYellowLight)
        } else {
            // Any status other than green or yellow, including the empty string, shows red.
            mNetworkStatusFab.setColorNormalResId(R.color.indicatorRed)
            mNetworkStatusFab.setColorPressedResId(R.color.indicatorRedLight)
        }
    }

    fun showFabMenu() {
        ViewUtils.setVisible(mFloatingActionsMenu, true)
        ViewUtils.setVisible(mNetworkStatusFab, true)

        if (mFloatingActionsMenu.isExpanded) {
            mFloatingActionsMenu.collapse()
        }

        // Brings the buttons back to full alpha and resting position, undoing hideFloatingButtons.
        mFloatingActionsMenu.animate()
            .alpha(1F)
            .setInterpolator(LinearOutSlowInInterpolator())
            .translationY(0f)

        mNetworkStatusFab.animate()
            .alpha(1F)
            .setInterpolator(LinearOutSlowInInterpolator())
            .translationY(0f)
    }

    fun hideFloatingButtons() {
        if (mFloatingActionsMenu.isExpanded) {
            mFloatingActionsMenu.collapse()
        }

        // Slides the menu down by its height plus the fab margin, so it ends fully below its
        // resting place.
        mFloatingActionsMenu.animate()
            .alpha(0F)
            .setInterpolator(FastOutLinearInInterpolator())
            .translationY(mFloatingActionsMenu.height + resources.getDimension(R.dimen.fab_margin))
            .withEndAction {
                // Once hidden, the menu children are made visible again so the menu is whole when
                // showFabMenu brings it back.
                showFloatingButtons()
            }

        mNetworkStatusFab.animate()
            .alpha(0F)
            .setInterpolator(FastOutLinearInInterpolator())
            .translationY(mNetworkStatusFab.height + resources.getDimension(R.dimen.fab_margin))
    }

    /**
     * Changes only the visibility of menu children, not their alpha or position.
     */
    private fun showFloatingButtons() {
        for (i in 0 until mFloatingActionsMenu.childCount) {
            val view = mFloatingActionsMenu.getChildAt(i)
            view.setVisible(true)
        }
    }

    /**
     * clear disposes the held subscriptions but leaves the container usable, which dispose would
     * not.
     */
    private fun unsubscribe() {
        disposables.clear()
    }

    /**
     * The argument is a keep list: example, stored ["SiteId-1","SiteId-2"] and keep ["SiteId-1"]
     * removes only SiteId-2, and an empty keep list removes every stored id; the stored list
     * itself is left to the caller.
     */
    private fun removeGeofences(geofenceList: List<String?>) {
        val geofenceRemoveList: MutableList<String?> = ArrayList()
        for (geofenceId in session!!.geofenceList) {
            if (!geofenceList.contains(geofenceId)) {
                geofenceRemoveList.add(geofenceId)
            }
        }

        // No call to Play services is made when nothing needs removing.
        if (geofenceRemoveList.size > 0) {
            geofencingClient.removeGeofences(geofenceRemoveList).run {
                addOnSuccessListener {
                    for (geofenceId in geofenceRemoveList) {
                        Log.d("VB/Geofences", "Removed SiteId-$geofenceId Geofence")
                    }
                }

                addOnFailureListener {
                    Log.d("VB/Geofences", "Failed to remove geofences!")
                }
            }
        }
    }

    /**
     * Called from onConnected; asks for fine location only.
     */
    private fun requestFineLocationPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)
    }

    private fun requestLocationPermissions() {
        // From API 29 background location is a separate permission, so it is asked for along with
        // fine location.
        if (VERSION.SDK_INT >= 29) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION),
                PERMISSION_REQUEST_CODE
            )
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * When connected, the fetch runs now; otherwise connect, and onConnected does the fetch later;
     * with no client this does nothing.
     */
    public fun refreshLocation() {
        if (apiClient != null) {
            if (apiClient!!.isConnected) {
                fetchLastLocation()
            } else {
                apiClient!!.connect()
            }
        }
    }
}
