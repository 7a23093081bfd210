/*
 * Screen operations the presenter calls on the photo view: permission checks and prompts, camera
 * start, capture, preview and release, the photo file and its save, and button, label, overlay,
 * progress and error display.
 */
package badgephoto

import base.BaseView
import java.io.File
import java.io.IOException

interface BadgePhotoView : BaseView<BadgePhotoPresenter> {
    fun hasCameraPermission(): Boolean
    fun showPermissionDialog()
    fun startCamera()
    fun releaseCamera()
    fun showOverlay()
    fun hideOverlay()
    fun takePhoto()
    fun resumePreview()
    fun getPhotoFile(): File?
    fun setTakePhotoEnabled(enabled: Boolean)
    fun setUsePhotoEnabled(enabled: Boolean)
    fun clearPhotoFile()
    fun requestCameraPermission()
    @Throws(IOException::class)
    fun savePhoto(): Boolean
    fun showTakePhotoLabel()
    fun showRetakeLabel()
    fun showProgress()
    fun hideProgress()
    fun showFileError()
}
