/*
 * Exposes OpenTelemetry metric emission to JavaScript as a React Native bridge module. Each bridge
 * method hands its work to wrapApiCall, which runs it on an IO coroutine and settles the
 * JavaScript promise with the result or a rejection. setup turns the JavaScript config map into an
 * OtlpClientConfig with toConfig and passes it to the shared manager. The counter, histogram,
 * gauge and flush methods forward to that same manager, and attribute maps are converted with
 * toAttributes.
 */
package com.shopify.reactnative.open_telemetry

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClientConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpEnvironmentType
import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError
import com.shopify.reactnative.open_telemetry.opentelemetry.manager.OtlpManagerApi
import com.shopify.reactnative.open_telemetry.opentelemetry.manager.OtlpManagerSingleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.floor

class ReactNativeOpenTelemetryModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * The singleton is looked up on the first bridge call that uses the manager, not when the module
   * is constructed.
   */
  private val otlpManager: OtlpManagerApi by lazy {
      OtlpManagerSingleton.instance
  }

  /**
   * Every bridge call is launched on this scope, so the bridge thread returns at once and the
   * result arrives later through the promise. Calls run concurrently and can complete in any
   * order.
   */
  private val scope = CoroutineScope(Dispatchers.IO)

  private fun ReadableMap.toConfig(): OtlpClientConfig {
      // A missing serviceName or environment, or an exportInterval that is not above zero, throws
      // InvalidClientConfig. wrapApiCall turns that into a promise rejection.
      val serviceName = this.getString("serviceName") ?: throw OtlpError.InvalidClientConfig
      val environment = this.getString("environment") ?: throw OtlpError.InvalidClientConfig
      val exportInterval = if (this.getInt("exportInterval") > 0) this.getInt("exportInterval") else throw OtlpError.InvalidClientConfig
      // Any environment other than exactly "staging" or "production" falls back to Development,
      // for example "prod" or "Staging".
      val environmentType = when (environment) {
          "staging" -> OtlpEnvironmentType.Staging
          "production" -> OtlpEnvironmentType.Production
          else -> OtlpEnvironmentType.Development
      }
      val instrumentationName = this.getString("instrumentationName")
      // A missing defaultAttributes map becomes an empty map instead of null.
      val defaultAttributes = this.getMap("defaultAttributes")?.toAttributes().orEmpty()

      return OtlpClientConfig(
          serviceName = serviceName,
          environment = environmentType,
          exportInterval = exportInterval.toLong(),
          instrumentationName = instrumentationName,
          defaultAttributes = defaultAttributes
      )
  }

  private fun ReadableMap.toAttributes(): Map<String, Any> {
      // The entries are copied into an immutable Kotlin map, and the values keep whatever types
      // toHashMap produced.
      return this.toHashMap().map { it.key to it.value }.toMap()
  }

  override fun getName() = "ReactNativeOpenTelemetryModule"

  @ReactMethod
  fun setup(config: ReadableMap, promise: Promise) {
      wrapApiCall(promise) {
          val otelConfig = config.toConfig()
          // Resolves true when the manager's setup returns a non-null result and false otherwise.
          // A config error rejects the promise instead.
          promise.resolve(otlpManager.setup(otelConfig) != null)
      }
  }

  @ReactMethod
  fun incrementCounter(name: String, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          // A counter increment always adds exactly 1.
          otlpManager.emitLongCounter(name, 1, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun emitLongCounter(name: String, value: Double, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          // JavaScript numbers arrive as Double, so whole values are accepted and fractional ones
          // rejected. For example, 4.0 passes and becomes 4, while 4.5 fails because floor gives
          // 4.0.
          if (floor(value) != value) {
              throw OtlpError.InvalidValueType
          }
          val longValue = value.toInt()
          otlpManager.emitLongCounter(name, longValue, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun emitDoubleCounter(name: String, value: Double, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          otlpManager.emitDoubleCounter(name, value, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun emitLongHistogram(name: String, value: Double, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          if (floor(value) != value) {
              throw OtlpError.InvalidValueType
          }
          val longValue = value.toInt()
          otlpManager.emitLongHistogram(name, longValue, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun emitDoubleHistogram(name: String, value: Double, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          otlpManager.emitDoubleHistogram(name, value, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun emitLongGauge(name: String, value: Double, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          if (floor(value) != value) {
              throw OtlpError.InvalidValueType
          }
          val longValue = value.toInt()
          otlpManager.emitLongGauge(name, longValue, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun emitDoubleGauge(name: String, value: Double, attributes: ReadableMap? = null, promise: Promise) {
      wrapApiCall(promise) {
          otlpManager.emitDoubleGauge(name, value, attributes?.toAttributes().orEmpty())
          promise.resolve(true)
      }
  }

  @ReactMethod
  fun forceFlush(promise: Promise) {
      wrapApiCall(promise) {
          otlpManager.forceFlush()
          promise.resolve(true)
      }
  }

  // Runs the call on the IO scope and rejects the promise on OtlpError or any other exception
  private fun wrapApiCall(promise: Promise, function: suspend () -> Unit) {
      scope.launch {
          try {
              function()
          } catch (error: OtlpError) {
              promise.reject(null, error.errorMessage, error)
          } catch (error: Exception) {
              promise.reject(error)
          }
      }
  }
}
