/* The stand-in server's sign-in, registration and profile endpoints (see StandInServer). */
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.random.Random

class AuthRoutes(server: StandInServer) {
    private val store = server.store

    init {
        server.route("POST auth/sign_in", signedIn = false) { call ->
            val request = call.json()
            val who = request.obj("user") ?: JsonObject()
            val user = store.users.firstOrNull { u ->
                who.str("email")?.let { it.equals(u.str("email"), ignoreCase = true) } == true ||
                    who.str("phone")?.let { digits(it) == digits(u.str("phone")) } == true
            } ?: throw HttpError(422, "We could not find an account with that e-mail address or phone number.")
            ok(sendCode(user, request.str("type")))
        }
        server.route("POST auth/register", signedIn = false) { call ->
            val request = call.json()
            val who = request.obj("user") ?: JsonObject()
            val errors = JsonObject()
            for (field in listOf("first_name", "last_name", "email", "phone")) {
                if (who.str(field).isNullOrBlank()) errors.add(field, messages("can't be blank"))
            }
            if (who.str("email")?.let { e -> store.users.any { it.str("email").equals(e, true) && it.str("token") != null } } == true) {
                errors.add("email", messages("has already been taken"))
            }
            if (errors.size() > 0) return@route Reply(422, JsonObject().apply { add("errors", errors) })
            val user = JsonObject().apply {
                addProperty("id", store.newId())
                for (field in listOf("first_name", "last_name", "email", "phone")) addProperty(field, who.str(field)!!.trim())
            }
            store.users.removeAll { it.str("token") == null && it.str("email").equals(user.str("email"), true) }
            store.users += user
            ok(sendCode(user, request.str("type")))
        }
        server.route("POST auth/verify", signedIn = false) { call ->
            val form = call.form()
            val request = store.signInRequests[form["request_id"]]
            if (request == null || request.str("code") != form["code"]?.trim()) throw HttpError(422, "That code is not valid.")
            store.signInRequests.remove(form["request_id"])
            val user = store.user(request.str("user_id")!!)
            user.addProperty("token", store.newId())
            user.addProperty("eula_accepted", true)
            ok(JsonObject().apply { add("user", store.userJson(user)) })
        }
        server.route("GET eula", signedIn = false) {
            Reply(200, "<html><body><h1>End-user licence agreement</h1><p>Badges shown with this app remain the property of the issuing organization.</p></body></html>", "text/html")
        }
        server.route("POST current_user") { call ->
            val user = call.user!!
            val changes = call.json().obj("user") ?: JsonObject()
            if (store.users.any { it !== user && it.str("email").equals(changes.str("email"), true) }) {
                throw HttpError(422, "That e-mail address belongs to another account.")
            }
            for (field in listOf("first_name", "last_name", "email", "phone")) changes.str(field)?.let { user.addProperty(field, it) }
            ok(JsonObject().apply { add("user", store.userJson(user)) })
        }
        server.route("POST api/1/items", signedIn = false) { call ->
            store.errorReports += call.json()
            ok(JsonObject().apply { addProperty("err", 0) })
        }
    }

    private fun digits(phone: String?) = phone?.filter { it.isDigit() }

    private fun messages(vararg text: String) = JsonArray().apply { text.forEach { add(it) } }

    /** Makes a code for the user and "sends" it by text or e-mail: logged and kept in sentCodes. */
    private fun sendCode(user: JsonObject, type: String?): JsonObject {
        val requestId = store.newId()
        val code = "%06d".format(Random.nextInt(1_000_000))
        store.signInRequests[requestId] = JsonObject().apply {
            addProperty("user_id", user.str("id"))
            addProperty("code", code)
        }
        val to = if (type == "text") user.str("phone")!! else user.str("email")!!
        store.sentCodes += to to code
        println("Stand-in server: code $code sent to $to")
        return JsonObject().apply {
            addProperty("request_id", requestId)
            addProperty("eula_required", !user.bool("eula_accepted"))
        }
    }
}
