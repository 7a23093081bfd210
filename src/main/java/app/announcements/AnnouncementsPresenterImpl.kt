package app.announcements

import app.announcements2.AnnouncementApi
import app.announcements2.AnnouncementsResponse
import app.network.ApiClient
import app.network.ErrorBody
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import j7.t_2
import o5.a
import o5.h
import t4.a_2
import u4.b_2

class AnnouncementsPresenterImpl(private val announcementsListView: AnnouncementsView,
                                 private val announcementsRepository: AnnouncementRepository,
                                 private val announcementsApi: AnnouncementApi) : AnnouncementsPresenter {

  private val disposables = b_2()

  init {
    // Runs before errorConverter is assigned, since initializers run in declaration order.
    announcementsListView.setPresenter(this)
  }

  private val errorConverter = ApiClient.getClient().h<ErrorBody>(ErrorBody::class.java, arrayOfNulls(0))

  override fun subscribeToViews() {
    announcementsRepository.getAnnouncements()
        .O { list ->
          list.sortedByDescending {
            // Newest first; a null createdAt sorts last.
            it.createdAt
          }
        }
        .y { disposables.a(it) }
        .P(a_2.a())
        .y { announcementsListView.setLoading(true) }
        .x { announcementsListView.setLoading(false) }
        .h(onError = { throw it }, onNext = { announcementsListView.showAnnouncements(it) })

    announcementsListView.observeAnnouncementClicks()
        .y { disposables.a(it) }
        .P(a_2.a())
        .h(onError = { throw it },
            onNext = { announcementsListView.openAnnouncement(it.id) })

    announcementsListView.observeRefreshes()
        .H {
          // Each refresh starts a new API call.
          return@H announcementsApi.getAnnouncements()
              .i {
                val body = it.a()
                val announcements = body?.announcements
                // An empty body leaves announcements null, which counts as failure even if e() is
                // true.
                val success = it.e() && announcements != null

                return@i NetworkResponse(success, announcements, it, null)
              }
              .k {
                // A thrown error becomes an unsuccessful result with no response, so it takes the
                // generic-error path below.
                return@k NetworkResponse(false, null, null, it)
              }
        }
        .y { disposables.a(it) }
        .P(a_2.a())
        .h(onError = { throw it },
            onNext = { result ->
              announcementsListView.setLoading(false)

              if (result.success && result.announcements != null) {
                // The fetched list is only saved here, not passed to the view.
                announcementsRepository.saveAnnouncements(result.announcements)
              }
              else {
                // API returned an error body

                val errorBody = result.response?.d()

                if (errorBody != null) {
                  // A converter result of null gives a null message, which the view shows as a
                  // generic error.
                  val error = errorConverter.a(errorBody)
                  announcementsListView.showLoadingError(error?.message)
                }
                else {
                  // No error body, e.g. the request failed with an exception

                  announcementsListView.showLoadingError()
                }
              }
            })
  }

  override fun unsubscribe() {
    // All three streams pass their subscription to disposables.a(), so this covers them all.
    disposables.d()
  }

  /**
   * success is true only with a non-null list; throwable is set only when no response exists.
   */
  data class NetworkResponse(val success: Boolean,
                             val announcements: List<Announcement>?,
                             val response: t_2<AnnouncementsResponse>?,
                             val throwable: Throwable?)
}
