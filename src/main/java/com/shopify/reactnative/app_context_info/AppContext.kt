/*
 * Gathers app and device identity strings: build values come from fixed literals with blank
 * fallbacks, version data from the package's PackageInfo, and device data from android.os.Build.
 */
package com.shopify.reactnative.app_context_info

import android.content.Context
import android.os.Build

class AppContext(private val context: Context) {
  private val PLATFORM_CONST = "Android"

  val platform: String
    get() = PLATFORM_CONST

  val buildFlavour: String
    get() = "release".ifBlank { "development" }

  /**
   * Returns the literal; only if it were blank would it fall back to version name, then
   * development, then version code, for example 1.0-development.5.
   */
  val buildIdentifier: String
    get() = "8.26.2-release.7342074".ifBlank {
      "$appVersion-development.$buildNumber"
    }

  val buildNumber: String
    get() = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
  val appVersion: String
    get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName
  val crossPlatformId: String
    get() = "".ifBlank { "app.development" }
  val packageName: String
    get() = context.packageName

  val deviceManufacturer: String
    get() = Build.MANUFACTURER
  val deviceModel: String
    get() = Build.MODEL
  val OSVersion: String
    get() = Build.VERSION.RELEASE
  val snapshotSdkToken: String
    get() = ""
}
