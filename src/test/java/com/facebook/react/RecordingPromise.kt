/*
 * Captures how a native module settles a promise so a test can block on it. resolve and every
 * reject overload store the outcome and release a one-count latch, and await waits on that latch.
 * All reject overloads funnel into the four-argument one.
 */
package com.facebook.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A Promise as JavaScript holds it: records what it is resolved with, or the rejection's message. */
class RecordingPromise : Promise {
    /**
     * Only the first settle releases await; a later resolve or reject still overwrites value or
     * rejection, but countDown at zero does nothing.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var rejection: String? = null

    fun await(): RecordingPromise {
        // Throws IllegalStateException after 10 s; returning this lets callers chain .value or
        // .rejection.
        check(settled.await(10, TimeUnit.SECONDS)) { "promise never settled" }
        return this
    }

    /**
     * A rejection wins over a value, so resolve(true) then reject("E", null) prints "rejected: E".
     */
    override fun toString() = rejection?.let { "rejected: $it" } ?: "resolved: $value"

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        // Message first, then the throwable's message, then the code; if all are null, rejection
        // stays null and toString shows "resolved: null".
        rejection = message ?: throwable?.message ?: code
        settled.countDown()
    }

    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable?) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, null, throwable, userInfo)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, null, throwable, userInfo)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("As React Native marks it") override fun reject(message: String?) = reject(null, message, null, null)
}
