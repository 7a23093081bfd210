/* The stand-in server's visitor log: visitors checked in and out at a site (see StandInServer). */
package server

import com.google.gson.JsonObject
import org.joda.time.DateTime

class VisitorRoutes(private val server: StandInServer) {
    private val store = server.store
    private val checkins = store.visitorCheckins
    private val photos = store.visitorPhotos

    init {
        server.route("GET sites/{site}/checkins") { call ->
            site(call)
            ok(Store.array(checkins.filter { it.str("site_id") == call.param() && it.str("checked_out_at") == null }.map { json(it) }))
        }
        server.route("POST sites/{site}/checkins") { call ->
            site(call)
            val parts = call.parts().mapValues { it.value }
            fun text(name: String) = parts[name]?.let { String(it) }?.takeIf { it.isNotBlank() }
            val first = text("first_name")
            val last = text("last_name")
            if (first == null || last == null) throw HttpError(422, "The visitor's first and last name are required.")
            val visitorBadge = text("badge_id")?.let { code -> store.badges.firstOrNull { it.str("id") == code || it.str("number") == code } }
            val checkin = jsonOf(
                "id" to store.newId(), "site_id" to call.param(), "host_badge_id" to call.badgeId,
                "name" to "$first $last", "phone" to text("phone"), "organization" to text("organization"), "title" to text("title"),
                "birth_date" to text("birth_date"), "notes" to text("notes"), "checked_in_at" to (text("happened_at") ?: DateTime.now().toString()),
                "badge_id" to visitorBadge?.str("id"), "badge_number" to visitorBadge?.str("number"),
                "latitude" to text("latitude"), "longitude" to text("longitude"))
            parts["photo"]?.let { photos[checkin.str("id")!!] = it }
            checkins += checkin
            Reply(201, json(checkin))
        }
        server.route("POST sites/{site}/checkins/{checkin}/checkout") { call ->
            site(call)
            val checkin = checkins.firstOrNull { it.str("id") == call.param(1) && it.str("site_id") == call.param() }
                ?: throw HttpError(404, "No such check-in")
            if (checkin.str("checked_out_at") != null) throw HttpError(422, "Already checked out")
            checkin.addProperty("checked_out_at", DateTime.now().toString())
            success()
        }
        // fetched by the app without a token, as the log shows them
        server.route("GET checkins/{id}/photo", signedIn = false) { call ->
            photos[call.param()]?.let { Reply(200, it, "image/jpeg") } ?: throw HttpError(404, "No photo")
        }
    }

    /** A site of the organization of the acting badge, which must be allowed to scan. */
    private fun site(call: Call): JsonObject {
        val organization = store.organizationOf(store.actingBadge(call, "scanner_permission"))
        return store.sites.firstOrNull { it.str("id") == call.param() && it.str("organization_id") == organization.str("id") }
            ?: throw HttpError(404, "No such site")
    }

    private fun json(checkin: JsonObject) = checkin.deepCopy().apply {
        if (photos.containsKey(str("id"))) addProperty("photo_url", "${server.baseUrl}checkins/${str("id")}/photo")
    }
}
