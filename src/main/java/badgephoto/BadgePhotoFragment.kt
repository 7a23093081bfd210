/*
 * Runs the badge photo screen: it opens the front camera into a square preview, captures a JPEG
 * into an app-private file, and later crops, unrotates and flips that file in place. It holds
 * little flow logic itself. Clicks, permission results and resume or pause are forwarded to the
 * presenter, which calls back the view methods that set buttons, labels, overlay and progress.
 * Shared state ties the steps together: camera and cameraPreview live from startCamera to
 * releaseCamera, canTakePhoto blocks a second capture, and photoFile must be set by clearPhotoFile
 * before anything can be saved. While attached, the fragment replaces the process-wide uncaught
 * exception handler so that a crash releases the camera.
 */
package badgephoto

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import base.BaseFragment
import com.lanvinor.virtualbadge.R
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import preview.CameraPreview
import app.badge.support.ErrorLogger
import app.badge.support.ViewUtils

class BadgePhotoFragment : BaseFragment(), BadgePhotoView, Camera.PictureCallback, Camera.ShutterCallback {
    /**
     * Set by setPresenter, which the presenter's constructor calls; every forwarding call is
     * null-safe, so events arriving before that are dropped.
     */
    private var presenter: BadgePhotoPresenter? = null
    private var camera: Camera? = null
    private var cameraPreview: CameraPreview? = null
    /**
     * True only while a preview is running and no capture is in flight; it is set by startCamera,
     * resumePreview and the no-file path of onPictureTaken.
     */
    private var canTakePhoto = false
    /**
     * Chooses what the single take button means: true captures, false retakes; only
     * showTakePhotoLabel and showRetakeLabel change it.
     */
    private var takePhotoMode = true
    /**
     * Handler that was in place before onAttach, kept so onDetach can put it back.
     */
    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Null until clearPhotoFile first runs; capture and save do nothing useful while it is null.
     */
    private var photoFile: File? = null

    companion object {
        fun create(): BadgePhotoFragment {
            return BadgePhotoFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_badge_photo, container, false)

        // Both buttons route through private handlers that only forward to the presenter.
        view.findViewById<Button>(R.id.takePhotoButton).setOnClickListener { v -> onTakePhotoClick(v) }
        view.findViewById<Button>(R.id.usePhotoButton).setOnClickListener { v -> onUsePhotoClick(v) }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(R.id.cameraContainer).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Make the camera container as tall as it is wide, once its width is known.
                    val params = requireView().findViewById<FrameLayout>(R.id.cameraContainer).layoutParams
                    params.height = requireView().findViewById<FrameLayout>(R.id.cameraContainer).width
                    requireView().findViewById<View>(R.id.cameraContainer).layoutParams = params
                    // Removing the listener limits the resize to one pass; setting layoutParams
                    // causes another layout, so without it the listener would run on every pass.
                    requireView().findViewById<FrameLayout>(R.id.cameraContainer).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
    }

