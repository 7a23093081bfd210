/*
 * Guides the user through applying for a badge: pick an organization from a list or by entering a
 * code, pick a badge type, take a photo, fill in credentials, then submit. Each step is a fragment
 * swapped into one container with a slide. Forward moves come from presenter and fragment
 * callbacks, and onBackPressed walks back one step at a time, clearing the badge type or
 * organization when it leaves the photo or badge-types step. The chosen organization, badge type
 * and photo file are fields that the step methods read with !!, so each must be set before a step
 * that needs it shows; onSaveInstanceState and onCreate carry them across recreation. onResume
 * builds any missing fragments and presenters and loads organizations while the list is empty, and
 * submission runs blocking network calls on an IO thread while a progress dialog advances on the
 * UI thread.
 */
package com.lanvinor.virtualbadge.ui.badgeapplication

import android.annotation.SuppressLint
import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import butterknife.ButterKnife
import com.afollestad.materialdialogs.MaterialDialog
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.lanvinor.virtualbadge.data.badgeapplication.UserCredential
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Response
import app.auth.ui.VerificationFragment
import app.badge.credentials.BadgeCredentialsFragment
import app.badge.credentials.BadgeCredentialsPresenterImpl
import app.badge.support.FragmentHelper
import app.badge.support.ImageUtils
import app.badge.support.ErrorLogger
import app.badge.support.GsonProvider
import app.badgeapplication.view.BadgeApplicationView
import app.network.ApiClient
import app.network.ErrorBody
import app.network.RegistrationErrorBody
import api.VirtualBadgeApi
import api.UserCredentialRequest
import badgephoto.BadgePhotoFragment
import badgephoto.BadgePhotoPresenterImpl
import ui.organizations.OrganizationsFragment
import ui.organizations.OrganizationsPresenterImpl
import badgetypes.BadgeTypesFragment
import badgetypes.BadgeTypesPresenter
import base.BaseActivity
import java.io.File

