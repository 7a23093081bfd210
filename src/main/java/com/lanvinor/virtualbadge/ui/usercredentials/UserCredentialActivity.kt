/*
 * Shows one badge's credentials in a list, lets the user attach images to each one through a
 * camera or gallery chooser once permissions are granted, and sends the text and attachments to
 * the badge API. Adapter callbacks lead into onAddImageClick and onSubmit, and the
 * presenter-facing methods showBadge and showCredentialImage feed the adapter back.
 * currentCredentialImage holds the pending image from pickImage until the permission or activity
 * result arrives. Saved images are emitted on credentialImageSubject, exposed as credentialImage.
 * Background work is tracked in compositeDisposable and disposed in onDestroy.
 */
package com.lanvinor.virtualbadge.ui.usercredentials

import badge.ui.BadgeCredentialsAdapter
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.UserCredentialRequest
import api.VirtualBadgeApi
import app.badge.UserCredentialPresenter
import app.badge.UserCredentialView
import base.BaseActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.VirtualBadge
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import app.badge.credentials.CredentialImage
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import app.network.ApiClient
import app.network.ErrorBody
import app.network.RegistrationErrorBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import permissions.PermissionUtils
import retrofit2.Converter
import app.badge.support.ImageUtils.compressToRequestBody
import app.badge.support.ImageUtils.createImageChooser
import app.badge.support.ImageUtils.credentialImageFile
import app.badge.support.ImageUtils.getFileUri
import app.badge.support.ErrorLogger.logError
import app.badge.support.ImageUtils.saveImageFromUri
import java.util.UUID

class UserCredentialActivity : BaseActivity(), UserCredentialView {
    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 100
        private const val CREDENTIAL_IMAGE_REQUEST_CODE = 331
        /**
         * These indexes must match the order of the array passed to requestPermissions in
         * pickImage, because onRequestPermissionsResult reads grantResults by position.
         */
        private const val PERMISSION_CAMERA_INDEX = 0
        private const val PERMISSION_READ_STORAGE_INDEX = 1

