package app.badge.support

import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody

object ImageUtils {

    /**
     * Creates and configures a SquareImageView with standard margins and ripple effect
     */
    @JvmStatic
    fun createSquareImageView(context: Context): SquareImageView {
        return SquareImageView(context).apply {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so the 20 px gap does not scale with screen density.
            layoutParams.setMargins(20, 0, 20, 0)
            setLayoutParams(layoutParams)

            // Configure the click ripple effect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val attrs = intArrayOf(android.R.attr.selectableItemBackground)
                val typedArray = context.obtainStyledAttributes(attrs)
                val backgroundResource = typedArray.getDrawable(0)
                // Read the drawable before recycling, because the TypedArray cannot be used
                // afterwards.
                typedArray.recycle()
                foreground = backgroundResource
            }
        }
    }

    /**
     * Fixes the orientation of an image based on its EXIF data
     * Supports the following orientations:
     * - 90: Rotate 90 degrees
     * - 180: Rotate 180 degrees
     * - 270: Rotate 270 degrees
     *
     * @param imageFile The image file to fix
     * @return true once the image has been processed
     */
    @JvmStatic
    fun fixOrientation(imageFile: File): Boolean {
        var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        var degree = 0
        try {
            val exif = ExifInterface(imageFile.getPath())
            // Only the three rotated EXIF values map to a rotation. Normal, mirrored or missing tags
            // leave degree at 0, and the file is left untouched.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (degree != 0) {
            val matrix = Matrix()
            matrix.postRotate(degree.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
            // The rotated bitmap overwrites the source at quality 100. The new file carries no
            // EXIF orientation, so a second call finds nothing to rotate.
            val out = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
        }

        // Returns true whether or not a rotation happened.
        return true
    }

    /**
     * Generates a file for credential images
     */
    @JvmStatic
    fun credentialImageFile(context: Context, uuid: String): File {
        // Create an image file name
        val imageFileName = "CREDENTIAL_$uuid.jpg"
        // The same uuid always maps to the same path, so a later write replaces the earlier image.
        // Only the directory is created, not the file.
        val storageDir = File(context.filesDir, "credentials")
        val imageFile = File(storageDir, imageFileName)

        // Create the directory if it doesn't exist
        imageFile.parentFile.mkdirs()

        return imageFile
    }

    /**
     * Generates a file for form submission images
     */
    @JvmStatic
    fun formSubmissionImageFile(context: Context, uuid: String): File {
        // Create an image file name
        val imageFileName = "FORM_SUBMISSION_$uuid.jpg"
        val storageDir = File(context.filesDir, "forms")
        val imageFile = File(storageDir, imageFileName)

        // Create the directory if it doesn't exist
        imageFile.parentFile.mkdirs()

        return imageFile
    }

    /**
     * Creates an image chooser intent with camera and gallery options
     */
    @JvmStatic
    fun createImageChooser(context: Context, imageUri: Uri, chooserTitle: String): Intent {
        // Create camera intents
        val allIntents = ArrayList<Intent>()
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = context.packageManager
        // Each camera activity gets its own explicit intent with EXTRA_OUTPUT, so the capture is
        // written to imageUri.
        val listCam = packageManager.queryIntentActivities(cameraIntent, 0)
        for (res in listCam) {
            val intent = Intent(cameraIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            allIntents.add(intent)
        }

        // Get gallery intents
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        val listGallery = packageManager.queryIntentActivities(galleryIntent, 0)
        for (res in listGallery) {
            val intent = Intent(galleryIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            allIntents.add(intent)
        }

        // The main intent is the last in the list which is usually the Gallery.
        var mainIntent = allIntents[allIntents.size - 1]
        for (intent in allIntents) {
            val className = intent.component?.className ?: continue
            // The system document picker is preferred as the main choice when present. If it
            // appears more than once, the last match wins.
            if (className == "com.android.documentsui.DocumentsActivity") {
                mainIntent = intent
            }
        }
        // Removed so the main choice is not listed twice in the chooser.
        allIntents.remove(mainIntent)

        // Create the chooser intent
        val chooserIntent = Intent.createChooser(mainIntent, chooserTitle)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray())

        return chooserIntent
    }

    /**
     * Compresses an image file and returns a RequestBody for uploading
     */
    @JvmStatic
    fun compressToRequestBody(imageFile: File, quality: Int = 50, resize: Double = 1.0): RequestBody {
        // Decode image with inSampleSize
        val options = BitmapFactory.Options().apply {
            // Decodes at half width and half height. For example, a 4000x3000 file becomes
            // 2000x1500. With resize 0.5 it then becomes 1000x750.
            inSampleSize = 2
        }

        // Load and scale bitmap
        val bitmap = FileInputStream(imageFile).use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        }!!.let { original ->
            if (resize < 1.0) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * resize).toInt(),
                    (original.height * resize).toInt(),
                    true
                )
            } else {
                original
            }
        }

        // Save compressed bitmap to byte array
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        // The bytes are copied out before the bitmap is recycled, so the body stays valid after
        // cleanup.
        var requestBody = RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray())

        // Clean up
        bitmap.recycle()
        baos.close()

        return requestBody
    }

    /**
     * Creates a content URI using FileProvider for a given file
     * @param context Context to use for FileProvider
     * @param file The file to create a URI for
     * @return The content URI for the file
     */
    @JvmStatic
    fun getFileUri(context: Context, file: File): Uri {
        // The authority must match the FileProvider declared in the manifest, and the file must
        // lie in one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(
            context,
            "com.lanvinor.virtualbadge.fileprovider",
            file
        )
    }

    /**
     * Saves an image from a content URI to a file
     * @param context Context to use for content resolver
     * @param contentUri The content URI of the image
     * @param destinationFile The file to save the image to
     * @throws IOException If there's an error saving the file
     */
    @JvmStatic
    fun saveImageFromUri(context: Context, contentUri: Uri, destinationFile: File) {
        // Get the bitmap from the URI
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, contentUri)
        
        // Convert bitmap to byte array
        val bos = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 100, so the source format and EXIF data are not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val bitmapData = bos.toByteArray()
        
        // Clean up bitmap
        bitmap.recycle()
        
        // Ensure directory exists
        if (!destinationFile.exists()) {
            destinationFile.parentFile.mkdirs()
            destinationFile.createNewFile()
        }
        
        // Save to file
        destinationFile.writeBytes(bitmapData)
        
        // Notify gallery of new image
        MediaScannerConnection.scanFile(
            context,
            arrayOf(destinationFile.path),
            arrayOf("image/jpeg"),
            null
        )
    }

    /**
     * Gets the file path for a form submission image
     * @param context Context to use for getting the file
     * @param uuid The UUID of the form submission image
     * @return The absolute path to the form submission image file
     */
    @JvmStatic
    fun getFormSubmissionImagePath(context: Context, uuid: String): String {
        return formSubmissionImageFile(context, uuid).absolutePath
    }
}
