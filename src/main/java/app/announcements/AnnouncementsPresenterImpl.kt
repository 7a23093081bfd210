/*
 * Connects the announcements view to the local repository and the network. Stored announcements
 * are shown newest first, and row taps open an announcement by id. Each refresh request fetches
 * from the API, then either saves the result or shows an error; this path never calls
 * showAnnouncements itself. All three streams add their Disposable to one CompositeDisposable, so
 * subscribeToViews should be paired with unsubscribe.
 */
package app.announcements

import app.network.ApiClient
import app.network.ErrorBody
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import retrofit2.Response
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class AnnouncementsPresenterImpl(private val announcementsListView: AnnouncementsView,
                                 private val announcementsRepository: AnnouncementRepository,
                                 private val announcementsApi: AnnouncementApi) : AnnouncementsPresenter {

  private val disposables = CompositeDisposable()

  init {
    // Kotlin runs initialisers in declaration order, so the view gets this presenter before
    // errorConverter below is assigned.
    announcementsListView.setPresenter(this)
  }

  /**
   * Turns a Retrofit error body into ErrorBody, using the shared client's converters.
   */
  private val errorConverter = ApiClient.getClient().responseBodyConverter<ErrorBody>(ErrorBody::class.java, arrayOfNulls(0))

  override fun subscribeToViews() {
    announcementsRepository.getAnnouncements()
        .map { list ->
          list.sortedByDescending {
            // Announcements with a null createdAt count as smallest, so they land at the end of
            // the descending list.
            it.createdAt
          }
        }
        .doOnSubscribe { disposables.add(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { announcementsListView.setLoading(true) }
        .doOnNext { announcementsListView.setLoading(false) }
        .subscribeBy(onError = { throw it }, onNext = { announcementsListView.showAnnouncements(it) })

    announcementsListView.observeAnnouncementClicks()
        .doOnSubscribe { disposables.add(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onError = { throw it },
            onNext = { announcementsListView.openAnnouncement(it.id) })

    announcementsListView.observeRefreshes()
        .switchMapSingle {
          // switchMapSingle drops an in-flight request when a new refresh arrives, so only the
          // latest result is delivered.
          return@switchMapSingle announcementsApi.getAnnouncements()
              .map {
                val body = it.body()
                val announcements = body?.announcements
                // An empty body leaves announcements null, which counts as failure even if
                // isSuccessful is true.
                val success = it.isSuccessful && announcements != null

                return@map NetworkResponse(success, announcements, it, null)
              }
              .onErrorReturn {
                // Turning the exception into a failed result keeps the refresh stream alive for
                // later refreshes.
                return@onErrorReturn NetworkResponse(false, null, null, it)
              }
        }
        .doOnSubscribe { disposables.add(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onError = { throw it },
            onNext = { result ->
              announcementsListView.setLoading(false)

              if (result.success && result.announcements != null) {
                announcementsRepository.saveAnnouncements(result.announcements)
              }
              else {
                // API returned an error body

                val errorBody = result.response?.errorBody()

                if (errorBody != null) {
                  // convert may return null, in which case the view gets a null message.
                  val error = errorConverter.convert(errorBody)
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
    // All three streams pass their subscription to disposables.add(), so this covers them all.
    disposables.clear()
  }

  /**
   * On failure, response or throwable records what came back. The throwable is not read here.
   */
  data class NetworkResponse(val success: Boolean,
                             val announcements: List<Announcement>?,
                             val response: Response<AnnouncementsResponse>?,
                             val throwable: Throwable?)
}
