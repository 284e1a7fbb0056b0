/*
 * Process-wide OtlpManager, created on first access to instance; lazy synchronizes that creation.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.manager

object OtlpManagerSingleton {
    val instance: OtlpManager by lazy { OtlpManager() }
}
