/* The stand-in server's form submission endpoints (see StandInServer). */
package server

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
        server.route("GET answer_images/{uuid}") { call ->
            store.answerImages[call.param()]?.let { Reply(200, it, "image/jpeg") } ?: throw HttpError(404, "No image")
        }
    }
}
