/*
 * Shows a list of announcements in a RecyclerView and reports row taps as a stream.
 * setAnnouncements replaces the whole list and redraws every row. onBindViewHolder reads that list
 * by position to fill the image, subject, body, relative date and read state. Taps go into a
 * subject that getAnnouncementClicks hands to subscribers.
 */
package app.announcements

import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Announcement
import extensions.inflate
import app.network.imageUrl
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.row_announcement.view.*
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AnnouncementsAdapter(private val picasso: Picasso)
  : RecyclerView.Adapter<AnnouncementsAdapter.AnnouncementViewHolder>() {

  /**
   * A PublishSubject replays nothing, so taps made before anyone subscribes are dropped.
   */
  private val clickRelay: PublishSubject<Announcement> = PublishSubject.create()
  private var announcements: List<Announcement> = listOf()

  fun setAnnouncements(value: List<Announcement>) {
    announcements = value
    notifyDataSetChanged()
  }

  fun getAnnouncementClicks(): Observable<Announcement> {
    return clickRelay
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnouncementViewHolder {
    return AnnouncementViewHolder(parent.inflate(R.layout.row_announcement))
  }

  override fun getItemCount(): Int {
    return announcements.count()
  }

  override fun onBindViewHolder(holder: AnnouncementViewHolder, position: Int) {
    val announcement = announcements[position]

    with(holder.itemView) {
      // The listener is set again on every bind, so a recycled row reports the announcement it now
      // shows, not one bound to it earlier.
      setOnClickListener { clickRelay.onNext(announcement) }

      picasso.load(announcement.imageUrl())
          .placeholder(R.color.gray)
          .into(announcementImage)

      announcementSubject.text = announcement.subject
      announcementBody.text = announcement.body

      val timeStamp = announcement.createdAt

      val relativeDate = if (timeStamp != null) {
        // With minute resolution and a one-week transition, recent times read as relative text and
        // older ones as an absolute date.
        DateUtils.getRelativeDateTimeString(
            context,
            timeStamp.millis,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.WEEK_IN_MILLIS,
            0)
      }
      else {
        // A null clears any date text left over from a recycled row.
        null
      }

      announcementDate.text = relativeDate

      val isRead = announcement.read()
      // read() can yield null, which falls through to bold like unread. Both branches set the
      // typeface so a recycled row never keeps its old weight.
      if (isRead == true) {
        announcementSubject.setTypeface(null, Typeface.NORMAL)
      }
      else {
        announcementSubject.setTypeface(null, Typeface.BOLD)
      }
    }
  }

  class AnnouncementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
