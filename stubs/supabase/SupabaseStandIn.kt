// Stand-in for the Supabase backend (GoTrue auth, PostgREST tables and RPCs, Storage, Realtime):
// a small in-memory server on 127.0.0.1 for runs and tests, written from the app's calls and the
// requests supabase-kt 3.1.4 sends. Point the app's Supabase URL at `url`; any api key is accepted.
package stubs.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The backend stand-in. [start] serves it, [stop] stops serving but keeps every row, user and
 * file, so [start] on the same port resumes with the same data. With [confirmEmail] a sign-up waits
 * for [confirm] (no session, sign-in refused); without it the sign-up signs in at once.
 */
class SupabaseStandIn(var confirmEmail: Boolean = false) {
    /** Lifetime of the access tokens it issues, in seconds. */
    var accessTokenSeconds = 3600L
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    private class User(val id: String, val email: String, val password: String, var confirmedAt: String?, val createdAt: String)
    private class Friendship(val id: Long, val requester: String, val addressee: String, var accepted: Boolean)
    private class Obj(val type: String, val bytes: ByteArray)
    private class Change(val id: Long, val event: String, val schema: String, val table: String?, val filter: String?)
    private class Join(var uid: String?, val changes: List<Change>)
    private class Conn(val out: Channel<String> = Channel(Channel.UNLIMITED), val joins: MutableMap<String, Join> = HashMap())
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")
    private class Fail(val reply: Reply) : Exception(null, null, false, false)

    private val lock = Any()
    /**
     * A fresh random signing key is made for each instance, so tokens issued by one
     * SupabaseStandIn are refused by another; a real Supabase project signs with one fixed JWT
     * secret that holds across restarts.
     */
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val users = LinkedHashMap<String, User>() // by email
    private val sessions = HashMap<String, String>() // session id -> user id
    private val refreshTokens = HashMap<String, String>() // refresh token -> session id
    private val columns = mapOf(
        "profiles" to mapOf("id" to "uuid", "display_name" to "text", "avatar_color" to "text", "invite_code" to "text"),
        "snaps" to mapOf(
            "id" to "uuid", "sender" to "uuid", "receiver" to "uuid", "mode" to "text", "view_seconds" to "int4",
            "allow_save" to "bool", "caption" to "text", "storage_path" to "text", "media_type" to "text",
            "status" to "text", "created_at" to "timestamptz", "delivered_at" to "timestamptz", "opened_at" to "timestamptz",
        ),
        "app_releases" to mapOf(
            "version_code" to "int4", "version_name" to "text", "notes" to "text", "apk_path" to "text",
            "size_bytes" to "int8", "created_at" to "timestamptz",
        ),
    )
    private val tables = columns.mapValues { mutableListOf<MutableMap<String, JsonElement>>() }
    private val friendships = mutableListOf<Friendship>()
    private val devices = LinkedHashMap<String, String>() // fcm token -> user id
    private val buckets = mapOf("snaps" to LinkedHashMap<String, Obj>(), "releases" to LinkedHashMap<String, Obj>())
    private val conns = mutableSetOf<Conn>()
    private var nextFriendship = 1L
    private var nextChange = 1L
    private var server: EmbeddedServer<*, *>? = null

