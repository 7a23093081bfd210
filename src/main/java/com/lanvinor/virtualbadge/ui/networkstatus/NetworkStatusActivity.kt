/*
 * Shows sync health: the last sync time, a coloured heartbeat status, and counts of pending form
 * submissions, answer images and self check-ins. The first status comes from the session manager.
 * Later values arrive by broadcast, through a receiver that is registered in onResume,
 * unregistered in onPause and feeds the same updateStatus. Pending counts come from three
 * repository streams, subscribed in onCreate, observed on the main thread and held in one
 * CompositeDisposable that is cleared in onDestroy. The sync button enqueues a unique one-off
 * HeartbeatWorker request.
 */
package com.lanvinor.virtualbadge.ui.networkstatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.sync.HeartbeatWorker

import app.badge.support.ErrorLogger
import app.badge.support.Preconditions

import org.joda.time.format.DateTimeFormat

import base.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import org.joda.time.DateTime

/**
 * A screen used to display lastSyncedAt and heartbeat status related data for the user.
 */
class NetworkStatusActivity : BaseActivity() {
    /**
     * These fields stay null until ButterKnife.bind runs in onCreate after setContentView; every
     * !! use below depends on that order.
     */
    @BindView(R.id.network_status_toolbar)
    @JvmField
    var mToolbar: Toolbar? = null

    @BindView(R.id.network_status_button_sync)
    @JvmField
    var mSyncNow: Button? = null

    @BindView(R.id.network_status_text_pending_images_count)
    @JvmField
    var mPendingImagesCount: TextView? = null

    @BindView(R.id.network_status_text_pending_forms_count)
    @JvmField
    var mPendingFormsCount: TextView? = null

    @BindView(R.id.network_status_text_pending_self_checkins_count)
    @JvmField
    var mPendingSelfCheckinsCount: TextView? = null

    @BindView(R.id.network_status_text_last_synced)
    @JvmField
    var mLastSynced: TextView? = null

    @BindView(R.id.network_status_text_status)
    @JvmField
    var mNetworkStatus: TextView? = null
    private val disposables = CompositeDisposable()
    /**
     * Joda patterns: the time prints as an unpadded hour, minutes and an AM/PM marker, e.g.
     * 3:05PM. The date prints as an abbreviated month, the day and a four-digit year.
     */
    private val timeFormatter = DateTimeFormat.forPattern("h:mma")
    private val dateFormatter = DateTimeFormat.forPattern("MMM d, yyyy")

    private var heartbeatReceiver: BroadcastReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_status)
        ButterKnife.bind(this)
        mToolbar!!.setNavigationOnClickListener { view: View -> onNavigationClick(view) }
        val formSubmissionRepository = FormSubmissionRepository.getInstance(this)
        val selfCheckinRepository = SelfCheckinRepository.getInstance(this)
        val sessionManager: SessionManager = SharedPrefsSessionManager(this)
        val lastSyncedAt = sessionManager.lastSyncedAt
        // The stored status and time are shown before the token check, so the views are filled
        // once even when the screen is about to finish. DateTime(long) treats the value as epoch
        // milliseconds.
        updateStatus(sessionManager.lastStatus, DateTime(lastSyncedAt))
        // Without an authentication token, the screen logs a warning and closes before the
        // receiver and subscriptions are created.
        if (sessionManager.authenticationToken == null) {
            ErrorLogger.logWarning("NetworkStatusActivity started without authenticationToken")
            finish()
            return
        }
        heartbeatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status extra becomes an empty string, which falls to the else branch
                // of updateStatus. A missing time defaults to 0, the start of the epoch.
                val status = intent.getStringExtra("com.lanvinor.virtualbadge.extras.heartbeat.status") ?: ""
                val lastSyncedAt = intent.getLongExtra("com.lanvinor.virtualbadge.extras.heartbeat.last_synced_at", 0)
                updateStatus(status, DateTime(lastSyncedAt))
            }
        }
        // Each stream delivers a list, and only its size is shown. Errors are printed and leave
        // the previous count in place.
        disposables.add(
            formSubmissionRepository
                .pendingFormSubmissions
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { pendingForms -> updatePendingFormsCount(pendingForms) }
                ) { throwable: Throwable -> onPendingFormsError(throwable) }
        )
        disposables.add(
            formSubmissionRepository
                .pendingAnswerImages
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { answerImages ->
                        updatePendingImagesCount(
                            answerImages
                        )
                    }
                ) { throwable: Throwable -> onPendingImagesError(throwable) }
        )
        disposables.add(
            selfCheckinRepository
                .getPendingSelfCheckins()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { selfCheckins -> updatePendingSelfCheckinsCount(selfCheckins) }
                ) { throwable: Throwable -> onPendingSelfCheckinsError(throwable) }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the subscriptions stops repository callbacks from writing to views after the
        // activity is gone.
        disposables.clear()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(heartbeatReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Only the app's own broadcasts with the action "heartbeat" reach this receiver.
        registerOwnReceiver(heartbeatReceiver, IntentFilter("heartbeat"))
    }

    @OnClick(R.id.network_status_button_sync)
    fun onSyncClick() {
        val heartbeatWorkRequest = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
            .addTag("VB/Heartbeat")
            .build()
        // With KEEP, if work named VB/Heartbeat is already enqueued or running, this request is
        // dropped, so repeated taps do not stack heartbeat runs.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork("VB/Heartbeat", ExistingWorkPolicy.KEEP, heartbeatWorkRequest)
    }

    /**
     * The last-synced text is always rewritten. The status label and colour change only for the
     * three known status strings; any other value is logged and leaves the label as it was.
     */
    private fun updateStatus(status: String, lastSyncedAt: DateTime) {
        mLastSynced!!.text = getString(
            R.string.network_status_text_last_synced,
            timeFormatter.print(lastSyncedAt),
            dateFormatter.print(lastSyncedAt)
        )
        when (status) {
            "heartbeat_status_green" -> {
                mNetworkStatus!!.setText(R.string.network_status_status_good)
                mNetworkStatus!!.setTextColor(ContextCompat.getColor(this, R.color.indicatorGreen))
            }
            "heartbeat_status_yellow" -> {
                mNetworkStatus!!.setText(R.string.network_status_status_fair)
                mNetworkStatus!!.setTextColor(ContextCompat.getColor(this, R.color.indicatorYellow))
            }
            "heartbeat_status_red" -> {
                mNetworkStatus!!.setText(R.string.network_status_status_poor)
                mNetworkStatus!!.setTextColor(ContextCompat.getColor(this, R.color.indicatorRed))
            }
            else -> {
                ErrorLogger.logError("Unknown heartbeat status or status was null: $status")
            }
        }
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun updatePendingFormsCount(pendingForms: List<*>) {
        mPendingFormsCount!!.text = pendingForms.size.toString()
    }

    private fun onPendingFormsError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun updatePendingImagesCount(answerImages: List<*>) {
        mPendingImagesCount!!.text = answerImages.size.toString()
    }

    private fun onPendingImagesError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun updatePendingSelfCheckinsCount(pendingSelfCheckins: List<*>) {
        mPendingSelfCheckinsCount!!.text = pendingSelfCheckins.size.toString()
    }

    private fun onPendingSelfCheckinsError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    override fun onBackPressed() {
        // Back presses, both from the system and from the toolbar's navigation button, go through
        // navigateBack.
        navigateBack()
    }

    companion object IntentBuilder {
        fun createIntent(context: Context): Intent {
            Preconditions.checkNotNull(context, "context cannot be null")
            return Intent(context, NetworkStatusActivity::class.java)
        }
    }
}
