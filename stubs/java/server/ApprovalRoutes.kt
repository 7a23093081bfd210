/* The stand-in server's endpoints for approving badges and credentials of an organization (see StandInServer). */
package server

import com.google.gson.JsonObject

class ApprovalRoutes(private val server: StandInServer) {
    private val store = server.store

    init {
        server.route("GET organization_badges") { call ->
            val organization = store.organizationOf(store.actingBadge(call, APPROVER))
            val badges = store.badges.filter { store.organizationOf(it) === organization && it.str("id") != call.badgeId }
            ok(jsonOf("badges" to Store.array(badges.map { store.badgeJson(it, server.baseUrl) })))
        }
        server.route("GET organization_badges/{id}") { call ->
            ok(jsonOf("badge" to store.badgeJson(organizationBadge(call), server.baseUrl)))
        }
        server.route("POST organization_badges/{id}/approve") { call ->
            val expiresAt = call.form()["expires_at"] ?: throw HttpError(422, "An expiry date is required")
            setStatus(organizationBadge(call), "approved").addProperty("expires_at", expiresAt)
            success()
        }
        server.route("POST organization_badges/{id}/reject") { call ->
            setStatus(organizationBadge(call), "rejected").addProperty("reject_reason", call.json().str("reject_reason"))
            success()
        }
        server.route("POST organization_badges/{id}/deactivate") { call ->
            setStatus(organizationBadge(call), "deactivated")
            success()
        }
        server.route("GET organization_user_credentials/{uuid}") { call ->
            ok(jsonOf("success" to true, "user_credential" to credentialJson(organizationCredential(call))))
        }
        for ((action, approved) in listOf("approve" to true, "reject" to false)) {
            server.route("POST organization_user_credentials/{uuid}/$action") { call ->
                val credential = organizationCredential(call)
                credential.addProperty("approved", approved)
                credential.addProperty("rejected", !approved)
                // the expiry date on approval, the reason on rejection
                val key = if (approved) "expiration_date" else "reject_reason"
                val value = call.json().obj("user_credential")?.get(key)
                // a blank expiry date is none, for a credential that does not expire
                credential.add(key, value?.takeUnless { approved && it.asString.isEmpty() })
                success()
            }
        }
        server.route("GET organization_user_credential_attachments/{id}") { call ->
            store.attachments[call.param()]?.let { Reply(200, it, "image/jpeg") } ?: throw HttpError(404, "No attachment")
        }
    }

    private fun setStatus(badge: JsonObject, status: String) = badge.apply { addProperty("status", status) }

    /** Another badge of the approver's organization. */
    private fun organizationBadge(call: Call): JsonObject {
        val organization = store.organizationOf(store.actingBadge(call, APPROVER))
        return store.badge(call.param()).also { if (store.organizationOf(it) !== organization) throw HttpError(403, "Not in your organization") }
    }

    /** A credential handed in by a holder of a badge of the approver's organization. */
    private fun organizationCredential(call: Call): JsonObject {
        val organization = store.organizationOf(store.actingBadge(call, APPROVER))
        val credential = store.userCredentials[call.param()] ?: throw HttpError(404, "No such credential")
        if (store.badges.none { it.str("user_id") == credential.str("user_id") && store.organizationOf(it) === organization }) {
            throw HttpError(403, "Not in your organization")
        }
        return credential
    }

    private fun credentialJson(credential: JsonObject) =
        store.userCredentialFor(credential.str("user_id")!!, credential.str("credential_id")!!)!!

    companion object {
        const val APPROVER = "approval_permission"
    }
}
