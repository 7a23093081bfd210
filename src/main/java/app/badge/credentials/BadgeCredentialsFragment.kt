/*
 * Shows the credentials step as one recycler, where BadgeHeaderAdapter wraps the current
 * CredentialsAdapter and draws the header and Submit from presenter state. Picking a photo is a
 * loop with the presenter. The presenter calls pickCredentialImage, and the fragment remembers the
 * image, asks for permissions if needed and launches a chooser that targets the image's file.
 * onActivityResult then copies a gallery pick on an io thread and emits the image on
 * credentialImageSubject, and the presenter answers by calling addCredentialImage. Every presenter
 * call is null-safe, so nothing happens before setPresenter.
 */
package app.badge.credentials

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.badge.support.ErrorLogger
import app.badge.support.ImageUtils
import base.BaseFragment
import com.google.android.material.snackbar.Snackbar
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.lanvinor.virtualbadge.data.badgeapplication.Credential
import com.lanvinor.virtualbadge.data.badgeapplication.UserCredential
import extensions.isTrue
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import permissions.PermissionUtils

/**
 * The credentials step: a header with the organization, badge type and photo, one row per
 * credential that the badge type asks for, and Submit. Photos come from the camera or the gallery
 * into files/credentials.
 */
class BadgeCredentialsFragment : BaseFragment(), BadgeCredentialsView {

    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 100
        private const val CREDENTIAL_IMAGE_REQUEST_CODE = 331
        private const val STATE_CREDENTIAL_IMAGE = "credential_image"
        private val IMAGE_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)

        fun newInstance() = BadgeCredentialsFragment()
    }

    private var presenter: BadgeCredentialsPresenter? = null
    /**
     * A var because clearCredentials swaps in a new adapter. The header adapter keeps the first
     * one until setAdapter is called.
     */
    private var credentialsAdapter = newCredentialsAdapter()
    /**
     * Gets a function reference rather than a snapshot, so header state is read from the presenter
     * each time it is asked. The lambda submits.
     */
    private val headerAdapter = BadgeHeaderAdapter(credentialsAdapter, ::getHeaderViewState) { presenter?.submitCredentials() }
    /**
     * A PublishSubject, so an image stored while nothing subscribes, such as between onDetach and
     * the next attach, is lost.
     */
    private val credentialImageSubject = PublishSubject.create<CredentialImage>()
    /** The image being picked, kept until the picker answers. */
    private var currentCredentialImage: CredentialImage? = null

    private fun newCredentialsAdapter() = CredentialsAdapter { presenter?.onCredentialsChanged() }

    /**
     * Before setPresenter this gives false, two empty names and no photo.
     */
    private fun getHeaderViewState() = BadgeHeaderAdapter.HeaderViewState(
        presenter?.requiresCredentials().isTrue(),
        presenter?.getOrganizationName().orEmpty(),
        presenter?.getBadgeTypeName().orEmpty(),
        presenter?.getBadgePhotoFile()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a pick that was pending when the fragment was recreated, so its result still
        // finds the image.
        currentCredentialImage = savedInstanceState?.getSerializable(STATE_CREDENTIAL_IMAGE) as CredentialImage?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_badge_credentials, container, false).apply {
            val recycler = findViewById<RecyclerView>(R.id.recycler_credentials)
            recycler.layoutManager = LinearLayoutManager(requireContext())
            recycler.adapter = headerAdapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter subscribes to the view's streams here, and onDestroyView undoes that
        // through onDetach.
        presenter?.onViewAttached()
    }

    override fun onDestroyView() {
        presenter?.onDetach()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only while a pick is pending.
        currentCredentialImage?.let { outState.putSerializable(STATE_CREDENTIAL_IMAGE, it) }
    }

    override fun setPresenter(presenter: BadgeCredentialsPresenter) {
        this.presenter = presenter
    }

    override fun setSubmitEnabled(enabled: Boolean) {
        headerAdapter.setFooterEnabled(enabled)
    }

    override fun setBadgeType(badgeType: BadgeType) {
        credentialsAdapter.setCredentials(badgeType.credentials)
    }

    /**
     * The stream belongs to the adapter current at this call, so subscribe after clearCredentials.
     */
    override fun observeCredentials(): Observable<Credential> = credentialsAdapter.getCredentialObservable()

    override fun pickCredentialImage(credentialImage: CredentialImage) {
        currentCredentialImage = credentialImage
        val context = requireContext()
        // Both permissions must be granted. Otherwise the request goes out, and
        // onRequestPermissionsResult calls this method again once they are granted.
        if (PermissionUtils.hasPermissions(context, *IMAGE_PERMISSIONS)) {
            // The file is named by the image's uuid, so the camera writes straight to where the
            // image is kept.
            val outputUri = ImageUtils.getFileUri(context, ImageUtils.credentialImageFile(context, credentialImage.imageUuid))
            val chooser = ImageUtils.createImageChooser(context, outputUri, getString(R.string.badge_application_image_chooser_title))
            startActivityForResult(chooser, CREDENTIAL_IMAGE_REQUEST_CODE)
        } else {
            requestPermissions(IMAGE_PERMISSIONS, PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            currentCredentialImage?.let { pickCredentialImage(it) }
        } else {
            // Drops the pending pick, so it is not saved with the instance state.
            currentCredentialImage = null
            Snackbar.make(requireView(), R.string.badge_application_credentials_permissions_explanation, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != CREDENTIAL_IMAGE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val credentialImage = currentCredentialImage
        // Cleared before the result check, so a cancelled pick leaves nothing pending. With no
        // pending image the result is ignored.
        currentCredentialImage = null
        if (resultCode != Activity.RESULT_OK || credentialImage == null) return
        // The application context is captured for the background copy instead of the fragment's
        // context.
        val context = requireContext().applicationContext
        // The camera wrote the photo into the file already; a picked image is copied into it.
        Completable.fromAction {
            // With no data URI nothing is copied, and the image is still emitted.
            data?.data?.let { ImageUtils.saveImageFromUri(context, it, ImageUtils.credentialImageFile(context, credentialImage.imageUuid)) }
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { ErrorLogger.reportException(it, customLabel = "Could not store the credential image.") },
                onComplete = { credentialImageSubject.onNext(credentialImage) }
            )
    }

    /**
     * Emits on the io thread that stored the file. The presenter shown moves each emission to the
     * main thread.
     */
    override fun observeCredentialImages(): Observable<CredentialImage> = credentialImageSubject

    override fun addCredentialImage(credentialImage: CredentialImage) {
        credentialsAdapter.addImage(credentialImage)
    }

    override fun getUserCredentials(): List<UserCredential> = credentialsAdapter.getUserCredentials()

    /** Starts the rows afresh: no text, photos or replacing left from another badge type. */
    override fun clearCredentials() {
        // The new adapter calls onCredentialsChanged like the old one. setAdapter unregisters the
        // old adapter and refreshes the list.
        credentialsAdapter = newCredentialsAdapter()
        headerAdapter.setAdapter(credentialsAdapter)
    }
}
