/*
 * Records metrics through an OpenTelemetry SDK meter whose periodic reader exports them over
 * OTLP/HTTP. The constructor builds the resource, reader, views and meter once. Each emit call
 * then merges its attribute map over the client's default attributes and records on an instrument
 * looked up by name. Counters and histograms record at once. Gauges are held in a name-keyed map
 * and reported by an SDK callback at the next collection, which then unregisters them. Gauge emits
 * and gauge callbacks share that map under the client's lock.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.metrics.Aggregation
import io.opentelemetry.sdk.metrics.InstrumentSelector
import io.opentelemetry.sdk.metrics.InstrumentType
import io.opentelemetry.sdk.metrics.InstrumentValueType
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder
import io.opentelemetry.sdk.metrics.View
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.metrics.internal.descriptor.Advice
import io.opentelemetry.sdk.metrics.internal.descriptor.InstrumentDescriptor
import io.opentelemetry.sdk.resources.Resource

import java.util.concurrent.TimeUnit

/**
 * exportInterval is read as seconds, and environment supplies the OTLP endpoint that all metrics
 * go to.
 */
class OtlpClient(
    serviceName: String,
    environment: OtlpEnvironmentType,
    exportInterval: Long,
    instrumentationName: String = "",
    defaultAttributes: Map<String, Any> = mapOf()
) {
    /**
     * Attributes added to all metrics
     */
    internal val defaultAttributes = defaultAttributes
    /**
     * Keyed by gauge name. An entry exists only between the first emit and the next collection,
     * whose callback removes it. Emits run on IO threads and callbacks on the reader's thread, so
     * both hold this client's lock while they use the map.
     */
    private var activeObservableMetrics: MutableMap<String, ActiveObservableMetrics> = mutableMapOf()
    internal val otlpSdkMeterProviderBuilder: SdkMeterProviderBuilder
    internal val otlpSdk: OpenTelemetrySdk
    internal var meter: Meter
    init {
        val attributes: Attributes = Attributes.of(
            AttributeKey.stringKey("service.name"),
            serviceName,
            AttributeKey.stringKey("telemetry.sdk.name"),
            SDK_NAME,
            AttributeKey.stringKey("telemetry.sdk.version"),
            SDK_VERSION,
            AttributeKey.stringKey("telemetry.sdk.language"),
            SDK_LANGUAGE
        )
        // merge lets these service and telemetry.sdk values replace the default resource's values
        // for the same keys.
        val resource: Resource = Resource.getDefault().merge(Resource.create(attributes))
        // Delta-preferred temporality makes counters and histograms export the change since the
        // previous export rather than running totals. Histograms get base-2 exponential buckets,
        // so no boundaries need configuring.
        otlpSdkMeterProviderBuilder = SdkMeterProvider.builder()
        .registerMetricReader(
            PeriodicMetricReader.builder(
                OtlpHttpMetricExporter.builder()
                    .setAggregationTemporalitySelector(AggregationTemporalitySelector.deltaPreferred())
                    .setEndpoint(environment.endpoint)
                    .build()
            )
            .setInterval(exportInterval, TimeUnit.SECONDS)
            .build()
        )
        .registerView(
            InstrumentSelector.builder().setType(InstrumentType.HISTOGRAM).build(),
            View.builder().setAggregation(Aggregation.base2ExponentialBucketHistogram()).build()
        )
        .registerView(
            InstrumentSelector.builder().setType(InstrumentType.OBSERVABLE_GAUGE).build(),
            View.builder().build()
        )
        .setResource(resource)

        otlpSdk = OpenTelemetrySdk.builder()
            .setMeterProvider(otlpSdkMeterProviderBuilder.build())
            .build()

        // Every emit method builds its instruments from this one meter, so all of them share its
        // instrumentation scope.
        meter = otlpSdk.getMeter(instrumentationName)
    }

    companion object {
        const val SDK_NAME = "opentelemetry-shopify-kotlin"
        const val SDK_VERSION = "1.0.0"
        const val SDK_LANGUAGE = "kotlin"
    }

    /**
     * The Int value is widened to Long, and the counter is fetched from the meter by name on every
     * call.
     */
    fun emitLongCounterMetric(name: String, value: Int, attributes: Map<String, Any>) {
        val otelAttributes = attributes.toAttributes()

        meter
            .counterBuilder(name)
            .build()
            .add(value.toLong(), otelAttributes)
    }

    /**
     * Same flow as emitLongCounterMetric, but ofDoubles makes the counter accept fractional
     * increments.
     */
    fun emitDoubleCounterMetric(name: String, value: Double, attributes: Map<String, Any>) {
        val otelAttributes = attributes.toAttributes()

        meter
            .counterBuilder(name)
            .ofDoubles()
            .build()
            .add(value, otelAttributes)
    }

    /**
     * ofLongs switches the histogram builder to long values, so the Int is widened before
     * recording.
     */
    fun emitLongHistogram(name: String, value: Int, attributes: Map<String, Any>) {
        val otelAttributes = attributes.toAttributes()

        meter
            .histogramBuilder(name)
            .ofLongs()
            .build()
            .record(value.toLong(), otelAttributes)
    }

    /**
     * Without ofLongs the histogram builder records doubles.
     */
    fun emitDoubleHistogram(name: String, value: Double, attributes: Map<String, Any>) {
        val otelAttributes = attributes.toAttributes()

        meter
            .histogramBuilder(name)
            .build()
            .record(value, otelAttributes)
    }

    /**
     * Registers at most one pending callback gauge per name. For example, emit("x", 3) then
     * emit("x", 5) before a collection exports 5 once, with the second call's attributes. The next
     * emit after that collection registers a new gauge.
     */
    @Synchronized
    fun emitLongGauge(name: String, value: Int, attributes: Map<String, Any>) {
        val otelAttributes = attributes.toAttributes()
        val existingMetricsData = activeObservableMetrics[name]

        // Entries from either gauge method share this map. A pending double gauge under the same
        // name therefore has valueType DOUBLE, and this call throws.
        if (existingMetricsData != null) {
            if (existingMetricsData.instrumentationDescriptor.type != InstrumentType.OBSERVABLE_GAUGE ||
                existingMetricsData.instrumentationDescriptor.valueType != InstrumentValueType.LONG
            ) {
                throw OtlpError.InvalidObservableMetricType
            }

            // Overwriting in place keeps the existing subscription, so the callback picks up these
            // values at collection.
            activeObservableMetrics[name]?.lastKnownValue = value
            activeObservableMetrics[name]?.attributes = otelAttributes
        } else {
            // The descriptor is used only by the type check above; the SDK builds its own from
            // gaugeBuilder.
            val instrumentationDescriptor: InstrumentDescriptor = InstrumentDescriptor.create(
                name,
                "",
                "",
                InstrumentType.OBSERVABLE_GAUGE,
                InstrumentValueType.LONG,
                Advice.empty()
            )
            // The reader runs this callback on its own thread at each collection, so it takes the
            // same lock as the emit methods.
            val subscription = meter
                .gaugeBuilder(name)
                .ofLongs()
                .buildWithCallback { measurement ->
                    synchronized(this@OtlpClient) {
                        // emitLongGauge always stores an Int, so the cast succeeds. Once the entry
                        // has been removed, both reads are null and nothing is recorded.
                        val lastKnownValue = activeObservableMetrics[name]?.lastKnownValue as? Int
                        val attributes = activeObservableMetrics[name]?.attributes

                        // Report the latest value once, then unregister the gauge
                        if (lastKnownValue != null && attributes != null) {
                            measurement.record(lastKnownValue.toLong(), attributes)

                            // Closing stops later collections from calling back. Removing the
                            // entry lets the next emit create a fresh registration.
                            activeObservableMetrics[name]?.subscription?.close()
                            activeObservableMetrics.remove(name)
                        }
                    }
                }

            // The entry is stored while the lock is still held, so a callback that fires right
            // after registration waits here and then finds it.
            activeObservableMetrics[name] = ActiveObservableMetrics(
                instrumentationDescriptor,
                value,
                otelAttributes,
                subscription
            )
        }
    }

    /**
     * Mirrors emitLongGauge for double values. A pending long gauge with the same name makes this
     * throw.
     */
    @Synchronized
    fun emitDoubleGauge(name: String, value: Double, attributes: Map<String, Any>) {
        val otelAttributes = attributes.toAttributes()
        val existingMetricsData = activeObservableMetrics[name]

        if (existingMetricsData != null) {
            if (existingMetricsData.instrumentationDescriptor.type != InstrumentType.OBSERVABLE_GAUGE ||
                existingMetricsData.instrumentationDescriptor.valueType != InstrumentValueType.DOUBLE
            ) {
                throw OtlpError.InvalidObservableMetricType
            }

            activeObservableMetrics[name]?.lastKnownValue = value
            activeObservableMetrics[name]?.attributes = otelAttributes
        } else {
            val instrumentationDescriptor: InstrumentDescriptor = InstrumentDescriptor.create(
                name,
                "",
                "",
                InstrumentType.OBSERVABLE_GAUGE,
                InstrumentValueType.DOUBLE,
                Advice.empty()
            )
            val subscription = meter
                .gaugeBuilder(name)
                .buildWithCallback { measurement ->
                    synchronized(this@OtlpClient) {
                        // The stored value is always a Double here, so the cast fails only when
                        // the entry is gone.
                        val lastKnownValue = activeObservableMetrics[name]?.lastKnownValue as? Double
                        val attributes = activeObservableMetrics[name]?.attributes

                        // Report the latest value once, then unregister the gauge
                        if (lastKnownValue != null && attributes != null) {
                            // The value and attributes are recorded as one data point, and then
                            // the registration is dropped.
                            measurement.record(lastKnownValue, attributes)

                            activeObservableMetrics[name]?.subscription?.close()
                            activeObservableMetrics.remove(name)
                        }
                    }
                }

            activeObservableMetrics[name] = ActiveObservableMetrics(
                instrumentationDescriptor,
                value,
                otelAttributes,
                subscription
            )
        }
    }

    /**
     * Collects and exports all pending measurements now instead of waiting for the interval. The
     * SDK's result code is not awaited, so the export may still be running when this returns.
     */
    fun forceFlush() {
        otlpSdk.sdkMeterProvider.forceFlush()
    }

    @Suppress("UNCHECKED_CAST", "CyclomaticComplexMethod")
    private fun Map<String, Any>.toAttributes(): Attributes {
        val attributes = Attributes.builder()

        (this@OtlpClient.defaultAttributes + this).forEach { (key, value) ->
            when (value) {
                is String -> attributes.put(AttributeKey.stringKey(key), value)
                is Boolean -> attributes.put(AttributeKey.booleanKey(key), value)
                is Double -> attributes.put(AttributeKey.doubleKey(key), value)
                is Long -> attributes.put(AttributeKey.longKey(key), value)
                is List<*> -> {
                    // Branches are tried in order. An empty list matches the first all check and
                    // becomes an empty string array. A mixed list like [1L, "a"] matches none and
                    // is dropped.
                    when {
                        value.all { it is String } -> {
                            attributes.put(AttributeKey.stringArrayKey(key), value as List<String>)
                        }
                        value.all { it is Boolean } -> {
                            attributes.put(AttributeKey.booleanArrayKey(key), value as List<Boolean>)
                        }
                        value.all { it is Double } -> {
                            attributes.put(AttributeKey.doubleArrayKey(key), value as List<Double>)
                        }
                        value.all { it is Long } -> {
                            attributes.put(AttributeKey.longArrayKey(key), value as List<Long>)
                        }
                        else -> { /* Ignored */
                        }
                    }
                }
            }
        }

        // build produces an immutable set used for one recording.
        return attributes.build()
    }
}
