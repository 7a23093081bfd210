/*
 * Runs the badge review screen: it reads a badge id from the launching intent, shows the badge's
 * details and credentials, and lets the reviewer set an expiry date, approve, reject or
 * deactivate. User actions go to a BadgeDetailPresenter, and the presenter replies through the
 * BadgeDetailView callbacks such as showBadge, showExpiryDatePicker and onApproved. The badge is
 * loaded on every onResume and the presenter is disposed on every onPause. Each credential is
 * reviewed in CredentialActivity, and its result updates the matching adapter row in place.
 * Approval is blocked here while any handed-in credential is unreviewed or rejected.
 */
package com.lanvinor.virtualbadge.ui.badgeapproval.badge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.badge.approval.BadgeDetailPresenter
import app.badge.approval.BadgeDetailPresenterImpl
import app.badge.approval.BadgeDetailView
import app.badge.approval.CredentialsAdapter
import app.badge.approval.CredentialsHeaderAdapter
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.badgeapproval.credential.CredentialActivity
import com.google.android.material.snackbar.Snackbar
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.badges.DateRange
import com.afollestad.materialdialogs.MaterialDialog
import extensions.isTrue
import extensions.setVisible
import extensions.showToast
import com.squareup.picasso.Picasso
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_badge.*
import base.BaseActivity
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import app.badge.support.BadgeStatus.getStatusText
import app.badge.support.ErrorLogger.logError

/**
 * Shows the details of a badge for review
 */
class BadgeActivity : BaseActivity(), BadgeDetailView, DatePickerDialog.OnDateSetListener {

    // Constants

    companion object {
        /**
         * Marks the CredentialActivity launch so onActivityResult can tell its result apart from
         * others.
         */
        private const val REQUEST_REVIEW_CREDENTIAL = 100

        /**
         * Extra key written by createIntent and read in onCreate; a missing or empty value closes
         * the screen at once.
         */
        private const val ARG_BADGE_ID = "badge_id"
        /**
         * Bundle key that keeps the credentials list open across recreation, such as rotation.
         */
        private const val STATE_CREDENTIALS_VISIBLE = "state_key_credentials_visible"

        /**
         * Callers should build the launch intent here so the id is stored under the key that
         * onCreate reads.
         */
        fun createIntent(context: Context, badgeId: String): Intent {
            val intent = Intent(context, BadgeActivity::class.java)
            intent.putExtra(ARG_BADGE_ID, badgeId)
            return intent
        }
    }

    // Properties

