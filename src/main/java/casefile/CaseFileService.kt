/*
 * Retrofit endpoints that return the case file list for the badge named in the header, each as a
 * single-response RxJava Single.
 */
package casefile

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/** The case files that a badge may file forms under. */
interface CaseFileService {
    /**
     * Sends no location query parameters.
     */
    @GET("case_files")
    fun caseFiles(@Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String): Single<CaseFileResponse>

    /**
     * Same path, with latitude and longitude added as query parameters.
     */
    @GET("case_files")
    fun fetchCaseFilesNearLocation(
        @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double
    ): Single<CaseFileResponse>
}
