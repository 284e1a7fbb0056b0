/*
 * Holds one pending gauge: its descriptor for type checks, the last emitted value and attributes,
 * and its callback registration.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.sdk.metrics.internal.descriptor.InstrumentDescriptor

internal data class ActiveObservableMetrics(
    val instrumentationDescriptor: InstrumentDescriptor,
    var lastKnownValue: Any,
    var attributes: Attributes,
    val subscription: AutoCloseable
)
