/*
 * Stand-in for the company portal that CONNECT signs in to, for the tests and the start command.
 * It keeps everything in memory and listens on 127.0.0.1 at a free port. It is seeded with one
 * company of four members (one admin) and two channels; one email is in a second company too, so
 * that address signs in only with the company's slug. It serves the portal contract for real:
 * bearer tokens, the sign-in rate limit, floor leases, dispatch, alert recipients and status codes.
 */
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PortalServer : AutoCloseable {
    data class Member(
        val id: String,
        val email: String,
        val password: String,
        val displayName: String?,
        val role: String,
        val company: String,
        val branch: String,
        val department: String,
    )

    private class Floor(var holder: Member? = null, var lease: String? = null, var until: Long = 0)
    private class Status(val code: Int) : Exception()

    /** The seeded accounts; tests may add or remove members while the server runs. */
    val members = mutableListOf(
        Member("m1", "amal@nedal.services", PASSWORD, "Amal Haddad", "admin", "nedal", "riyadh", "operations"),
        Member("m2", "sami@nedal.services", PASSWORD, "Sami Odeh", "member", "nedal", "riyadh", "operations"),
        Member("m3", "lina@nedal.services", PASSWORD, null, "member", "nedal", "jeddah", "operations"),
        Member("m4", "omar@nedal.services", PASSWORD, "Omar Saleh", "member", "nedal", "riyadh", "logistics"),
        Member("h1", "omar@nedal.services", PASSWORD, "Omar Saleh", "admin", "harbor", "dammam", "logistics"),
    )
    private val channels = mapOf("ops" to "Operations", "yard" to "Yard")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address = "http://127.0.0.1:${server.address.port}"
    private val tokens = mutableMapOf<String, Member>()
    private val failures = mutableMapOf<String, Int>()
    private val heartbeats = mutableMapOf<String, Long>()
    private val floors = mutableMapOf<String, Floor>()
    private val dispatches = mutableListOf<JSONObject>()
    private val audio = mutableMapOf<String, ByteArray>()
    /** Each alert with the ids of the members who see it: the sender and its recipients. */
    private val alerts = mutableListOf<Pair<JSONObject, Set<String>>>()

    init {
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (status: Status) {
            status.code to null
        } catch (_: JSONException) {
            400 to null
        } catch (_: IllegalArgumentException) {
            400 to null
        }
        exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { output -> body?.let(output::write) }
    }

    private fun route(exchange: HttpExchange): ByteArray {
        val parts = exchange.requestURI.path.split('/').filter(String::isNotEmpty)
        val id = parts.getOrNull(1)
        val route = exchange.requestMethod + " /" + parts.mapIndexed { index, part ->
            if (index == 1 && parts[0] in setOf("channels", "dispatch", "floor")) "{}" else part
        }.joinToString("/")
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (route == "POST /login") return login(body).toString().toByteArray()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = tokens[token] ?: throw Status(401)
        return when (route) {
            "GET /me" -> JSONObject().put("id", me.id).put("email", me.email).put("display_name", me.displayName ?: JSONObject.NULL)
                .put("role", me.role).put("company", me.company).put("branch", me.branch).put("department", me.department)
            "POST /heartbeat" -> JSONObject().also { heartbeats[me.id] = System.currentTimeMillis() }
            "POST /logout" -> JSONObject().also { tokens.remove(token) }
            "GET /channels" -> JSONArray(channels.map { (key, name) -> JSONObject().put("id", key).put("name", name) })
            "POST /channels/{}/token" -> roomToken("channel-$id", channels[id] ?: throw Status(404))
            "GET /directory" -> JSONArray(colleagues(me).map {
                JSONObject().put("id", it.id).put("email", it.email).put("display_name", it.displayName ?: JSONObject.NULL)
                    .put("online", System.currentTimeMillis() - (heartbeats[it.id] ?: 0) < 60_000)
            })
            "GET /dispatch" -> JSONArray(dispatches.filter { me.id == it.getString("sender_id") || me.id == it.getString("recipient_id") })
            "POST /dispatch" -> JSONObject().put("id", send(me, body))
            "POST /dispatch/{}/token" -> dispatch(me, id).let {
                if (it.getString("kind") != "call") throw Status(404)
                val other = if (it.getString("sender_id") == me.id) it.getString("recipient_id") else it.getString("sender_id")
                roomToken("dispatch-$id", name(members.first { member -> member.id == other }))
            }
            "GET /dispatch/{}/audio" -> return audio[dispatch(me, id).getString("id")] ?: throw Status(404)
            "POST /dispatch/{}/ack" -> JSONObject().also { receive(me, id, "acknowledged_at") }
            "POST /dispatch/{}/playback" -> JSONObject().also { receive(me, id, "delivered_at") }
            "GET /floor/{}" -> JSONObject().put("speaker", floors[id]?.holder()?.let(::name) ?: "")
            "POST /floor/{}/claim" -> claim(me, floors.getOrPut(id!!) { Floor() })
            "POST /floor/{}/release" -> JSONObject().also {
                floors[id]?.takeIf { it.lease == body.getString("lease") }?.apply { holder = null; lease = null }
            }
            "GET /alerts" -> JSONArray(alerts.filter { me.id in it.second }.map { it.first }.reversed())
            "POST /alerts/preview" -> recipients(me, body).let {
                JSONObject().put("recipients", it.size).put("confirmation", confirmation(body, it))
            }
            "POST /alerts" -> recipients(me, body).let {
                if (body.getString("confirmation") != confirmation(body, it)) throw Status(409)
                val alert = JSONObject().put("id", "a${alerts.size + 1}").put("sender", name(me))
                    .put("message", body.getString("message")).put("created_at", now())
                alerts += alert to (it.map(Member::id).toSet() + me.id)
                JSONObject().put("id", alert.getString("id"))
            }
            else -> throw Status(404)
        }.toString().toByteArray()
    }

    /** An email in several companies needs the slug of one; five failures in a row lock it out. */
    private fun login(body: JSONObject): JSONObject {
        val email = body.getString("email").trim().lowercase()
        if ((failures[email] ?: 0) >= 5) throw Status(429)
        val slug = body.optString("slug")
        val member = members.filter { it.email == email && (slug.isEmpty() || it.company == slug) }
            .singleOrNull()?.takeIf { it.password == body.getString("password") }
        if (member == null) {
            failures[email] = (failures[email] ?: 0) + 1
            throw Status(401)
        }
        failures.remove(email)
        val token = UUID.randomUUID().toString()
        tokens[token] = member
        return JSONObject().put("token", token)
    }

    private fun roomToken(room: String, name: String) = JSONObject()
        .put("url", address.replace("http", "ws") + "/rtc")
        .put("token", UUID.randomUUID().toString())
        .put("name", name)
        .put("floor", "$address/floor/$room")

    /** A lease lapses after 30 s; the holder may claim again. */
    private fun claim(me: Member, floor: Floor): JSONObject {
        val holder = floor.holder()
        if (holder != null && holder.id != me.id) return JSONObject().put("status", "busy").put("speaker", name(holder))
        floor.holder = me
        floor.lease = UUID.randomUUID().toString()
        floor.until = System.currentTimeMillis() + 30_000
        return JSONObject().put("status", "granted").put("lease", floor.lease)
    }

    private fun Floor.holder() = holder?.takeIf { until > System.currentTimeMillis() }

    private fun send(me: Member, body: JSONObject): String {
        val kind = body.getString("kind")
        val recipient = colleagues(me).firstOrNull { it.id == body.getString("recipient") } ?: throw Status(400)
        val id = "d${dispatches.size + 1}"
        when (kind) {
            "voice" -> audio[id] = Base64.getDecoder().decode(body.getString("audio"))
            "call" -> Unit
            else -> throw Status(400)
        }
        dispatches += JSONObject().put("id", id).put("kind", kind).put("sender_id", me.id).put("recipient_id", recipient.id)
            .put("created_at", now()).put("priority", body.optBoolean("priority"))
            .put("acknowledged_at", JSONObject.NULL).put("delivered_at", JSONObject.NULL).put("closed_at", JSONObject.NULL)
        return id
    }

    /** One of the member's own dispatches, sent or received. */
    private fun dispatch(me: Member, id: String?) = dispatches.firstOrNull {
        it.getString("id") == id && (it.getString("sender_id") == me.id || it.getString("recipient_id") == me.id)
    } ?: throw Status(404)

    private fun receive(me: Member, id: String?, field: String) {
        val item = dispatch(me, id)
        if (item.getString("recipient_id") != me.id) throw Status(403)
        if (item.isNull(field)) item.put(field, now())
    }

    private fun colleagues(me: Member) = members.filter { it.company == me.company && it.id != me.id }

    private fun recipients(me: Member, body: JSONObject): List<Member> {
        if (me.role != "admin") throw Status(403)
        return colleagues(me).filter {
            when (body.getString("audience")) {
                "company" -> true
                "branch" -> it.branch == me.branch
                "department" -> it.department == me.department
                else -> throw Status(400)
            }
        }
    }

    /** Binds a preview to its audience and the exact set of recipients it counted. */
    private fun confirmation(body: JSONObject, recipients: List<Member>): String =
        MessageDigest.getInstance("SHA-256")
            .digest((body.getString("audience") + ":" + recipients.map(Member::id).sorted()).toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun name(member: Member) = member.displayName ?: member.email

    private fun now() = TIME.format(Instant.now())

    companion object {
        const val PASSWORD = "connect-pass"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}
