/*
 * Shows a badge's credentials as list rows, each with approval and rejection markers, an expiry
 * date, a description and, while the credential is being edited, either a text field or a strip of
 * image thumbnails plus a submit button. Image UUIDs picked for each credential are kept in an
 * in-memory map: addCredentialImage fills it, confirmed deletes trim it, and onSubmit receives it
 * together with the typed text. onBindViewHolder rebuilds each row from the credential's flags, so
 * changes such as setting editing or updating userCredential only show up through the notify calls
 * that follow them. Picking an image is left to the caller through onAddImageClick, and the caller
 * reports each result back through addCredentialImage.
 */
package badge.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.badge.credentials.CredentialImage
import app.badge.support.ImageUtils.createSquareImageView
import app.badge.support.ImageUtils.credentialImageFile
import com.afollestad.materialdialogs.MaterialDialog
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import com.squareup.picasso.Picasso
import extensions.inflate
import extensions.orFalse
import extensions.setVisible
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.row_user_credential.view.*
import java.io.File

class BadgeCredentialsAdapter(private val onAddImageClick: (credential: Badge.Credential) -> Unit,
                              private val onSubmit: (credential: Badge.Credential, credentialText: String, imageUuids: List<String>) -> Unit
) : RecyclerView.Adapter<BadgeCredentialsAdapter.CredentialViewHolder>() {

    companion object {
        private const val TAG = "VB/BadgeCredsAdapter"
    }

    private var credentials: List<Badge.Credential> = emptyList()
    /**
     * Keyed by credential id, holding the image UUIDs added through addCredentialImage.
     * setCredentials does not touch it, so images picked for an id stay attached if a new list
     * with the same id arrives.
     */
    private val imagePathsByCredentialId = mutableMapOf<String, MutableList<String>>()

    /**
     * Read only as the fallback source of an expiry date when a credential's userCredential has
     * none.
     */
    private var badge: Badge? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CredentialViewHolder {
        return CredentialViewHolder(parent.inflate(R.layout.row_user_credential))
    }

    /**
     * Rows are recycled, so every input, button and thumbnail is reset to hidden or empty first
     * and then switched back on from this credential's flags. Without the reset, one credential's
     * form or thumbnails would appear in another credential's row.
     */
    override fun onBindViewHolder(holder: CredentialViewHolder, position: Int) {
        val credential = credentials[position]

        holder.itemView.apply {
            userCredentialName.text = credential.displayName()

            // Approved/Rejected statuses.
            val approved: Boolean = credential.userCredential?.approved.orFalse()
            val rejected: Boolean = credential.userCredential?.rejected.orFalse()
            userCredentialApproved.visibility = if (approved) View.VISIBLE else View.INVISIBLE
            userCredentialRejected.visibility = if (rejected) View.VISIBLE else View.INVISIBLE

            // Expiration date.
            userCredentialExpiration.text = (credential.userCredential?.expirationDate ?: badge?.expiresAt)?.toString("MMMM d, yyyy")
            // setVisible gets false whenever the credential has no expiry date of its own, so the
            // badge's date is set as text but not made visible by this line.
            userCredentialExpiration.setVisible(credential.userCredential?.expirationDate != null)

            // Description.
            userCredentialDescription.text = credential.description

            // Input fields. The text field is emptied when the row was showing another
            // credential, so text typed for one is never submitted for another.
            if (userCredentialText.tag != credential.id) {
                userCredentialText.tag = credential.id
                userCredentialText.setText("")
            }
            // Thumbnails are recreated from the map on every bind. Clearing them here keeps
            // repeated binds of the same row from stacking duplicate images.
            userCredentialImages.removeAllViews()
            userCredentialTextInputLayout.setVisible(false)
            userCredentialImageInputLayout.setVisible(false)
            submitUserCredentialButton.setVisible(false)
            uploadUserCredentialButton.setVisible(false)
            userCredentialForm.setVisible(false)

            // Show the upload button if the credential is optional and not yet filled out.
            if (credential.optional && credential.userCredential == null) {
                uploadUserCredentialButton.setVisible(true)
            }

            // If the user is editing, show the submit button and set up the input fields.
            if (credential.editing) {
                userCredentialForm.setVisible(true)
                uploadUserCredentialButton.setVisible(false)
                submitUserCredentialButton.setVisible(true)

                // Inputs appear only before anything has been submitted. Once userCredential
                // exists, an editing row shows the form and submit button with neither input
                // layout, and types other than "text" and "image" never get an input.
                if (credential.userCredential == null) {
                    when (credential.credentialType) {
                        "text" -> {
                            userCredentialTextInputLayout.setVisible(true)
                            userCredentialImageInputLayout.setVisible(false)
                        }

                        "image" -> {
                            userCredentialTextInputLayout.setVisible(false)
                            userCredentialImageInputLayout.setVisible(true)

                            addCredentialImageButton.setOnClickListener {
                                onAddImageClicked(credential)
                            }

                            // Each stored UUID becomes one thumbnail, so a credential with two
                            // picked images shows two SquareImageViews. Picasso loads each file
                            // center-cropped to the preview dimension.
                            val imagePaths = imagePathsByCredentialId[credential.id] ?: emptyList()
                            for (imageUuid in imagePaths) {
                                val iv = createSquareImageView(context)
                                userCredentialImages.addView(iv)

                                val file = credentialImageFile(context, imageUuid)
                                Picasso.with(context)
                                    .load(file)
                                    .centerCrop()
                                    .resizeDimen(R.dimen.badge_application_image_credential_preview_size,
                                            R.dimen.badge_application_image_credential_preview_size)
                                    .into(iv)

                                iv.setOnClickListener {
                                    // holder.itemView is passed so the confirmed delete can remove
                                    // this thumbnail from this row's container.
                                    onDeleteImageClicked(holder.itemView, credential, imageUuid, iv, file)
                                }
                            }
                        }
                    }
                }
            }

            // Set up listeners.
            uploadUserCredentialButton.setOnClickListener {
                onEditClick(credential)
            }
            submitUserCredentialButton.setOnClickListener {
                onSubmitClick(holder.itemView, credential)
            }
        }
    }

    private fun onAddImageClicked(credential: Badge.Credential) {
        onAddImageClick(credential)
    }

    private fun onEditClick(credential: Badge.Credential) {
        // The flag is stored on the credential object in the list itself, so a full redraw is
        // enough for the next bind to show the form.
        credential.editing = true
        notifyDataSetChanged()
    }

    private fun onSubmitClick(view: View, credential: Badge.Credential) {
        // Text is read only for a text credential, so an image credential submits an empty string
        // here.
        val credentialText = if (credential.credentialType == "text") view.userCredentialText.text.toString() else ""
        // A credential with no picked images submits an empty list.
        val imageUuids = imagePathsByCredentialId[credential.id] ?: emptyList()
        onSubmit(credential, credentialText, imageUuids)
    }

    private fun onDeleteImageClicked(view: View,
                                     credential: Badge.Credential,
                                     imageUuid: String,
                                     imageView: SquareImageView,
                                     imageFile: File) {
        // Display a confirmation dialog to make sure the user's sure.
        MaterialDialog.Builder(view.context)
            .content(R.string.delete_photo_dialog_message)
            .positiveText(R.string.delete_photo_dialog_positive_text)
            .negativeText(android.R.string.cancel)
            .onPositive { _, _ ->
                onDeleteImageConfirmed(credential, imageUuid, view, imageView, imageFile)
            }
            .show()
    }

    private fun onDeleteImageConfirmed(credential: Badge.Credential,
                                       imageUuid: String,
                                       view: View,
                                       imageView: SquareImageView,
                                       imageFile: File) {
        // getOrPut guarantees a list to remove from. remove drops the first entry equal to the
        // UUID, so the same UUID added twice needs two deletes.
        imagePathsByCredentialId.getOrPut(credential.id) { mutableListOf() }.remove(imageUuid)
        // The thumbnail is removed directly instead of rebinding the row. The map change above is
        // what keeps it from coming back on the next bind.
        view.userCredentialImages.removeView(imageView)
        deleteImageFile(imageFile)
    }

    /**
     * The delete runs on the io scheduler, so the main thread does not wait on disk. The Boolean
     * returned by file.delete is not read.
     */
    private fun deleteImageFile(file: File) {
        Completable.fromCallable {
            deleteFile(file)
        }
                .subscribeOn(Schedulers.io())
                .subscribe()
    }

    private fun deleteFile(file: File): Boolean {
        return file.delete()
    }

    fun setBadge(badge: Badge?) {
        this.badge = badge
        // Inside apply, credentials resolves to the badge's own list. A null badge is stored but
        // leaves the current list in place.
        badge?.apply { setCredentials(credentials) }
    }

    fun setCredentials(credentials: List<Badge.Credential>) {
        this.credentials = credentials
        notifyDataSetChanged()
    }

    /**
     * An image whose credential id is not in the list is dropped. Otherwise only the matching row
     * is rebound, which shows the new thumbnail if that credential is editing an image.
     */
    fun addCredentialImage(credentialImage: CredentialImage) {
        Log.d(TAG, "adding $credentialImage")
        val credential: Badge.Credential? = credentials.firstOrNull { it.id == credentialImage.credentialId }
        if (credential != null) {
            val imagePaths = imagePathsByCredentialId.getOrPut(credential.id) { mutableListOf() }
            imagePaths.add(credentialImage.imageUuid)
            notifyItemChanged(credentials.indexOf(credential))
        }
    }

    /**
     * Matches by id, copies the given userCredential onto the listed object and ends editing. If
     * no id matches, nothing changes, but the whole list is still redrawn.
     */
    fun updateCredential(credential: Badge.Credential) {
        credentials.firstOrNull { it.id == credential.id }?.apply {
            userCredential = credential.userCredential
            editing = false
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return credentials.size
    }

    class CredentialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
