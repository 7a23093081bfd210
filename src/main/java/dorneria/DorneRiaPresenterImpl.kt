package dorneria

import app.badgeapplication.view.BadgeApplicationView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import app.badge.support.ErrorLogger

class DorneRiaPresenterImpl(private val dorneRiaView: DorneRiaView, private val controller: BadgeApplicationView) : DorneRiaPresenter {
    private val disposables: CompositeDisposable
    /**
     * A grant needs no action here; the camera is started by onResume.
     */
    override fun onCameraPermissionResult(granted: Boolean) {
        if (!granted) {
            dorneRiaView.showPermissionDialog()
        }
    }

    override fun onResume() {
        if (dorneRiaView.hasCameraPermission()) {
            dorneRiaView.startCamera()
        } else {
            dorneRiaView.requestCameraPermission()
        }
        // Runs on every resume, so a photo taken before a pause is discarded and the screen resets
        // to take mode.
        dorneRiaView.clearPhotoFile()
        dorneRiaView.showTakePhotoLabel()
        dorneRiaView.setTakePhotoEnabled(true)
        dorneRiaView.setUsePhotoEnabled(false)
        dorneRiaView.hideProgress()
    }

    /**
     * A save still running is dropped with the view's camera; onResume discards its photo anyway.
     */
    override fun onPause() {
        dorneRiaView.releaseCamera()
        disposables.clear()
    }

    override fun onPhotoTaken() {
        // Saving runs on the IO scheduler and the result is handled on the main thread, where the
        // view's widgets may be touched.
        val single = Single.fromCallable { dorneRiaView.savePhoto() }
                .doOnSubscribe {
                    disposables += it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        single.subscribeBy(
                onError = { throwable ->
                    throwable.printStackTrace()
                    // The photo cannot be used: the user is told and may retake it.
                    dorneRiaView.setTakePhotoEnabled(true)
                    dorneRiaView.hideProgress()
                    dorneRiaView.showFileError()
                },
                onSuccess = {
                    dorneRiaView.setTakePhotoEnabled(true)
                    dorneRiaView.setUsePhotoEnabled(true)
                    dorneRiaView.hideProgress()
                })
    }

    /**
     * Both buttons stay disabled and progress shows until the save in onPhotoTaken ends.
     */
    override fun onTakePhoto() {
        dorneRiaView.takePhoto()
        dorneRiaView.hideOverlay()
        dorneRiaView.showRetakeLabel()
        dorneRiaView.setTakePhotoEnabled(false)
        dorneRiaView.setUsePhotoEnabled(false)
        dorneRiaView.showProgress()
    }

    /**
     * The take button is not re-enabled here because the end of the save already enabled it.
     */
    override fun onRetake() {
        dorneRiaView.clearPhotoFile()
        dorneRiaView.resumePreview()
        dorneRiaView.showOverlay()
        dorneRiaView.showTakePhotoLabel()
        dorneRiaView.setUsePhotoEnabled(false)
    }

    override fun onUsePhoto() {
        val file = dorneRiaView.getPhotoFile()
        // Zero length means the file was cleared but no capture was written to it.
        if (file == null || file.length() == 0L) {
            dorneRiaView.showFileError()
            ErrorLogger.logError("Error in DorneRia: photoFile file was null or length 0.")
            return
        }
        dorneRiaView.setTakePhotoEnabled(false)
        dorneRiaView.setUsePhotoEnabled(false)
        controller.showBadgeImage(file)
    }

    override fun onSignOut() {
        controller.signOut()
    }

    override fun onPermissionRetry() {
        dorneRiaView.requestCameraPermission()
    }

    init {
        disposables = CompositeDisposable()
        // The presenter registers itself with the view on construction.
        dorneRiaView.setPresenter(this)
    }
}