    override fun onDetach() {
        super.onDetach()
        // Puts back the handler saved in onAttach, so the camera-releasing handler is in force
        // only while this fragment is attached.
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The replacement applies to every thread in the process, not just this fragment's work.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(
                thread,
                throwable
            )
        }
    }

    private fun setPhotoFile(photoFile: File?) {
        this.photoFile = photoFile
    }

    override fun getPhotoFile(): File? {
        return photoFile
    }

    override fun clearPhotoFile() {
        // Always the same name in the app's private files directory, so each capture overwrites
        // the last one.
        setPhotoFile(File(requireActivity().filesDir, "badge_photo.jpg"))
        val file = getPhotoFile()
        if (file != null) {
            // Opening a PrintWriter on the file creates it or truncates it to zero length, which
            // onUsePhoto treats as no photo.
            val writer = PrintWriter(file)
            writer.print("")
            writer.close()
        }
    }

    /**
     * Returns true when there is no file to delete, otherwise the result of File.delete.
     */
    fun deletePhotoFile(): Boolean {
        var deleted = true
        if (getPhotoFile() != null) {
            deleted = getPhotoFile()!!.delete()
        }
        return deleted
    }

    override fun setTakePhotoEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.takePhotoButton).isEnabled = enabled
    }

    override fun setUsePhotoEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.usePhotoButton).isEnabled = enabled
    }

    override fun showProgress() {
        ViewUtils.setVisible(requireView().findViewById<ProgressBar>(R.id.cameraProgressBar), true)
    }

    override fun hideProgress() {
        ViewUtils.setVisible(requireView().findViewById<ProgressBar>(R.id.cameraProgressBar), false)
    }

    override fun showTakePhotoLabel() {
        takePhotoMode = true
        requireView().findViewById<Button>(R.id.takePhotoButton).setText(R.string.badge_photo_button_take_photo)
    }

    override fun showRetakeLabel() {
        takePhotoMode = false
        requireView().findViewById<Button>(R.id.takePhotoButton).setText(R.string.badge_photo_button_text_retake_photo)
    }

    override fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    override fun requestCameraPermission() {
        val permissions = arrayOfNulls<String>(1)
        permissions[0] = Manifest.permission.CAMERA
        // The request code 100 must match the case handled in onRequestPermissionsResult.
        requestPermissions(permissions, 100)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty result, as when the request is interrupted, is only logged, so the
            // presenter shows no dialog.
            100 -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    presenter?.onCameraPermissionResult(true)
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission denied
                    presenter?.onCameraPermissionResult(false)
                }
            } else {
                ErrorLogger.logError("Camera permissions returned empty grantResults.")
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun showPermissionDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        // Not cancelable, so the user must either retry the permission request or sign out.
        builder.setMessage(R.string.badge_photo_camera_permission_explanation)
            .setCancelable(false)
            .setPositiveButton(
                R.string.badge_photo_button_camera_permission_denied_positive
            ) { dialog, _ -> onPermissionPositiveClick(dialog) }
            .setNegativeButton(
                R.string.badge_photo_button_camera_permission_denied_negative
            ) { dialog, _ -> onPermissionNegativeClick(dialog) }
        builder.create().show()
    }

    override fun startCamera() {
        // On failure openCamera has already shown a snackbar; no preview is added and canTakePhoto
        // stays false.
        val camera = openCamera()
        when {
            camera != null -> {
                this.camera = camera
                cameraPreview = CameraPreview(requireContext(), camera)
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_VERTICAL
                )
                // Index 0 puts the preview first in the container's child order, so existing
                // children draw above it.
                requireView().findViewById<FrameLayout>(R.id.cameraContainer).addView(cameraPreview, 0, params)
                canTakePhoto = true
            }
            else -> {
                ErrorLogger.logError("openCamera returned null")
            }
        }
    }

    override fun releaseCamera() {
        // The preview view is removed before the camera is stopped; both fields are nulled so a
        // repeat call does nothing and startCamera can reopen.
        if (cameraPreview != null) {
            requireView().findViewById<FrameLayout>(R.id.cameraContainer).removeView(cameraPreview)
            cameraPreview = null
        }
        if (camera != null) {
            camera!!.stopPreview()
            camera!!.release()
            camera = null
        }
    }

    override fun showOverlay() {
        ViewUtils.setVisible(requireView().findViewById<ImageView>(R.id.cameraOverlay), true)
    }

    override fun hideOverlay() {
        ViewUtils.setVisible(requireView().findViewById<ImageView>(R.id.cameraOverlay), false)
    }

    override fun setPresenter(presenter: BadgePhotoPresenter) {
        this.presenter = presenter
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    private fun openCamera(): Camera? {
        var camera: Camera? = null
        try {
            // Any exception from Camera.open is caught so the screen stays up, with an indefinite
            // snackbar in place of a preview.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT) // attempt to get a Camera instance
        } catch (e: Exception) {
            // Camera is not available (in use or does not exist)
            Log.d("VB/BadgePhoto", "Failed to connect to camera")

            Snackbar.make(
                requireView().findViewById<FrameLayout>(R.id.cameraContainer),
                R.string.badge_photo_error_failed_connect_camera,
                Snackbar.LENGTH_INDEFINITE
            ).show()
        }
        return camera
    }

    override fun onShutter() {
    }

    override fun takePhoto() {
        if (canTakePhoto) {
            // Cleared before the capture so rapid taps produce only one picture.
            canTakePhoto = false
            if (camera != null) {
                // Shutter callback is this, no raw callback, and the JPEG callback is this, so
                // onPictureTaken receives the compressed bytes; the preview stops and shows the
                // frozen frame until resumePreview.
                camera!!.takePicture(this, null, this)
            } else {
                ErrorLogger.logError("camera was null in takePhoto")
            }
        }
    }

    override fun resumePreview() {
        canTakePhoto = true
        if (camera != null) {
            // Needed because takePicture stopped the preview.
            camera!!.startPreview()
        } else {
            ErrorLogger.logError("camera was null in resumePreview")
        }
    }

    override fun onPictureTaken(data: ByteArray, camera: Camera) {
        if (getPhotoFile() == null) {
            canTakePhoto = true
            // With no target file the picture is dropped and the preview restarted so another
            // capture can be made.
            this.camera!!.startPreview()
            return
        }
        try {
            // Writes the raw JPEG bytes over the file; use closes the stream even when the write
            // fails.
            FileOutputStream(getPhotoFile()!!).use { fos -> fos.write(data) }
        } catch (e: IOException) {
            e.printStackTrace()
            // Nothing usable was saved: the user is told and may retake the photo.
            hideProgress()
            setTakePhotoEnabled(true)
            showFileError()
            return
        }
        // The presenter then runs savePhoto on a background thread to rework this file.
        presenter?.onPhotoTaken()
    }

    /**
     * Called on an IO thread by the presenter. It reads the EXIF rotation, decodes the file, crops
     * a centered square, applies the reverse rotation and a vertical flip, and rewrites the same
     * file as JPEG at quality 50. It returns false when there is no file or the output cannot be
     * opened; other IOExceptions propagate to the presenter's onError.
     */
    @Throws(IOException::class)
    override fun savePhoto(): Boolean {
        if (getPhotoFile() == null) {
            return false
        }
        var rotate = 0
        try {
            val exif = ExifInterface(getPhotoFile()!!.absolutePath)
            // A missing tag yields 0, which like the flipped and transposed orientations falls to
            // the else branch and means no rotation.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            rotate = when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> 0
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            // Reading EXIF failing is reported but not fatal; processing continues with rotate at
            // 0.
            ErrorLogger.reportException(e, customLabel = "Exception creating ExifInterface.")
        }

        val bitmap = BitmapFactory.decodeFile(getPhotoFile()!!.absolutePath)
        val x: Int
        val y: Int
        val squareWidth: Int
        val squareHeight: Int
        // The square is centered on the longer side: a 640x480 landscape frame gives x = 320 - 240
        // = 80, y = 0 and side 480, keeping columns 80 to 559; a 480x640 portrait frame gives x =
        // 0, y = 80. A square frame takes the else branch with x = y = 0.
        if (bitmap.width > bitmap.height) {
            x = (bitmap.width / 2) - (bitmap.height / 2)
            y = 0
            squareWidth = bitmap.height
            squareHeight = bitmap.height
        } else {
            x = 0
            y = (bitmap.height / 2) - (bitmap.width / 2)
            squareWidth = bitmap.width
            squareHeight = bitmap.width
        }

        // Undo the rotation and flip the bitmap vertically.
        val matrix = Matrix()
        if (rotate != 0) {
            // ROTATE_90 becomes postRotate(-90); the preScale that follows still acts first on
            // each point, so pixels are flipped and then rotated.
            matrix.postRotate(-rotate.toFloat())
        }
        matrix.preScale(1.0f, -1.0f)

        // The crop is taken from the source first and then transformed; because the region is
        // square, any of the four rotations keeps the output at side by side pixels.
        val croppedBitmap = Bitmap.createBitmap(bitmap, x, y, squareWidth, squareHeight, matrix, true)
        return try {
            // Write to file.
            val outputStream = FileOutputStream(getPhotoFile()!!)
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
            outputStream.close()
            true
        } catch (e: FileNotFoundException) {
            ErrorLogger.reportException(e, customLabel = "photoFile FileNotFoundException")
            false
        }
    }

    private fun onTakePhotoClick(view: View) {
        // One button serves both actions, chosen by the current label mode.
        if (takePhotoMode) {
            presenter?.onTakePhoto()
        } else {
            presenter?.onRetake()
        }
    }

    private fun onUsePhotoClick(view: View) {
        presenter?.onUsePhoto()
    }

    private fun onPermissionPositiveClick(dialog: DialogInterface) {
        presenter?.onPermissionRetry()
    }

    private fun onPermissionNegativeClick(dialog: DialogInterface) {
        presenter?.onSignOut()
    }

    override fun showFileError() {
        // Indefinite, so the message stays until dismissed or replaced.
        Snackbar.make(requireView().findViewById<FrameLayout>(R.id.cameraContainer), "File error", Snackbar.LENGTH_INDEFINITE).show()
    }

    /**
     * Runs on whichever thread crashed. It reports the error, stops and releases the camera
     * without nulling the field, then ends the process with status 1, so the handler saved in
     * onAttach is not called for this crash.
     */
    private fun handleUncaughtException(thread: Thread, e: Throwable) {
        ErrorLogger.reportException(e, customLabel = "Caught a RuntimeException in BadgePhotoFragment. Releasing camera and trying again.")
        if (camera != null) {
            // Release the camera so it is free for next use.
            camera!!.stopPreview()
            camera!!.release()
        }
        System.exit(1)
    }
}
