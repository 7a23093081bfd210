package preview

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.badge.support.ErrorLogger
import java.io.IOException

/** Shows the live picture of an open camera; whoever opened the camera stops and releases it. */
class CameraPreview(context: Context, private val camera: Camera) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder.surface == null) return
        try {
            camera.stopPreview()
        } catch (e: RuntimeException) {
            ErrorLogger.logWarning("Camera preview was not running: ${e.message}")
        }
        startPreview(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit

    private fun startPreview(holder: SurfaceHolder) {
        try {
            // The screens are upright, the camera sensor lies on its side.
            camera.setDisplayOrientation(90)
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: IOException) {
            ErrorLogger.reportException(e, customLabel = "Could not start the camera preview.")
        }
    }
}
