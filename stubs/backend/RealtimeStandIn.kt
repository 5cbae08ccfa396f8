// Stand-in for the realtime messaging service the contest runs on (the service that the app's
// io.ably:ably-java client talks to), NOT that service: a small plain-HTTP server on 127.0.0.1 for tests
// and local runs. On one port it serves the client's WebSocket transport (connect with a token, attach,
// detach, publish with ack, fan-out to the channel's subscribers with the message's timestamp,
// heartbeats, close) and its REST side (time, token requests exchanged for tokens, channel history).
// Frames are read and written with the client library's own protocol types and serializers (msgpack or
// JSON in, JSON out) and the WebSocket is served by the Java-WebSocket library that the client brings.
// Channels, tokens and history are kept in memory; history is what was published.
package backend

import io.ably.lib.rest.Auth
import io.ably.lib.types.ConnectionDetails
import io.ably.lib.types.ErrorInfo
import io.ably.lib.types.Message
import io.ably.lib.types.ProtocolMessage
import io.ably.lib.types.ProtocolMessage.Action
import io.ably.lib.types.ProtocolSerializer
import io.ably.lib.util.Serialisation
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketAdapter
import org.java_websocket.WebSocketImpl
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.Handshakedata
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class RealtimeStandIn(port: Int = 0) : Closeable {

    private class Stored(val serial: Long, val message: Message)
    private class Channel { val history = ArrayList<Stored>(); val subscribers = LinkedHashSet<Connection>() }
    private class Token(val clientId: String?, val expires: Long)

    /** The key that token requests are signed with (the backend signs them, this service checks them). */
    val keyName = "standin.contest"
    private val keySecret = UUID.randomUUID().toString()
    /** Called (on one thread, in order) for each message a client publishes: channel name and message. */
    @Volatile var onPublish: (String, Message) -> Unit = { _, _ -> }

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val threads = Executors.newCachedThreadPool { Thread(it, "realtime-stand-in").apply { isDaemon = true } }
    private val ticks = Executors.newSingleThreadScheduledExecutor { Thread(it, "realtime-ticks").apply { isDaemon = true } }
    private val channels = HashMap<String, Channel>()
    private val tokens = HashMap<String, Token>()
    private val connections = LinkedHashSet<Connection>()
    private var serials = 0L

    val port: Int get() = server.localPort
    /** The value of the app's realtime setting (oynakazan.realtime.address) for this service. */
    val address: String get() = "127.0.0.1:$port"

    fun start(): RealtimeStandIn = apply {
        threads.execute { while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.let { s -> threads.execute { serve(s) } } }
        ticks.scheduleAtFixedRate({ sendAll(ProtocolMessage(Action.heartbeat)) }, 5, 5, TimeUnit.SECONDS)
    }

    override fun close() {
        server.close()
        synchronized(this) { connections.toList() }.forEach { it.ws.closeConnection(1001, "going away") }
        ticks.shutdownNow()
        threads.shutdownNow()
    }

    /** A signed token request for [clientId], as the backend hands it to the app (JSON). */
    fun createTokenRequest(clientId: String, ttl: Long = 3600_000L): String {
        val request = Auth.TokenRequest().apply {
            keyName = this@RealtimeStandIn.keyName
            this.clientId = clientId
            this.ttl = ttl
            capability = """{"*":["*"]}"""
            timestamp = System.currentTimeMillis()
            nonce = UUID.randomUUID().toString().replace("-", "")
        }
        request.mac = mac(request)
        return request.asJson()
    }

    private fun mac(r: Auth.TokenRequest): String {
        val text = listOf(r.keyName, r.ttl.takeIf { it > 0 }?.toString(), r.capability, r.clientId, r.timestamp.toString(), r.nonce)
            .joinToString("") { (it ?: "") + "\n" }
        val hmac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(keySecret.toByteArray(), "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(hmac.doFinal(text.toByteArray()))
    }

    /** Publishes [data] under [name] on [channel] from the service side (as the game's backend does). */
    fun publish(channel: String, name: String, data: String): Message =
        Message(name, data).also { store(channel, it, null, null) }

    /** The messages published on [channel] so far, oldest first. */
    @Synchronized fun history(channel: String): List<Message> = channels[channel]?.history?.map { it.message } ?: emptyList()

    /** The client ids attached to [channel]. */
    @Synchronized fun subscribers(channel: String): List<String?> = channels[channel]?.subscribers?.map { it.clientId } ?: emptyList()

    /** Drops every open connection without a close handshake (as a lost network does). */
    fun dropConnections() = synchronized(this) { connections.toList() }.forEach { it.socket.close() }

    @Synchronized private fun store(name: String, message: Message, from: Connection?, id: String?) {
        val channel = channels.getOrPut(name) { Channel() }
        message.timestamp = System.currentTimeMillis()
        val serial = ++serials
        message.id = message.id ?: id ?: "standin:$serial"
        message.connectionId = from?.id ?: "standin"
        if (from != null) message.clientId = from.clientId
        channel.history += Stored(serial, message)
        val out = ProtocolMessage(Action.message, name).apply {
            messages = arrayOf(message); channelSerial = serial.toString(); timestamp = message.timestamp
            connectionId = message.connectionId; this.id = message.id
        }
        channel.subscribers.forEach { if (it !== from || it.echo) it.send(out) }
    }

    private fun sendAll(message: ProtocolMessage) = synchronized(this) { connections.toList() }.forEach { it.send(message) }

    /** One accepted socket: a WebSocket upgrade or a plain HTTP request. */
    private fun serve(socket: Socket) = socket.use {
        val input = BufferedInputStream(socket.getInputStream())
        val head = ByteArrayOutputStream()
        while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(input.read().takeIf { it >= 0 } ?: return)
        val lines = head.toString(Charsets.ISO_8859_1).trim().split("\r\n")
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        if (headers["upgrade"].equals("websocket", ignoreCase = true)) {
            val connection = Connection(socket)
            connection.ws.decode(ByteBuffer.wrap(head.toByteArray()))
            val buffer = ByteArray(16384)
            while (true) {
                val n = runCatching { input.read(buffer) }.getOrDefault(-1)
                if (n < 0) break
                connection.ws.decode(ByteBuffer.wrap(buffer.copyOf(n)))
            }
            connection.ws.eot()
            synchronized(this) { connections -= connection; channels.values.forEach { it.subscribers -= connection } }
        } else {
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { b -> var read = 0; while (read < b.size) read += input.read(b, read, b.size - read) }
            val (method, target) = lines[0].split(" ")
            val (status, answer, link) = try {
                rest(method, target.substringBefore('?'), query(target.substringAfter('?', "")), headers["authorization"], String(body))
            } catch (e: RestError) {
                Triple(e.status, mapOf("error" to ErrorInfo(e.message, e.status, e.code)), null)
            }
            val bytes = Serialisation.gson.toJson(answer).toByteArray()
            val out = socket.getOutputStream()
            out.write(("HTTP/1.1 $status X\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                (link?.let { "Link: <$it>; rel=\"next\"\r\n" } ?: "") + "Connection: close\r\n\r\n").toByteArray())
            out.write(bytes)
            out.flush()
        }
    }

    private class RestError(val status: Int, val code: Int, message: String) : Exception(message)

    private fun query(q: String) = q.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** The REST side: status, JSON answer and the next page's link, if any. */
    private fun rest(method: String, path: String, params: Map<String, String>, auth: String?, body: String): Triple<Int, Any, String?> {
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        return when {
            method == "GET" && parts == listOf("time") -> Triple(200, listOf(System.currentTimeMillis()), null)
            method == "POST" && parts.size == 3 && parts[0] == "keys" && parts[2] == "requestToken" -> Triple(200, issueToken(parts[1], body), null)
            method == "GET" && parts.size == 3 && parts[0] == "channels" && parts[2] in listOf("history", "messages") -> {
                // Only a Bearer token is accepted here, whereas Ably's REST endpoints also take
                // Basic authentication with the API key itself.
                val bearer = auth?.removePrefix("Bearer ")?.let { String(Base64.getDecoder().decode(it)) }
                if (bearer == null || validToken(bearer) == null) throw RestError(401, 40140, "Token not valid")
                historyPage(parts[1], params)
            }
            else -> throw RestError(404, 40400, "Not found: $method $path")
        }
    }

    @Synchronized private fun issueToken(keyName: String, body: String): Any {
        val request = Auth.TokenRequest.fromJson(body)
        if (keyName != this.keyName || request.keyName != keyName) throw RestError(404, 40400, "No such key")
        if (request.mac != mac(request)) throw RestError(401, 40101, "Token request signature does not match")
        if (Math.abs(System.currentTimeMillis() - request.timestamp) > 10 * 60_000) throw RestError(401, 40104, "Token request timestamp not in range")
        // The nonce is not remembered, so the same signed request can be exchanged for more
        // tokens, whereas Ably refuses a nonce it has already seen. The capability is copied into
        // the token but is not checked here when a client attaches or publishes, whereas Ably
        // enforces it.
        val issued = System.currentTimeMillis()
        val token = Auth.TokenDetails(UUID.randomUUID().toString()).apply {
            this.issued = issued; expires = issued + (request.ttl.takeIf { it > 0 } ?: 3600_000L)
            capability = request.capability; clientId = request.clientId
        }
        tokens[token.token] = Token(token.clientId, token.expires)
        return token
    }

    @Synchronized private fun validToken(token: String) = tokens[token]?.takeIf { it.expires > System.currentTimeMillis() }

    /** GET /channels/<name>/history (or /messages): start, end, direction, limit and fromSerial (untilAttach), pages linked by serial. */
    @Synchronized private fun historyPage(name: String, params: Map<String, String>): Triple<Int, Any, String?> {
        val start = params["start"]?.toLong() ?: 0L
        val end = params["end"]?.toLong() ?: Long.MAX_VALUE
        val limit = (params["limit"]?.toInt() ?: 100).coerceIn(1, 1000)
        val until = params["fromSerial"]?.toLong() ?: Long.MAX_VALUE
        val forwards = params["direction"] == "forwards"
        val matching = (channels[name]?.history ?: emptyList<Stored>())
            .filter { it.serial <= until && it.message.timestamp in start..end }
            .let { if (forwards) it else it.reversed() }
        val page = matching.take(limit)
        // A forwards query is cut at the limit and gets no next link, whereas Ably pages history
        // in both directions.
        val next = if (matching.size > limit && !forwards) {
            (params + ("fromSerial" to (page.last().serial - 1).toString())).entries
                .joinToString("&", "./history?") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        } else null
        // the client's JSON form of a message leaves the timestamp out (a client never sends one): add it
        return Triple(200, page.map { Serialisation.gson.toJsonTree(it.message).asJsonObject.apply { addProperty("timestamp", it.message.timestamp) } }, next)
    }

    /** One client's WebSocket connection. */
    private inner class Connection(val socket: Socket) : WebSocketAdapter() {
        val ws = WebSocketImpl(this, listOf<Draft>(Draft_6455()))
        val id = UUID.randomUUID().toString().take(12)
        var clientId: String? = null
        var echo = true
        private val out: OutputStream = socket.getOutputStream()

        fun send(message: ProtocolMessage) {
            if (ws.isOpen) runCatching { ws.send(String(ProtocolSerializer.writeJSON(message))) }
        }

        override fun onWebsocketOpen(conn: WebSocket, handshake: Handshakedata) {
            // Only accessToken and echo are read here: a key in the query is not accepted, and
            // resume or recover is ignored. A reconnecting client therefore always gets a fresh
            // connection with a new id, whereas Ably can continue the connection named by its
            // connectionKey.
            val params = query((handshake as ClientHandshake).resourceDescriptor.substringAfter('?', ""))
            val token = params["accessToken"]?.let { validToken(it) }
            if (token == null) {
                send(ProtocolMessage(Action.error).apply { error = ErrorInfo("Token not valid or expired", 401, 40142) })
                ws.close(1000)
                return
            }
            clientId = token.clientId
            echo = params["echo"] != "false"
            synchronized(this@RealtimeStandIn) { connections += this }
            val details = mapOf("clientId" to token.clientId, "connectionKey" to "$id!key", "serverId" to "standin",
                "maxMessageSize" to 65536, "maxIdleInterval" to 15_000, "connectionStateTtl" to 120_000)
            send(ProtocolMessage(Action.connected).apply {
                connectionId = this@Connection.id
                connectionDetails = Serialisation.gson.fromJson(Serialisation.gson.toJson(details), ConnectionDetails::class.java)
            })
        }

        override fun onWebsocketMessage(conn: WebSocket, message: String) = receive(ProtocolSerializer.fromJSON(message))

        override fun onWebsocketMessage(conn: WebSocket, blob: ByteBuffer) =
            receive(ProtocolSerializer.readMsgpack(ByteArray(blob.remaining()).also { blob.get(it) }))

        private fun receive(message: ProtocolMessage) {
            when (message.action) {
                Action.heartbeat -> send(ProtocolMessage(Action.heartbeat).apply { id = message.id })
                Action.attach -> synchronized(this@RealtimeStandIn) {
                    val channel = channels.getOrPut(message.channel) { Channel() }
                    channel.subscribers += this
                    send(ProtocolMessage(Action.attached, message.channel).apply {
                        channelSerial = (channel.history.lastOrNull()?.serial ?: 0L).toString()
                    })
                }
                Action.detach -> {
                    synchronized(this@RealtimeStandIn) { channels[message.channel]?.subscribers?.remove(this) }
                    send(ProtocolMessage(Action.detached, message.channel))
                }
                Action.message -> {
                    // No size limit is applied, even though the connected message announces a
                    // maxMessageSize of 65536, whereas Ably rejects a message larger than the
                    // announced limit.
                    message.messages.forEachIndexed { i, m -> store(message.channel, m, this, "$id:${message.msgSerial}:$i") }
                    send(ProtocolMessage(Action.ack).apply { msgSerial = message.msgSerial; count = message.messages.size })
                    message.messages.forEach { m -> ticks.execute { onPublish(message.channel, m) } }
                }
                Action.close -> { send(ProtocolMessage(Action.closed)); ws.close(1000) }
                else -> send(ProtocolMessage(Action.nack).apply { msgSerial = message.msgSerial; count = 1
                    error = ErrorInfo("Not supported by the stand-in: ${message.action}", 400, 40000) })
            }
        }

        override fun onWriteDemand(conn: WebSocket) {
            synchronized(out) {
                runCatching {
                    while (true) ws.outQueue.poll()?.let { out.write(it.array(), it.arrayOffset() + it.position(), it.remaining()) } ?: break
                    out.flush()
                }
            }
        }

        override fun onWebsocketClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            onWriteDemand(conn)
            runCatching { socket.close() }
        }

        override fun onWebsocketClosing(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
        override fun onWebsocketCloseInitiated(conn: WebSocket, code: Int, reason: String?) {}
        override fun onWebsocketError(conn: WebSocket, ex: Exception) {}
        override fun getLocalSocketAddress(conn: WebSocket) = socket.localSocketAddress as InetSocketAddress
        override fun getRemoteSocketAddress(conn: WebSocket) = socket.remoteSocketAddress as InetSocketAddress
    }
}
