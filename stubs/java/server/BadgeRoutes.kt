/* The stand-in server's badge, bootstrap, heartbeat and self check-in endpoints (see StandInServer). */
package server

import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class BadgeRoutes(private val server: StandInServer) {
    private val store = server.store

    init {
        server.route("GET badges") { call ->
            val mine = store.badges.filter { it.str("user_id") == call.user!!.str("id") }
            ok(JsonObject().apply { add("badges", Store.array(mine.map { store.badgeJson(it, server.baseUrl) })) })
        }
        server.route("GET badges/{id}/bootstrap") { call ->
            store.ownBadge(call.user!!, call.param())
            val data = store.bootstrapData(call.param(), server.baseUrl)
            ok(jsonOf("success" to true, "hash" to store.hash(data), "data" to data))
        }
        server.route("POST current_badge/heartbeat") { call ->
            store.ownBadge(call.user!!, call.badgeId)
            val form = call.form()
            store.heartbeats += jsonOf("badge_id" to call.badgeId, "latitude" to form["latitude"], "longitude" to form["longitude"])
            ok(jsonOf("success" to true, "hash" to store.hash(store.bootstrapData(call.badgeId, server.baseUrl))))
        }
        server.route("POST self_checkins/{uuid}/sync") { call ->
            store.ownBadge(call.user!!, call.badgeId)
            val checkin = call.json()
            checkin.addProperty("id", call.param())
            checkin.addProperty("badge_id", call.badgeId)
            checkin.addProperty("synced", true)
            store.selfCheckins[call.param()] = checkin
            success()
        }
        // fetched without a token too, as the approval screens load the photo of a badge they review
        server.route("GET badges/{id}/photo", signedIn = false) { call ->
            store.badgePhotos[call.param()]?.let { Reply(200, it, "image/jpeg") } ?: throw HttpError(404, "No photo")
        }
        server.route("GET badges/{id}/qrcode") { call ->
            Reply(200, qrCode(store.badge(call.param()).str("number")!!), "image/png")
        }
        server.route("POST badges/{id}/tracking") { call ->
            val badge = store.ownBadge(call.user!!, call.param())
            if (call.form()["status"] == "denied_tracking") {
                badge.addProperty("status", "rejected")
                badge.addProperty("reject_reason", "Location tracking permission was not granted.")
            }
            success()
        }
        for (kind in listOf("organizations", "badge_types")) server.route("GET $kind/{id}/logo", signedIn = false) { call ->
            Reply(200, png(0xFF000000.toInt() or (call.param().hashCode() and 0x7F7F7F)), "image/png")
        }
    }

    /** A plain square of one colour: the placeholder logo. */
    fun png(color: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The badge number as a QR code, in PNG. */
    private fun qrCode(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