        /**
         * The badge_id extra is read back in onCreate, where a missing or empty value closes the
         * activity at once.
         */
        fun createIntent(context: Context, badgeId: String): Intent = Intent(context, UserCredentialActivity::class.java)
                .putExtra("badge_id", badgeId)
    }

    private var presenter: UserCredentialPresenter? = null
    /**
     * Built at field initialisation with method references, so row taps for adding an image or
     * submitting come straight back into this activity.
     */
    private val adapter: BadgeCredentialsAdapter = BadgeCredentialsAdapter(this::onAddImageClick, this::onSubmit)
    /**
     * A PublishSubject delivers only to observers already subscribed, so an image emitted before
     * anyone subscribes to credentialImage is not replayed.
     */
    private val credentialImageSubject = PublishSubject.create<CredentialImage>()
    /**
     * Set by pickImage and cleared after each image result or a declined permission dialog, so at
     * most one pick is pending at a time.
     */
    private var currentCredentialImage: CredentialImage? = null
    private val compositeDisposable = CompositeDisposable()
    private var badge: Badge? = null
    private var progressDialog: MaterialDialog? = null
    private var sessionManager: SessionManager? = null
    private lateinit var badgeApplicationApi: VirtualBadgeApi
    private lateinit var modelErrorConverter: Converter<ResponseBody, RegistrationErrorBody>
    private lateinit var messageErrorConverter: Converter<ResponseBody, ErrorBody>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.credential_dialog)

        val badgeId = intent.extras?.getString("badge_id")
        if (badgeId.isNullOrEmpty()) {
            finish()
            logError("No badge id")
            // Returning here skips the lateinit initialisation below, so nothing later in onCreate
            // runs for an invalid launch.
            return
        }

        val badgeRepository = BadgeRepository.getInstance(this)
        // The instance is not kept here; presenter is set only through setPresenter, so the
        // start() call below does nothing unless that callback has already run.
        UserCredentialPresenter(this, badgeRepository, badgeId)
        findViewById<Button>(R.id.tapToDismiss).setOnClickListener { finish() }
        presenter?.start()
        sessionManager = SharedPrefsSessionManager(applicationContext)
        // API calls use a client built with the stored authentication token, while the error
        // converters below come from the default client.
        badgeApplicationApi = ApiClient.getClient(sessionManager!!.authenticationToken!!).create(VirtualBadgeApi::class.java)
        // These converters turn error bodies into typed objects when a submission in onSubmit is
        // refused.
        modelErrorConverter = ApiClient.getClient().responseBodyConverter(RegistrationErrorBody::class.java, arrayOf())
        messageErrorConverter = ApiClient.getClient().responseBodyConverter(ErrorBody::class.java, arrayOf())
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
        // Clearing disposes any image save or submission still running, so their callbacks do not
        // reach a destroyed activity.
        compositeDisposable.clear()
    }

    override fun showBadge(badge: Badge?) {
        // Only the first badge is applied, so the recycler is wired to the adapter once and later
        // calls are ignored.
        if (this.badge == null) {
            this.badge = badge
            adapter.setBadge(badge)
            val recycler = findViewById<RecyclerView>(R.id.credentialRecycler)
            recycler.layoutManager = LinearLayoutManager(this)
            recycler.adapter = adapter
        }
    }

    override val credentialImage: Observable<CredentialImage> get() = credentialImageSubject

    override fun showCredentialImage(credentialImage: CredentialImage) {
        adapter.addCredentialImage(credentialImage)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[PERMISSION_CAMERA_INDEX] == PackageManager.PERMISSION_GRANTED && grantResults[PERMISSION_READ_STORAGE_INDEX] == PackageManager.PERMISSION_GRANTED) {
                currentCredentialImage?.let { pickImage(it) }
            } else {
                MaterialDialog.Builder(this)
                        .content(R.string.badge_application_permissions_explanation)
                        .positiveText(R.string.permission_denied_dialog_button_enable_permission)
                        .negativeText(R.string.permission_denied_dialog_button_close)
                        .onPositive { _, _ ->
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                currentCredentialImage?.let { pickImage(it) }
                            } else {
                                VirtualBadge.openAppSettings(this)
                            }
                        }
                        .onNegative { _, _ -> currentCredentialImage = null }
                        .show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun onAddImageClick(credential: Badge.Credential) {
        // A fresh UUID names the local image file; onSubmit treats each attachment id as such a
        // UUID to find the file it uploads.
        val credentialImage = CredentialImage(credential.id, UUID.randomUUID().toString())
        pickImage(credentialImage)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun pickImage(credentialImage: CredentialImage) {
        // Stored before the permission check so the permission callback can resume the same pick
        // after a grant.
        currentCredentialImage = credentialImage
        if (PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The chooser receives this output Uri as the place where the image for this UUID is
            // written.
            val outputUri = getFileUri(this, credentialImageFile(this, credentialImage.imageUuid))
            val imageSourceIntentChooserTitle = getString(R.string.image_chooser_title)
            startActivityForResult(createImageChooser(this, outputUri, imageSourceIntentChooserTitle), CREDENTIAL_IMAGE_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Captured before the branches below clear the field, so the background save still has the
        // image.
        val credentialImage = currentCredentialImage

        if (requestCode != CREDENTIAL_IMAGE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data)
        } else if (resultCode == Activity.RESULT_OK) {
            if (credentialImage == null) {
                logError("In UserCredentialActivity.onActivityResult but currentCredentialImage was null")
            }
            if (credentialImage != null) {
                // The copy runs on the io scheduler. When the result carries no Uri, nothing is
                // copied and the image is still emitted, which relies on the file at the output
                // Uri from pickImage.
                Completable.fromRunnable {
                    val file = credentialImageFile(this, credentialImage.imageUuid)
                    data?.data?.let {
                        saveImageFromUri(this, it, file)
                    }
                    credentialImageSubject.onNext(credentialImage)
                }
                        .doOnSubscribe { compositeDisposable += it }
                        .subscribeOn(Schedulers.io())
                        .subscribeBy()
            }
            // Cleared once the save is scheduled, so a repeated result cannot emit the same image
            // twice.
            currentCredentialImage = null
        } else {
            currentCredentialImage = null
        }
    }

    fun onSubmit(credential: Badge.Credential, text: String, attachmentIds: List<String>) {
        // With no text and no attachments no request is sent at all.
        if (text.isEmpty() && attachmentIds.isEmpty()) return

        // The same id later becomes the id of the local user credential shown in the adapter.
        val requestId = UUID.randomUUID().toString()
        val userCredentialRequest = UserCredentialRequest(
                id = requestId,
                credentialId = credential.id,
                text = text,
                attachmentIds = attachmentIds
        )

        Single.fromCallable {
            // The progress maximum is one step for creating the credential plus one per
            // attachment; two attachments give 3 steps.
            val workSteps = (attachmentIds.size + 1)
            // The callable runs on a computation thread, so the dialog has to be built on the UI
            // thread.
            runOnUiThread {
                progressDialog = MaterialDialog.Builder(this)
                        .content(R.string.badge_application_progress_message)
                        .progress(false, workSteps, true)
                        .cancelable(false)
                        .show()
            }
            // A blocking call on the background thread; badge must already have been set by
            // showBadge.
            val response = badgeApplicationApi.createUserCredential(badge!!.id, userCredentialRequest).execute()
            if (response.isSuccessful) {
                updateProgress()
                // A missing or refused attachment fails the whole submission.
                val uploaded = uploadAttachments(attachmentIds, badge!!)
                Result(uploaded, if (uploaded) response.message() else "")
            } else {
                val errorMessage = response.errorBody()?.let {
                    // A 4xx body is read as field errors whose message lists are flattened and
                    // joined with spaces, so {text: [a, b]} gives "a b". Other codes use the
                    // body's single message.
                    if (response.code() in 400..499) {
                        modelErrorConverter.convert(it)?.errors?.values?.flatten()?.joinToString(" ")
                    } else {
                        messageErrorConverter.convert(it)?.message
                    }
                }.orEmpty()
                Result(false, errorMessage)
            }
        }
                .doOnSuccess { result ->
                    // The local image files are removed only once everything was sent, so a failed
                    // submission keeps them for another try.
                    if (result.success) attachmentIds.forEach {
                        val file = credentialImageFile(this@UserCredentialActivity, it)
                        if (file.exists()) file.delete()
                    }
                }
                .subscribeOn(Schedulers.computation())
                .doOnSubscribe { compositeDisposable += it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { t ->
                            progressDialog?.hide()
                            Toast.makeText(this@UserCredentialActivity, "Uploading failed.", Toast.LENGTH_LONG).show()
                            t.printStackTrace()
                        },
                        onSuccess = { result ->
                            if (result.success) {
                                // The credential gets a local user credential under the request
                                // id, so the adapter can redraw the row as submitted without
                                // fetching again.
                                credential.userCredential = Badge.UserCredential(requestId, text, null, false, false, false, false, "", emptyList())
                                adapter.updateCredential(credential)
                            } else {
                                Toast.makeText(this@UserCredentialActivity, result.message.ifEmpty { "Uploading failed." }, Toast.LENGTH_LONG).show()
                            }
                            progressDialog?.hide()
                        }
                )
    }

    // Uploads every attachment image, stopping at the first one that fails.
    private fun uploadAttachments(attachmentIds: List<String>, badge: Badge): Boolean {
        // Attachments are sent in list order. Any that went up before a failure are not rolled
        // back.
        for (uuid in attachmentIds) {
            val file = credentialImageFile(this, uuid)

            if (!file.exists()) {
                logError("Credential image file does not exist.")
                return false
            }
            // Each image is compressed with a quality value of 80 before upload.
            val requestFile: RequestBody = compressToRequestBody(file, 80)
            val response = badgeApplicationApi.uploadAttachment(badge.id, uuid, requestFile).execute()
            if (!response.isSuccessful) {
                return false
            }
        }
        return true
    }

    private fun updateProgress() {
        runOnUiThread {
            // Runs on the UI thread because it is called from the background callable, and it does
            // nothing if the dialog is not shown yet.
            progressDialog?.incrementProgress(1)
        }
    }

    override fun setPresenter(presenter: UserCredentialPresenter) {
        // This is the only place the presenter field is assigned; start and onDestroy act only
        // after it has run.
        this.presenter = presenter
    }

    /**
     * Carries the outcome to the main thread: the success flag decides whether files are deleted
     * and the row is updated, and the message feeds the failure toast.
     */
    private data class Result(
            val success: Boolean,
            val message: String
    )
}
