/*
 * Shows one row per Credential and collects what the user enters: typed text and image UUIDs, both
 * kept in maps keyed by credential id, plus the set of ids the user chose to replace. Binding
 * reads these maps to pick a row's layout. That layout is either a notice about a still-valid
 * existing credential or an input form with an optional cancel button. Taps on "add photos" go out
 * through an observable, and new images come back in through addImage. getUserCredentials turns
 * the current state into UserCredential objects; it fails on any type other than "text" or
 * "image".
 */
package app.badge.credentials

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.badge.support.ImageUtils.createSquareImageView
import app.badge.support.ImageUtils.credentialImageFile
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.badgeapplication.Credential
import com.lanvinor.virtualbadge.data.badgeapplication.UserCredential
import org.joda.time.format.DateTimeFormat
import extensions.inflate
import extensions.isTrue
import extensions.onTextChanged
import extensions.setVisible
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.util.UUID
import kotlinx.android.synthetic.main.row_credential.view.*

class CredentialsAdapter(
    private val onUserCredentialsInput: () -> Unit
) : RecyclerView.Adapter<CredentialsAdapter.CredentialViewHolder>() {

  // Row positions index into this list.
  private var credentials: List<Credential> = listOf()

  private val credentialTexts = mutableMapOf<String, String>()
  // Image UUIDs per credential id, in the order they were added.
  private val credentialImageIds = mutableMapOf<String, MutableList<String>>()

  // Ids of credentials with a valid existing value that the user asked to replace. Rows for these
  // ids show the input form.
  private val replacingCredentialIds = mutableListOf<String>()

  // Emits a credential each time its "add photos" button is tapped.
  private val credentialSubject = io.reactivex.subjects.PublishSubject.create<Credential>()
  private val credentialObservable: io.reactivex.Observable<Credential> = credentialSubject

  class CredentialViewHolder(
      itemView: View,
      private val textSaver: CredentialTextSaver
  ) : RecyclerView.ViewHolder(itemView) {
    /**
     * The watcher is attached once per holder. Rebinding only retargets it through
     * setCredentialId, so recycled rows never collect duplicate listeners.
     */
    init {
      itemView.findViewById<EditText>(R.id.credentialTextInput).addTextChangedListener(textSaver)
      itemView.findViewById<EditText>(R.id.credentialTextInput).onTextChanged {
        itemView.findViewById<ImageView>(R.id.credentialTextValidImage).setVisible(!it.isBlank())
      }
    }

    fun getTextSaver(): CredentialTextSaver = textSaver
  }

  inner class CredentialTextSaver(
      private var credentialId: String
  ) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {/* NOP*/}

    /**
     * Any change, including one caused by setText during binding, stores the full text under the
     * current id and notifies the caller.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
      credentialTexts[credentialId] = charSequence.toString()
      onUserCredentialsInput()
    }

    override fun afterTextChanged(editable: Editable?) {/* NOP*/}

    fun setCredentialId(credentialId: String) {
      this.credentialId = credentialId
    }
  }

  // An image whose credentialId matches no credential is ignored. Otherwise its UUID is appended
  // and only that row is redrawn.
  fun addImage(credentialImage: CredentialImage) {
    Log.d("VB/CredentialsAdapter", "adding $credentialImage")
    credentials.firstOrNull { it.id == credentialImage.credentialId }
        ?.let { credential ->
          credentialImageIds.getOrPut(credential.id, { mutableListOf() })
              .add(credentialImage.imageUuid)
          notifyItemChanged(credentials.indexOf(credential))
        }
  }

  fun getUserCredentials(): List<UserCredential> {
    return credentials.map {
      // A credential with no existing user credential gets a new random id on every call.
      val id = it.currentUserCredential?.id ?: UUID.randomUUID()
          .toString()
      // A credential being replaced gets a fresh id; the previous one is kept as originalId
      val idReplacing = if (replacingCredentialIds.contains(it.id)) {
        // Each call on a replaced credential mints a new id. The first keeps the credential's own
        // id as originalId, which the cancel button restores.
        UUID.randomUUID()
            .toString()
            .also { newId ->
              it.currentUserCredential?.let { userCredential ->
                userCredential.originalId = userCredential.originalId ?: userCredential.id
                userCredential.id = newId
              }
            }
      } else {
        id
      }

      // Imported only means an existing user credential is present, whether or not it is being
      // replaced.
      val imported = it.currentUserCredential != null
      val optional = it.optional

      // For a credential "c1" that has existing user credential "u1" and is not being replaced,
      // this gives id "u1", credentialId "c1" and imported true. The image list is copied, so
      // later edits do not change the returned object.
      return@map when (it.type) {
        "text" -> UserCredential.TextUserCredential(idReplacing, it.id, imported, optional,
            credentialTexts[it.id])
        "image" -> UserCredential.ImageUserCredential(idReplacing, it.id, imported, optional,
            credentialImageIds[it.id]?.toList() ?: listOf())
        else -> throw IllegalStateException("Unknown Credential Type")
      }
    }
  }

  override fun onBindViewHolder(holder: CredentialViewHolder, position: Int) {
    val credential = credentials[position]

    with(holder.itemView) {
      credentialName.text = credential.displayName()
      credentialDescription.text = credential.description

      // A recycled row may still hold thumbnails from another credential.
      credentialImages.removeAllViews()

      val existingImportedCredential = credential.currentUserCredential
      val existingCredentialIsExpired = existingImportedCredential?.expired.isTrue()

      val credentialTextValue = credentialTexts[credential.id]
      val credentialHasValue =
          credentialTextValue?.isNotEmpty().isTrue() || credentialImageIds[credential.id]?.isNotEmpty()
              .isTrue()

      val replacingCredential = replacingCredentialIds.contains(credential.id)

      // The existing value is shown only if it is present, not expired, not overridden by newly
      // entered text or images, and not marked for replacement. For example, an imported valid
      // credential with typed text "abc" falls through to the input form.
      if (credential.currentUserCredential != null && !existingCredentialIsExpired && !credentialHasValue && !replacingCredential) {
        existingUserCredentialLayout.setVisible(true)
        credentialTextInputLayout.setVisible(false)
        credentialImageInputLayout.setVisible(false)
        cancelReplaceUserCredentialButton.setVisible(false)

        // Uses the formatted expiration date when there is one, otherwise a message without a
        // date.
        val expiry = existingImportedCredential?.expirationDate?.let { expirationDate ->
          dateFormatter.print(expirationDate)
              .let {
                context.getString(R.string.badge_application_existing_credential_still_valid_date,
                    it)
              }
        } ?: context.getString(R.string.badge_application_existing_credential_still_valid)

        existingCredentialMessage.text = expiry

        replaceExistingCredential.setOnClickListener {
          replacingCredentialIds.add(credential.id)
          if (credential.type == "text") {
            credentialTextInput.requestFocus()
          }
          // Rebinding now takes the input branch, because the id is in replacingCredentialIds.
          notifyItemChanged(position)
        }
      } else {
        existingUserCredentialLayout.setVisible(false)
        // Cancel appears only when there is a valid existing value to go back to.
        cancelReplaceUserCredentialButton.setVisible(credential.currentUserCredential != null && !existingCredentialIsExpired)

        // Clears the replace flag and any entered values. If getUserCredentials has minted a new
        // id, the existing credential's id is restored from originalId. The rebind then shows the
        // existing value again.
        cancelReplaceUserCredentialButton.setOnClickListener {
          replacingCredentialIds.remove(credential.id)
          credentialTexts.remove(credential.id)
          credentialImageIds.remove(credential.id)
          credential.currentUserCredential?.let { userCredential ->
            userCredential.originalId?.let {originalId ->
              credential.currentUserCredential!!.id = originalId
            }
          }
          notifyItemChanged(position)
        }

        when (credential.type) {
          "text" -> {
            credentialTextInputLayout.setVisible(true)
            credentialImageInputLayout.setVisible(false)

            // The id must be set before setText, because setText fires the watcher. Otherwise the
            // echoed text would be stored under the credential the holder showed before.
            holder.getTextSaver()
                .setCredentialId(credential.id)
            credentialTextInput.setText(credentialTexts[credential.id])
          }
          "image" -> {
            credentialTextInputLayout.setVisible(false)
            credentialImageInputLayout.setVisible(true)

            addPhotos.setOnClickListener { credentialSubject.onNext(credential) }

            // Each stored image id becomes a square thumbnail loaded from its file.
            credentialImageIds[credential.id].orEmpty()
                .forEach { imageId ->
                  val photo = createSquareImageView(holder.itemView.context)
                  credentialImages.addView(photo)

                  val photoImageFile = credentialImageFile(context, imageId)

                  com.squareup.picasso.Picasso.with(context)
                      .load(photoImageFile)
                      .centerCrop()
                      .resizeDimen(R.dimen.badge_application_image_credential_preview_size,
                          R.dimen.badge_application_image_credential_preview_size)
                      .into(photo)
                  // On confirmation, the id is removed from the map and the thumbnail is taken out
                  // directly without a rebind. The file is then deleted and the caller notified.
                  photo.setOnClickListener {
                    MaterialDialog.Builder(context)
                        .content(R.string.delete_photo_dialog_message)
                        .positiveText(R.string.delete_photo_dialog_positive_text)
                        .negativeText(android.R.string.cancel)
                        .onPositive { _, _ ->
                          credentialImageIds.getOrPut(credential.id, { mutableListOf() }).remove(imageId)
                          credentialImages.removeView(photo)
                          deleteImageFile(photoImageFile)
                          onUserCredentialsInput()
                        }
                        .show()
                  }
                }
          }
        }
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CredentialViewHolder {
    val credential = credentials[viewType]
    // This starting id is replaced each time a text row is bound.
    val textSaver = CredentialTextSaver(credential.id)
    return CredentialViewHolder(
        parent.inflate(R.layout.row_credential),
        textSaver
    )
  }

  override fun getItemCount() = credentials.size

  // Entered texts and images stay in their maps, keyed by id, across a new list.
  fun setCredentials(credentials: List<Credential>) {
    this.credentials = credentials
    notifyDataSetChanged()
  }

  // Saved values overwrite entries for the same credential id, and a null text is stored as "".
  // Because binding treats empty text as no value, such a credential still shows its existing
  // value.
  fun setUserCredentials(userCredentials: List<UserCredential>) {
    userCredentials.forEach {
      when (it) {
        is UserCredential.TextUserCredential -> {
          credentialTexts[it.credentialId] = it.text ?: ""
        }
        is UserCredential.ImageUserCredential -> {
          credentialImageIds[it.credentialId] = it.imageIds.orEmpty()
              .toMutableList()
        }
      }
    }

    notifyDataSetChanged()
  }

  // Runs File.delete on the io scheduler and discards its boolean result.
  private fun deleteImageFile(imageFile: File) {
    io.reactivex.Completable.fromCallable { imageFile.delete() }
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe()
  }

  companion object {
    /**
     * Prints an expiration date as the full month name, day and year.
     */
    private val dateFormatter = DateTimeFormat.forPattern("MMMM d, YYYY")
  }

  // Read-only view of the subject that emits "add photos" taps.
  fun getCredentialObservable(): io.reactivex.Observable<Credential> = credentialObservable

  fun getUserCredentialsInput() = onUserCredentialsInput
}
