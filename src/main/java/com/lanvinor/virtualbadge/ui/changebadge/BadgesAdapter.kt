/*
 * Lists badges in a RecyclerView, with one row per badge showing its type name, organization name,
 * an image and a status overlay. The adapter holds the list, and each ViewHolder binds one badge
 * into its row. A tap on a row goes from the holder back through the adapter to the
 * OnBadgeClickListener given at construction. Row images are fetched with an HTTP client made from
 * the session token and that badge's id.
 */
package com.lanvinor.virtualbadge.ui.changebadge

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import app.network.CachedClientFactory
import app.badge.support.BadgeStatus
import app.badge.support.Preconditions
import app.badge.support.ViewUtils

class BadgesAdapter(badges: MutableList<Badge>, listener: OnBadgeClickListener) : RecyclerView.Adapter<BadgesAdapter.ViewHolder>() {
    /**
     * Checked non-null at construction; replaceBadges changes its contents in place instead of
     * swapping the list.
     */
    private val badges: MutableList<Badge>
    private val listener: OnBadgeClickListener

    interface OnBadgeClickListener {
        fun onBadgeSelected(badge: Badge?)
    }

    class ViewHolder(itemView: View, adapter: BadgesAdapter) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Filled by ButterKnife.bind in init; the four fields are null before that, which is why
         * the uses below assert with !!.
         */
        @BindView(R.id.text_image_overlay)
        @JvmField var mOverlay: TextView? = null

        @BindView(R.id.image_logo)
        @JvmField var mLogoImage: ImageView? = null

        @BindView(R.id.text_name_row_1)
        @JvmField var mBadgeTypeName: TextView? = null

        @BindView(R.id.text_name_row_2)
        @JvmField var mOrganizationName: TextView? = null

        /**
         * Set by bind; onClick passes it as it is, so a tap before any bind reports null, which
         * the listener type allows.
         */
        private var badge: Badge? = null
        private var sessionManager: SessionManager? = null

        private val context: Context
        private val adapter: BadgesAdapter

        init {
            // Must run first, because the visibility calls below dereference the bound fields.
            ButterKnife.bind(this, itemView)

            context = itemView.context
            this.adapter = Preconditions.checkNotNull(adapter, "adapter cannot be null")

            ViewUtils.setVisible(mBadgeTypeName!!, true)
            ViewUtils.setVisible(mOrganizationName!!, true)

            itemView.setOnClickListener(this)
        }

        fun bind(badge: Badge) {
            val appContext = context.applicationContext
            // A session manager on the application context is made on every bind to read the
            // current token.
            sessionManager = SharedPrefsSessionManager(appContext)
            this.badge = badge

            mBadgeTypeName!!.text = badge.badgeTypeName
            mOrganizationName!!.text = badge.organizationName

            val client = CachedClientFactory.createClient(context, sessionManager!!.authenticationToken!!, badge.id)
            val imageLoader = com.squareup.picasso.Picasso.Builder(context)
                    .downloader(com.jakewharton.picasso.OkHttp3Downloader(client))
                    .build()

            // Proxy badges show the badge's photo; others show the logo of their badge type.
            if (badge.proxy) {
                imageLoader.load(badge.photoUrl).into(mLogoImage)
            } else {
                imageLoader.load(badge.badgeTypeLogoUrl).into(mLogoImage)
            }

            // The overlay shows only for badges that are not yet approved, and it carries the
            // status text with its date.
            ViewUtils.setVisible(mOverlay!!, !badge.isApproved)
            mOverlay!!.text = BadgeStatus.getStatusTextWithDate(context, badge)
        }

        override fun onClick(v: View) {
            adapter.notifyBadgeSelected(badge)
        }
    }

    init {
        this.badges = Preconditions.checkNotNull(badges, "badges cannot be null")
        this.listener = Preconditions.checkNotNull(listener, "listener cannot be null")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_image_and_name, parent, false)

        return ViewHolder(rowView, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val badge = badges[position]
        holder.bind(badge)
    }

    override fun getItemCount(): Int {
        return badges.size
    }

    /**
     * Clears and refills the held list, so the adapter keeps the same list object.
     */
    fun replaceBadges(badges: List<Badge>) {
        Preconditions.checkNotNull(badges, "badges cannot be null")
        this.badges.clear()
        this.badges.addAll(badges)
    }

    /**
     * Private; it is reached from ViewHolder.onClick through the adapter reference that each
     * holder keeps.
     */
    private fun notifyBadgeSelected(badge: Badge?) {
        listener.onBadgeSelected(badge)
    }
}
