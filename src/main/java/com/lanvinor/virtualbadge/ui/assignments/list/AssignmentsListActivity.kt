/*
 * Shows the signed-in badge's assignments in a list, split by three filter tabs, as the view half
 * of a presenter pair. onCreate restores the selected tab, binds the recycler to the header
 * adapter and builds AssignmentsListPresenter, whose reference this class holds only after
 * setPresenter is called. The presenter is subscribed in onResume and unsubscribed in onPause. It
 * pulls tab filters, locations and assignment clicks from this view as observables, and answers
 * through showAssignments and navigateToAssignment. Locations come from the fused provider's last
 * known fix, after a permission check, and pass through a replaying subject.
 */
package com.lanvinor.virtualbadge.ui.assignments.list

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.assignments.AssignmentFilter
import app.assignments.AssignmentHeaderAdapter
import app.assignments.AssignmentsAdapter
import app.assignments.AssignmentsListPresenter
import app.assignments.AssignmentsPresenter
import app.assignments.AssignmentsView
import app.badge.support.Optional

import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Assignment
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.lanvinor.virtualbadge.ui.assignments.details.AssignmentDetailsActivity
import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.support.design.widget.RxTabLayout

import base.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

class AssignmentsListActivity : BaseActivity(), AssignmentsView {
    companion object {
        /**
         * Checked in onRequestPermissionsResult to tell the location request apart from other
         * results, which go to super.
         */
        private const val LOCATION_PERMISSION_CODE = 101
        private const val STATE_KEY_SELECTED_TAB = "state_key_selected_tab"

        fun createIntent(context: Context): Intent {
            return Intent(context, AssignmentsListActivity::class.java)
        }

    }

    private var presenter: AssignmentsPresenter? = null
    private val assignmentsAdapter = AssignmentsAdapter()
    /**
     * The lambda is read each time the header text is needed, so the header follows the current
     * tab; it calls findViewById, so it only works after setContentView.
     */
    private val adapter = AssignmentHeaderAdapter(assignmentsAdapter, { currentTabText })
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Starts with no location and replays the latest, so the list shows before a fix, or without
     * the permission, and a fix that arrives before the list subscribes is not lost.
     */
    private val locationSubject: BehaviorSubject<Optional<Location>> = BehaviorSubject.createDefault(Optional.of<Location?>(null) as Optional<Location>)
    /**
     * Set when the user denies the location permission, so it is not asked for again while this
     * screen lives; the list then shows without a location.
     */
    private var locationDenied = false


    /**
     * Uses the same 0/1/2 order as filterForPosition. Any other position, such as -1 when no tab
     * is selected, gives an empty prompt.
     */
    private val currentTabText: String
        get() {
            val tabs = findViewById<TabLayout>(R.id.assignmentFilterTabs)
            val position = tabs.selectedTabPosition
            return when (position) {
                0 -> getString(R.string.assignments_header_prompt_assigned)
                1 -> getString(R.string.assignments_header_prompt_open)
                2 -> getString(R.string.assignments_header_prompt_complete)
                else -> ""
            }
        }

    /**
     * The recycler is bound to the header wrapper, so the wrapper is notified and not the inner
     * adapter. INVISIBLE keeps the empty text's layout space when the list has items.
     */
    override fun showAssignments(assignments: List<Assignment>) {
        assignmentsAdapter.setAssignments(assignments)
        adapter.notifyDataSetChanged()

        findViewById<TextView>(R.id.emptyText).visibility = when (assignments.isEmpty()) {
            true -> View.VISIBLE
            false -> View.INVISIBLE
        }
    }

    override fun assignmentClicks(): Observable<Assignment> {
        return assignmentsAdapter.assignmentClicks()
    }

    override fun navigateToAssignment(assignmentId: String) {
        startActivity(AssignmentDetailsActivity.createIntent(this,
                assignmentId = assignmentId))
    }