    private var presenter: BadgeDetailPresenter? = null
    /**
     * The header adapter wraps this same instance, so status updates and refreshes go to
     * credentialsAdapter directly.
     */
    private val credentialsAdapter = CredentialsAdapter(::onCredentialClick)
    /**
     * The RecyclerView is given this wrapper, not credentialsAdapter itself.
     */
    private val adapter = CredentialsHeaderAdapter(credentialsAdapter)
    /**
     * Passed as the range limiter each time the expiry date picker is opened.
     */
    private val datePickerOptions = DateRange()

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_badge)

        // Get the badge id from the intent
        val extras = intent.extras
        val badgeId = extras?.getString(ARG_BADGE_ID)
        if (!badgeId.isNullOrEmpty()) {
            // Initialize the presenter
            val sessionManager = SharedPrefsSessionManager(this)
            // The new instance is not stored here; the presenter field is filled only through
            // setPresenter. Every call uses ?., so anything triggered while it is still null does
            // nothing.
            BadgeDetailPresenterImpl(this, sessionManager, badgeId)

            // Configure the credentials recycler view
            list_credentials.layoutManager = LinearLayoutManager(this)
            list_credentials.adapter = adapter

            // Handle clicks
            toolbar.setNavigationOnClickListener { onBackPressed() }
            badgeApprovalReviewCredentialsButton.setOnClickListener { this.presenter?.showCredentials() }
            badgeApprovalExpirationLayout.setOnClickListener { this.presenter?.requestExpiryDate() }
            approveButton.setOnClickListener { onApproveClicked() }
            rejectButton.setOnClickListener {
                // Sends the rejection text as typed, which may be an empty string.
                this.presenter?.reject(badgeApprovalRejectionReasonInput.text.toString())
            }
            deactivateButton.setOnClickListener { this.presenter?.deactivate() }

            // Restore any state
            if (savedInstanceState != null) {
                // Only the open state is restored, and without the slide-in animation; otherwise
                // the list keeps its layout-defined visibility.
                val isCredentialsVisible = savedInstanceState.getBoolean(STATE_CREDENTIALS_VISIBLE)
                if (isCredentialsVisible) {
                    list_credentials.visibility = View.VISIBLE
                }
            }
        } else {
            finish()
            logError("No badge id")
        }
    }

    override fun onResume() {
        super.onResume()
        // Android delivers onActivityResult before onResume, so a returning credential review
        // updates the row first and is then followed by a full reload.
        presenter?.loadBadge()
    }

    override fun onPause() {
        super.onPause()
        // Paired with loadBadge in onResume, so each time the screen is visible it gets one fresh
        // load.
        presenter?.dispose()
    }

    override fun setPresenter(presenter: BadgeDetailPresenter) {
        this.presenter = presenter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the flag is in the bundle that the framework saves.
        outState.putBoolean(STATE_CREDENTIALS_VISIBLE, list_credentials.visibility == View.VISIBLE)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_REVIEW_CREDENTIAL -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val credentialId = data.extras?.getString("credential_id", null)
                    val approved = data.extras!!.getBoolean("approved", false)
                    val rejected = data.extras!!.getBoolean("rejected", false)

                    // Update the credential status in the interface
                    var position = -1
                    // Linear search for the first row whose user credential id matches the
                    // returned id; position stays -1 if there is no match, and nothing is then
                    // changed.
                    for ((index, credential) in credentialsAdapter.credentials.withIndex()) {
                        if (credential.userCredential?.id == credentialId) {
                            position = index
                            break
                        }
                    }
                    if (position >= 0) {
                        val userCredential = credentialsAdapter.credentials[position].userCredential
                        // If both flags are true, approved wins; if neither is, the row is still
                        // refreshed with its old state.
                        when {
                            approved -> userCredential?.approved = true
                            rejected -> userCredential?.rejected = true
                        }

                        // Refresh
                        credentialsAdapter.notifyItemChanged(position)
                    }
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // If the credentials are shown, then hide them
        if (list_credentials.visibility == View.VISIBLE) {
            hideCredentials()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The picker's month is zero-based, while Joda's is one-based. For example, picking March
     * gives monthOfYear 2, which becomes month 3. The time is set to midnight in the default time
     * zone.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Note: Requires 1-based moth
        presenter?.setExpiresAt(
            DateTime(
                year,
                monthOfYear + 1,
                dayOfMonth,
                0,
                0,
                0
            )
        )
    }

    // Implementation

    override fun showError(message: String) {
        // An indefinite snackbar stays until it is dismissed or replaced.
        Snackbar.make(toolbar, message, Snackbar.LENGTH_INDEFINITE).show()
    }

    override fun showBadge(badge: Badge) {
        // Render the virtual badge fields
        Picasso.with(this).load(badge.photoUrl).into(image_badge)
        toolbar.title = badge.userName
        text_user_name.text = badge.userName
        text_user_email.text = badge.userEmail
        text_user_phone.text = badge.userPhone
        text_badge_type.text = badge.badgeTypeName
        text_organization_name.text = badge.organizationName
        // The upper-casing uses the device's default locale.
        val status = getStatusText(this, badge).toUpperCase()
        text_status.text = status
        text_badge_number.text = badge.number
        // Prints an abbreviated month, an unpadded day and a 12-hour time with AM/PM, such as "Mar
        // 5 at 3:07PM".
        val formatter = DateTimeFormat.forPattern("MMM d 'at' h:mma")
        text_created_date.text = getString(R.string.badge_approval_badge_created_at, formatter.print(badge.createdAt))
        // A badge without an expiry shows one year from now. This is display only and is not sent
        // to the presenter.
        val expirationDate = badge.expiresAt ?: DateTime().plusYears(1)
        text_expires_at.text = expirationDate.toString("MMMM d, yyyy")

        // Show/hide the appropriate buttons based on the given status
        badgeApprovalCredentialsLayout.setVisible(badge.isPending)
        // Whether credentials exist decides between the review button and the "no credentials"
        // label, whatever the status.
        val hasCredentials = badge.credentials.isNotEmpty()
        badgeApprovalReviewCredentialsButton.setVisible(hasCredentials)
        badgeApprovalNoCredentialsLabel.setVisible(!hasCredentials)
        badgeApprovalExpirationLayout.setVisible(badge.isPending)
        approveButton.setVisible(badge.isPending)
        badgeApprovalRejectionReasonInput.setVisible(badge.isPending)
        rejectButton.setVisible(badge.isPending)
        deactivateButton.setVisible(badge.isApproved)

        // Show the credentials
        credentialsAdapter.credentials = badge.credentials
    }

    override fun showExpiresAt(dateTime: DateTime) {
        text_expires_at.text = dateTime.toString("MMMM d, yyyy")
    }

    override fun showUserCredential(userCredentialId: String) {
        val intent = CredentialActivity.newIntent(this, userCredentialId)
        startActivityForResult(intent, REQUEST_REVIEW_CREDENTIAL)
    }

    /**
     * The picker wants a zero-based month, so Joda's July (7) becomes 6. With no date, it opens on
     * today's day and month one year ahead, which matches the default shown by showBadge.
     */
    override fun showExpiryDatePicker(time: DateTime?) {
        val year: Int
        val month: Int  // Month is zero indexed, 0-11
        val day: Int

        if (time != null) {
            year = time.year
            month = time.monthOfYear - 1
            day = time.dayOfMonth
        } else {
            val calendar = Calendar.getInstance()
            year = calendar.get(Calendar.YEAR) + 1
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
        }

        val datePickerDialog = DatePickerDialog.newInstance(this, year, month, day)
        datePickerDialog.setDateRangeLimiter(this.datePickerOptions)
        datePickerDialog.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary))

        // The tag names the dialog fragment in the support fragment manager.
        datePickerDialog.show(supportFragmentManager, "ExpiresDatePickerDialog")
    }

    override fun showMissingExpiry() {
        showToast(R.string.badge_approval_message_expiration_date_error)
    }

    override fun showNoUserCredential() {
        showToast(R.string.badge_approval_message_no_credential)
    }

    override fun showCredentials() {
        // Slide in
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right)
        // The list is made visible before the animation starts so the slide-in can be seen.
        list_credentials.visibility = View.VISIBLE
        list_credentials.startAnimation(animation)
    }

    override fun onApproved() {
        showToast(R.string.badge_approval_message_badge_approved)
        finish()    // Close the screen
    }

    override fun onRejected() {
        showToast(R.string.badge_approval_message_badge_rejected)
        finish()    // Close the screen
    }

    override fun onDeactivated() {
        showToast(R.string.badge_approval_message_badge_deactivated)
        finish()    // Close the screen
    }

    // Auxiliary methods

    private fun onCredentialClick(credential: Badge.Credential) {
        presenter?.selectCredential(credential)
    }

    /**
     * Unreviewed credentials are checked before rejected ones, so when both exist only the
     * unreviewed dialog appears. For example, credentials [approved, never handed in] pass both
     * checks and reach presenter.approve(), while [approved, pending] shows the unreviewed dialog.
     */
    private fun onApproveClicked() {
        // Determine if they all credentials were actually reviewed yet
        // Determine if we can approve
        val userCredentials = credentialsAdapter.credentials.map { it.userCredential }
        // Any handed-in user credential that is neither approved nor rejected makes this true. A
        // null one (never handed in) does not block, nor does an empty list.
        val unreviewedCredentials = if (userCredentials.isNotEmpty()) {
            userCredentials.any { userCredential: Badge.UserCredential? ->
                userCredential != null && !userCredential.approved && !userCredential.rejected
            }
        } else {
            false
        }
        val rejectedCredentials = if (userCredentials.isNotEmpty()) {
            // True when at least one handed-in user credential carries the rejected flag.
            userCredentials.any { userCredential: Badge.UserCredential? -> userCredential?.rejected.isTrue() }
        } else {
            false
        }
        if (unreviewedCredentials) {
            MaterialDialog.Builder(this)
                .content(R.string.badge_approval_message_unreviewed_credentials)
                .positiveText(android.R.string.ok)
                .show()
        } else if (rejectedCredentials) {
            MaterialDialog.Builder(this)
                .content(R.string.badge_approval_message_rejected_credentials)
                .positiveText(android.R.string.ok)
                .show()
        } else {
            presenter?.approve()
        }
    }

    private fun hideCredentials() {
        // Slide out
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right)
        // INVISIBLE keeps the list's layout space. Both onBackPressed and onSaveInstanceState
        // treat anything other than VISIBLE as hidden.
        list_credentials.visibility = View.INVISIBLE
        list_credentials.startAnimation(animation)
    }


}
