/*
 * Logs each phase of an OkHttp call as an "http.<stage>" event in the flow trace. Every event is
 * tagged with the call's identity hash, method and URL, so events from calls running at the same
 * time can be told apart. The optional transmission tracker is told when request headers start to
 * be written.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreFlowTrace
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * One listener instance can see many calls, so it keeps no state of its own per call.
 */
class CoreRequestTiming(
    private val trace: CoreFlowTrace,
    private val transmission: CoreRequestTransmission?,
) : EventListener() {
    override fun callStart(call: Call) = record(call, "call_start")

    override fun dnsStart(call: Call, domainName: String) =
        record(call, "dns_start", "host=$domainName")

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
        record(call, "dns_end", "host=$domainName addresses=$inetAddressList")

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        record(call, "connect_start", "address=$inetSocketAddress proxy=$proxy")

    override fun secureConnectStart(call: Call) = record(call, "tls_start")

    override fun secureConnectEnd(call: Call, handshake: Handshake?) =
        record(call, "tls_end", "version=${handshake?.tlsVersion} cipher=${handshake?.cipherSuite}")

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) = record(call, "connect_end", "address=$inetSocketAddress protocol=$protocol")

    /**
     * The full stack trace goes into the event, so a failed route attempt stays visible even when
     * a later route succeeds.
     */
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) = record(
        call,
        "connect_failed",
        "address=$inetSocketAddress protocol=$protocol error=${ioe.stackTraceToString()}",
    )

    override fun connectionAcquired(call: Call, connection: Connection) =
        record(
            call,
            "connection_acquired",
            "route=${connection.route()} protocol=${connection.protocol()}",
        )

    /**
     * Forwarding this event lets the transmission tracker learn that sending has begun even though
     * this listener is the one attached to the call.
     */
    override fun requestHeadersStart(call: Call) {
        transmission?.requestHeadersStart(call)
        record(call, "request_headers_start")
    }

    override fun requestHeadersEnd(call: Call, request: Request) =
        record(call, "request_headers_end")

    override fun requestBodyStart(call: Call) = record(call, "request_body_start")

    override fun requestBodyEnd(call: Call, byteCount: Long) =
        record(call, "request_body_end", "bytes=$byteCount")

    /**
     * This is the point where the client starts waiting for the server's reply, hence the stage
     * name "wait".
     */
    override fun responseHeadersStart(call: Call) = record(call, "response_headers_wait")

    override fun responseHeadersEnd(call: Call, response: Response) =
        record(call, "response_headers_end", "code=${response.code}")

    override fun responseBodyStart(call: Call) = record(call, "response_body_start")

    override fun responseBodyEnd(call: Call, byteCount: Long) =
        record(call, "response_body_end", "bytes=$byteCount")

    override fun callEnd(call: Call) = record(call, "call_end")

    /**
     * The full stack trace is logged, so the cause of the failure is kept in the trace.
     */
    override fun callFailed(call: Call, ioe: IOException) =
        record(call, "call_failed", "error=${ioe.stackTraceToString()}")

    /**
     * An empty detail leaves a trailing space at the end of the message.
     */
    private fun record(call: Call, stage: String, detail: String = "") {
        trace.event(
            "http.$stage",
            "call=${System.identityHashCode(call)} " +
                "method=${call.request().method} url=${call.request().url} $detail",
        )
    }
}
