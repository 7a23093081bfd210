/*
 * Shows a single announcement whose id arrives as an intent extra. The screen finishes at once
 * when that id is missing. onCreate clears any notification posted under the id's hash, builds a
 * presenter that registers itself through setPresenter, and creates a Picasso loader that
 * downloads through the authenticated client. The presenter is bound in onResume and unbound in
 * onPause. showAnnouncement fills the text views and loads the image with that loader.
 */
package com.lanvinor.virtualbadge.ui.announcements.details

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import announcementdetails.AnnouncementDetailsPresenter
import announcementdetails.AnnouncementDetailsPresenterImpl
import announcementdetails.AnnouncementDetailsView
import base.BaseActivity
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import org.joda.time.format.DateTimeFormat
import app.network.CachedClientFactory
import app.network.imageUrl

class AnnouncementDetailsActivity : BaseActivity(), AnnouncementDetailsView {

    private var presenter: AnnouncementDetailsPresenter? = null
    private lateinit var picasso: Picasso

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_details)

        // The key has to match the one createIntent writes.
        val announcementId = intent.extras?.getString("vb.extras.announcement_id")
        if (announcementId == null) {
            finish()
            return
        }

        // dismiss the notification if there is one
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id is the announcement id's hashCode. When no notification with that id
        // is showing, cancel has no effect.
        notificationManager.cancel(announcementId.hashCode())

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        val repository = AnnouncementRepository.getInstance(this)
        // the presenter attaches itself through setPresenter
        AnnouncementDetailsPresenterImpl(this, repository, announcementId)

        val sessionManager = SharedPrefsSessionManager(this)
        val authToken = sessionManager.authenticationToken
        // The `!!` throws here when no authentication token is stored, so this screen needs a
        // logged-in session.
        val authenticatedClient = CachedClientFactory.createClient(this, authToken!!)
        picasso = Picasso.Builder(this)
                .downloader(OkHttp3Downloader(authenticatedClient))
                .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loader was built for this screen alone, so its threads end with it. It is missing
        // when onCreate finished early.
        if (::picasso.isInitialized) picasso.shutdown()
    }

    override fun onPause() {
        super.onPause()
        // presenter stays null until setPresenter runs, so the safe call skips unbind before that
        // point.
        presenter?.unbind()
    }

    override fun onResume() {
        super.onResume()
        presenter?.bind()
    }

    override fun showAnnouncement(announcement: Announcement) {
        findViewById<TextView>(R.id.announcementSubject).text = announcement.subject
        // When the full body is null, the shorter truncated body is shown instead.
        findViewById<TextView>(R.id.announcementBody).text = announcement.body ?: announcement.truncatedBody
        findViewById<TextView>(R.id.announcementSender).text = announcement.sender
        findViewById<TextView>(R.id.announcementRecipient).text = announcement.recipient
        // A null createdAt yields null, which leaves the date field empty.
        findViewById<TextView>(R.id.announcementDate).text = announcement.createdAt?.let { dateFormatter.print(it) }

        // The gray placeholder stays in the view while the image request is in flight.
        picasso.load(announcement.imageUrl())
                .placeholder(R.color.gray)
                .into(findViewById<SquareImageView>(R.id.announcementImage))
    }

    override fun setPresenter(presenter: AnnouncementDetailsPresenter) {
        this.presenter = presenter
    }

    companion object {
        /**
         * Formats as month/day followed by a 12-hour time with an AM/PM marker; there is no year
         * and no leading zero on the hour.
         */
        private val dateFormatter = DateTimeFormat.forPattern("MM/dd h:mma")

        /**
         * Builds the only intent shape onCreate accepts: a String extra under the announcement id
         * key.
         */
        fun createIntent(context: Context, announcementId: String): Intent {
            val intent = Intent(context, AnnouncementDetailsActivity::class.java)
            intent.putExtra("vb.extras.announcement_id", announcementId)
            return intent
        }
    }

}
