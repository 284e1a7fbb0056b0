/*
 * Drives the telemetry module through the same Bridge the app uses and checks what each call
 * resolves or rejects with, and which metrics the loopback collector receives. Most tests run
 * setup, emit metrics and then flush, or wait for the periodic export. One collector serves every
 * test and is queried by metric name, so each test uses names no other test sends.
 */
package com.shopify.reactnative.open_telemetry

import com.facebook.react.Bridge
import com.facebook.react.RecordingPromise
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.soloader.SoLoader
import com.shopify.reactnative.open_telemetry.opentelemetry.manager.OtlpManagerSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.OtlpCollector

/** The telemetry module as the app registers it, called as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class TelemetryTest {
    private lateinit var telemetry: ReactNativeOpenTelemetryModule

    @Before
    fun start() {
        // Touching the lazy collector starts it and sets the endpoint property before the module
        // is first used.
        collector.endpoint // started, and the setting made, before the module is first used
        SoLoader.setInTestMode()
        // A new Bridge gives a new module, but the client lives in OtlpManagerSingleton, so a
        // setup from an earlier test can still be in force.
        telemetry = Bridge(RuntimeEnvironment.getApplication()).module("ReactNativeOpenTelemetryModule")
    }

    /**
     * Returns the settled promise, or throws if the module does not settle it within 10 s.
     */
    private fun js(call: (Promise) -> Unit) = RecordingPromise().also(call).await()

    /**
     * The default interval of 60.0 keeps the periodic export out of the way, so the metrics in
     * these tests arrive in their forceFlush.
     */
    private fun setup(exportInterval: Double = 60.0) = js {
        telemetry.setup(JavaOnlyMap.of(
            "serviceName", "ping", "environment", "development", "exportInterval", exportInterval,
            "instrumentationName", "ping-tests", "defaultAttributes", JavaOnlyMap.of("app", "ping")
        ), it)
    }

    @Test
    fun setupResolvesTrueWithOrWithoutTheOptionalFields() {
        assertEquals(true, setup().value)
        val required = JavaOnlyMap.of("serviceName", "ping", "environment", "development", "exportInterval", 60.0)
        // Setup runs twice here, the second time with only the three required fields, and both
        // calls resolve true.
        assertEquals(true, js { telemetry.setup(required, it) }.value)
    }

    @Test
    fun periodicReaderExportsEveryInterval() {
        // No forceFlush follows, so "ticks" can reach the collector only through the periodic
        // export, within received's 10-second wait.
        setup(exportInterval = 1.0)
        js { telemetry.incrementCounter("ticks", null, it) }
        assertEquals(1L, collector.received("ticks").single().points.single().value)
    }

    @Test
    fun countersAndHistogramsArriveAtTheCollector() {
        setup()
        js { telemetry.incrementCounter("launches", JavaOnlyMap.of("cold", true), it) }
        js { telemetry.emitLongCounter("orders", 3.0, JavaOnlyMap.of("tags", listOf("a", "b")), it) }
        js { telemetry.emitDoubleCounter("revenue", 12.5, null, it) }
        js { telemetry.emitLongHistogram("items", 4.0, null, it) }
        js { telemetry.emitDoubleHistogram("latency", 0.25, JavaOnlyMap.of("screen", "home"), it) }
        assertEquals(true, js { telemetry.forceFlush(it) }.value)

        val app = "app" to "ping"
        fun arrived(name: String) = collector.received(name).single()
        // The default attribute app=ping is merged into each point's own attributes; the list
        // attribute arrives as an OTLP array.
        assertEquals(OtlpCollector.Point(1L, mapOf("cold" to true, app)), arrived("launches").points.single())
        assertEquals(OtlpCollector.Point(3L, mapOf("tags" to listOf("a", "b"), app)), arrived("orders").points.single())
        assertEquals(OtlpCollector.Point(12.5, mapOf(app)), arrived("revenue").points.single())
        // For histograms the point's value is the sum and count is 1 for one record; "items"
        // arrives as 4.0 because only the collector's exponential-histogram branch fills count and
        // its sum is a double.
        assertEquals(OtlpCollector.Point(4.0, mapOf(app), 1), arrived("items").points.single())
        assertEquals(OtlpCollector.Point(0.25, mapOf("screen" to "home", app), 1), arrived("latency").points.single())
        assertEquals("exponential histogram", arrived("latency").kind)
        for (name in listOf("launches", "orders", "revenue", "items", "latency")) {
            // Every sum and histogram is expected to use delta temporality; gauges are left out
            // because the collector gives them an empty temporality.
            assertEquals("AGGREGATION_TEMPORALITY_DELTA", arrived(name).temporality)
        }
        val resource = arrived("launches").resource
        assertEquals("ping", resource["service.name"])
        assertEquals("opentelemetry-shopify-kotlin", resource["telemetry.sdk.name"])
        assertEquals("1.0.0", resource["telemetry.sdk.version"])
        assertEquals("kotlin", resource["telemetry.sdk.language"])
    }

    @Test
    fun gaugeReportsItsLastValueOnceThenFreesTheName() {
        setup()
        js { telemetry.emitLongGauge("queue", 1.0, null, it) }
        js { telemetry.emitLongGauge("queue", 2.0, JavaOnlyMap.of("q", "main"), it) }
        // The second long gauge under "queue" replaces the first, but a double gauge under the
        // same active name is refused.
        assertEquals(
            "Invalid observable metric type, ensure that the metric type already active is the same as the metric type being updated",
            js { telemetry.emitDoubleGauge("queue", 2.5, null, it) }.rejection
        )
        js { telemetry.forceFlush(it) }
        // After the flush there is exactly one "queue" metric, holding only the last value 2 and
        // its attributes.
        val first = collector.received("queue").single()
        assertEquals("gauge", first.kind)
        assertEquals(OtlpCollector.Point(2L, mapOf("q" to "main", "app" to "ping")), first.points.single())

        // The flush freed the name, so a double gauge under "queue" is now accepted.
        js { telemetry.emitDoubleGauge("queue", 0.5, null, it) }
        js { telemetry.forceFlush(it) }
        // Waits for a second "queue" metric; the expected values are [[2], [0.5]].
        val values = collector.received("queue", 2).map { metric -> metric.points.map { it.value } }
        assertEquals(listOf(listOf<Number>(2L), listOf<Number>(0.5)), values)
    }

    @Test
    fun rejectsCallsTheRulesRefuse() {
        // Clears the shared client to return to the state before any setup.
        OtlpManagerSingleton.instance.otlpClient = null
        val beforeSetup = listOf<(Promise) -> Unit>(
            { telemetry.incrementCounter("early", null, it) },
            { telemetry.emitLongCounter("early", 1.0, null, it) },
            { telemetry.emitDoubleCounter("early", 1.0, null, it) },
            { telemetry.emitLongHistogram("early", 1.0, null, it) },
            { telemetry.emitDoubleHistogram("early", 1.0, null, it) },
            { telemetry.emitLongGauge("early", 1.0, null, it) },
            { telemetry.emitDoubleGauge("early", 1.0, null, it) },
            { telemetry.forceFlush(it) }
        )
        for (call in beforeSetup) {
            // Every metric call, and forceFlush too, is expected to reject with the same message
            // before setup.
            assertEquals("Invalid client state: ensure to setup the OtlpManager", js(call).rejection)
        }

        val noServiceName = JavaOnlyMap.of("environment", "production", "exportInterval", 60.0)
        // An exportInterval of 0.0 is refused the same way as a missing serviceName.
        val noInterval = JavaOnlyMap.of("serviceName", "ping", "environment", "production", "exportInterval", 0.0)
        for (config in listOf(noServiceName, noInterval)) {
            assertEquals("Invalid client config was provided", js { telemetry.setup(config, it) }.rejection)
        }
        val intervalAbsent = JavaOnlyMap.of("serviceName", "ping", "environment", "production")
        // A missing exportInterval must also reject, but only a non-null message is checked.
        assertNotNull(js { telemetry.setup(intervalAbsent, it) }.rejection)

        setup()
        val fractions = listOf<(Promise) -> Unit>(
            { telemetry.emitLongCounter("whole", 2.5, null, it) },
            { telemetry.emitLongHistogram("whole", 2.5, null, it) },
            { telemetry.emitLongGauge("whole", 2.5, null, it) }
        )
        for (call in fractions) {
            // Long kinds refuse 2.5, while a whole value such as 3.0 is accepted, as in the
            // counter test.
            assertEquals("Invalid value was provided for metric type", js(call).rejection)
        }
    }

    companion object {
        /** One collector for the run; the Development endpoint is read once, when first used. */
        val collector by lazy {
            OtlpCollector().also { System.setProperty("otlp.development.endpoint", it.endpoint) }
        }
    }
}
