package visitors;

import com.lanvinor.virtualbadge.data.Checkin;

import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/** The visitors checked in at a site, seen by the host badge: list them and check one in. */
public interface VisitorApi {

    /** The site's check-ins whose visitor has not checked out yet. */
    @GET("sites/{site_id}/checkins")
    Single<List<Checkin>> getCheckins(@Header("X-Virtual-Badge-Current-Badge-Id") String badgeId,
                                      @Path("site_id") String siteId);

    @Multipart
    @POST("sites/{site_id}/checkins")
    Single<Response<Void>> checkInVisitor(@Header("X-Virtual-Badge-Current-Badge-Id") String badgeId,
                                          @Path("site_id") String siteId,
                                          @PartMap Map<String, RequestBody> body,
                                          @Part MultipartBody.Part photo);
}
