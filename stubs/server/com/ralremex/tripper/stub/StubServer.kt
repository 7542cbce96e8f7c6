// Stand-in for the Tripec backend, which this project does not hold: a small HTTP server written from
// the calls in TripecApi (plus the status check, the announcement and the map image), keeping its
// state in memory. Billing answers unpaid: only a test's own call (makePro) makes a user Tripec+, and
// no promo code is accepted. The map image is a plain placeholder; no map is rendered.
package com.ralremex.tripper.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import javax.imageio.ImageIO

class StubServer private constructor(private val http: HttpServer) {
    /**
     * Emails are stored trimmed and lowercased. Passwords are kept as sent and compared exactly on
     * login.
     */
    private class Account(val id: Int, val email: String, var fullName: String, val password: String) {
        var banned = false
        var pro = false
        var social = true
        /**
         * Friendship is stored on both accounts. Being a set, adding the same friend again changes
         * nothing.
         */
        val friends = linkedSetOf<Int>()
    }

    /**
     * The body's type picks the encoding in handle: a ByteArray is sent as PNG, a String as plain
     * text, and anything else as Gson JSON.
     */
    private class Reply(val code: Int, val body: Any?)

    private val gson = Gson()
    private val accounts = mutableListOf<Account>()
    /**
     * Every login adds a new token without dropping older ones, so all tokens of an account stay
     * valid until the account is deleted.
     */
    private val tokens = mutableMapOf<String, Account>()
    /**
     * Each trip is the JSON object the client posted, completed by saveTrip. Toggles, rename and
     * publish change it in place.
     */
    private val trips = mutableListOf<JsonObject>()
    private val comments = mutableMapOf<Int, MutableList<Map<String, Any>>>()
    private val retiredVersions = mutableSetOf<String>()
    private var announcement: Map<String, String>? = null
    /**
     * One counter hands out ids for accounts, trips and comments alike. After two registrations,
     * the first saved trip therefore gets id 3.
     */
    private var nextId = 1

    /**
     * Reports the port actually bound, which matters when start was given port 0.
     */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    // Calls for tests only; no HTTP route reaches them.
    @Synchronized fun makePro(email: String) { account(email).pro = true }
    @Synchronized fun ban(email: String) { account(email).banned = true }
    @Synchronized fun retireVersion(version: String) { retiredVersions += version }
    @Synchronized fun announce(id: String, title: String, message: String) { announcement = mapOf("id" to id, "title" to title, "message" to message) }
    @Synchronized fun clearNotices() { announcement = null; retiredVersions.clear() }
    @Synchronized fun tripsOf(email: String): List<JsonObject> = trips.filter { it["user_id"].asInt == account(email).id }

    /**
     * Throws NoSuchElementException for an unknown email, so the test-only calls above fail loudly
     * on a wrong address.
     */
    private fun account(email: String) = accounts.first { it.email == email }

