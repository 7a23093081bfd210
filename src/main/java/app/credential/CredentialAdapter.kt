/*
 * Shows one image per credential attachment id in a RecyclerView, loading each from the server
 * with Picasso. A click on a row hands that row's image view to the listener. setImageLoader must
 * be called before any row is bound, because binding dereferences the loader with !!.
 * setAttachmentIds replaces the whole list and redraws every row.
 */
package app.credential

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.BuildConfig
import com.lanvinor.virtualbadge.R
import extensions.inflate
import com.squareup.picasso.Picasso

class CredentialAdapter(private val listener: AttachmentClickListener) :
    RecyclerView.Adapter<CredentialAdapter.AttachmentViewHolder>() {

    interface AttachmentClickListener {
        fun onAttachmentClicked(imageView: ImageView)
    }

    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photo: ImageView = itemView.findViewById(R.id.credentialPhoto)
    }

    private var imageLoader: Picasso? = null

    /**
     * Starts empty, so the list shows no rows until ids are set.
     */
    private var attachmentIds: List<String> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val container = parent.inflate(R.layout.row_credential_image)
        return AttachmentViewHolder(container)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val attachmentId = attachmentIds[position]
        // For example, the id a1 gives SERVER_URL followed by
        // organization_user_credential_attachments/a1.
        val url = BuildConfig.SERVER_URL + "organization_user_credential_attachments/" +
                attachmentId

        imageLoader!!.load(url)
            .into(holder.photo)

        // Set on every bind, replacing the handler left from the row's previous position.
        holder.itemView.setOnClickListener { v -> onPhotoClick(holder, v) }
    }

    override fun getItemCount() = attachmentIds.size

    fun setImageLoader(imageLoader: Picasso?) {
        this.imageLoader = imageLoader
    }

    fun setAttachmentIds(value: List<String>) {
        attachmentIds = value
        notifyDataSetChanged()
    }

    private fun onPhotoClick(holder: AttachmentViewHolder, v: View) {
        listener.onAttachmentClicked(holder.photo)
    }
}
