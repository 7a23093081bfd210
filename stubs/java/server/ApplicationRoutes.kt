/* The stand-in server's endpoints for applying for a badge and handing in credentials (see StandInServer). */
package server

import com.google.gson.JsonObject
import org.joda.time.DateTime

class ApplicationRoutes(private val server: StandInServer) {
    private val store = server.store

    init {
        server.route("POST organizations/check_mobile_code") { call ->
            val code = call.json().str("mobile_code")?.trim()
            val organization = store.organizations.firstOrNull { it.str("mobile_code").equals(code, ignoreCase = true) }
                ?: throw HttpError(404, "That code does not match any organization.")
            joined(call.user!!).add(organization.str("id")!!)
            ok(jsonOf("success" to true, "organization" to organizationJson(organization, call.user)))
        }
        server.route("GET organizations") { call ->
            val mine = store.organizations.filter { it.str("id") in joined(call.user!!) }
            ok(jsonOf("success" to true, "organizations" to Store.array(mine.map { organizationJson(it, call.user!!) })))
        }
        server.route("POST badges") { call ->
            val parts = call.parts()
            val typeId = parts["badge[badge_type_id]"]?.let { String(it) }
            val (_, type) = store.badgeType(typeId) ?: return@route Reply(422, jsonOf("errors" to mapOf("badge_type_id" to listOf("is not valid"))))
            val photo = parts["badge[photo]"] ?: return@route Reply(422, jsonOf("errors" to mapOf("photo" to listOf("can't be blank"))))
            val priced = (type.str("price")?.toDoubleOrNull() ?: 0.0) > 0
            val badge = jsonOf(
                "id" to store.newId(), "user_id" to call.user!!.str("id"), "badge_type_id" to typeId,
                "number" to "%06d".format(store.badges.size + 1), "status" to if (priced) "payment_required" else "pending",
                "approval_permission" to false, "scanner_permission" to false, "self_checkin_permission" to false,
                "assignments_feature" to false, "created_at" to DateTime.now().toString())
            store.badges += badge
            store.badgePhotos[badge.str("id")!!] = photo
            ok(store.badgeJson(badge, server.baseUrl))
        }
        server.route("POST user_credentials") { call ->
            val request = call.json().obj("user_credential") ?: throw HttpError(422, "No credential")
            val asked = store.badgeType(store.actingBadge(call).str("badge_type_id"))!!.second.getAsJsonArray("credentials")
            if (asked.none { it.asJsonObject.str("id") == request.str("credential_id") }) {
                return@route Reply(422, jsonOf("errors" to mapOf("credential_id" to listOf("is not asked for by this badge"))))
            }
            request.addProperty("user_id", call.user!!.str("id"))
            request.addProperty("approved", false)
            request.addProperty("rejected", false)
            request.addProperty("expired", false)
            store.userCredentials[request.str("id")!!] = request
            success()
        }
        server.route("POST user_credential_attachments/{uuid}/upload_attachment") { call ->
            if (store.userCredentials.values.none { uc -> uc.getAsJsonArray("attachment_ids").any { it.asString == call.param() } }) {
                throw HttpError(404, "No credential has this attachment")
            }
            store.attachments[call.param()] = call.body
            success()
        }
    }

    private val joinedByUser = HashMap<String, MutableSet<String>>()

    /** Organizations this user entered a code for, or holds a badge of. */
    private fun joined(user: JsonObject) = joinedByUser.getOrPut(user.str("id")!!) {
        store.badges.filter { it.str("user_id") == user.str("id") }
            .mapNotNull { store.badgeType(it.str("badge_type_id"))?.first?.str("id") }.toMutableSet()
    }

    /** An organization with its badge types, each credential with what this user handed in for it. */
    private fun organizationJson(organization: JsonObject, user: JsonObject) = organization.deepCopy().apply {
        remove("mobile_code")
        addProperty("logo_url", store.logo("organizations", organization, server.baseUrl))
        for (type in getAsJsonArray("badge_types")) for (credential in type.asJsonObject.also {
            it.addProperty("logo_url", store.logo("badge_types", it, server.baseUrl))
        }.getAsJsonArray("credentials")) {
            val c = credential.asJsonObject
            store.userCredentialFor(user.str("id")!!, c.str("id")!!)?.let { c.add("user_credential", it) }
        }
    }
}
