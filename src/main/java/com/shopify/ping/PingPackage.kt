package com.shopify.ping

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.shopify.reactnative.flash_list.CellContainerManager
import com.shopify.reactnative.open_telemetry.ReactNativeOpenTelemetryModule

/**
 * The app's own native parts, as JavaScript reaches them: the telemetry module and the
 * CellContainer view manager.
 */
class PingPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(ReactNativeOpenTelemetryModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(CellContainerManager())
}
