/*
 * The stand-in server's state (see StandInServer): what the seed file holds, and everything that
 * the app posts, kept in memory for the life of the server.
 */
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.UUID

class Store private constructor(private val seed: JsonObject) {
    private fun list(name: String): MutableList<JsonObject> = seed.getAsJsonArray(name)?.map { it.asJsonObject }?.toMutableList() ?: ArrayList()

    val users = list("users")
    val organizations = list("organizations")
    val badges = list("badges")
    val sites = list("sites")
    val forms = list("forms")
    val caseFiles = list("case_files")
    val assignments = list("assignments")
    val announcements = list("announcements")
    val selfCheckins = LinkedHashMap<String, JsonObject>()
    val formSubmissions = LinkedHashMap<String, JsonObject>()
    val answerImages = LinkedHashMap<String, ByteArray>()
    val badgePhotos = HashMap<String, ByteArray>()
    val userCredentials = LinkedHashMap<String, JsonObject>()
    val attachments = LinkedHashMap<String, ByteArray>()
    val heartbeats = ArrayList<JsonObject>()
    val visitorCheckins = ArrayList<JsonObject>()
    val visitorPhotos = HashMap<String, ByteArray>()
    val errorReports = ArrayList<JsonObject>()

    /** Pending sign-in codes by request id. */
    val signInRequests = HashMap<String, JsonObject>()

    /** Every code "sent" by SMS or e-mail, newest last: to, code. */
    val sentCodes = ArrayList<Pair<String, String>>()

    fun userByToken(token: String) = synchronized(this) { users.firstOrNull { it.str("token") == token } }

    fun user(id: String) = users.first { it.str("id") == id }

    fun organization(id: String?) = organizations.firstOrNull { it.str("id") == id }

    fun badgeType(id: String?): Pair<JsonObject, JsonObject>? {
        for (organization in organizations) for (type in organization.getAsJsonArray("badge_types")) {
            if (type.asJsonObject.str("id") == id) return organization to type.asJsonObject
        }
        return null
    }

    fun badge(id: String) = badges.firstOrNull { it.str("id") == id } ?: throw HttpError(404, "No such badge")

    /** A badge of this user, or 403. */
    fun ownBadge(user: JsonObject, id: String) = badge(id).also {
        if (it.str("user_id") != user.str("id")) throw HttpError(403, "Not your badge")
    }

    fun newId(): String = UUID.randomUUID().toString()

