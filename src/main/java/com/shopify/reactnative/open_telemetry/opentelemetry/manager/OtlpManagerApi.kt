/*
 * Contract for the metrics manager: call setup once, then emit counters, histograms and gauges
 * with Int or Double values, and flush.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.manager

import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClientConfig

interface OtlpManagerApi {
    suspend fun setup(config: OtlpClientConfig) : String
    /**
     * Attributes default to an empty map; an explicit null is still allowed and left to
     * implementations to handle.
     */
    suspend fun emitLongCounter(name: String, value: Int, attributes: Map<String, Any>? = emptyMap())
    suspend fun emitDoubleCounter(name: String, value: Double, attributes: Map<String, Any>? = emptyMap())
    suspend fun emitLongHistogram(name: String, value: Int, attributes: Map<String, Any>? = emptyMap())
    suspend fun emitDoubleHistogram(name: String, value: Double, attributes: Map<String, Any>? = emptyMap())
    suspend fun emitLongGauge(name: String, value: Int, attributes: Map<String, Any>? = emptyMap())
    suspend fun emitDoubleGauge(name: String, value: Double, attributes: Map<String, Any>? = emptyMap())
    suspend fun forceFlush()
}
