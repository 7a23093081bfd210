/*
 * Adds one header row and one footer row around the credential list adapter. The header is redrawn
 * from a HeaderViewState fetched through getHeaderViewState on every bind, so the caller owns that
 * state and only has to trigger a rebind for changes to appear. The footer holds the submit
 * button, whose enabled flag is stored here so setFooterEnabled works whether or not the footer
 * view exists yet.
 */
package app.badge.credentials

import adapters.HeaderFooterAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import extensions.inflate
import extensions.setVisible
import java.io.File
import kotlinx.android.synthetic.main.row_credential_footer.view.*
import kotlinx.android.synthetic.main.row_credential_header.view.*

class BadgeHeaderAdapter(
    adapter: CredentialsAdapter,
    private val getHeaderViewState: () -> HeaderViewState,
    private val onSubmitClick: () -> Unit
) : HeaderFooterAdapter<BadgeHeaderAdapter.HeaderViewHolder, BadgeHeaderAdapter.FooterViewHolder>() {

  init {
    // Hands the credentials adapter to the base class when the object is built.
    setAdapter(adapter)
  }

  // Null until onCreateFooterViewHolder runs.
  private var footerButton: Button? = null
  private var footerEnabled = false

  data class HeaderViewState(
      val credentialsVisible: Boolean,
      val organizationName: String,
      val badgeTypeName: String,
      val badgePhoto: File?
  )

  class HeaderViewHolder(
      itemView: View
  ) : RecyclerView.ViewHolder(itemView)

  class FooterViewHolder(
      itemView: View
  ) : RecyclerView.ViewHolder(itemView)

  override fun getHeaderCount() = 1

  override fun getFooterCount() = 1

  override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
    with(holder.itemView) {
      val headerViewState = getHeaderViewState()

      badgeApplicationRequiresCredentialsText.setVisible(headerViewState.credentialsVisible)
      organizationNameView.text =
          context.getString(R.string.badge_application_details_organization_name,
              headerViewState.organizationName)
      badgeTypeNameView.text =
          context.getString(R.string.badge_application_details_badge_type_name,
              headerViewState.badgeTypeName)
      // The memory cache is bypassed, so each bind reads the photo file again instead of reusing a
      // cached bitmap. The image is scaled to a square of the configured size and center-cropped.
      com.squareup.picasso.Picasso.with(context)
          .load(headerViewState.badgePhoto)
          .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE)
          .placeholder(R.drawable.badge_photo_placeholder)
          .resizeDimen(R.dimen.badge_application_credentials_badge_photo_size,
              R.dimen.badge_application_credentials_badge_photo_size)
          .centerCrop()
          .into(dorneRiaView)
    }
  }

  override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int) =
      HeaderViewHolder(
          parent.inflate(R.layout.row_credential_header)
      )

  // The button state is set at creation and later through setFooterEnabled.
  override fun onBindFooterViewHolder(holder: FooterViewHolder, position: Int) {/* NOP */}

  override fun onCreateFooterViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
    val footerViewHolder =
        FooterViewHolder(parent.inflate(R.layout.row_credential_footer))
    footerButton = footerViewHolder.itemView.submitCredentialsButton.apply {
      isEnabled = footerEnabled

      setOnClickListener { onSubmitClick() }
    }
    return footerViewHolder
  }

  // Updates the live button if there is one and records the flag, which a footer created later
  // picks up. For example, calling this with true before the footer is laid out still yields an
  // enabled button.
  fun setFooterEnabled(enabled: Boolean) {
    footerButton?.isEnabled = enabled
    footerEnabled = enabled
  }
}