    /**
     * A subscriber gets the latest value at once, which is the empty Optional until a fix has been
     * published.
     */
    override fun locationUpdates(): Observable<Optional<Location>> {
        return locationSubject
    }

    /**
     * Reads the last known location once per call and does not ask for continuous updates. The
     * success callback may deliver null when the provider has no fix.
     */
    private fun requestLocationUpdate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.lastLocation.addOnSuccessListener {
                publishLocation(it)
            }
        } else if (!locationDenied) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_PERMISSION_CODE)
        }
    }

    /**
     * A null location is published as an empty Optional, so subscribers go back to showing no
     * location.
     */
    private fun publishLocation(location: Location?) {
        locationSubject.onNext(Optional.of(location) as Optional<Location>)
    }

    /**
     * startWith sends the filter of the tab selected now, so the presenter has a filter before any
     * tab change. For example, a restored tab 2 yields COMPLETE first.
     */
    override fun filterChanges(): Observable<AssignmentFilter> {
        val tabs = findViewById<TabLayout>(R.id.assignmentFilterTabs)

        // The presenter subscribes from a database thread; the tabs may only be watched on the
        // main thread.
        return RxTabLayout.selections(tabs)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map { tabToFilter(it) }
                .startWith(filterForPosition(tabs.selectedTabPosition))
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun tabToFilter(tab: TabLayout.Tab): AssignmentFilter {
        return filterForPosition(tab.position)
    }

    /**
     * Positions outside 0..2 fall back to ASSIGNED, while currentTabText gives an empty prompt for
     * the same positions.
     */
    private fun filterForPosition(position: Int): AssignmentFilter {
        return when (position) {
            0 -> AssignmentFilter.ASSIGNED
            1 -> AssignmentFilter.OPEN
            2 -> AssignmentFilter.COMPLETE
            else -> AssignmentFilter.ASSIGNED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments_list)

        // Uses 0 when there is no saved state. getTabAt returns null for an out-of-range index,
        // which skips select. This runs before the presenter exists, so filterChanges starts from
        // the restored tab.
        val tab = savedInstanceState?.getInt(STATE_KEY_SELECTED_TAB) ?: 0
        findViewById<TabLayout>(R.id.assignmentFilterTabs).getTabAt(tab)?.select()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)

        val recycler = findViewById<RecyclerView>(R.id.assignmentsList)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        val sessionManager = SharedPrefsSessionManager(this)
        // The !! throws if the session holds no badge id, so this screen can only open for a
        // signed-in badge.
        val badgeId = sessionManager.currentBadgeId!!
        val badgeRepo = BadgeRepository.getInstance(this)
        val assignmentRepo = AssignmentRepository.getInstance(this)

        // The new presenter is not stored here; the field is filled only through setPresenter.
        AssignmentsListPresenter(this, badgeId, badgeRepo, assignmentRepo)
    }

    /**
     * Saves the tab position that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_KEY_SELECTED_TAB, findViewById<TabLayout>(R.id.assignmentFilterTabs).selectedTabPosition)
    }

    private fun onNavigationClick(view: View) {
        // Toolbar navigation reuses onBackPressed, so both paths share navigateBack.
        onBackPressed()
    }

    override fun setPresenter(presenter: AssignmentsPresenter) {
        this.presenter = presenter
    }

    override fun onResume() {
        super.onResume()

        presenter?.subscribe()
        // This runs on every resume, so the location is refreshed on return. Without permission it
        // opens the permission request instead, unless the user has denied it.
        requestLocationUpdate()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with subscribe in onResume, so subscriptions do not stack up across pause and
        // resume cycles.
        presenter?.unsubscribe()
    }

    override fun onBackPressed() {
        navigateBack()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // Fetches the location once granted; a denial is kept so it is not asked for again.
            // Empty results mean the request was cancelled because one is still open, so that one
            // is waited for.
            if (grantResults.isNotEmpty()) {
                locationDenied = grantResults[0] != PackageManager.PERMISSION_GRANTED
                requestLocationUpdate()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