    /**
     * A delay of 0 stops at once, without waiting for exchanges still in progress.
     */
    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        // Any exception from route, such as a missing JSON field read with asString or a body that
        // is not a JSON object, becomes a 400 that carries the exception message.
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            Reply(400, mapOf("error" to "Ungültige Anfrage: ${e.message}"))
        }
        val bytes = when (val body = reply.body) {
            is ByteArray -> body.also { exchange.responseHeaders.add("Content-Type", "image/png") }
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray().also { exchange.responseHeaders.add("Content-Type", "application/json") }
        }
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        // Strips the /api/ prefix and any trailing slash, so a request for /api/trips/5/ routes as
        // "trips/5".
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        // Query values are not URL-decoded, and parts without "=" are dropped: "version=1.2&x"
        // gives only version to 1.2.
        val query = exchange.requestURI.query.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        // A blank body becomes an empty object, so a route that needs a field then throws and
        // answers 400.
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)

        // Only these routes work without a token. Everything after the token check needs a
        // logged-in user.
        when ("$method $path") {
            "GET status" -> return Reply(200, if (query["version"] in retiredVersions) "no" else "ok")
            "GET announcement" -> return announcement?.let { Reply(200, it) } ?: Reply(404, mapOf("error" to "Keine Ankündigung"))
            "POST auth/register" -> {
                val email = json["email"].asString.trim().lowercase()
                if (accounts.any { it.email == email }) return Reply(409, mapOf("error" to "Diese E-Mail ist bereits registriert."))
                val account = Account(nextId++, email, json["full_name"].asString, json["password"].asString)
                accounts += account
                return Reply(201, mapOf("id" to account.id))
            }
            "POST auth/login" -> {
                val email = json["email"].asString.trim().lowercase()
                // A wrong email and a wrong password get the same 400.
                val account = accounts.firstOrNull { it.email == email && it.password == json["password"].asString }
                    ?: return Reply(400, mapOf("error" to "E-Mail oder Passwort falsch."))
                val token = UUID.randomUUID().toString()
                tokens[token] = account
                return Reply(200, mapOf("accessToken" to token, "user" to userJson(account)))
            }
        }

        // removePrefix leaves the header unchanged when "Bearer " is absent, so a bare token also
        // matches. A missing header looks up null and gets 401.
        val user = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return Reply(401, mapOf("error" to "Nicht angemeldet."))
        when ("$method $path") {
            "GET trips" -> return Reply(200, trips.filter { it["user_id"].asInt == user.id })
            "POST trips" -> return Reply(201, saveTrip(user, json))
            "GET trips/published" -> return Reply(200, trips.filter { it["is_published"].asBoolean && it["is_on_feed"].asBoolean }.asReversed())
            "GET trips/map" -> return Reply(200, placeholderMap())
            "GET friends" -> return Reply(200, accounts.filter { it.id in user.friends }.map(::userJson))
            "POST friends/add" -> {
                // The email is normalised as in registration, so a friend can be found with any
                // case or surrounding spaces.
                val friend = accounts.firstOrNull { it.email == json["email"].asString.trim().lowercase() }
                    ?: return Reply(404, mapOf("error" to "Kein Nutzer mit dieser E-Mail."))
                if (friend == user) return Reply(400, mapOf("error" to "Du kannst dich nicht selbst hinzufügen."))
                user.friends += friend.id
                friend.friends += user.id
                return Reply(200, mapOf<String, Any>())
            }
            "GET user/profile" -> return Reply(200, mapOf("user" to userJson(user), "settings" to mapOf("enabled" to user.social)))
            "POST user/settings" -> { user.social = json["enabled"].asBoolean; return Reply(200, mapOf<String, Any>()) }
            "DELETE user/account" -> {
                // Other accounts keep this id in their friend sets, but GET friends filters the
                // account list, so a deleted user no longer appears there.
                accounts.remove(user)
                trips.removeAll { it["user_id"].asInt == user.id }
                tokens.values.removeAll { it == user }
                return Reply(200, mapOf<String, Any>())
            }
            "GET subscription/status" -> return Reply(200, mapOf("is_pro" to user.pro, "plan_type" to if (user.pro) "TRIPEC+" else "FREE"))
            "POST subscription/promo" -> return Reply(400, mapOf("error" to "Ungültiger Code"))
        }

        // "trips/12/hide-addresses" gives id 12 and action "/hide-addresses". Plain "trips/12"
        // gives an empty action, because an unmatched group yields an empty string.
        val match = Regex("trips/(\\d+)(/[a-z-]+)?").matchEntire(path) ?: return Reply(404, mapOf("error" to "Unbekannter Pfad"))
        val tripId = match.groupValues[1].toInt()
        val action = match.groupValues[2]
        val trip = trips.firstOrNull { it["id"].asInt == tripId }
        // Published trips can be read and commented on by everyone; the rest only by their owner.
        val visible = trip != null && (trip["user_id"].asInt == user.id || trip["is_published"].asBoolean)
        // A missing trip and another user's unpublished trip both get the same 404.
        if (!visible) return Reply(404, mapOf("error" to "Fahrt nicht gefunden."))
        trip!!
        // Comments are handled before the ownership check below, so any user who can see a trip
        // may read and add them.
        if ("$method $action" == "GET /comments") return Reply(200, comments[tripId].orEmpty())
        if ("$method $action" == "POST /comments") {
            // A missing content field reads as empty, so it gets the same 400 as blank text.
            val content = json["content"]?.asString.orEmpty()
            if (content.isBlank()) return Reply(400, mapOf("error" to "Leerer Kommentar."))
            comments.getOrPut(tripId) { mutableListOf() } += mapOf(
                "id" to nextId++, "user_name" to user.fullName, "content" to content, "created_at" to java.time.LocalDateTime.now().toString()
            )
            return Reply(201, mapOf<String, Any>())
        }
        // With an empty action, "GET " reads the trip itself.
        if ("$method $action" == "GET ") return Reply(200, trip)
        // Every route below changes the trip, so only its owner passes this check.
        if (trip["user_id"].asInt != user.id) return Reply(403, mapOf("error" to "Nicht deine Fahrt."))
        when ("$method $action") {
            "DELETE " -> trips.remove(trip)
            "POST /favorite" -> toggle(trip, "is_favorite")
            "POST /hide-addresses" -> toggle(trip, "hide_addresses")
            "POST /rename" -> trip.addProperty("custom_name", json["custom_name"].asString)
            "POST /publish" -> {
                // Publishing needs Tripec+, which only makePro grants. A successful publish also
                // puts the trip on the feed.
                if (!user.pro) return Reply(403, mapOf("error" to "Veröffentlichen ist ein Tripec+ Feature."))
                trip.addProperty("is_published", true)
                trip.addProperty("is_on_feed", true)
            }
            "POST /feed" -> {
                // The feed flag can only be flipped for a trip that is already published.
                if (!trip["is_published"].asBoolean) return Reply(400, mapOf("error" to "Fahrt ist nicht veröffentlicht."))
                toggle(trip, "is_on_feed")
            }
            else -> return Reply(404, mapOf("error" to "Unbekannter Pfad"))
        }
        return Reply(200, mapOf<String, Any>())
    }

    /**
     * Stores the posted object itself after adding server fields. addProperty replaces any id,
     * user_id, user_name or share_uuid sent by the client. The four flags default to false only
     * where the client left them out.
     */
    private fun saveTrip(user: Account, json: JsonObject): Map<String, Any> {
        val id = nextId++
        val shareUuid = UUID.randomUUID().toString()
        json.addProperty("id", id)
        json.addProperty("user_id", user.id)
        json.addProperty("user_name", user.fullName)
        json.addProperty("share_uuid", shareUuid)
        for (flag in listOf("is_favorite", "is_published", "is_on_feed", "hide_addresses")) {
            if (!json.has(flag)) json.addProperty(flag, false)
        }
        // The start and end coordinates are the first and last points of the saved route.
        val route = json["route_json"]?.takeIf { it.isJsonPrimitive }?.asString
        val points = route?.let { gson.fromJson(it, com.google.gson.JsonArray::class.java) }?.map { it.asJsonObject }.orEmpty()
        points.firstOrNull()?.let { json.add("start_latitude", it["lat"]); json.add("start_longitude", it["lng"]) }
        points.lastOrNull()?.let { json.add("end_latitude", it["lat"]); json.add("end_longitude", it["lng"]) }
        trips += json
        return mapOf("id" to id, "share_uuid" to shareUuid)
    }

    /**
     * Expects the flag to be present, which saveTrip ensures for all four toggled flags.
     */
    private fun toggle(trip: JsonObject, flag: String) = trip.addProperty(flag, !trip[flag].asBoolean)

    /**
     * The reply leaves out the password and the pro and social flags. Those flags are reported
     * only by the profile and subscription routes.
     */
    private fun userJson(account: Account) =
        mapOf("id" to account.id, "email" to account.email, "full_name" to account.fullName, "is_banned" to account.banned)

    // One solid block: a placeholder where the real server draws the route on a map.
    private fun placeholderMap(): ByteArray {
        // 64 by 40 pixels of one colour, encoded as PNG below.
        val image = BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(0x3A, 0x6E, 0xA5)
        g.fillRect(0, 0, 64, 40)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        /** Starts on 127.0.0.1; port 0 takes a free one. */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StubServer(http)
            // This context catches every path under /api/, so route does all the dispatching,
            // including the 404 for unknown paths.
            http.createContext("/api/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
