/* The stand-in server's announcement endpoints (see StandInServer). */
package server

import com.google.gson.JsonObject
import org.joda.time.DateTime

class AnnouncementRoutes(server: StandInServer, badges: BadgeRoutes) {
    private val store = server.store

    init {
        server.route("GET announcements") { call ->
            ok(JsonObject().apply { add("announcements", Store.array(mine(call.user!!).map { json(it) })) })
        }
        server.route("GET announcements/{id}") { call ->
            ok(JsonObject().apply { add("announcement", json(find(call))) })
        }
        server.route("GET announcements/{id}/image") { call ->
            Reply(200, badges.png(0xFF000000.toInt() or (find(call).str("id").hashCode() and 0x7F7F7F)), "image/png")
        }
        server.route("POST announcements/{id}/read") { call ->
            val announcement = find(call)
            if (announcement.str("read_at") == null) announcement.addProperty("read_at", DateTime.now().toString())
            success()
        }
    }

    private fun mine(user: JsonObject) = store.announcements.filter { it.str("user_id") == user.str("id") }
        .sortedByDescending { it.str("created_at") }

    private fun find(call: Call) = mine(call.user!!).firstOrNull { it.str("id") == call.param() }
        ?: throw HttpError(404, "No such announcement")

    private fun json(announcement: JsonObject) = announcement.deepCopy().apply {
        remove("user_id")
        addProperty("truncated_body", str("body")!!.let { if (it.length > 100) it.take(100) + "…" else it })
    }
}