    /** The user as the app reads it (CurrentUser). */
    fun userJson(user: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "token", "first_name", "last_name", "email", "phone")) add(key, user.get(key))
        addProperty("badge_count", badges.count { it.str("user_id") == user.str("id") })
    }

    /** The badge that acts, which must be the user's own and may be asked to hold a permission. */
    fun actingBadge(call: Call, permission: String? = null) = ownBadge(call.user!!, call.badgeId).also {
        if (permission != null && !it.bool(permission)) throw HttpError(403, "This badge may not do that")
    }

    fun organizationOf(badge: JsonObject) = badgeType(badge.str("badge_type_id"))!!.first

    /** A badge as the app reads it: its row plus what it takes from its type, organization and holder. */
    fun badgeJson(badge: JsonObject, baseUrl: String): JsonObject {
        val out = badge.deepCopy()
        val (organization, type) = badgeType(badge.str("badge_type_id")) ?: throw HttpError(500, "Badge type missing")
        val holder = user(badge.str("user_id")!!)
        out.addProperty("organization_name", organization.str("name"))
        out.addProperty("organization_logo", logo("organizations", organization, baseUrl))
        out.addProperty("badge_type_name", type.str("name"))
        out.addProperty("badge_type_logo", logo("badge_types", type, baseUrl))
        out.addProperty("badge_type_price", type.str("price"))
        out.addProperty("biometrics", type.bool("biometrics"))
        out.addProperty("auto_checkin", type.bool("auto_checkin"))
        out.addProperty("credentials_feature", organization.bool("credentials_feature"))
        for (key in listOf("first_name", "last_name", "email", "phone")) out.add(key, holder.get(key))
        out.addProperty("photo_url", "${baseUrl}badges/${badge.str("id")}/photo")
        out.addProperty("qrcode_url", "${baseUrl}badges/${badge.str("id")}/qrcode")
        val credentials = JsonArray()
        for (credential in type.getAsJsonArray("credentials")) {
            val c = credential.asJsonObject.deepCopy()
            userCredentialFor(holder.str("id")!!, c.str("id")!!)?.let { c.add("user_credential", it) }
            credentials.add(c)
        }
        out.add("credentials", credentials)
        return out
    }

    /** Where the logo of an organization or badge type is served. */
    fun logo(kind: String, item: JsonObject, baseUrl: String) = "$baseUrl$kind/${item.str("id")}/logo"

    /** The newest credential this user handed in for a credential of a badge type. */
    fun userCredentialFor(userId: String, credentialId: String): JsonObject? =
        userCredentials.values.lastOrNull { it.str("user_id") == userId && it.str("credential_id") == credentialId }?.let { uc ->
            uc.deepCopy().apply {
                remove("user_id")
                val files = JsonArray()
                uc.getAsJsonArray("attachment_ids").forEach { id ->
                    files.add(JsonObject().apply { addProperty("id", id.asString); addProperty("image", attachments.containsKey(id.asString)) })
                }
                add("user_credential_attachments", files)
                // whether it expires is the credential's, as its badge type asks for it
                addProperty("expires", organizations.flatMap { it.getAsJsonArray("badge_types") }
                    .flatMap { it.asJsonObject.getAsJsonArray("credentials") }.any { it.asJsonObject.str("id") == credentialId && it.asJsonObject.bool("expires") })
            }
        }

    /** What a badge's holder needs offline: the badge, its forms, assignments, sites and self check-ins. */
    fun bootstrapData(badgeId: String, baseUrl: String): JsonObject {
        val badge = badge(badgeId)
        val organizationId = badgeType(badge.str("badge_type_id"))!!.first.str("id")
        return JsonObject().apply {
            add("badge", badgeJson(badge, baseUrl))
            add("forms", array(forms.filter { f -> f.getAsJsonArray("badge_type_ids").any { it.asString == badge.str("badge_type_id") } }))
            // the badge's own assignments, and those open to its badge type
            add("assignments", array(assignments.filter { it.str("badge_id") == badgeId || it.str("badge_type_id") == badge.str("badge_type_id") }
                .map { assignmentJson(it, baseUrl) }))
            add("sites", array(sites.filter { it.str("organization_id") == organizationId }))
            add("self_checkins", array(selfCheckins.values.filter { it.str("badge_id") == badgeId }))
        }
    }

    fun assignmentJson(assignment: JsonObject, baseUrl: String) = assignment.deepCopy().apply {
        val caseFile = caseFiles.first { it.str("id") == assignment.str("case_file_id") }
        addProperty("case_file_name", caseFile.str("name"))
        add("case_file_latitude", caseFile.get("latitude"))
        add("case_file_longitude", caseFile.get("longitude"))
        addProperty("form_name", forms.first { it.str("id") == assignment.str("form_id") }.str("name"))
        add("form_submissions", array(formSubmissions.values.filter { it.str("assignment_id") == assignment.str("id") }.map { completedJson(it, baseUrl) }))
    }

    /** A stored submission as another user reads it back: option values spelt out, images as URLs. */
    fun completedJson(submission: JsonObject, baseUrl: String) = JsonObject().apply {
        for (key in listOf("id", "form_id", "case_file_id", "case_file_name", "submitted_at")) add(key, submission.get(key))
        add("case_file_latitude", submission.get("latitude"))
        add("case_file_longitude", submission.get("longitude"))
        val form = forms.firstOrNull { it.str("id") == submission.str("form_id") }
        addProperty("form_name", form?.str("name"))
        addProperty("submitted_by", submission.str("submitted_by"))
        val options = form?.getAsJsonArray("questions")?.flatMap { q -> q.asJsonObject.getAsJsonArray("options")?.map { it.asJsonObject } ?: emptyList() }
        add("answers", array(submission.getAsJsonArray("answers").map { it.asJsonObject }.map { answer ->
            jsonOf("question_id" to answer.str("question_id"), "value" to answer.str("value"),
                "options_string" to (answer.getAsJsonArray("option_ids") ?: JsonArray()).map { id -> options?.firstOrNull { it.str("id") == id.asString }?.str("value") }.joinToString(", "),
                "image_urls" to (answer.getAsJsonArray("image_ids") ?: JsonArray()).map { "${baseUrl}answer_images/${it.asString}" })
        }))
    }

    /** Changes whenever anything in the badge's bootstrap changes. */
    fun hash(data: JsonObject): String = MessageDigest.getInstance("SHA-1").digest(data.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

        fun seeded(): Store {
            val text = Store::class.java.getResourceAsStream("/seed.json")!!.reader().use { it.readText() }
            return Store(JsonParser.parseString(text).asJsonObject)
        }
    }
}
