/*
 * Drives the badge photo screen by deciding which view methods to call for each lifecycle,
 * permission and button event, and hands the finished file to the controller. The constructor
 * registers itself with the view, so the view has a presenter before any event reaches it. Saving
 * runs as a Single on the IO scheduler, with results delivered on the main thread. Its
 * subscription is held in disposables, which onPause clears, so no save result arrives after the
 * camera has been released.
 */
package badgephoto

import app.badgeapplication.view.BadgeApplicationView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import app.badge.support.ErrorLogger

class BadgePhotoPresenterImpl(private val badgePhotoView: BadgePhotoView, private val controller: BadgeApplicationView) : BadgePhotoPresenter {
    private val disposables: CompositeDisposable
    override fun onCameraPermissionResult(granted: Boolean) {
        // A grant does nothing here; the camera is started by onResume once it sees the
        // permission.
        if (!granted) {
            badgePhotoView.showPermissionDialog()
        }
    }

    override fun onResume() {
        if (badgePhotoView.hasCameraPermission()) {
            badgePhotoView.startCamera()
        } else {
            badgePhotoView.requestCameraPermission()
        }
        // Every resume empties the photo file and resets to take mode, so a photo captured before
        // a pause must be taken again.
        badgePhotoView.clearPhotoFile()
        badgePhotoView.showTakePhotoLabel()
        badgePhotoView.setTakePhotoEnabled(true)
        badgePhotoView.setUsePhotoEnabled(false)
        badgePhotoView.hideProgress()
    }

    /**
     * A save still running is dropped with the view's camera; onResume discards its photo anyway.
     */
    override fun onPause() {
        badgePhotoView.releaseCamera()
        disposables.clear()
    }

    override fun onPhotoTaken() {
        // A false return from savePhoto still reaches onSuccess and enables Use; onUsePhoto then
        // catches an empty file by its length.
        val single = Single.fromCallable { badgePhotoView.savePhoto() }
                .doOnSubscribe {
                    // Adding the subscription here lets onPause's clear cancel a save that is
                    // still running.
                    disposables += it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        single.subscribeBy(
                onError = { throwable ->
                    throwable.printStackTrace()
                    // The photo cannot be used: the user is told and may retake it.
                    badgePhotoView.setTakePhotoEnabled(true)
                    badgePhotoView.hideProgress()
                    badgePhotoView.showFileError()
                },
                onSuccess = {
                    badgePhotoView.setTakePhotoEnabled(true)
                    badgePhotoView.setUsePhotoEnabled(true)
                    badgePhotoView.hideProgress()
                })
    }

    /**
     * Both buttons stay disabled and progress shows until the save in onPhotoTaken ends.
     */
    override fun onTakePhoto() {
        badgePhotoView.takePhoto()
        badgePhotoView.hideOverlay()
        badgePhotoView.showRetakeLabel()
        badgePhotoView.setTakePhotoEnabled(false)
        badgePhotoView.setUsePhotoEnabled(false)
        badgePhotoView.showProgress()
    }

    /**
     * The take button is not re-enabled here because the end of the save already enabled it.
     */
    override fun onRetake() {
        badgePhotoView.clearPhotoFile()
        badgePhotoView.resumePreview()
        badgePhotoView.showOverlay()
        badgePhotoView.showTakePhotoLabel()
        badgePhotoView.setUsePhotoEnabled(false)
    }

    override fun onUsePhoto() {
        val file = badgePhotoView.getPhotoFile()
        // File.length is 0 for a missing file as well as for one emptied by clearPhotoFile since
        // the last capture.
        if (file == null || file.length() == 0L) {
            badgePhotoView.showFileError()
            ErrorLogger.logError("Error in BadgePhoto: photoFile file was null or length 0.")
            return
        }
        // Both buttons are disabled so no retake or second use starts while the controller shows
        // the image.
        badgePhotoView.setTakePhotoEnabled(false)
        badgePhotoView.setUsePhotoEnabled(false)
        controller.showBadgeImage(file)
    }

    override fun onSignOut() {
        controller.signOut()
    }

    override fun onPermissionRetry() {
        badgePhotoView.requestCameraPermission()
    }

    init {
        disposables = CompositeDisposable()
        // Gives the view its presenter reference as soon as the presenter exists.
        badgePhotoView.setPresenter(this)
    }
}
