/* The stand-in server's form submission endpoints (see StandInServer). */
package server

import com.google.gson.JsonObject
import kotlin.math.pow
import org.joda.time.DateTime

class FormRoutes(server: StandInServer) {
    private val store = server.store

    init {
        server.route("POST form_submissions") { call ->
            store.ownBadge(call.user!!, call.badgeId)
            val submission = call.json()
            if (store.forms.none { it.str("id") == submission.str("form_id") }) throw HttpError(422, "Unknown form")
            submission.addProperty("badge_id", call.badgeId)
            submission.addProperty("submitted_by", "${call.user.str("first_name")} ${call.user.str("last_name")}")
            if (submission.str("submitted_at") == null) submission.addProperty("submitted_at", DateTime.now().toString())
            store.formSubmissions[submission.str("id")!!] = submission
            success()
        }
        server.route("POST answer_images/{uuid}/upload_image") { call ->
            store.ownBadge(call.user!!, call.badgeId)
            if (call.body.isEmpty()) throw HttpError(422, "No image")
            store.answerImages[call.param()] = call.body
            success()
        }
        server.route("GET case_files") { call ->
            val organization = store.organizationOf(store.actingBadge(call))
            val query = call.query()
            val here = query["latitude"]?.toDouble()?.let { it to query["longitude"]!!.toDouble() }
            var files = store.caseFiles.filter { it.str("organization_id") == organization.str("id") }
            if (here != null) {
                files = files.map { it to distance(here, it) }.filter { it.second <= NEAR_METRES }.sortedBy { it.second }.map { it.first }
            }
            ok(jsonOf("case_files" to Store.array(files.map { caseFileJson(it) })))
        }
        // fetched by the app without a token (its URLs are unguessable), as completed answers show them
        server.route("GET answer_images/{uuid}", signedIn = false) { call ->
            store.answerImages[call.param()]?.let { Reply(200, it, "image/jpeg") } ?: throw HttpError(404, "No image")
        }
    }

    /** A case file as the app reads it: position as text, and who last submitted a form for it. */
    private fun caseFileJson(caseFile: JsonObject) = JsonObject().apply {
        addProperty("id", caseFile.str("id"))
        addProperty("name", caseFile.str("name"))
        addProperty("latitude", caseFile.str("latitude"))
        addProperty("longitude", caseFile.str("longitude"))
        store.formSubmissions.values.filter { it.str("case_file_id") == caseFile.str("id") }.maxByOrNull { it.str("submitted_at")!! }?.let {
            addProperty("last_form_submitted_at", it.str("submitted_at"))
            addProperty("last_form_submitted_by", it.str("submitted_by"))
        }
    }

    /** Metres between a point and a case file (haversine). */
    private fun distance(here: Pair<Double, Double>, caseFile: JsonObject): Double {
        val lat1 = Math.toRadians(here.first)
        val lat2 = Math.toRadians(caseFile.get("latitude").asDouble)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(caseFile.get("longitude").asDouble - here.second)
        val a = Math.sin(dLat / 2).pow(2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2).pow(2)
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a))
    }

    companion object {
        /** Case files within this distance count as near. */
        const val NEAR_METRES = 2_000.0
    }
}
