/*
 * Socket factory that builds its own TLS context on the platform's default trust store and limits
 * every socket it returns to TLS 1.2. The constructor looks up the X509 trust manager once and
 * keeps it as a public property next to the wrapped factory. Each createSocket overload delegates
 * to that factory and then passes the socket through enableTls12.
 */
package com.evnetia.oynakazan.data.network

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Socket factory of a TLS SSLContext built with the platform's default trust manager; every
 * socket it creates has TLS 1.2 enabled (off by default before Lollipop).
 */
class TlsSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : SSLSocketFactory() {

    val systemDefaultTrustManager: X509TrustManager
    private val delegate: SSLSocketFactory

    init {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        // first throws if no X509TrustManager is returned, so construction fails instead of
        // yielding a factory without one.
        systemDefaultTrustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        // No key managers, so these sockets present no client certificate; null for SecureRandom
        // takes the default.
        sslContext.init(null, arrayOf<TrustManager>(systemDefaultTrustManager), null)
        delegate = sslContext.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(): Socket = enableTls12(delegate.createSocket())

    /**
     * Layers TLS over the already-connected socket s; autoClose decides whether closing the result
     * also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls12(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls12(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // The enabled list is replaced, not extended, so TLS 1.2 is the only protocol offered;
            // sockets that are not SSLSockets pass through unchanged.
            socket.enabledProtocols = arrayOf("TLSv1.2")
        }
        return socket
    }
}
