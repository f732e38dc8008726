/*
 * Uses an OkHttp EventListener to record whether a call has begun writing request headers; the
 * flag never resets once set.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.EventListener

class CoreRequestTransmission : EventListener() {
    private val started = AtomicBoolean(false)

    fun getTransmissionStarted(): Boolean {
        return started.get()
    }

    override fun requestHeadersStart(call: Call) {
        started.set(true)
    }
}
