package api

import app.network.SuccessResponse
import com.lanvinor.virtualbadge.data.FormSubmission
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** Uploads of the forms filled on this device: the submission, then each answer image (raw JPEG). */
interface FormSubmissionApi {
    @POST("form_submissions")
    fun uploadFormSubmission(
            @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
            @Body formSubmission: FormSubmission
    ): Call<SuccessResponse>

    @POST("answer_images/{uuid}/upload_image")
    fun uploadAnswerImage(
            @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
            @Path("uuid") imageId: String,
            @Body image: RequestBody
    ): Call<SuccessResponse>
}
