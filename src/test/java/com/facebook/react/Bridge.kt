package com.facebook.react

import android.app.Application
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

/**
 * Does the part of React Native's bridge that cannot run here (its runtime is native code): takes
 * the packages that the app's React Native host lists and creates their native modules and view
 * managers, as the bridge does. TurboReactPackages such as MainReactPackage create theirs lazily
 * through native code, so they are listed but not created.
 */
class Bridge(private val app: Application) {
    val host: ReactNativeHost = (app as ReactApplication).reactNativeHost
    val packages: List<ReactPackage> = host.packages
    val context = ReactApplicationContext(app)
    private val created = packages.filter { it !is TurboReactPackage }
    val modules: List<NativeModule> = created.flatMap { it.createNativeModules(context) }
    val viewManagers: List<ViewManager<*, *>> = created.flatMap { it.createViewManagers(context) }

    inline fun <reified T> module(name: String): T = modules.single { it.name == name } as T

    fun viewManager(name: String): ViewManager<*, *> = viewManagers.single { it.name == name }

    /** Creates a view through the manager JavaScript names, then sets its props, as the UI manager does. */
    @Suppress("UNCHECKED_CAST")
    fun <V : View> createView(name: String, props: JavaOnlyMap): V {
        val manager = viewManager(name) as ViewManager<V, *>
        val view = manager.createView(1, ThemedReactContext(context, app), null, null, null)
        manager.updateProperties(view, ReactStylesDiffMap(props))
        return view
    }
}
