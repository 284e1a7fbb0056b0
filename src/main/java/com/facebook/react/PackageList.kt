package com.facebook.react

import com.facebook.react.shell.MainReactPackage
import com.shopify.ping.PingPackage

/**
 * The package list that React Native's autolinking generates in an app build: React Native's own
 * MainReactPackage, then the app's packages.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage(), PingPackage())
}
