/*
 * Shows one user credential for review and lets the reviewer set its expiration date, approve it
 * or reject it with a reason. onCreate reads the credential id from the launching intent, builds
 * an authenticated HTTP client for attachment images and a service for the presenter, and wires
 * the buttons. Every action goes through a presenter that arrives via setPresenter, and the screen
 * is updated through the show and on methods. Tapping an attachment opens a zoomable overlay,
 * which a single tap or the back button closes. Approval or rejection ends the screen with
 * RESULT_OK, the credential id and a flag.
 */
package com.lanvinor.virtualbadge.ui.badgeapproval.credential

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.credential.api.CredentialService
import base.BaseActivity
import com.alexvasilkov.gestures.views.GestureImageView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.credential.CredentialAdapter
import app.credential.CredentialDetailsPresenter
import app.credential.CredentialPresenter
import app.credential.CredentialView
import app.badges.DateRange
import java.io.IOException
import app.network.ApiClient
import org.joda.time.DateTime
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import app.badge.support.ErrorLogger
import extensions.showToast

class CredentialActivity : BaseActivity(), CredentialView, CredentialAdapter.AttachmentClickListener,
    DatePickerDialog.OnDateSetListener {
    /**
     * Stays null until setPresenter runs; every caller uses a safe call, so clicks, resumes and
     * picked dates before then do nothing.
     */
    private var presenter: CredentialDetailsPresenter? = null

    /**
     * Built with this activity, which implements the attachment click listener, so taps on
     * attachments come back to onAttachmentClicked.
     */
    private val adapter: CredentialAdapter = CredentialAdapter(this)

    /**
     * One limiter instance, shared by every date picker this screen opens, bounds which expiration
     * dates can be chosen.
     */
    private val expiryDateValidator = DateRange()

    /**
     * True while the zoomable overlay is visible; onBackPressed reads it to close the overlay
     * instead of leaving the screen.
     */
    private var imageExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_credential)

        // The id must be a non-empty string under KEY_USER_CREDENTIAL_ID, as newIntent stores it;
        // a missing extra, a missing id or an empty id takes the cancel branch below.
        val extras = this.intent.extras
        var userCredentialId: String? = null
        if (extras != null) {
            userCredentialId = extras.getString(KEY_USER_CREDENTIAL_ID)
        }
        if (userCredentialId != null && !userCredentialId.isEmpty()) {
            // The interceptor lambda reads the session on each request, so it sends whatever badge
            // id and token are stored at that moment.
            val sessionManager = SharedPrefsSessionManager(this)
            val clientBuilder = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    addAuthHeaders(
                        sessionManager, chain
                    )
                }
            val client = clientBuilder.build()

            // Because the image loader uses the authenticated client, attachment images are
            // fetched with the same headers as other requests.
            val imageLoaderBuilder = com.squareup.picasso.Picasso.Builder(this)
                .downloader(com.jakewharton.picasso.OkHttp3Downloader(client))
            this.adapter.setImageLoader(imageLoaderBuilder.build())

            findViewById<RecyclerView>(R.id.recycler_attachments).adapter = adapter
            findViewById<RecyclerView>(R.id.recycler_attachments).layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            widget.GravitySnapHelper(Gravity.START).attachToRecyclerView(findViewById<RecyclerView>(R.id.recycler_attachments))

            findViewById<LinearLayout>(R.id.layout_expiration_date).setOnClickListener { view -> handleExpirationDateClick(this, view) }
            // The approve button calls presenter.approve().
            findViewById<Button>(R.id.button_approve).setOnClickListener { view -> handleApproveClick(this, view) }
            findViewById<Button>(R.id.button_reject).setOnClickListener { view ->
                handleRejectClick(
                    this,
                    view
                )
            }
            // Lets the user rotate the expanded attachment image in addition to the other
            // gestures.
            findViewById<GestureImageView>(R.id.image_expanded).controller.settings.setRotationEnabled(true)
            findViewById<GestureImageView>(R.id.image_expanded).controller.setOnGesturesListener(
                object : com.alexvasilkov.gestures.GestureController.OnGestureListener {
                    override fun onDown(event: MotionEvent) {}

                    // These two only return true; only onSingleTapConfirmed closes the overlay.
                    override fun onSingleTapUp(event: MotionEvent): Boolean { return true }
                    override fun onDoubleTap(event: MotionEvent):Boolean  { return true }

                    // A single tap closes the expanded image
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        hideExpandedImage()
                        return true
                    }

                    override fun onUpOrCancel(event: MotionEvent) { }

                    override fun onLongPress(e: MotionEvent) {}
                }
            )


            val authToken = sessionManager.authenticationToken
            // Precondition: the session must hold a token and a current badge id, because the !!
            // assertions here and below throw before any presenter is made.
            val service = ApiClient.getClient(authToken!!)
                .create(CredentialService::class.java)

            val badgeId = sessionManager.currentBadgeId
            // The new presenter is not stored here; the field above is filled only when
            // setPresenter is called.
            CredentialPresenter(this, userCredentialId, badgeId!!, service)
        } else {
            // An empty Intent with RESULT_CANCELED tells the caller nothing was decided; finish
            // does not stop this method, so the warning is still logged.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
            ErrorLogger.logWarning("No credential id")
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with onStart() in onResume, so the presenter only receives updates while the
        // screen is in the foreground.
        presenter?.onStop()
    }

    override fun onResume() {
        super.onResume()

        presenter?.onStart()
    }

    override fun onDateSet(
        view: DatePickerDialog, year: Int, monthOfYear: Int,
        dayOfMonth: Int
    ) {
        // The picker counts months from 0 and Joda from 1, so a picked January arrives as 0 and
        // becomes month 1; the time is midnight in the default zone.
        val newDate = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0)
        presenter?.setExpirationDate(newDate)
    }

    override fun showCredential(credential: Badge.UserCredential) {
        // The stored reject reason prefills the field, so handleRejectClick sends it unchanged
        // unless the reviewer edits it.
        findViewById<EditText>(R.id.edit_reject_reason).setText(credential.rejectReason)
        // A credential shows either its text or its image attachments; attachments are loaded only
        // when the text is empty.
        if (credential.text.isNotEmpty()) {
            findViewById<TextView>(R.id.text_credential).text = credential.text

        } else {
            this.adapter.setAttachmentIds(credential.getImageIds())
        }
        // Credentials that do not expire show a fixed message, and no date is formatted.
        if (credential.expires) {
            this.showSelectedExpirationDate(credential.expirationDate)
        } else {
            findViewById<TextView>(R.id.text_expiration_date).text = getString(R.string.credential_no_expiration_required)
        }

    }

    override fun showSelectedExpirationDate(expiresAt: DateTime?) {
        if (expiresAt != null) {
            // The pattern gives the full month name, the day without a leading zero and a
            // four-digit year; a null date blanks the field instead of showing the no-expiration
            // message.
            findViewById<TextView>(R.id.text_expiration_date).text = expiresAt.toString("MMMM d, yyyy")
        } else {
            findViewById<TextView>(R.id.text_expiration_date).text = ""
        }
    }

    override fun showExpirationDatePicker(expiresAt: DateTime?) {
        val builder = if (expiresAt != null) {
            // Joda months are 1 to 12, the picker's 0 to 11.
            DatePickerDialog.newInstance(this, expiresAt.year, expiresAt.monthOfYear - 1, expiresAt.dayOfMonth)
        } else {
            // With no current date, the picker opens on its own default date.
            DatePickerDialog.newInstance(this)
        }
        // Both branches get the shared limiter and the accent colour before the dialog is shown
        // under a fixed fragment tag.
        builder.setDateRangeLimiter(expiryDateValidator)
        builder.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary))
        builder.show(supportFragmentManager, "ExpiresDatePickerDialog")
    }

    /**
     * The id goes back under EXTRA_CREDENTIAL_ID, which is the same key as KEY_USER_CREDENTIAL_ID,
     * and a true flag goes under EXTRA_APPROVED; callers tell the outcomes apart by which flag is
     * present.
     */
    override fun onApproved(userCredentialId: String) {
        showToast(R.string.credential_approved)
        val result = Intent()
        result.putExtra(CredentialActivity.EXTRA_CREDENTIAL_ID, userCredentialId)
        result.putExtra(CredentialActivity.EXTRA_APPROVED, true)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Same as onApproved, but it sets EXTRA_REJECTED, so a result from this screen carries only
     * one of the two flags.
     */
    override fun onRejected(userCredentialId: String) {
        showToast(R.string.credential_rejected)
        val result = Intent()
        result.putExtra(CredentialActivity.EXTRA_CREDENTIAL_ID, userCredentialId)
        result.putExtra(CredentialActivity.EXTRA_REJECTED, true)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun showExpirationWarning() {
        val message = getString(R.string.credential_expiration_date_required)
        showToast(message)
    }

    /**
     * Copies the tapped thumbnail's drawable into the overlay and starts the position animator
     * from the thumbnail view before showing it.
     */
    override fun onAttachmentClicked(attachmentImageView: ImageView) {
        findViewById<GestureImageView>(R.id.image_expanded).setImageDrawable(attachmentImageView.drawable)
        findViewById<GestureImageView>(R.id.image_expanded).positionAnimator.enter(
            attachmentImageView,
            false
        )
        findViewById<GestureImageView>(R.id.image_expanded).visibility = View.VISIBLE
        imageExpanded = true
    }

    /**
     * A back press only closes an open overlay; the next one leaves the screen as usual.
     */
    override fun onBackPressed() {
        if (imageExpanded) {
            hideExpandedImage()
            return
        }
        super.onBackPressed()
    }

    override fun setPresenter(presenter: CredentialDetailsPresenter) {
        this.presenter = presenter
    }

    /**
     * Undoes onAttachmentClicked: runs the animator's exit, hides the overlay and clears the flag
     * so back leaves the screen again.
     */
    private fun hideExpandedImage() {
        findViewById<GestureImageView>(R.id.image_expanded).positionAnimator.exit(false)
        findViewById<GestureImageView>(R.id.image_expanded).visibility = View.GONE
        imageExpanded = false
    }

    companion object {

        private const val KEY_USER_CREDENTIAL_ID = "credential_id"
        private const val EXTRA_CREDENTIAL_ID = KEY_USER_CREDENTIAL_ID
        private const val EXTRA_APPROVED = "approved"
        private const val EXTRA_REJECTED = "rejected"

        /**
         * The only shown way to supply the credential id, since the key is private; onCreate
         * cancels when it is missing.
         */
        fun newIntent(context: Context, userCredentialId: String): Intent {
            val intent = Intent(context, CredentialActivity::class.java)
            intent.putExtra(KEY_USER_CREDENTIAL_ID, userCredentialId)
            return intent
        }

        // Adds the session's badge id and token to every request
        @Throws(IOException::class)
        private fun addAuthHeaders(
            sessionManager: SharedPrefsSessionManager,
            chain: Interceptor.Chain
        ): Response {

            // Both values are read at request time, and a missing badge id or token throws through
            // the !! inside the interceptor.
            val request = chain.request()
                .newBuilder()
                .addHeader("X-Virtual-Badge-Current-Badge-Id", sessionManager.currentBadgeId!!)
                .addHeader("X-Virtual-Badge-Token", sessionManager.authenticationToken!!)
                .build()
            return chain.proceed(request)
        }

        /**
         * These handlers reach the presenter through the activity passed in, so each is a no-op
         * while the presenter is null.
         */
        private fun handleExpirationDateClick(activity: CredentialActivity, view: View) {
            activity.presenter?.onExpirationDateClick()
        }

        private fun handleApproveClick(activity: CredentialActivity, view: View) {
            activity.presenter?.approve()
        }

        private fun handleRejectClick(activity: CredentialActivity, view: View) {
            // The text is read at click time, so the reason sent is whatever the field holds then,
            // even an empty string.
            val rejectReason = activity.findViewById<EditText>(R.id.edit_reject_reason).text.toString()
            activity.presenter?.reject(rejectReason)
        }
    }
}
