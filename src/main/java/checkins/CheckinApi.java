package checkins;

import io.reactivex.Completable;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Check-out of a visitor checked in at a site, by the host badge. */
public interface CheckinApi {

    @POST("sites/{site_id}/checkins/{checkin_id}/checkout")
    Completable checkout(@Header("X-Virtual-Badge-Current-Badge-Id") String badgeId,
                         @Path("site_id") String siteId,
                         @Path("checkin_id") String checkinId);
}
