// The project's one example: starts the app under Robolectric (Android here) and does the React
// Native bridge's part, calling the app's native parts as JavaScript would. It prints what happens
// and asserts nothing; the README's test command does not run it.
package com.shopify.ping

import com.facebook.react.Bridge
import com.facebook.react.RecordingPromise
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.soloader.SoLoader
import com.shopify.reactnative.app_context_info.AppContext
import com.shopify.reactnative.flash_list.CellContainerImpl
import com.shopify.reactnative.open_telemetry.ReactNativeOpenTelemetryModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.OtlpCollector

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartApp {
    /**
     * Everything runs inside use, so the collector's server stops when the run ends or throws; the
     * endpoint property is set before the bridge below creates the telemetry module.
     */
    @Test
    fun start() = OtlpCollector().use { collector ->
        System.setProperty("otlp.development.endpoint", collector.endpoint)
        SoLoader.setInTestMode()
        // With LazyApplication ON, Robolectric creates the application only on this call, so it
        // starts after the endpoint property and SoLoader's test mode are in place.
        val app = RuntimeEnvironment.getApplication()
        println("build identifier: ${AppContext(app).buildIdentifier}")

        val bridge = Bridge(app)
        println("packages: ${bridge.packages.map { it.javaClass.simpleName }}")
        println("native modules: ${bridge.modules.map { it.name }}")
        println("view managers: ${bridge.viewManagers.map { it.name }}")

        val telemetry = bridge.module<ReactNativeOpenTelemetryModule>("ReactNativeOpenTelemetryModule")
        // Each call gets a fresh RecordingPromise, waits up to 10 s for it to settle and prints
        // "resolved: …" or "rejected: …", so the calls run strictly one after another.
        fun js(call: String, block: (Promise) -> Unit) =
            println("$call -> ${RecordingPromise().also(block).await()}")
        js("setup(development)") {
            telemetry.setup(JavaOnlyMap.of(
                "serviceName", "ping", "environment", "development", "exportInterval", 30.0,
                "defaultAttributes", JavaOnlyMap.of("app", "ping")
            ), it)
        }
        js("incrementCounter(app_opened)") { telemetry.incrementCounter("app_opened", JavaOnlyMap.of("cold", true), it) }
        js("emitDoubleHistogram(screen_load_ms, 182.5)") {
            telemetry.emitDoubleHistogram("screen_load_ms", 182.5, JavaOnlyMap.of("screen", "home"), it)
        }
        js("emitLongGauge(cart_items, 3)") { telemetry.emitLongGauge("cart_items", 3.0, null, it) }
        // TelemetryTest expects a long counter given 2.5 to reject, so this line prints a
        // rejection and "orders" is not waited for below.
        js("emitLongCounter(orders, 2.5)") { telemetry.emitLongCounter("orders", 2.5, null, it) }
        // Sends the recorded metrics now rather than at the periodic export.
        js("forceFlush") { telemetry.forceFlush(it) }
        // Each received waits up to 10 s for one metric of that name; the results are dropped
        // because the collector prints what arrives.
        listOf("app_opened", "screen_load_ms", "cart_items").forEach { collector.received(it) }

        // The index goes in as 4.0, a double like every JavaScript number, and the manager hands
        // the view an Int (MainApplicationTest expects 7 from 7.0), so this prints 4.
        val cell = bridge.createView<CellContainerImpl>("CellContainer", JavaOnlyMap.of("index", 4.0))
        println("CellContainer index: ${cell.getIndex()}")
    }
}
