/*
 * Lists announcements with pull-to-refresh and opens the details screen for a tapped or
 * preselected announcement. The view hands the presenter its inputs as Observables: swipe
 * refreshes and adapter clicks. The presenter sends results back through showAnnouncements,
 * setLoading and showLoadingError. The presenter is built in onCreate from the repository and an
 * authenticated API client, and it registers itself through setPresenter. It subscribes in
 * onResume and unsubscribes in onPause. When the launching intent carries an announcement id, the
 * details screen opens on top of this list right away.
 */
package com.lanvinor.virtualbadge.ui.announcements.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.announcements.AnnouncementsAdapter
import app.announcements.AnnouncementsPresenter
import app.announcements.AnnouncementsPresenterImpl
import app.announcements.AnnouncementsView
import app.announcements.AnnouncementApi
import base.BaseActivity
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.ui.announcements.details.AnnouncementDetailsActivity
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding2.support.v4.widget.RxSwipeRefreshLayout
import com.squareup.picasso.Picasso
import extensions.setVisible
import extensions.showToast
import io.reactivex.Observable
import app.network.ApiClient
import app.network.CachedClientFactory

class AnnouncementsListActivity : BaseActivity(), AnnouncementsView {

    private var presenter: AnnouncementsPresenter? = null

    /**
     * The adapter is built lazily on first access, which happens when onCreate attaches it to the
     * RecyclerView. Its Picasso loads images through the authenticated client. The `!!` throws if
     * no token is stored.
     */
    private val announcementsAdapter: AnnouncementsAdapter by lazy {
        val sessionManager = SharedPrefsSessionManager(this)
        val authToken = sessionManager.authenticationToken
        val authenticatedClient = CachedClientFactory.createClient(this, authToken!!)
        val picasso = Picasso.Builder(this)
                .downloader(OkHttp3Downloader(authenticatedClient))
                .build()
        AnnouncementsAdapter(picasso)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcements_list)
        // Only intents from createIntentWithId carry this extra. The details screen starts over
        // this list, so going back from it lands here.
        intent.extras?.getString("vb.extras.announcement_id")?.let { openAnnouncement(it) }
        setNavigationChoice(R.id.nav_announcements)

        findViewById<Toolbar>(R.id.announcementsToolbar).let(::setSupportActionBar)
        findViewById<RecyclerView>(R.id.announcementsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@AnnouncementsListActivity)
            adapter = announcementsAdapter
        }

        val repository = AnnouncementRepository.getInstance(this)
        val sessionManager = SharedPrefsSessionManager(this)
        val authToken = sessionManager.authenticationToken
        // The token-based API client and the shared repository are both passed to the presenter,
        // which picks which one to read from.
        val api = ApiClient.getClient(authToken!!).create(AnnouncementApi::class.java)
        // the presenter attaches itself through setPresenter
        AnnouncementsPresenterImpl(this, repository, api)
    }

    override fun onPause() {
        super.onPause()

        // Stream subscriptions only live between onResume and onPause, so refreshes and clicks are
        // ignored while the screen is in the background.
        presenter?.unsubscribe()
    }

    override fun onResume() {
        super.onResume()

        presenter?.subscribeToViews()
    }

    /**
     * Back is routed through navigateBack rather than the platform's default finish.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * RxBinding emits one item per swipe refresh. The empty map turns each item into Unit to fit
     * the view contract.
     */
    override fun observeRefreshes(): Observable<Unit> = findViewById<SwipeRefreshLayout>(R.id.announcementsSwipeRefreshLayout).let { RxSwipeRefreshLayout.refreshes(it).map {} }

    /**
     * Clicks come from the adapter, so they carry the tapped Announcement rather than a bare view
     * event.
     */
    override fun observeAnnouncementClicks(): Observable<Announcement> = announcementsAdapter.getAnnouncementClicks()

    override fun openAnnouncement(announcementId: String) = startActivity(AnnouncementDetailsActivity.createIntent(this, announcementId))

    override fun showAnnouncements(announcements: List<Announcement>) {
        announcementsAdapter.setAnnouncements(announcements)
        // The "no announcements" text shows only for an empty list and hides again once items
        // arrive.
        findViewById<TextView>(R.id.noAnnouncementsText).setVisible(announcements.isEmpty())
    }

    override fun setLoading(loading: Boolean) {
        // This both shows and clears the swipe spinner, so the presenter has to call it with false
        // after each load.
        findViewById<SwipeRefreshLayout>(R.id.announcementsSwipeRefreshLayout).isRefreshing = loading
    }

    override fun showLoadingError(message: String?) {
        // A null message falls back to the generic network error string.
        showToast(message ?: getString(R.string.error_network))
    }

    override fun setPresenter(presenter: AnnouncementsPresenter) {
        this.presenter = presenter
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, AnnouncementsListActivity::class.java)
        }

        /**
         * Adds the announcement id extra that onCreate reads to open the details screen
         * immediately.
         */
        fun createIntentWithId(context: Context, announcementId: String): Intent {
            val intent = createIntent(context)
            intent.putExtra("vb.extras.announcement_id", announcementId)
            return intent
        }
    }

}