class BadgeApplicationActivity : BaseActivity(), BadgeApplicationView,
    VerificationFragment.VerificationListener {

    // region - Companion Objects

    companion object {
        /**
         * cancellable: whether the organizations step shows a back arrow, and whether back from that
         * step closes the activity.
         */
        fun createIntent(context: Context, cancellable: Boolean): Intent =
            Intent(context, BadgeApplicationActivity::class.java).apply {
                // The same key is read in onCreate with a default of false, so an intent without
                // this extra gives a non-cancellable flow.
                putExtra("com.lanvinor.virtualbadge.extras.badge_application_cancellable", cancellable)
            }
    }

    // endregion

    // region - Data Objects

    private data class Result(
        val success: Boolean,
        val message: String
    )

    // endregion

    private lateinit var badgeApplicationApi: VirtualBadgeApi
    /**
     * Reads error bodies that carry a single message: code-check failures, and createBadge
     * failures outside 400..499.
     */
    private lateinit var messageErrorConverter: Converter<ResponseBody, ErrorBody>
    /**
     * Reads error bodies whose errors map holds lists of strings; callers flatten all the lists
     * and join them with spaces into one snackbar message.
     */
    private lateinit var modelErrorConverter: Converter<ResponseBody, RegistrationErrorBody>
    /**
     * Set only in onCreate from the intent extra. It decides the organizations step's back arrow
     * and whether back closes the activity from that step or from an empty container.
     */
    private var cancellable = false

    /**
     * Set by showOrganization or a successful code check, cleared by back from badge types.
     * showBadgeTypes and showBadgeCredentials need it non-null.
     */
    private var organization: Organization? = null
    /**
     * Set when a type is picked and again at each submit; cleared by back from the photo step.
     * showBadgeCredentials and the create request need it non-null.
     */
    private var badgeType: BadgeType? = null

    /**
     * Fixed at creation: the restored fragment, or the organizations fragment on a fresh start.
     * The organizations load in onResume shows the list only while this is the organizations
     * fragment.
     */
    private var currentFragment: Fragment? = null

    // region - Fragment Options

    private var organizationsFragment: OrganizationsFragment? = null
    /**
     * Each presenter is built around its fragment and this activity, in onCreate for a restored
     * fragment or in onResume otherwise, so a fragment and its presenter are always replaced
     * together.
     */
    private var organizationsPresenter: OrganizationsPresenterImpl? = null

    private var badgeTypesFragment: BadgeTypesFragment? = null
    private var badgeTypesPresenter: BadgeTypesPresenter? = null

    private var badgeCredentialsFragment: BadgeCredentialsFragment? = null
    private var badgeCredentialsPresenter: BadgeCredentialsPresenterImpl? = null

    private var badgePhotoFragment: BadgePhotoFragment? = null
    private var badgePhotoPresenter: BadgePhotoPresenterImpl? = null

    // endregion

    private var photoFile: File? = null

    /**
     * Built on the UI thread at the start of each submission, with a maximum of the image count
     * plus one. Hidden on a failed submission and dismissed in onPause.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * Shown from the organizations step via showCodeEntry; its callbacks arrive through
     * VerificationListener.
     */
    private var verificationFragment: VerificationFragment? = null

    /**
     * Holds the code check and the submission; onDestroy disposes it.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Holds the organizations load. onResume clears it only while organizations is empty; onDestroy
     * disposes it.
     */
    private val organizationsDisposables: CompositeDisposable = CompositeDisposable()

    /**
     * The badge a submission created. A retry of that submission sends only its credentials; a new
     * photo starts afresh.
     */
    private var createdBadge: Badge? = null
    /**
     * Lazy so the session is built only on first use, which is the token read in onCreate.
     */
    private val sessionManager: SharedPrefsSessionManager by lazy { SharedPrefsSessionManager(applicationContext) }

    /**
     * One list for the whole activity: the organizations load replaces its contents in place, and
     * the same object is handed to the organizations presenter.
     */
    private val organizations = ArrayList<Organization>()

    /**
     * Runs on the IO thread inside the submission chain, since each call below blocks. Every
     * credential is tried even after an earlier one fails, and the per-credential results are
     * merged; for example, three credentials where only the second is refused with "Name is
     * required" give (false, "Name is required").
     */
    private fun submitUserCredentials(userCredentials: List<UserCredential>, badge: Badge): Result {
        val results = userCredentials.map { credential ->
            val text = (credential as? UserCredential.TextUserCredential)?.text.orEmpty()
            val images = (credential as? UserCredential.ImageUserCredential)?.imageIds.orEmpty()
            // A credential with no text, no images and no existing record is not sent; it counts
            // as a success with an empty message, so it changes neither the combined flag nor the
            // combined text.
            if (text.isNotEmpty() || images.isNotEmpty() || credential.exists) {
                val request = UserCredentialRequest(
                    credential.id,
                    credential.credentialId,
                    text,
                    images
                )
                // execute() blocks the calling thread, which is why this method may only run off
                // the main thread.
                val callResponse = badgeApplicationApi.createUserCredential(badge.id, request).execute()
                if (callResponse.isSuccessful) {
                    // Each accepted credential advances the progress bar by one, in addition to
                    // the one step per uploaded image done in uploadCredential.
                    advanceProgress()
                    // Images go up only after the server has accepted the credential record that
                    // they belong to.
                    uploadCredential(credential, badge).let { Result(it.success, it.message) }
                } else {
                    // The error body is read as RegistrationErrorBody, with its error values joined by
                    // spaces. This gives an empty message if the body or errors are missing.
                    Result(false, callResponse.errorBody()?.let { modelErrorConverter.convert(it) }?.errors?.values?.flatten()?.joinToString(" ").orEmpty())
                }
            } else {
                Result(true, "")
            }
        }
        // The combined result is a success only when every credential succeeded; an empty list
        // gives (true, "").
        return combineResults(results)
    }

    /**
     * Throws if organization, badge type or photo file is still null. The presenter gets the data
     * before the fragment is swapped in.
     */
    private fun showBadgeCredentials(slideDirection: FragmentHelper.SlideDirection) {
        badgeCredentialsPresenter!!.setBadgeData(organization!!, badgeType!!, photoFile!!)
        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            badgeCredentialsFragment!!,
            R.id.badge_application_fragment_content,
            slideDirection
        )
        // The credentials step always offers back, which returns to the photo step.
        showNavigationIcon(true)
        clearSubtitle()
    }

    /**
     * Does not need any of the chosen values, so back from credentials can always reach it.
     */
    private fun showBadgePhoto(slideDirection: FragmentHelper.SlideDirection) {
        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            badgePhotoFragment!!,
            R.id.badge_application_fragment_content,
            slideDirection
        )
        showNavigationIcon(true)
        setSubtitle(R.string.badge_photo_text_take_clear_photo)
    }

    /**
     * Needs organization set; the presenter gets that organization's badge types before the
     * fragment shows.
     */
    private fun showBadgeTypes(slideDirection: FragmentHelper.SlideDirection) {
        badgeTypesPresenter!!.setBadgeTypes(organization!!.badgeTypes)
        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            badgeTypesFragment!!,
            R.id.badge_application_fragment_content,
            slideDirection
        )
        showNavigationIcon(true)
        setSubtitle(R.string.badge_application_badge_types_text_what_badge_type)
    }

    /**
     * Passes the shared organizations list, which may still be empty if the load has not finished.
     */
    private fun showOrganizationsList(slideDirection: FragmentHelper.SlideDirection) {
        organizationsPresenter!!.setOrganizations(organizations)
        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            organizationsFragment!!,
            R.id.badge_application_fragment_content,
            slideDirection
        )
        // The arrow only shows when cancellable, matching onBackPressed, which closes from this
        // step only in that case.
        showNavigationIcon(cancellable)
        setSubtitle(R.string.badge_application_organizations_text_which_organization)
    }

    /**
     * The EULA is turned off for this code entry, so the empty onViewEula and onEulaAccepted are
     * never needed here.
     */
    private fun showVerification(slideDirection: FragmentHelper.SlideDirection) {
        verificationFragment!!.setEulaRequired(false)
        FragmentHelper.replaceFragmentWithSlide(
            supportFragmentManager,
            verificationFragment!!,
            R.id.badge_application_fragment_content,
            slideDirection
        )
        showNavigationIcon(true)
        setSubtitle(R.string.badge_application_enter_code_text)
    }

    /**
     * Called from the IO thread, so the increment is posted to the UI thread. Those posts queue
     * behind the post that builds the dialog at the start of the submission, so the dialog exists
     * when they run.
     */
    private fun advanceProgress() {
        runOnUiThread {
            progressDialog?.incrementProgress(1)
        }
    }

    /**
     * Used by every step except credentials, which clears the subtitle instead.
     */
    private fun setSubtitle(@StringRes subtitleRes: Int) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setSubtitle(subtitleRes)
        // A new LayoutTransition is set on the toolbar after each subtitle change, here and in
        // clearSubtitle.
        toolbar.layoutTransition = LayoutTransition()
    }

    private fun clearSubtitle() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.subtitle = null
        toolbar.layoutTransition = LayoutTransition()
    }

    /**
     * Success needs every result to succeed, and empty messages are dropped before joining. For
     * example, (true, ""), (false, "Bad photo") and (false, "Too large") give (false, "Bad photo
     * Too large").
     */
    private fun combineResults(results: List<Result>): Result {
        return Result(
            success = results.all { it.success },
            message = results.map { it.message }.filter { it.isNotEmpty() }.joinToString(" ")
        )
    }

    /**
     * The drawable is loaded with the activity theme; passing false removes the icon entirely, so
     * the toolbar shows no back control.
     */
    private fun showNavigationIcon(show: Boolean) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (show) {
            toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back, theme)
        } else {
            toolbar.navigationIcon = null
        }
    }

    /**
     * For an image credential, uploads one attachment per image id and merges the results; a text
     * credential has nothing to upload and always succeeds.
     */
    private fun uploadCredential(credential: UserCredential, badge: Badge): Result {
        return when (credential) {
            is UserCredential.ImageUserCredential -> {
                // The image files are found by id in local storage; they are deleted only after a
                // fully successful submission, so a retry can still find them.
                val images = credential.imageIds
                images.map { imageId ->
                    val imageFile = ImageUtils.credentialImageFile(this, imageId)
                    // A missing local file fails only this image; return@map leaves this lambda,
                    // and the remaining images are still uploaded.
                    if (!imageFile.exists()) {
                        ErrorLogger.logError("Credential image file does not exist.")
                        return@map Result(false, "Image file does not exist.")
                    }

                    val imageRequestBody = ImageUtils.compressToRequestBody(imageFile, 80)

                    val callResponse =
                        badgeApplicationApi.uploadAttachment(
                            badge.id,
                            imageId,
                            imageRequestBody
                        )
                            .execute()
                    if (callResponse.isSuccessful) {
                        advanceProgress()
                        // isSuccessful is true in this branch, so this is (true, "").
                        Result(callResponse.isSuccessful, "")
                    } else {
                        // Refused uploads are read like refused credentials: all error lists are
                        // joined with spaces, giving an empty message if the body or errors are
                        // missing.
                        Result(false, callResponse.errorBody()?.let { modelErrorConverter.convert(it) }?.errors?.values?.flatten()?.joinToString(" ").orEmpty())
                    }
                }.let { combineResults(it) }
            }

            is UserCredential.TextUserCredential -> {
                Result(
                    success = true,
                    message = ""
                )
            }
        }
    }

    /**
     * Sends the entered code under "mobile_code". An accepted code with a body sets organization
     * and moves to badge types.
     */
    override fun onCodeSubmitted(verificationCode: String) {
        val api = badgeApplicationApi.checkOrganizationMobileCode(
            hashMapOf(
                "mobile_code" to verificationCode
            )
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposables.add(it) }
        // A thrown error is only printed by VerificationErrorLogger, so the fragment shows nothing
        // in that case.
        api.subscribeBy(onError = VerificationErrorLogger, onSuccess = { response ->
            val body = response.body()
            if (response.isSuccessful && body != null) {
                organization = body.organization
                showBadgeTypes(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
            } else {
                // A refused code shows the ErrorBody message in the fragment; if the body or
                // message is missing, nothing is shown.
                response.errorBody()?.let {
                    val message = messageErrorConverter.convert(it)?.message
                    if (message != null) {
                        verificationFragment?.showError(message)
                    }
                }
            }
        })
    }

    /**
     * Submit is disabled while submitting. A progress dialog is built, the badge is
     * created with the photo (unless this submission already created it), then credentials are
     * sent. Only full success stores the current badge id and deletes the local images.
     */
    override fun submitApplication(
        badgeType: BadgeType,
        userCredentials: List<UserCredential>
    ) {
        // Stored so that the create request below and any later state save use the type being
        // submitted.
        this.badgeType = badgeType
        // Blocks a second tap from starting a parallel submission; both subscriber paths turn it
        // back on.
        badgeCredentialsPresenter!!.setSubmitEnabled(false)
        val api = Single.fromCallable {
            // The dialog maximum counts every image id plus one for creating the badge. For
            // example, two image credentials with 2 and 1 ids give 3 + 1 = 4.
            val images =
                userCredentials.filterIsInstance<UserCredential.ImageUserCredential>().map { it.imageIds }.map { it.size }.sum() + 1
            runOnUiThread {
                progressDialog = MaterialDialog.Builder(this)
                    .content(R.string.badge_application_progress_message)
                    .progress(false, images, true)
                    .cancelable(false)
                    .show()
            }
        }.flatMap {
            // The photo is sent as the multipart part "badge[photo]" under the file's own name,
            // and the type id as a form field; photoFile must be set or this throws.
            val fileMediaType = MediaType.parse("image/*")
            val fileRequestBody = RequestBody.create(fileMediaType, photoFile!!)
            val photo = MultipartBody.Part.createFormData(
                "badge[photo]",
                photoFile!!.name,
                fileRequestBody
            )
            val id =
                RequestBody.create(MultipartBody.FORM, this.badgeType!!.id)

            (createdBadge?.let { Single.just(Response.success(it)) } ?: badgeApplicationApi.createBadge(id, photo)).map {
                val badge = it.body()
                if (it.isSuccessful && badge != null) {
                    // Stored before the credentials go out, so a retry after any credential
                    // failure reuses this badge.
                    createdBadge = badge
                    advanceProgress()
                    val result = submitUserCredentials(userCredentials, badge)
                    if (result.success) {
                        // The current badge id is saved only when every credential and image
                        // succeeded.
                        sessionManager.currentBadgeId = badge.id
                    }
                    return@map result
                } else {
                    // A 4xx body is read as field errors, with all lists joined by spaces, and any
                    // other code as a single message. For example, a 422 with errors {photo: ["is
                    // too small"]} gives "is too small", while a 500 gives the body's message
                    // field.
                    val code = it.code()
                    val message: String? = it.errorBody()?.let {
                        if (code in 400..499) {
                            modelErrorConverter.convert(it)?.errors?.values?.flatten()?.joinToString(" ")
                        } else {
                            messageErrorConverter.convert(it)?.message
                        }
                    }
                    // A missing body or field gives an empty message, so the snackbar can show no
                    // text.
                    return@map Result(false, message.orEmpty())
                }
            }.doOnSuccess { result ->
                if (result.success) {
                    // Cleanup the images as they're no longer needed
                    val toDelete = ArrayList<String>()
                    // All image ids are gathered across the image credentials before deleting;
                    // files already gone are skipped.
                    userCredentials.filterIsInstance<UserCredential.ImageUserCredential>().forEach {
                        toDelete.addAll(it.imageIds)
                    }
                    toDelete.forEach {
                        val imageFile = ImageUtils.credentialImageFile(this, it)
                        if (imageFile.exists()) {
                            imageFile.delete()
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposables.add(it) }

        // Submit is re-enabled on both paths. An error (the server not reached) shows a
        // snackbar with retry, as a refused submission does.
        api.subscribeBy(onError = { throwable ->
            badgeCredentialsPresenter!!.setSubmitEnabled(true)
            throwable.printStackTrace()
            progressDialog?.hide()
            Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.coordinatorLayout),
                R.string.error_network,
                Snackbar.LENGTH_INDEFINITE
            ).setAction(R.string.snackbar_action_retry) {
                // The retry passes the same arguments, so a badge created on this try is reused.
                submitApplication(badgeType, userCredentials)
            }
                .show()
        }, onSuccess = { result ->
            badgeCredentialsPresenter!!.setSubmitEnabled(true)
            if (result.success) {
                // On success the badge count rises, the badge photo is deleted, badges are
                // refreshed and the activity closes.
                sessionManager.incrementBadgeCount()
                // The photo file is removed only after full success; on failure it stays for the
                // retry.
                badgePhotoFragment!!.deletePhotoFile()
                BadgeRepository.getInstance(this@BadgeApplicationActivity).refreshBadges()
                // The session badge id and count are updated before the activity closes.
                this@BadgeApplicationActivity.closeActivity()
            } else {
                // Only hidden, not dismissed, so a retry builds a new dialog on top.
                progressDialog?.hide()
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.coordinatorLayout),
                    result.message,
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.snackbar_action_retry) {
                    // Retry runs the submission again; a badge it already created is kept.
                    submitApplication(badgeType, userCredentials)
                }
                    .show()
            }
        })
    }

    /**
     * Picking from the list goes straight to badge types, like an accepted code.
     */
    override fun showOrganization(organization: Organization) {
        this.organization = organization
        showBadgeTypes(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
    }

    /**
     * Clearing createdBadge means the next submission creates a new badge with this photo, not the
     * one made from an earlier photo.
     */
    override fun showBadgeImage(photoFile: File) {
        this.photoFile = photoFile
        createdBadge = null
        showBadgeCredentials(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
    }

    /**
     * The type is kept even if the user cancels a dialog below. A price takes precedence: a paid
     * type with auto check-in shows only the payment dialog.
     */
    override fun showBadgeType(badgeType: BadgeType) {
        this.badgeType = badgeType

        val price = badgeType.price
        // Null or empty price counts as free.
        if (!price.isNullOrEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.payment_required_dialog_body, badgeType.price))
                .setTitle(getString(R.string.payment_required_dialog_title))

            builder.setPositiveButton(getString(R.string.payment_required_dialog_positive)) { _, _ ->
                showBadgePhoto(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
            }
            // Declining dismisses the dialog and leaves the user on the badge types step.
            builder.setNegativeButton(getString(R.string.payment_required_dialog_negative)) { dialog, _ ->
                dialog.dismiss()
            }

            val dialog = builder.create()
            dialog.show()
        } else if (badgeType.auto_checkin) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.gps_required_dialog_body))
                .setTitle(getString(R.string.gps_required_dialog_title))

            builder.setPositiveButton(getString(R.string.gps_required_dialog_positive)) { _, _ ->
                showBadgePhoto(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
            }
            // Declining the GPS notice also stays on badge types.
            builder.setNegativeButton(getString(R.string.gps_required_dialog_negative)) { dialog, _ ->
                dialog.dismiss()
            }

            val dialog = builder.create()
            dialog.show()
        } else {
            // A free type without auto check-in goes straight to the photo step.
            showBadgePhoto(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
        }
    }

    /**
     * Each step returns to the one before it. Back from code entry returns to the list, and
     * nothing is cleared then; super is never called.
     */
    override fun onBackPressed() {
        when (supportFragmentManager.findFragmentById(R.id.badge_application_fragment_content)) {
            is BadgeCredentialsFragment -> {
                showBadgePhoto(FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
            }
            is BadgePhotoFragment -> {
                showBadgeTypes(FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
                // Cleared after the switch; showBadgeTypes reads only organization, which stays
                // set.
                badgeType = null
            }
            is BadgeTypesFragment -> {
                showOrganizationsList(FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
                // Cleared after the switch, since showOrganizationsList does not need it and a new
                // organization is chosen next.
                organization = null
            }
            is VerificationFragment -> {
                showOrganizationsList(FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
            }
            else -> {
                // On the organizations step or with an empty container, back closes only when
                // cancellable; otherwise it does nothing.
                if (cancellable) {
                    closeActivity()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_badge_application)
        ButterKnife.bind(this)

        // Without extras cancellable keeps its default of false.
        intent.extras?.let {
            cancellable =
                it.getBoolean("com.lanvinor.virtualbadge.extras.badge_application_cancellable", false)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar arrow goes through the same step logic as the system back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        showNavigationIcon(cancellable)

        // Throws if the session has no token, so this screen needs a signed-in user.
        val authenticationToken = sessionManager.authenticationToken!!
        badgeApplicationApi = ApiClient.getClient(authenticationToken)
            .create(VirtualBadgeApi::class.java)
        // Both converters come from the same client as the API, so error bodies are parsed the
        // same way as normal responses.
        messageErrorConverter = ApiClient.getClient(authenticationToken)
            .responseBodyConverter(ErrorBody::class.java, arrayOfNulls<Annotation>(0))
        modelErrorConverter = ApiClient.getClient(authenticationToken)
            .responseBodyConverter(RegistrationErrorBody::class.java, arrayOfNulls<Annotation>(0))

        // Only a recreated activity restores here; a fresh start leaves the fields null and relies
        // on onResume.
        if (savedInstanceState != null) {
            val gson = GsonProvider.gson

            savedInstanceState.getString("current_organization", null)?.let {
                // The TypeToken supplies the target type to Gson; a saved value that parses to
                // null throws here.
                organization = gson.fromJson<Organization>(it, OrganizationTypeToken().type)!!
            }

            savedInstanceState.getString("current_badge_type", null)?.let {
                badgeType = gson.fromJson<BadgeType>(it, BadgeTypeTypeToken().type)!!
            }

            savedInstanceState.getString("file_path", null)?.let {
                // An empty path leaves photoFile null.
                if (it.isNotEmpty()) {
                    photoFile = File(it)
                }
            }

            // Only the fragment that was in the container comes back; the rest stay null and are
            // built in onResume.
            supportFragmentManager.getFragment(savedInstanceState, "current_fragment")
                ?.let { fragment ->
                    currentFragment = fragment
                    when (fragment) {
                        is OrganizationsFragment -> {
                            organizationsFragment = fragment
                            organizationsPresenter =
                                OrganizationsPresenterImpl(
                                    organizationsFragment!!,
                                    this
                                )
                            // organizations is still empty at this point; the load in onResume
                            // fills this same list, which the presenter already holds.
                            organizationsPresenter!!.setOrganizations(organizations)
                        }
                        is VerificationFragment -> {
                            verificationFragment = fragment
                        }
                        is BadgeTypesFragment -> {
                            badgeTypesFragment = fragment
                            badgeTypesPresenter =
                                BadgeTypesPresenter(
                                    badgeTypesFragment!!,
                                    this
                                )
                            // Needs organization restored above; it was saved whenever this step
                            // showed.
                            badgeTypesPresenter!!.setBadgeTypes(organization!!.badgeTypes)
                        }
                        is BadgePhotoFragment -> {
                            badgePhotoFragment = fragment
                            badgePhotoPresenter =
                                BadgePhotoPresenterImpl(badgePhotoFragment!!, this)
                        }
                        is BadgeCredentialsFragment -> {
                            badgeCredentialsFragment = fragment
                            badgeCredentialsPresenter =
                                BadgeCredentialsPresenterImpl(
                                    badgeCredentialsFragment!!,
                                    this
                                )
                            // Needs all three choices restored; showBadgeCredentials had required
                            // them, so they were saved.
                            badgeCredentialsPresenter!!.setBadgeData(
                                organization!!,
                                badgeType!!,
                                photoFile!!
                            )
                        }
                    }
                }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // The toolbar's home item goes through the same back logic.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    override fun onPause() {
        super.onPause()
        // Only the dialog goes; a submission in flight keeps running, as its subscription is
        // disposed only in onDestroy.
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a code check or submission still in flight, so their callbacks do not touch a
        // destroyed activity.
        disposables.dispose()
        organizationsDisposables.dispose()
    }

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()
        // The load runs only while the list is empty, so coming back after a successful load does
        // not fetch again.
        if (organizations.isEmpty()) {
            // Drops any earlier load still in flight, so at most one subscription fills the list.
            organizationsDisposables.clear()
            // observeOn posts results to the main thread, so they arrive after this method has
            // built the organizations fragment below.
            badgeApplicationApi.getOrganizations()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { organizationsDisposables.add(it) }
                .subscribeBy(
                    onError = OrganizationsErrorLogger,
                    onNext = {
                        organizations.clear()
                        organizations.addAll(it.organizations)
                        // Only while the organizations step still shows (or nothing yet), not
                        // after the user went on from it.
                        val shown = supportFragmentManager.findFragmentById(R.id.badge_application_fragment_content)
                        if (currentFragment is OrganizationsFragment && (shown == null || shown is OrganizationsFragment)) {
                            // Refreshes the fragment's list, then switches to it, which on a fresh
                            // start is the first fragment placed in the container.
                            organizationsFragment?.showOrganizations(organizations)
                            showOrganizationsList(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
                        }
                    })
        }
        // Fragments restored in onCreate are kept; only missing ones are built, each with its
        // presenter.
        if (organizationsFragment == null) {
            organizationsFragment = OrganizationsFragment.create()
            // Set only on a fresh start, which lets the first load show the list; a restored step
            // keeps its own fragment here.
            if (currentFragment == null) {
                currentFragment = organizationsFragment
            }
            organizationsPresenter = OrganizationsPresenterImpl(
                organizationsFragment!!,
                this
            )
        }
        if (verificationFragment == null) {
            verificationFragment = VerificationFragment.newInstance()
        }
        if (badgeTypesFragment == null) {
            badgeTypesFragment = BadgeTypesFragment.newInstance()
            badgeTypesPresenter = BadgeTypesPresenter(
                badgeTypesFragment!!,
                this
            )
        }
        if (badgePhotoFragment == null) {
            badgePhotoFragment = BadgePhotoFragment.create()
            badgePhotoPresenter =
                BadgePhotoPresenterImpl(badgePhotoFragment!!, this)
        }
        if (badgeCredentialsFragment == null) {
            badgeCredentialsFragment = BadgeCredentialsFragment.newInstance()
            badgeCredentialsPresenter =
                BadgeCredentialsPresenterImpl(
                    badgeCredentialsFragment!!,
                    this
                )
        }
    }

    /**
     * The fragment in the container is saved when there is one (the container stays empty until
     * organizations load). Choices are saved as JSON and the photo as its absolute path.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val fragment = supportFragmentManager.findFragmentById(R.id.badge_application_fragment_content)
        fragment?.let { supportFragmentManager.putFragment(outState, "current_fragment", it) }

        val gson = GsonProvider.gson

        // Only non-null choices are written, so onCreate's null default leaves an unset field
        // unset.
        organization?.let { outState.putString("current_organization", gson.toJson(it)) }
        badgeType?.let { outState.putString("current_badge_type", gson.toJson(it)) }
        photoFile?.let { outState.putString("file_path", it.absolutePath) }
    }

    /**
     * Left empty; showVerification turns the EULA requirement off.
     */
    override fun onViewEula() {
    }

    override fun onEulaAccepted(accepted: Boolean) {
    }

    /**
     * Help from code entry slides back up to the organizations list.
     */
    override fun onHelpRequested() {
        showOrganizationsList(FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
    }

    /**
     * Code entry is offered from the organizations step and slides down like a forward step.
     */
    override fun showCodeEntry() {
        showVerification(FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
    }
}
