/*
 * Shows a badge's credentials as rows, each with its name and with approved and rejected icons
 * taken from the credential's user credential. A tapped row passes its credential to the callback
 * given at construction.
 */
package app.badge.approval

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import extensions.inflate
import extensions.orFalse
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import kotlinx.android.synthetic.main.row_badge_approval_credential.view.*

class CredentialsAdapter(private val onCredentialClick: (Badge.Credential) -> Unit) : RecyclerView.Adapter<CredentialsAdapter.CredentialViewHolder>() {

    // Assigning a new list redraws every row, but changes made inside the current list go
    // unnoticed until the property is assigned again.
    var credentials: List<Badge.Credential> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int) = CredentialViewHolder(
        parent.inflate(R.layout.row_badge_approval_credential)
    )

    override fun getItemCount() = credentials.size

    override fun onBindViewHolder(holder: CredentialViewHolder, position: Int) {
        val credential = credentials[position]
        bind(holder.itemView, credential)
    }

    private fun bind(itemView: View, credential: Badge.Credential) {
        with(itemView) {
            credentialName.text = credential.name

            val userCredential = credential.userCredential
            val approved = userCredential?.approved.orFalse()
            val rejected = userCredential?.rejected.orFalse()

            // INVISIBLE rather than GONE keeps the icon's space, so the rows stay aligned whatever
            // their state.
            approvedIcon.visibility = if (approved) View.VISIBLE else View.INVISIBLE
            rejectedIcon.visibility = if (rejected) View.VISIBLE else View.INVISIBLE

            // Set again on every bind because holders are recycled, otherwise a reused row would
            // report the credential it showed before.
            setOnClickListener { notifyCredentialClick(credential, it) }
        }
    }

    private fun notifyCredentialClick(credential: Badge.Credential, view: View) {
        onCredentialClick(credential)
    }

    class CredentialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