    fun start(port: Int = 0): String {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/realtime/v1/websocket") { realtime(this) }
                route("{...}") { handle { serve(call) } }
            }
        }.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        return url
    }

    fun stop() {
        server?.stop(0, 500)
        server = null
        synchronized(lock) { conns.forEach { it.out.close() }; conns.clear() }
    }

    // ---- for tests: inspect and seed ----

    fun confirm(email: String) = synchronized(lock) { users.getValue(email.lowercase()).confirmedAt = now() }
    fun userId(email: String): String? = synchronized(lock) { users[email.lowercase()]?.id }
    fun profiles(): List<JsonObject> = synchronized(lock) { tables.getValue("profiles").map { JsonObject(it.toMap()) } }
    fun profile(userId: String): JsonObject? = profiles().firstOrNull { it.s("id") == userId }
    fun snaps(): List<JsonObject> = synchronized(lock) { tables.getValue("snaps").map { JsonObject(it.toMap()) } }
    fun releases(): List<JsonObject> = synchronized(lock) { tables.getValue("app_releases").map { JsonObject(it.toMap()) } }
    /** Friend requests and friendships: {id, requester, addressee, status: "pending"|"accepted"}. */
    fun friendships(): List<JsonObject> = synchronized(lock) {
        friendships.map { obj("id" to it.id, "requester" to it.requester, "addressee" to it.addressee, "status" to if (it.accepted) "accepted" else "pending") }
    }
    fun deviceTokens(userId: String): List<String> = synchronized(lock) { devices.filterValues { it == userId }.keys.toList() }
    /** Whether a realtime channel joined as [userId] is told of changes. */
    fun listening(userId: String): Boolean = synchronized(lock) { conns.any { c -> c.joins.values.any { it.uid == userId } } }
    fun objectPaths(bucket: String): List<String> = synchronized(lock) { buckets.getValue(bucket).keys.toList() }
    fun objectBytes(bucket: String, path: String): ByteArray? = synchronized(lock) { buckets.getValue(bucket)[path]?.bytes }

    /** A confirmed (or not) user with its profile; returns the user id. */
    fun createUser(email: String, password: String, displayName: String = "", avatarColor: String = "#FFD400", confirmed: Boolean = true): String =
        synchronized(lock) {
            val u = newUser(email.lowercase(), password, confirmed)
            profileRow(u.id)!!.apply { put("display_name", JsonPrimitive(displayName)); put("avatar_color", JsonPrimitive(avatarColor)) }
            u.id
        }

    /** A friend request from [from] to [to], accepted at once unless [accepted] is false. */
    fun befriend(from: String, to: String, accepted: Boolean = true): Long = synchronized(lock) {
        Friendship(nextFriendship++, from, to, accepted).also { friendships += it }.id
    }

    /** Stores a snap's file in bucket `snaps` and inserts its row, as the app's SnapRepository does; returns its id. */
    fun sendSnap(from: String, to: String, bytes: ByteArray, mode: String = "vanish", mediaType: String = "photo",
                 viewSeconds: Int? = 5, allowSave: Boolean = false, caption: String? = null): String = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        val path = "$to/$id.${if (mediaType == "video") "mp4" else "jpg"}"
        buckets.getValue("snaps")[path] = Obj(if (mediaType == "video") "video/mp4" else "image/jpeg", bytes)
        insert("snaps", from, listOf(obj("id" to id, "sender" to from, "receiver" to to, "mode" to mode, "view_seconds" to viewSeconds,
            "allow_save" to allowSave, "caption" to caption, "storage_path" to path, "media_type" to mediaType)))
        id
    }

    /** Inserts an `app_releases` row and stores its file at [apkPath] in bucket `releases`. */
    fun publishRelease(versionCode: Int, versionName: String, notes: String?, apkPath: String, bytes: ByteArray) = synchronized(lock) {
        buckets.getValue("releases")[apkPath] = Obj("application/vnd.android.package-archive", bytes)
        insert("app_releases", null, listOf(obj("version_code" to versionCode, "version_name" to versionName, "notes" to notes,
            "apk_path" to apkPath, "size_bytes" to bytes.size)), check = false)
        Unit
    }

    // ---- HTTP ----

    private suspend fun serve(call: ApplicationCall) {
        val body = call.receive<ByteArray>()
        val seg = call.request.path().split('/').filter { it.isNotEmpty() }.map { it.decodeURLPart() }
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        val method = call.request.local.method.value
        val q = call.request.queryParameters
        val r = try {
            synchronized(lock) {
                when (seg.take(2).joinToString("/")) {
                    "auth/v1" -> auth(method, seg.drop(2).joinToString("/"), q, token, parse(body) as? JsonObject ?: obj())
                    "rest/v1" -> rest(method, seg.drop(2), q, call.request.headers["Prefer"].orEmpty(), token, body)
                    "storage/v1" -> storage(method, seg.drop(2), token, call.request.headers, body)
                    else -> json(404, obj("message" to "Not found"))
                }
            }
        } catch (f: Fail) { f.reply }
        if (r.status == 204) call.respond(HttpStatusCode.NoContent)
        else call.respondBytes(r.body, ContentType.parse(r.type), HttpStatusCode.fromValue(r.status))
    }

    // ---- GoTrue ----

    private fun auth(method: String, path: String, q: Parameters, token: String?, b: JsonObject): Reply = when ("$method $path") {
        "POST signup" -> {
            val email = b.s("email")?.trim()?.lowercase().orEmpty()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) authFail(400, "validation_failed", "Unable to validate email address: invalid format")
            if (b.s("password").orEmpty().length < 6) fail(422, obj("code" to 422, "error_code" to "weak_password",
                "msg" to "Password should be at least 6 characters.", "weak_password" to obj("reasons" to listOf("length"))))
            if (email in users) authFail(422, "user_already_exists", "User already registered")
            val u = newUser(email, b.s("password")!!, !confirmEmail)
            json(200, if (u.confirmedAt != null) newSession(u) else userJson(u))
        }
        "POST token" -> when (q["grant_type"]) {
            "password" -> {
                val u = users[b.s("email")?.trim()?.lowercase()]
                if (u == null || u.password != b.s("password")) authFail(400, "invalid_credentials", "Invalid login credentials")
                if (u.confirmedAt == null) authFail(400, "email_not_confirmed", "Email not confirmed")
                json(200, newSession(u))
            }
            "refresh_token" -> {
                val sid = refreshTokens[b.s("refresh_token")]
                val uid = sid?.let { sessions[it] } ?: authFail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                // The refresh token just used stays valid here and can be spent again; GoTrue
                // rotates refresh tokens and revokes one once it is used, after a short reuse
                // interval.
                json(200, newSession(users.values.first { it.id == uid }, sid!!))
            }
            else -> authFail(400, "validation_failed", "Unsupported grant type")
        }
        "GET user" -> {
            val uid = claims(token)?.s("sub") ?: authFail(403, "bad_jwt", "invalid JWT: token is invalid or expired")
            json(200, userJson(users.values.first { it.id == uid }))
        }
        "POST logout" -> {
            val c = claims(token) ?: authFail(403, "bad_jwt", "invalid JWT: token is invalid or expired")
            val sid = c.s("session_id")
            when (q["scope"]) {
                "global" -> sessions.values.removeAll { it == c.s("sub") }
                "others" -> sessions.entries.removeAll { it.value == c.s("sub") && it.key != sid }
                else -> sessions.remove(sid)
            }
            Reply(204)
        }
        else -> authFail(404, "not_found", "No route $method $path")
    }

    private fun newUser(email: String, password: String, confirmed: Boolean): User {
        val u = User(UUID.randomUUID().toString(), email, password, if (confirmed) now() else null, now())
        users[email] = u
        var code: String
        do { code = "HUSH-" + (1..4).map { CODE_CHARS.random() }.joinToString("") } while (tables.getValue("profiles").any { it.s("invite_code") == code })
        tables.getValue("profiles") += mutableMapOf("id" to j(u.id), "display_name" to j(""), "avatar_color" to j("#FFD400"), "invite_code" to j(code))
        return u
    }

    private fun userJson(u: User) = obj(
        "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "email_confirmed_at" to u.confirmedAt, "confirmed_at" to u.confirmedAt, "confirmation_sent_at" to u.createdAt,
        "created_at" to u.createdAt, "updated_at" to u.createdAt,
        "app_metadata" to obj("provider" to "email", "providers" to listOf("email")), "user_metadata" to obj(),
    )

    private fun newSession(u: User, sid: String = UUID.randomUUID().toString()): JsonObject {
        val now = Instant.now().epochSecond
        val exp = now + accessTokenSeconds
        sessions[sid] = u.id
        val refresh = UUID.randomUUID().toString().replace("-", "")
        refreshTokens[refresh] = sid
        val claims = obj("sub" to u.id, "exp" to exp, "iat" to now, "email" to u.email, "role" to "authenticated", "aud" to "authenticated", "session_id" to sid)
        val unsigned = b64(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray()) + "." + b64(claims.toString().toByteArray())
        return obj("access_token" to unsigned + "." + b64(sign(unsigned)), "token_type" to "bearer", "expires_in" to accessTokenSeconds,
            "expires_at" to exp, "refresh_token" to refresh, "user" to userJson(u))
    }

    /** The claims of an access token this stand-in signed, unexpired, of a session not signed out; else null. */
    private fun claims(token: String?): JsonObject? {
        val p = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        val sig = runCatching { Base64.getUrlDecoder().decode(p[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sig, sign(p[0] + "." + p[1]))) return null
        val c = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(p[1]))).jsonObject
        // Logging out here at once invalidates every access token of that session, for REST,
        // Storage and Realtime alike. In Supabase, PostgREST checks only the JWT's signature and
        // expiry, so such tokens keep working until they expire.
        return c.takeIf { (it["exp"] as JsonPrimitive).longOrNull!! > Instant.now().epochSecond && sessions[it.s("session_id")] == it.s("sub") }
    }

    /** The caller's user id; null for the api key or no token; [onBad] for a token that looks like a JWT but isn't valid. */
    private fun caller(token: String?, onBad: () -> Nothing): String? =
        claims(token)?.s("sub") ?: if (token?.count { it == '.' } == 2) onBad() else null

    private fun sign(s: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(s.toByteArray())
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    // ---- PostgREST ----

    private fun rest(method: String, seg: List<String>, q: Parameters, prefer: String, token: String?, body: ByteArray): Reply {
        val uid = caller(token) { pgFail(401, "PGRST301", "JWT expired") }
        if (seg.firstOrNull() == "rpc" && method == "POST") return rpc(seg.getOrElse(1) { "" }, uid, parse(body))
        val name = seg.singleOrNull().orEmpty()
        val rows = tables[name] ?: pgFail(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")
        // Row access is decided by fixed rules in this class: app_releases is readable with no
        // user, snaps are limited by visible, and profiles are open to any user. Supabase applies
        // the row-level security policies stored in the database instead.
        if (uid == null && !(name == "app_releases" && method == "GET")) pgFail(401, "42501", "permission denied for table $name")
        val filters = q.names().filter { it !in setOf("select", "order", "limit", "offset", "columns", "on_conflict") }.map { col ->
            val v = q[col]!!
            // Only eq. filters are accepted here, and any other operator gets a 400; PostgREST
            // also serves operators such as neq, gt, in, is and like, and or/and groups.
            if (!v.startsWith("eq.")) pgFail(400, "PGRST100", "unsupported filter on $col: $v")
            col to v.removePrefix("eq.")
        }
        val matching = rows.filter { r -> visible(name, uid, r) && filters.all { (c, v) -> r.s(c) == v } }
        val representation = "return=representation" in prefer
        val changed = when (method) {
            "GET" -> {
                var out = matching
                q["order"]?.split(',')?.reversed()?.forEach { term ->
                    val (c, dir) = term.split('.').let { it[0] to it.getOrElse(1) { "asc" } }
                    val sign = if (dir == "desc") -1 else 1
                    out = out.sortedWith { a, b ->
                        val x = a[c]?.takeIf { it is JsonPrimitive && it !is JsonNull } as JsonPrimitive?
                        val y = b[c]?.takeIf { it is JsonPrimitive && it !is JsonNull } as JsonPrimitive?
                        if (x == null || y == null) compareValues(x == null, y == null)
                        else if (!x.isString && !y.isString) sign * x.doubleOrNull!!.compareTo(y.doubleOrNull!!)
                        else sign * x.content.compareTo(y.content)
                    }
                }
                out = out.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: Int.MAX_VALUE)
                return json(200, JsonArray(out.map { project(it, q["select"]) }))
            }
            "POST" -> insert(name, uid, parse(body).let { if (it is JsonArray) it.map { e -> e.jsonObject } else listOf(it.jsonObject) })
            "PATCH" -> {
                val set = parse(body).jsonObject
                checkColumns(name, set.keys)
                if (!set.keys.all { it in (UPDATABLE[name] ?: emptySet()) }) pgFail(403, "42501", "permission denied for table $name")
                matching.filter { name != "profiles" || it.s("id") == uid }.onEach { r ->
                    val old = JsonObject(r.toMap())
                    r.putAll(set)
                    emit(name, "UPDATE", r, old)
                }
            }
            else -> pgFail(405, "PGRST117", "Unsupported HTTP method: $method")
        }
        return if (representation) json(if (method == "POST") 201 else 200, JsonArray(changed.map { project(it, q["select"]) }))
        else Reply(if (method == "POST") 201 else 204)
    }

    private fun visible(table: String, uid: String?, r: Map<String, JsonElement>) =
        table != "snaps" || (uid != null && (r.s("sender") == uid || r.s("receiver") == uid))

    /**
     * select is read only as a comma list of column names. PostgREST also takes renames, casts and
     * embedded resources; here these match no key and are silently dropped from the row.
     */
    private fun project(r: Map<String, JsonElement>, select: String?): JsonObject =
        if (select == null || select == "*") JsonObject(r) else JsonObject(r.filterKeys { it in select.split(',') })

    private fun insert(name: String, uid: String?, input: List<JsonObject>, check: Boolean = true): List<MutableMap<String, JsonElement>> {
        val cols = columns.getValue(name)
        val rows = tables.getValue(name)
        val added = input.map { o ->
            checkColumns(name, o.keys)
            val row = cols.keys.associateWith<String, JsonElement> { JsonNull }.toMutableMap()
            if ("created_at" in cols) row["created_at"] = j(now())
            if (name == "snaps") row["status"] = j("sent")
            row.putAll(o)
            if (check && !(name == "snaps" && uid != null && row.s("sender") == uid))
                pgFail(403, "42501", "new row violates row-level security policy for table \"$name\"")
            if (row["id"] != null && rows.any { it["id"] == row["id"] }) pgFail(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
            row
        }
        added.forEach { rows += it; emit(name, "INSERT", it, null) }
        return added
    }

    private fun checkColumns(name: String, keys: Set<String>) = keys.firstOrNull { it !in columns.getValue(name) }
        ?.let { pgFail(400, "PGRST204", "Could not find the '$it' column of '$name' in the schema cache") }

    private fun rpc(name: String, uid: String?, p: JsonElement): Reply {
        fun arg(k: String) = (p as? JsonObject)?.get(k) as? JsonPrimitive
            ?: pgFail(404, "PGRST202", "Could not find the function public.$name($k) in the schema cache")
        if (name !in RPCS) pgFail(404, "PGRST202", "Could not find the function public.$name in the schema cache")
        uid ?: pgFail(401, "42501", "permission denied for function $name")
        val snaps = tables.getValue("snaps")
        fun friendCount(u: String) = friendships.count { it.accepted && (it.requester == u || it.addressee == u) }
        val result: JsonElement? = when (name) {
            "my_friends" -> JsonArray(friendships.filter { it.requester == uid || it.addressee == uid }.map { f ->
                val other = if (f.requester == uid) f.addressee else f.requester
                val pr = profileRow(other).orEmpty()
                obj("friendship_id" to f.id, "friend_id" to other, "display_name" to pr["display_name"], "avatar_color" to pr["avatar_color"],
                    "state" to when { f.accepted -> "friend"; f.addressee == uid -> "incoming"; else -> "outgoing" })
            })
            "add_friend" -> j(addFriend(uid, arg("code").content, ::friendCount))
            "respond_friend" -> {
                val id = arg("request_id").longOrNull
                val f = friendships.firstOrNull { it.id == id && !it.accepted && it.addressee == uid } ?: pgFail(400, "P0001", "No pending request $id to you")
                if (arg("accept").booleanOrNull != true) friendships -= f
                else if (friendCount(uid) >= MAX_FRIENDS || friendCount(f.requester) >= MAX_FRIENDS) pgFail(400, "P0001", "Friend limit reached")
                else f.accepted = true
                null
            }
            "remove_friendship" -> {
                val id = arg("request_id").longOrNull
                if (!friendships.removeIf { it.id == id && (it.requester == uid || it.addressee == uid) }) pgFail(400, "P0001", "No friendship $id of yours")
                null
            }
            "pending_snaps" -> JsonArray(snaps.filter { it.s("receiver") == uid && it.s("status") == "sent" }.map { r ->
                val pr = profileRow(r.s("sender")!!).orEmpty()
                JsonObject(r.filterKeys { it in PENDING_COLS } + mapOf("sender_name" to j(pr["display_name"]), "sender_color" to j(pr["avatar_color"])))
            })
            "mark_snap" -> {
                val r = snaps.firstOrNull { it.s("id") == arg("snap_id").content } ?: pgFail(400, "P0001", "No such snap")
                if (r.s("receiver") != uid) pgFail(400, "P0001", "Not your snap")
                val to = STATUSES.indexOf(arg("new_status").content)
                if (to < 1) pgFail(400, "22023", "Invalid status ${arg("new_status").content}")
                if (to > STATUSES.indexOf(r.s("status"))) {
                    val old = JsonObject(r.toMap())
                    r["status"] = j(STATUSES[to])
                    if (r.s("delivered_at") == null) r["delivered_at"] = j(now())
                    if (to == 2) r["opened_at"] = j(now())
                    emit("snaps", "UPDATE", r, old)
                }
                null
            }
            "my_sent_status" -> JsonArray(snaps.filter { it.s("sender") == uid }.map { r -> JsonObject(r.filterKeys { it in SENT_COLS }) })
            "register_device" -> { devices[arg("fcm_token").content] = uid; null }
            else -> { devices.remove(arg("fcm_token").content, uid); null } // unregister_device
        }
        return if (result == null) Reply(204) else json(200, result)
    }

    private fun addFriend(uid: String, code: String, friendCount: (String) -> Int): String {
        val target = tables.getValue("profiles").firstOrNull { it.s("invite_code").equals(code.trim(), ignoreCase = true) }?.s("id")
            ?: return "NOT_FOUND"
        if (target == uid) return "SELF"
        val f = friendships.firstOrNull { setOf(it.requester, it.addressee) == setOf(uid, target) }
        return when {
            f?.accepted == true -> "ALREADY_FRIENDS"
            f?.requester == uid -> "ALREADY_REQUESTED"
            friendCount(uid) >= MAX_FRIENDS -> "YOUR_LIMIT"
            friendCount(target) >= MAX_FRIENDS -> "THEIR_LIMIT"
            f != null -> { f.accepted = true; "ACCEPTED" }
            else -> { friendships += Friendship(nextFriendship++, uid, target, false); "ADDED" }
        }
    }

    private fun profileRow(id: String) = tables.getValue("profiles").firstOrNull { it.s("id") == id }

    // ---- Storage ----

    private fun storage(method: String, seg: List<String>, token: String?, headers: io.ktor.http.Headers, body: ByteArray): Reply {
        caller(token) { stFail("403", "Unauthorized", "jwt expired") } ?: stFail("403", "Unauthorized", "new row violates row-level security policy")
        if (seg.firstOrNull() != "object") stFail("404", "not_found", "No route")
        // Only authenticated downloads are served. Supabase Storage also serves object/public and
        // object/sign paths; here those take public or sign as the bucket name and fail as an
        // unknown bucket.
        val authed = seg.getOrNull(1) == "authenticated"
        val bucket = seg.getOrNull(if (authed) 2 else 1)
        val files = buckets[bucket] ?: stFail("404", "Bucket not found", "Bucket not found")
        val path = seg.drop(if (authed) 3 else 2).joinToString("/")
        return when {
            method == "GET" && authed -> files[path]?.let { Reply(200, it.bytes, it.type) } ?: stFail("404", "not_found", "Object not found")
            (method == "POST" || method == "PUT") && !authed && path.isNotEmpty() -> {
                if (method == "POST" && path in files && headers["x-upsert"] != "true") stFail("409", "Duplicate", "The resource already exists")
                files[path] = Obj(headers[HttpHeaders.ContentType] ?: "application/octet-stream", body)
                json(200, obj("Key" to "$bucket/$path", "Id" to UUID.randomUUID().toString()))
            }
            method == "DELETE" && path.isEmpty() -> {
                val gone = parse(body).jsonObject["prefixes"]!!.jsonArray.map { (it as JsonPrimitive).content }.filter { files.remove(it) != null }
                json(200, JsonArray(gone.map { obj("name" to it, "bucket_id" to bucket) }))
            }
            else -> stFail("404", "not_found", "No route $method")
        }
    }

    // ---- Realtime (Phoenix protocol, as realtime-kt speaks it) ----

    private suspend fun realtime(ws: DefaultWebSocketServerSession) {
        val c = Conn()
        synchronized(lock) { conns += c }
        val writer = ws.launch { for (m in c.out) ws.send(Frame.Text(m)) }
        try {
            for (f in ws.incoming) if (f is Frame.Text) synchronized(lock) { onMessage(c, Json.parseToJsonElement(f.readText()).jsonObject) }
        } finally {
            synchronized(lock) { conns -= c }
            writer.cancel()
        }
    }

    private fun onMessage(c: Conn, m: JsonObject) {
        val topic = m.s("topic").orEmpty()
        val p = m["payload"] as? JsonObject ?: obj()
        var response = obj()
        when (m.s("event")) {
            "phx_join" -> {
                val changes = ((p["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray).orEmpty().map {
                    val o = it.jsonObject
                    Change(nextChange++, o.s("event") ?: "*", o.s("schema") ?: "public", o.s("table"), o.s("filter"))
                }
                // A join whose token fails claims still succeeds here, with no user, and that
                // channel then receives no changes; Supabase Realtime answers such a join with an
                // error status.
                c.joins[topic] = Join(claims(p.s("access_token"))?.s("sub"), changes)
                response = obj("postgres_changes" to changes.map {
                    obj("id" to it.id, "event" to it.event, "schema" to it.schema, "table" to it.table, "filter" to it.filter)
                })
            }
            "access_token" -> c.joins[topic]?.uid = claims(p.s("access_token"))?.s("sub")
            "phx_leave" -> c.joins.remove(topic)
        }
        // Every event, broadcast and presence included, just gets an ok reply here, and nothing is
        // passed on to other clients; Supabase Realtime relays broadcast messages and tracks
        // presence.
        c.send(topic, "phx_reply", obj("status" to "ok", "response" to response), m["ref"])
    }

    /** Pushes a row change to every joined channel with a matching postgres_changes entry whose user may see the row. */
    private fun emit(table: String, type: String, rec: Map<String, JsonElement>, old: JsonObject?) {
        val cols = columns.getValue(table).map { (n, t) -> obj("name" to n, "type" to t) }
        for (c in conns) for ((topic, join) in c.joins) {
            if (join.uid == null || !visible(table, join.uid, rec)) continue
            val ids = join.changes.filter { ch ->
                (ch.event == "*" || ch.event == type) && ch.schema == "public" && (ch.table == null || ch.table == "*" || ch.table == table) &&
                    (ch.filter == null || ch.filter.split('=', limit = 2).let { (col, v) -> v.startsWith("eq.") && rec.s(col) == v.removePrefix("eq.") })
            }.map { it.id }
            if (ids.isEmpty()) continue
            // old_record carries the whole previous row; Supabase sends only the primary-key
            // columns there unless the table has REPLICA IDENTITY FULL.
            c.send(topic, "postgres_changes", obj("ids" to ids, "data" to obj("schema" to "public", "table" to table, "commit_timestamp" to now(),
                "type" to type, "record" to rec, "old_record" to old, "columns" to cols, "errors" to null)))
        }
    }

    private fun Conn.send(topic: String, event: String, payload: JsonElement, ref: JsonElement? = null) {
        out.trySend(obj("topic" to topic, "event" to event, "payload" to payload, "ref" to ref).toString())
    }

    // ---- helpers ----

    private fun json(status: Int, e: JsonElement) = Reply(status, e.toString().toByteArray())
    private fun fail(status: Int, e: JsonElement): Nothing = throw Fail(json(status, e))
    private fun authFail(status: Int, code: String, msg: String): Nothing = fail(status, obj("code" to status, "error_code" to code, "msg" to msg))
    private fun pgFail(status: Int, code: String, msg: String): Nothing = fail(status, obj("code" to code, "message" to msg, "details" to null, "hint" to null))
    private fun stFail(code: String, error: String, msg: String): Nothing = fail(400, obj("statusCode" to code, "error" to error, "message" to msg))
    private fun parse(b: ByteArray): JsonElement = if (b.isEmpty()) obj() else Json.parseToJsonElement(String(b))

    private companion object {
        const val MAX_FRIENDS = 10
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val RPCS = setOf("my_friends", "add_friend", "respond_friend", "remove_friendship", "pending_snaps", "mark_snap",
            "my_sent_status", "register_device", "unregister_device")
        val UPDATABLE = mapOf("profiles" to setOf("display_name", "avatar_color"))
        val STATUSES = listOf("sent", "delivered", "opened")
        val PENDING_COLS = setOf("id", "sender", "mode", "media_type", "view_seconds", "allow_save", "caption", "storage_path", "created_at")
        val SENT_COLS = setOf("receiver", "mode", "status", "created_at", "opened_at")
        // Times come out with milliseconds and a Z suffix; PostgREST renders timestamptz as
        // PostgreSQL does, with up to microseconds and a +00:00 offset.
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC)
        fun now(): String = TIME.format(Instant.now())
        fun Map<String, JsonElement>.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        fun j(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { it.key as String to j(it.value) })
            is Iterable<*> -> JsonArray(v.map(::j))
            else -> JsonPrimitive(v.toString())
        }
        fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
    }
}
