/*
 * Lists badges for approval in a two-column grid, with tabs switching between pending and approved
 * ones, using a view/presenter split. onCreate resolves the viewer's badge id, builds a
 * BadgeService from the stored token and constructs BadgeApprovalPresenterImpl. The presenter is
 * not kept from that call; the field is filled only through setPresenter, and every call to it is
 * null-safe. Tabs, swipe refresh and the retry action ask the presenter to load, and it answers
 * through showBadges, showError, showLoading, hideLoading and showBadge.
 */
package com.lanvinor.virtualbadge.ui.badgeapproval

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.badge.support.ErrorLogger
import app.badges.BadgeAdapter
import app.badges.BadgeApprovalPresenter
import app.badges.BadgeApprovalPresenterImpl
import app.badges.BadgeApprovalView
import app.badges.BadgeFilterType
import app.network.ApiClient
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.badgeapproval.badge.BadgeActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import extensions.onTabSelected
import base.BaseActivity
import app.api.BadgeService

class BadgeApprovalActivity : BaseActivity(), BadgeApprovalView,
    BadgeAdapter.BadgeClickListener,
    SwipeRefreshLayout.OnRefreshListener {

  /**
   * Stays null if onCreate finishes early, so every use goes through a safe call.
   */
  private var presenter: BadgeApprovalPresenter? = null
  private val badgeAdapter = BadgeAdapter(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_badge_approval)

    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(this::onNavigateUpClick)

    findViewById<TabLayout>(R.id.badgeApprovalTabLayout).apply {
      onTabSelected {
        // Position 0 selects pending and 1 approved; any other position keeps the current filter
        // but still scrolls to the top and reloads. Tab changes pass false, while refresh and
        // retry pass true.
        when (it.position) {
          0 -> presenter?.setFilterType(BadgeFilterType.PENDING)
          1 -> presenter?.setFilterType(BadgeFilterType.APPROVED)
        }
        this@BadgeApprovalActivity.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        presenter?.loadBadges(false)
      }
    }

    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)

    findViewById<RecyclerView>(R.id.recyclerView).apply {
      adapter = badgeAdapter
      layoutManager = GridLayoutManager(context, 2)
    }

    val sessionManager = SharedPrefsSessionManager(this)

    val extras = intent.extras

    val newPendingBadgeId = extras?.getString(BUNDLE_EXTRA_NEW_PENDING_BADGE_ID)
    // The intent extra wins over the stored session id; for example, an extra of "b2" with "b1"
    // stored gives "b2", and the assignment below saves it for later launches.
    val myBadgeId =
        extras?.getString(BUNDLE_EXTRA_MY_BADGE_ID) ?: sessionManager.currentBadgeId

    // With no id from either source the screen logs and closes before any presenter exists.
    if (myBadgeId == null) {
      ErrorLogger.logWarning("BadgeApprovalActivity started with no myBadgeId")
      finish()
      return
    } else {
      sessionManager.currentBadgeId = myBadgeId
    }

    // The !! throws if no authentication token is stored.
    val badgeService = ApiClient.getClient(sessionManager.authenticationToken!!)
        .create(BadgeService::class.java)

    BadgeApprovalPresenterImpl(this, myBadgeId, badgeService, newPendingBadgeId)
  }

  override fun onPause() {
    super.onPause()
    // Subscriptions are dropped while paused and the presenter is told to resume in onResume.
    presenter?.clearSubscriptions()
  }

  override fun onResume() {
    super.onResume()
    presenter?.onResume()
  }

  override fun onBackPressed() {
    navigateBack()
  }

  private fun onNavigateUpClick(view: View) {
    onBackPressed()
  }

  private fun onRetryClick(view: View) {
    presenter?.loadBadges(true)
  }

  override fun onRefresh() {
    presenter?.loadBadges(true)
  }

  override fun onBadgeClicked(badge: Badge) {
    presenter?.onBadgeClicked(badge)
  }

  override fun showBadges(badges: List<Badge>) {
    badgeAdapter.setBadges(badges)
  }

  override fun showError() {
    // The indefinite snackbar stays until dismissed, and its retry action loads with true, as a
    // swipe refresh does.
    Snackbar.make(
        findViewById<CoordinatorLayout>(R.id.coordinatorLayout),
        R.string.badge_approval_error_loading_badges,
        Snackbar.LENGTH_INDEFINITE
    ).setAction(R.string.snackbar_action_retry, this::onRetryClick)
        .setActionTextColor(Color.WHITE)
        .show()
  }

  /**
   * Only the badge id is passed on, so BadgeActivity must resolve the rest itself.
   */
  override fun showBadge(badge: Badge) {
    val intent = BadgeActivity.createIntent(this, badge.id)
    startActivity(intent)
  }

  override fun showLoading() {
    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
  }

  override fun hideLoading() {
    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
  }

  override fun setPresenter(presenter: BadgeApprovalPresenter) {
    this.presenter = presenter
  }

  companion object {
    /**
     * Extra keys read in onCreate: one names the viewer's badge and one a newly pending badge
     * handed to the presenter.
     */
    const val BUNDLE_EXTRA_MY_BADGE_ID = "com.lanvinor.virtualbadge.extras.badge_approval.my_badge_id"
    const val BUNDLE_EXTRA_NEW_PENDING_BADGE_ID = "com.lanvinor.virtualbadge.extras.badge_approval.new_pending_badge_id"
  }
}
