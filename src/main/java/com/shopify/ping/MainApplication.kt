/*
 * Builds the React Native host for this app and starts crash reporting at launch. The host loads
 * the autolinked package list and runs the JS bundle whose entry module is index, with developer
 * support off, the old architecture and Hermes; reactHost wraps that same host. onCreate starts
 * Bugsnag first, then the base Application setup, then SoLoader.
 */
package com.shopify.ping

import android.app.Application
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.shopify.reactnative.app_context_info.AppContext

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
      PackageList(this).packages

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = false

    override val isNewArchEnabled: Boolean = false

    override val isHermesEnabled: Boolean = true
  }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    val config = Configuration.load(this).apply {
      // Report the build identifier as the app version.
      appVersion = AppContext(this@MainApplication).buildIdentifier
      persistUser = true
    }

    // Started before super.onCreate and SoLoader.init so that failures in those later steps can be
    // reported.
    Bugsnag.start(this, config)
    super.onCreate()
    SoLoader.init(this, false)
  }
}
