/*
 * Events the photo view forwards to its presenter: lifecycle, permission outcome, capture
 * completion, button clicks.
 */
package badgephoto

import base.BasePresenter

interface BadgePhotoPresenter : BasePresenter {
    fun onResume()
    fun onPause()
    fun onCameraPermissionResult(granted: Boolean)
    fun onPhotoTaken()
    fun onTakePhoto()
    fun onRetake()
    fun onUsePhoto()
    fun onSignOut()
    fun onPermissionRetry()
}
