package app.api

import io.reactivex.Single
import retrofit2.http.GET

interface BadgeService {
    @GET("badges")
    fun listBadges(): Single<ListBadgeResponse>
}
