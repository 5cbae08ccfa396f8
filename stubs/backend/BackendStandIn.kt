// Stand-in for the game's backend: a small HTTPS server on 127.0.0.1 for tests and local runs, NOT the
// real backend. It serves the endpoints of the app's Retrofit interfaces (data/datasource/ably) under
// /prod/, and the files it hands out (avatars it draws, placeholder media) under /files/. It keeps its
// state in memory and computes every answer from what it is sent. Times are epoch seconds (as the
// app's expiry checks read them), serverTime is epoch milliseconds. SMS codes are printed on System.out.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BackendStandIn(
    keyStore: File = File("target/tls/server.p12"),
    keyStorePassword: String = "changeit",
    port: Int = 0
) : Closeable {

    class User(val phone: String, val profileId: String) {
        var userName = ""
        var referralUser: String? = null
        /** What home shows (whole amounts in [currency]); later endpoints change them, and a test may set them. */
        var totalEarning = 0L
        var weeklyEarning = 0L // this week's part of totalEarning (GET leaderboard's weekly list)
        var pendingPayment = 0L // the balance that can be cashed out
        var currency = "TL"
        var extraHealth = 0L
        var multipleChoice = 0L
        var choiceElimination = 0L
        /** The avatar image the user uploaded, else null (a placeholder is drawn). */
        var avatarImage: ByteArray? = null
    }

    /** A contest the stand-in schedules: times in epoch seconds. */
    class Contest(val contestId: String, var time: Long, var canJoinAfter: Long, var totalPrize: Long = 1000, val currency: String = "TL")

    private class Challenge(val id: String, val phone: String, val preToken: String, val code: String,
                            val inviteCode: String, val expiresAt: Long)

    private class Token(val userId: String?, val expiresAt: Long)

    private class HttpError(val status: Int, val errorCode: String, message: String) : Exception(message)

    /** Lifetimes of what it issues, in seconds; a test may shorten them (e.g. to get an expired token). */
    var preTokenLifetimeSeconds = 60L * 60
    var challengeLifetimeSeconds = 120L
    var bearerLifetimeSeconds = 7L * 24 * 60 * 60
    var refreshLifetimeSeconds = 30L * 24 * 60 * 60

    /** POST home's answer: a test may raise it above the app's version. */
    var minAppVersion = "0"
    var minValueToCashOut = 50L
    /** The contest that POST home names: by default a full hour one to two hours ahead, joinable 10 minutes before. */
    var nextContest = ((System.currentTimeMillis() / 1000 / 3600 + 2) * 3600).let { Contest("contest-$it", it, it - 600) }
    /** The paths of the GET requests made to /files/, in order (what a player or image loader fetched). */
    val fileRequests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val gson = Gson()
    private val random = SecureRandom()
    private val preTokens = HashMap<String, Token>()
    private val bearerTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val challenges = HashMap<String, Challenge>()
    private val lastCodes = HashMap<String, String>()
    private val usersById = LinkedHashMap<String, User>()
    private val usedPurchaseTokens = HashSet<String>()
    private val uploads = HashMap<String, String>() // upload id -> profile id
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://127.0.0.1:$port/prod/"
    val filesUrl: String get() = "https://127.0.0.1:$port/files/"

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, keyStorePassword.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, keyStorePassword.toCharArray()) }
        val ctx = SSLContext.getInstance("TLS") // the first provider offering TLS (Conscrypt under Robolectric)
        ctx.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ctx)
        server.createContext("/prod/") { handle(it) }
        server.createContext("/files/") { serveFile(it) }
        server.createContext("/uploads/") { receiveUpload(it) }
        server.executor = executor
    }

    fun start(): BackendStandIn = apply { server.start() }

    override fun close() {
        runs.values.forEach { it.future.cancel(true) }
        realtime.close()
        server.stop(0)
        executor.shutdownNow()
    }

    /** The last SMS code sent to this phone number (as the app sent it: dial code + number). */
    @Synchronized fun lastSmsCode(phone: String): String? = lastCodes[phone]

    @Synchronized fun user(phone: String): User? = usersById.values.firstOrNull { it.phone == phone }

    private fun now() = System.currentTimeMillis() / 1000

    private fun handle(ex: HttpExchange) {
        var status = 200
        val answer: Any = try {
            val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
            val auth = ex.requestHeaders.getFirst("Authorization")
            synchronized(this) {
                when ("${ex.requestMethod} ${ex.requestURI.path.removePrefix("/prod/")}") {
                    "POST auth/sayHi" -> sayHi(json)
                    "POST auth/smsVerificationDemand" -> smsVerificationDemand(auth, json)
                    "PUT auth/smsVerificationCallback" -> smsVerificationCallback(auth, json)
                    "POST auth/refreshToken" -> refreshToken(auth, json)
                    "PUT profile/completeRegistration" -> completeRegistration(auth, json)
                    "POST home" -> homeDataResponse(signedIn(auth))
                    "PUT profile/purchase" -> verifyPurchase(signedIn(auth), json)
                    "PUT me/userName" -> setUserName(signedIn(auth), json.str("userName")).let { profileOf(it) }
                    "PUT me/referalUser" -> setReferralUser(signedIn(auth), json)
                    "GET me/avatarUploadRequest" -> avatarUploadRequest(signedIn(auth))
                    "GET leaderboard" -> leaderboard(signedIn(auth))
                    "POST profile/cashout/iban" -> cashoutByIban(signedIn(auth), json)
                    "POST profile/cashout/param" -> cashoutByParam(signedIn(auth), json)
                    "GET contest/join/${ex.segment(2)}" -> joinContest(signedIn(auth), ex.segment(2))
                    "GET contest/${ex.segment(1)}/presence" -> presence(signedIn(auth), ex.segment(1))
                    else -> throw HttpError(404, "NOT_FOUND", "Bilinmeyen adres: ${ex.requestMethod} ${ex.requestURI.path}")
                }
            }
        } catch (e: HttpError) {
            status = e.status
            mapOf("message" to e.message, "errorCode" to e.errorCode)
        } catch (e: Exception) {
            status = 400
            mapOf("message" to "Geçersiz istek: ${e.message}", "errorCode" to "BAD_REQUEST")
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun newToken() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    /** The token of an "Authorization: Bearer <token>" header if it is in [tokens] and not expired, else 401. */
    private fun bearer(auth: String?, tokens: Map<String, Token>): Pair<String, Token> {
        val value = auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: throw HttpError(401, "UNAUTHORIZED", "Yetkisiz istek")
        val token = tokens[value] ?: throw HttpError(401, "UNAUTHORIZED", "Geçersiz oturum anahtarı")
        if (token.expiresAt <= now()) throw HttpError(401, "TOKEN_EXPIRED", "Oturum anahtarının süresi doldu")
        return value to token
    }

    private fun sayHi(@Suppress("UNUSED_PARAMETER") json: JsonObject): Any {
        val token = newToken()
        val expiresAt = now() + preTokenLifetimeSeconds
        preTokens[token] = Token(null, expiresAt)
        return mapOf("preToken" to mapOf("bearerToken" to token, "bearerTokenExpiresAt" to expiresAt))
    }

    private fun smsVerificationDemand(auth: String?, json: JsonObject): Any {
        val (preToken, _) = bearer(auth, preTokens)
        val phone = json.str("phoneNumber")?.filterNot { it.isWhitespace() } ?: ""
        if (!phone.matches(Regex("\\+?[0-9]{5,16}"))) throw HttpError(400, "INVALID_PHONE", "Geçersiz telefon numarası")
        val code = (1..4).map { random.nextInt(10) }.joinToString("") // the app's PinView has 4 boxes
        val challenge = Challenge(UUID.randomUUID().toString(), phone, preToken, code, json.str("inviteCode") ?: "",
            now() + challengeLifetimeSeconds)
        challenges[challenge.id] = challenge
        lastCodes[phone] = code
        println("SMS code for $phone: $code")
        return mapOf("challangeId" to challenge.id, "expiresAt" to challenge.expiresAt)
    }

    private fun smsVerificationCallback(auth: String?, json: JsonObject): Any {
        val (preToken, _) = bearer(auth, preTokens)
        val challenge = challenges[json.str("challengeId") ?: ""]?.takeIf { it.preToken == preToken }
            ?: throw HttpError(400, "UNKNOWN_CHALLENGE", "Doğrulama isteği bulunamadı, lütfen yeni kod isteyin")
        if (challenge.expiresAt <= now()) throw HttpError(400, "CODE_EXPIRED", "Doğrulama kodunun süresi doldu, lütfen yeni kod isteyin")
        if (json.str("verificationCode")?.trim() != challenge.code) throw HttpError(400, "WRONG_CODE", "Doğrulama kodu hatalı")
        challenges.remove(challenge.id)
        preTokens.remove(preToken)
        var user = usersById.values.firstOrNull { it.phone == challenge.phone }
        val newProfile = user == null
        if (user == null) {
            user = User(challenge.phone, UUID.randomUUID().toString())
            user.referralUser = challenge.inviteCode.ifBlank { null }
            usersById[user.profileId] = user
        }
        return mapOf("profile" to profileOf(user), "newProfile" to newProfile,
            "registrationCompleted" to user.userName.isNotBlank(), "token" to issueTokens(user))
    }

    private fun refreshToken(auth: String?, json: JsonObject): Any {
        val old = auth?.removePrefix("Bearer ")?.trim()
        val refresh = refreshTokens[json.str("refreshToken") ?: ""]
        if (refresh == null || refresh.expiresAt <= now()) throw HttpError(400, "INVALID_REFRESH_TOKEN", "Oturumun süresi doldu, lütfen tekrar giriş yapın")
        // the old bearer token may have expired, but it has to be one issued to the same user
        if (bearerTokens[old ?: ""]?.userId != refresh.userId) throw HttpError(401, "UNAUTHORIZED", "Geçersiz oturum anahtarı")
        return issueTokens(usersById.getValue(refresh.userId!!))
    }

    private fun completeRegistration(auth: String?, json: JsonObject): Any {
        val user = setUserName(usersById.getValue(bearer(auth, bearerTokens).second.userId!!), json.str("userName"))
        json.str("referalUser")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.referralUser = it }
        return homeDataResponse(user)
    }

    // Shop and profile editing: purchase verification, user name, referrer, avatar upload.

    /** Credits the wildcards that the product id names (<wildcard>_<count>), once per purchase token. */
    private fun verifyPurchase(user: User, json: JsonObject): Any {
        val token = json.str("purchaseToken") ?: ""
        val (product, count) = PRODUCT.matchEntire(json.str("productId") ?: "")?.destructured
            ?.takeIf { token.isNotBlank() } ?: throw HttpError(400, "INVALID_PURCHASE", "Geçersiz satın alma")
        if (!usedPurchaseTokens.add(token)) throw HttpError(403, "PURCHASE_ALREADY_USED", "Bu satın alma daha önce kullanılmış")
        val n = count.toLong()
        if (product == "extralife" || product == "fulljoker") user.extraHealth += n
        if (product == "doubleanswer" || product == "fulljoker") user.multipleChoice += n
        if (product == "elimination" || product == "fulljoker") user.choiceElimination += n
        return wildCardsOf(user)
    }

    private fun setUserName(user: User, name: String?): User {
        val userName = name?.trim() ?: ""
        if (userName.isBlank()) throw HttpError(400, "INVALID_USERNAME", "Kullanıcı adı boş olamaz")
        if (usersById.values.any { it !== user && it.userName.equals(userName, ignoreCase = true) })
            throw HttpError(400, "USERNAME_TAKEN", "Bu kullanıcı adı alınmış")
        return user.apply { this.userName = userName }
    }

    private fun setReferralUser(user: User, json: JsonObject): Any {
        val referrer = json.str("referalUser")?.trim() ?: ""
        usersById.values.firstOrNull { it !== user && it.userName.isNotBlank() && it.userName.equals(referrer, ignoreCase = true) }
            ?: throw HttpError(400, "UNKNOWN_REFERRER", "Bu kullanıcı adıyla bir davet eden bulunamadı")
        user.referralUser = referrer
        return profileOf(user)
    }

    /** A one-time upload URL for the user's avatar, and the path the avatar is then served at. */
    private fun avatarUploadRequest(user: User): Any {
        val id = newToken()
        uploads[id] = user.profileId
        return mapOf("uploadURL" to "https://127.0.0.1:$port/uploads/$id", "avatarHttpPath" to avatarUrl(user))
    }

    /** PUT /uploads/<id>: stores the body as the avatar of the user the URL was issued to. */
    private fun receiveUpload(ex: HttpExchange) {
        val bytes = ex.requestBody.use { it.readBytes() }
        val user = synchronized(this) { uploads.remove(ex.requestURI.path.removePrefix("/uploads/"))?.let { usersById[it] } }
        val stored = ex.requestMethod == "PUT" && bytes.isNotEmpty() && user != null
        if (stored) synchronized(this) { user!!.avatarImage = bytes }
        ex.sendResponseHeaders(if (stored) 200 else 403, -1)
        ex.close()
    }

    private fun signedIn(auth: String?): User = usersById.getValue(bearer(auth, bearerTokens).second.userId!!)

    /** GET /files/avatars/<size>/<userName>: the user's uploaded image, else a placeholder drawn in a colour of its own. */
    private fun serveFile(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/files/")
        fileRequests += path
        val parts = path.split('/')
        val bytes: ByteArray? = synchronized(this) {
            when {
                ex.requestMethod != "GET" -> null
                parts.size == 3 && parts[0] == "stream" -> streamPlaylist(parts)
                parts.size == 3 && parts[0] == "avatars" && parts[1] in AVATAR_SIZES ->
                    usersById.values.firstOrNull { it.userName == parts[2] }?.let { it.avatarImage ?: placeholderAvatar(it.userName) }
                path == howToPlayVideoPath -> howToPlayVideo
                else -> null
            }
        }
        ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { b -> ex.responseBody.use { it.write(b) } } ?: ex.close()
    }

    private fun placeholderAvatar(userName: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((userName.hashCode() and 0xff) / 255f, 0.5f, 0.8f)
        g.fillOval(0, 0, 64, 64)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun avatarUrl(user: User, size: String = "large") = if (user.userName.isBlank()) "" else "${filesUrl}avatars/$size/${user.userName}"

    private fun issueTokens(user: User): Map<String, Any> {
        val bearer = newToken()
        val refresh = newToken()
        val bearerExpiresAt = now() + bearerLifetimeSeconds
        val refreshExpiresAt = now() + refreshLifetimeSeconds
        bearerTokens[bearer] = Token(user.profileId, bearerExpiresAt)
        refreshTokens[refresh] = Token(user.profileId, refreshExpiresAt)
        return mapOf("bearerToken" to bearer, "bearerTokenExpiresAt" to bearerExpiresAt,
            "refreshToken" to refresh, "refreshTokenExpiresAt" to refreshExpiresAt)
    }

    private fun profileOf(user: User) = mapOf("userName" to user.userName, "avatar" to avatarUrl(user), "profileId" to user.profileId)

    /** Users with a name, ranked by total earning (the highest first; the earlier sign-up first on a tie). */
    private fun ranked() = usersById.values.filter { it.userName.isNotBlank() }.sortedByDescending { it.totalEarning }

    private fun wildCardsOf(user: User) =
        mapOf("extraHealth" to user.extraHealth, "multipleChoice" to user.multipleChoice, "choiceElimination" to user.choiceElimination)

    /** The app's HomeDataResponseModel shape, from the user's record. */
    private fun homeDataResponse(user: User): Any {
        val profile = profileOf(user) + mapOf(
            "order" to (ranked().indexOf(user) + 1).toString(), "remainingExtraHealth" to user.extraHealth,
            "totalEarning" to user.totalEarning.toString(), "currency" to user.currency,
            "pendingPayment" to user.pendingPayment.toString(), "wildCards" to wildCardsOf(user),
            "referralUser" to user.referralUser)
        val contest = nextContest.also { runOf(it) }
        return mapOf(
            "minAppVersion" to minAppVersion,
            "homeData" to mapOf(
                "profile" to profile,
                "globals" to mapOf("avatarPrefixes" to AVATAR_SIZES.associateWith { "${filesUrl}avatars/$it" },
                    "minValueToCashOut" to minValueToCashOut.toString()),
                "nextContest" to mapOf("canJoinAfter" to contest.canJoinAfter, "contestId" to contest.contestId,
                    "time" to contest.time, "totalPrize" to contest.totalPrize.toString(), "currency" to contest.currency)),
            "serverTime" to System.currentTimeMillis())
    }

    // How to play: a placeholder video made here, one second of a 64x64 frame in one solid colour. It is an
    // MP4 file with one H.264 (Baseline) track: its single picture is coded as raw samples (I_PCM macroblocks).

    /** Writes bits most significant first, with the Exp-Golomb codes of H.264. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0
        fun u(bits: Int, value: Int) = apply {
            for (i in bits - 1 downTo 0) {
                current = current shl 1 or (value shr i and 1)
                if (++count == 8) { out.write(current); current = 0; count = 0 }
            }
        }
        fun ue(value: Int) = apply { val length = 32 - Integer.numberOfLeadingZeros(value + 1); u(length - 1, 0); u(length, value + 1) }
        fun align() = apply { while (count != 0) u(1, 0) }
        fun rbsp(): ByteArray { u(1, 1); align(); return out.toByteArray() } // stop bit and alignment
    }

    private val howToPlayVideoPath = "videos/howto360.mp4"
    private val videoMacroblocks = 4 // width and height in 16-pixel macroblocks

    /** The placeholder video that the how-to-play screen can be pointed at (oynakazan.howToPlay.videoUrl). */
    val howToPlayVideoUrl: String get() = "$filesUrl$howToPlayVideoPath"

    /** A NAL unit: its header byte, then the payload with emulation prevention bytes. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        for (byte in rbsp) {
            val b = byte.toInt() and 0xff
            if (zeros >= 2 && b <= 3) { out.write(3); zeros = 0 }
            out.write(b)
            zeros = if (b == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun ints(vararg values: Int) = java.nio.ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()
    private fun shorts(vararg values: Int) = java.nio.ByteBuffer.allocate(2 * values.size).apply { values.forEach { putShort(it.toShort()) } }.array()
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return ints(8 + body.size) + type.toByteArray() + body
    }

    private val howToPlayVideo: ByteArray by lazy {
        val side = videoMacroblocks * 16
        // SPS: Baseline, level 1, frame_num in 4 bits, picture order type 2, one reference frame, frames only
        val sps = nal(0x67, Bits().u(8, 66).u(8, 0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0)
            .ue(videoMacroblocks - 1).ue(videoMacroblocks - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).rbsp())
        // PPS: CAVLC, one slice group, no weighted prediction, QP 26, no deblocking control
        val pps = nal(0x68, Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
            .ue(0).ue(0).ue(0).u(1, 0).u(1, 0).u(1, 0).rbsp())
        // IDR slice (I), then each macroblock as I_PCM (mb_type 25): 256 luma and 2 x 64 chroma samples
        val slice = Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).ue(0)
        repeat(videoMacroblocks * videoMacroblocks) {
            slice.ue(25).align()
            repeat(256) { slice.u(8, 0x29) }
            repeat(64) { slice.u(8, 0xf0) }
            repeat(64) { slice.u(8, 0x6e) }
        }
        val idr = nal(0x65, slice.rbsp())
        val sample = ints(idr.size) + idr
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isomiso2avc1mp41".toByteArray())
        fun moov(dataOffset: Int) = box("moov",
            box("mvhd", ints(0, 0, 0, 1000, 1000, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)),
            box("trak",
                box("tkhd", ints(3, 0, 0, 1, 0, 1000, 0, 0), shorts(0, 0, 0, 0), matrix, ints(side shl 16, side shl 16)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, 1000, 1000), shorts(0x55c4, 0)),
                    box("hdlr", ints(0, 0), "vide".toByteArray(), ints(0, 0, 0), "VideoHandler\u0000".toByteArray()),
                    box("minf",
                        box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box("stbl",
                            box("stsd", ints(0, 1), box("avc1", ByteArray(6), shorts(1, 0, 0), ints(0, 0, 0),
                                shorts(side, side), ints(0x480000, 0x480000, 0), shorts(1), ByteArray(32), shorts(0x18, -1),
                                box("avcC", byteArrayOf(1, 66, 0, 10, 0xff.toByte(), 0xe1.toByte()), shorts(sps.size), sps,
                                    byteArrayOf(1), shorts(pps.size), pps))),
                            box("stts", ints(0, 1, 1, 1000)),
                            box("stsc", ints(0, 1, 1, 1, 1)),
                            box("stsz", ints(0, 0, 1, sample.size)),
                            box("stco", ints(0, 1, dataOffset)))))))
        val moovSize = moov(0).size
        ftyp + moov(ftyp.size + moovSize + 8) + box("mdat", sample)
    }

    // Leaderboard and cash-outs (LeaderboardApi, CashoutApi)

    /** The app's LeaderboardResponseModel: every named user, ranked by this week's and by all earnings. */
    private fun leaderboard(user: User): Any {
        val allTime = ranked()
        val weekly = allTime.sortedByDescending { it.weeklyEarning }
        fun row(u: User, earning: Long) = mapOf("userName" to u.userName, "totalEarning" to earning.toString(),
            "currency" to u.currency, "avatar" to avatarUrl(u, "small"))
        return mapOf("weekly" to weekly.map { row(it, it.weeklyEarning) }, "allTime" to allTime.map { row(it, it.totalEarning) },
            "weeklyOrder" to (weekly.indexOf(user) + 1).toString(), "allTimeOrder" to (allTime.indexOf(user) + 1).toString(),
            "totalEarning" to user.totalEarning.toString(), "currency" to user.currency)
    }

    /** Pays [json]'s amount (the whole balance when it has none) out of the user's balance, if the minimum allows it. */
    private fun cashOut(user: User, json: JsonObject, to: String): Any {
        val amount = json.str("amount")?.let { it.toLongOrNull() ?: throw HttpError(400, "INVALID_AMOUNT", "Geçersiz tutar") }
            ?: user.pendingPayment
        if (amount < minValueToCashOut || amount > user.pendingPayment)
            throw HttpError(400, "BALANCE_TOO_LOW", "Çekilebilir bakiyeniz ${user.pendingPayment} ${user.currency}; " +
                "en az $minValueToCashOut ${user.currency} çekebilirsiniz")
        user.pendingPayment -= amount
        return mapOf("message" to "$amount ${user.currency} tutarındaki ödeme talebiniz alındı, $to aktarılacak")
    }

    private fun cashoutByIban(user: User, json: JsonObject): Any {
        val iban = json.str("iban")?.filterNot { it.isWhitespace() }?.uppercase() ?: ""
        if (!iban.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"))) throw HttpError(400, "INVALID_IBAN", "Geçersiz IBAN")
        if (json.str("fullName").isNullOrBlank()) throw HttpError(400, "INVALID_NAME", "Ad soyad boş olamaz")
        return cashOut(user, json, "$iban hesabına")
    }

    private fun cashoutByParam(user: User, json: JsonObject): Any {
        val phone = json.str("phone")?.filterNot { it.isWhitespace() } ?: ""
        if (!phone.matches(Regex("\\+?[0-9]{10,16}"))) throw HttpError(400, "INVALID_PHONE", "Geçersiz telefon numarası")
        return cashOut(user, json, "$phone numaralı Param hesabına")
    }

    // === The live contest: contest/join, contest/{id}/presence, the stream placeholder, and each contest run
    // on the realtime stand-in on a short schedule from its start time ===

    /** The realtime service the contests run on. */
    val realtime = RealtimeStandIn().start()

    /** A question the stand-in asks; [answer] is the index of the right option. */
    class Question(val text: String, val options: List<String>, val answer: Int, val blockWildcards: Boolean = false)

    /** The questions of each contest it runs (a test may set them before the contest starts). */
    var questions = listOf(
        Question("Türkiye'nin başkenti neresidir?", listOf("İstanbul", "Ankara", "İzmir"), 1),
        Question("Bir haftada kaç gün vardır?", listOf("Yedi", "Beş", "On"), 0))
    /** How long each question stays open, in seconds. */
    var questionSeconds = 10
    /**
     * How long each answer shows before the next question or the contest's end, in seconds: the app's
     * reveal, then 2 s later its 5 s extra-life offer, with a margin. An extra life is taken only then.
     */
    var answerSeconds = 8

    private class Player(val user: User) {
        var correct = 0
        var out = false
        var extraLifeUsed = false
        var eliminationUsed = false
        var doubleUsed = false
        var outAt = -1 // the question it went out on
        val picks = HashMap<String, List<Int>>()
    }

    private inner class Run(val contest: Contest, val questions: List<Question>, val seconds: Int, val answerSeconds: Int) {
        val keys = questions.indices.map { "q${it + 1}-" + UUID.randomUUID().toString().take(8) }
        val secrets = questions.map { UUID.randomUUID().toString().replace("-", "").take(16) }
        val players = LinkedHashMap<String, Player>()
        val opened = HashMap<String, Long>() // question key -> when it was shown (epoch ms)
        val channel = "contest:${contest.contestId}"
        lateinit var future: java.util.concurrent.Future<*>
        var revealed = -1 // the question whose answer shows (its extra life may be used), else -1
        fun stage(i: Int) = i + 1
    }

    private val runs = HashMap<String, Run>()

    init { realtime.onPublish = { channel, message -> synchronized(this) { received(channel, message) } } }

    /** What a player publishes: choices and wildcards on the contest's publish channel, chat on the chat's. */
    private fun received(channel: String, message: io.ably.lib.types.Message) {
        val run = runs[channel.substringAfter(':').removeSuffix(":in")] ?: return
        val player = run.players[message.clientId] ?: return
        val json = JsonParser.parseString(message.data as String).asJsonObject
        val i = run.keys.indexOf(json.str("k"))
        val question = run.questions.getOrNull(i)
        // open: shown and its time not over (the answer not yet judged)
        val open = question != null && run.opened[run.keys[i]]?.let { System.currentTimeMillis() <= it + run.seconds * 1000L } == true
        val wildcardsAllowed = question != null && !question.blockWildcards
        when ("${channel.substringBefore(':')} ${message.name}") {
            "contest sendChoice" -> {
                val picks = json.getAsJsonArray("c").map { it.asInt }
                val double = picks.size == 2 && wildcardsAllowed && !player.doubleUsed && player.user.multipleChoice > 0
                if (open && !player.out && run.keys[i] !in player.picks && (picks.size == 1 || double)) {
                    player.picks[run.keys[i]] = picks
                    if (double) { player.doubleUsed = true; player.user.multipleChoice-- }
                }
            }
            "contest choiceElimination" -> if (open && !player.out && wildcardsAllowed && !player.eliminationUsed && player.user.choiceElimination > 0) {
                player.eliminationUsed = true
                player.user.choiceElimination--
                realtime.publish("private:${run.contest.contestId}:${player.user.profileId}", "choiceElimination", gson.toJson(mapOf(
                    "ms" to System.currentTimeMillis(), "w" to listOf((question!!.options.indices - question.answer).random()), "k" to run.keys[i])))
            }
            "contest extraHealth" -> if (player.out && player.outAt == i && run.revealed == i && wildcardsAllowed && !player.extraLifeUsed && player.user.extraHealth > 0) {
                player.extraLifeUsed = true
                player.user.extraHealth--
                player.out = false
                player.correct++
            }
            "chat sendMsg" -> json.str("m")?.takeIf { it.isNotBlank() }?.let {
                realtime.publish("chat:${run.contest.contestId}", "income", gson.toJson(mapOf("ms" to System.currentTimeMillis(), "m" to it, "uN" to player.user.userName)))
            }
        }
    }

    /** The live counts on the stats channel: players still in the game, and everyone who joined. */
    private fun stats(run: Run) = realtime.publish("stats:${run.contest.contestId}", "active",
        gson.toJson(mapOf("ms" to System.currentTimeMillis(), "ig" to run.players.values.count { !it.out }, "j" to run.players.size)))
    private val players = Executors.newCachedThreadPool { Thread(it, "contest-run").apply { isDaemon = true } }

    /** The run of [contest], scheduled the first time the contest is named (home) or joined. */
    private fun runOf(contest: Contest): Run = runs.getOrPut(contest.contestId) {
        Run(contest, questions, questionSeconds, answerSeconds).also { run ->
            run.future = players.submit { play(run) }
        }
    }

    /**
     * Plays [run] from its start time: contestStart, per question showQuestion and showAnswer (shown for
     * [Run.answerSeconds]), contestFinished, closeAwardsWindow, exit. It goes by the wall clock, as a device's
     * clocks do; under Robolectric the tests idle the main looper by the real time that has passed.
     */
    private fun play(run: Run) {
        fun at(time: Long) { while (System.currentTimeMillis() < time) Thread.sleep(20) }
        fun after(ms: Long) = at(System.currentTimeMillis() + ms)
        fun send(name: String, data: Map<String, Any?>) {
            realtime.publish(run.channel, name, gson.toJson(mapOf("ms" to System.currentTimeMillis()) + data))
            synchronized(this) { stats(run) }
        }
        at(run.contest.time * 1000)
        send("contestStart", emptyMap())
        after(1000)
        run.questions.forEachIndexed { i, q ->
            synchronized(this) { run.opened[run.keys[i]] = System.currentTimeMillis() }
            send("showQuestion", mapOf("o" to i, "s" to run.secrets[i], "sg" to run.stage(i), "k" to run.keys[i], "pst" to false))
            after(run.seconds * 1000L + 500)
            send("showAnswer", mapOf("a" to q.answer, "st" to synchronized(this) { run.revealed = i; judge(run, i) }, "k" to run.keys[i]))
            after(run.answerSeconds * 1000L)
            synchronized(this) { run.revealed = -1 }
        }
        send("contestFinished", mapOf("w" to synchronized(this) { winners(run) }))
        after(3000)
        send("closeAwardsWindow", emptyMap())
        after(1000)
        send("exit", emptyMap())
    }

    /** Marks who answered question [i] right; the answer counts per option. */
    private fun judge(run: Run, i: Int): List<Long> {
        val key = run.keys[i]
        run.players.values.filter { !it.out }.forEach { p ->
            if (p.picks[key]?.contains(run.questions[i].answer) == true) p.correct++ else { p.out = true; p.outAt = i }
        }
        return run.questions[i].options.indices.map { o -> run.players.values.count { it.picks[key]?.contains(o) == true }.toLong() }
    }

    /** Rows of winners, the highest stage first: who answered every question right, then who reached each stage below. */
    private fun winners(run: Run): List<List<String>> =
        (run.questions.size downTo 1).map { n -> run.players.values.filter { it.correct == n }.map { it.user.userName } }

    private fun HttpExchange.segment(i: Int) = requestURI.path.removePrefix("/prod/").split('/').getOrElse(i) { "" }

    /** The contest named [contestId] (the one POST home names), else 404. */
    private fun contestNamed(contestId: String) = nextContest.takeIf { it.contestId == contestId }
        ?: throw HttpError(404, "NO_CONTEST", "Yarışma bulunamadı")

    private fun encrypt(text: String, secret: String): String {
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(secret.toByteArray(), "AES"),
            javax.crypto.spec.IvParameterSpec(secret.toByteArray()))
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    /** GET contest/join/{contestId}: meta, channels, a token request for the realtime service, the stream, the questions and stages. */
    private fun joinContest(user: User, contestId: String): Any {
        val contest = contestNamed(contestId)
        if (now() < contest.canJoinAfter) throw HttpError(400, "NOT_OPEN", "Yarışmaya henüz katılınamaz")
        val run = runOf(contest)
        run.players.getOrPut(user.profileId) { Player(user).also { it.out = run.opened.isNotEmpty() } }
        val id = contest.contestId
        return mapOf("contestId" to id,
            "contestMetaData" to mapOf("defaultDurationInSeconds" to run.seconds, "ready" to true, "contestId" to id,
                "currency" to contest.currency, "time" to contest.time, "totalPrize" to contest.totalPrize.toString(),
                "totalQuestion" to run.questions.size, "canJoinAfter" to contest.canJoinAfter),
            "connectionInfo" to mapOf("ready" to true,
                "msgHub" to mapOf("tokenRequest" to realtime.createTokenRequest(user.profileId),
                    "channelInfo" to mapOf("chatPub" to "chat:$id:in", "chatSub" to "chat:$id", "privateChn" to "private:$id:${user.profileId}",
                        "contestPub" to "${run.channel}:in", "contestSub" to run.channel, "statsSub" to "stats:$id")),
                "sEngine" to mapOf("source" to "${filesUrl}stream/$id/index.m3u8", "protocol" to "hls")),
            "qItems" to run.questions.mapIndexed { i, q ->
                mapOf("key" to run.keys[i], "base64Value" to encrypt(gson.toJson(mapOf("key" to run.keys[i], "question" to q.text,
                    "duration" to run.seconds, "options" to q.options)), run.secrets[i]))
            },
            "stages" to run.questions.mapIndexed { i, q ->
                mapOf("award" to if (i == run.questions.lastIndex) contest.totalPrize else 0, "currency" to contest.currency,
                    "stage" to run.stage(i), "userCount" to i + 1, "blockWildcards" to q.blockWildcards)
            })
    }

    /** GET contest/{id}/presence: everyone who joined (online) and those still playing (inGame). */
    private fun presence(@Suppress("UNUSED_PARAMETER") user: User, contestId: String): Any {
        val players = runs[contestId]?.players?.values ?: throw HttpError(404, "NO_CONTEST", "Yarışma bulunamadı")
        return mapOf("online" to players.map { it.user.userName }, "inGame" to players.filter { !it.out }.map { it.user.userName })
    }

    /** The stream placeholder: a live HLS playlist of one short segment (decoding it is the device's part). */
    private fun streamPlaylist(parts: List<String>): ByteArray? = when (parts[2]) {
        "index.m3u8" -> "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n".toByteArray()
        "seg0.ts" -> ByteArray(188 * 4) { if (it % 188 == 0) 0x47 else -1 }
        else -> null
    }

    /** Publishes switchStream on the contest's channel with a new stream source. */
    fun switchStream(contestId: String, dest: String) { realtime.publish("contest:$contestId", "switchStream", gson.toJson(mapOf("dest" to dest))) }

    companion object {
        private val AVATAR_SIZES = listOf("large", "medium", "small")
        private val PRODUCT = Regex("(extralife|doubleanswer|elimination|fulljoker)_([0-9]+)")

        /** Runs the stand-in until the process is stopped: `BackendStandIn [port]`. */
        @JvmStatic fun main(args: Array<String>) {
            val server = BackendStandIn(port = args.firstOrNull()?.toInt() ?: 0).start()
            println("Backend stand-in at ${server.baseUrl}")
        }
    }
}
