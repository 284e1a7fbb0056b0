/*
 * Settings OtlpManager.setup copies into a new OtlpClient; instrumentationName and
 * defaultAttributes are optional.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

class OtlpClientConfig(
    val serviceName: String,
    val environment: OtlpEnvironmentType,
    val exportInterval: Long,
    val instrumentationName: String? = "",
    val defaultAttributes: Map<String, Any> = emptyMap()
)
