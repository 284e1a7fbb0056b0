/*
 * Fixed error values that the manager throws, each a singleton carrying a preset message.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.error

/**
 * The text lives in errorMessage; Throwable's own message stays null because none is passed to its
 * constructor.
 */
sealed class OtlpError(val errorMessage: String): Throwable() {
    object InvalidClientConfig: OtlpError("Invalid client config was provided")
    object InvalidClientState: OtlpError("Invalid client state: ensure to setup the OtlpManager")
    object InvalidObservableMetricType : OtlpError("Invalid observable metric type, ensure that the metric type already active is the same as the metric type being updated")
    object InvalidValueType: OtlpError("Invalid value was provided for metric type")
}
