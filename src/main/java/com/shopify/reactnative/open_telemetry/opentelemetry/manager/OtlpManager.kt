/*
 * Forwards metric and flush calls to one OtlpClient that setup creates, so setup must run before
 * any other call. That client is the only shared state. Each emit method turns null attributes
 * into an empty map. Every method except setup throws OtlpError.InvalidClientState while no client
 * exists.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.manager

import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClient
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClientConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError

class OtlpManager: OtlpManagerApi {

    /**
     * Null until setup runs; internal so code in the same module can read or replace it.
     */
    internal var otlpClient: OtlpClient? = null

    override suspend fun setup(config: OtlpClientConfig): String {
        // Each call builds a fresh client and drops the old one; a null instrumentationName
        // becomes an empty string.
        otlpClient = OtlpClient(
            serviceName = config.serviceName,
            environment = config.environment,
            exportInterval = config.exportInterval,
            instrumentationName = config.instrumentationName ?: "",
            defaultAttributes = config.defaultAttributes,
        )
        return ""
    }

    override suspend fun emitLongCounter(name: String, value: Int, attributes: Map<String, Any>?) {
        // With no client the safe call gives null, so the elvis throws; null attributes become
        // emptyMap().
        otlpClient?.emitLongCounterMetric(name, value, attributes ?: emptyMap()) ?: throw OtlpError.InvalidClientState
    }

    override suspend fun emitDoubleCounter(name: String, value: Double, attributes: Map<String, Any>?) {
        otlpClient?.emitDoubleCounterMetric(name, value, attributes ?: emptyMap()) ?: throw OtlpError.InvalidClientState
    }

    override suspend fun emitLongHistogram(name: String, value: Int, attributes: Map<String, Any>?) {
        otlpClient?.emitLongHistogram(name, value, attributes ?: emptyMap()) ?: throw OtlpError.InvalidClientState
    }

    override suspend fun emitDoubleHistogram(name: String, value: Double, attributes: Map<String, Any>?) {
        otlpClient?.emitDoubleHistogram(name, value, attributes ?: emptyMap()) ?: throw OtlpError.InvalidClientState
    }

    override suspend fun emitLongGauge(name: String, value: Int, attributes: Map<String, Any>?) {
        otlpClient?.emitLongGauge(name, value, attributes ?: emptyMap()) ?: throw OtlpError.InvalidClientState
    }

    override suspend fun emitDoubleGauge(name: String, value: Double, attributes: Map<String, Any>?) {
        otlpClient?.emitDoubleGauge(name, value, attributes ?: emptyMap()) ?: throw OtlpError.InvalidClientState
    }

    override suspend fun forceFlush() {
        otlpClient?.forceFlush() ?: throw OtlpError.InvalidClientState
    }

}
