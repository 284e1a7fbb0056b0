/*
 * Checks under Robolectric that MainApplication starts crash reporting, reads its installed
 * package facts and registers its native parts with React Native. Each test first puts SoLoader in
 * test mode and then asks for the application, which LazyApplication creates only at that point.
 * The last test goes through Bridge to create the modules and a view as the runtime would.
 */
package com.shopify.ping

import com.bugsnag.android.Bugsnag
import com.facebook.react.Bridge
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.shopify.reactnative.app_context_info.AppContext
import com.shopify.reactnative.flash_list.CellContainerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MainApplicationTest {
    private lateinit var app: MainApplication

    @Before
    fun start() {
        SoLoader.setInTestMode()
        // The cast fails unless the application Robolectric creates is MainApplication.
        app = RuntimeEnvironment.getApplication() as MainApplication
    }

    @Test
    fun startsCrashReportingWithTheBuildIdentifierAsAppVersion() {
        var version: String? = null
        // Returning false makes Bugsnag drop the probe event, so it is only inspected, never sent;
        // the version is captured inside the callback.
        Bugsnag.notify(RuntimeException("probe")) { event ->
            version = event.app.version
            false
        }
        // The same string the next test expects as AppContext's buildIdentifier.
        assertEquals("8.26.2-release.7342074", version)
    }

    @Test
    fun appContextReadsTheInstalledPackage() {
        val facts = AppContext(app)
        assertEquals("7342074", facts.buildNumber)
        assertEquals("8.26.2", facts.appVersion)
        assertEquals("com.shopify.ping", facts.packageName)
        assertEquals("8.26.2-release.7342074", facts.buildIdentifier)
    }

    @Test
    fun hostRegistersTheTelemetryModuleAndTheCellContainer() {
        val bridge = Bridge(app)
        assertFalse(bridge.host.useDeveloperSupport)
        assertTrue(bridge.packages.first() is MainReactPackage)
        // MainReactPackage is a TurboReactPackage, so Bridge creates none of its modules and only
        // the telemetry module is listed.
        assertEquals(listOf("ReactNativeOpenTelemetryModule"), bridge.modules.map { it.name })

        val cell = bridge.createView<CellContainerImpl>("CellContainer", JavaOnlyMap.of("index", 7.0))
        // The prop arrives as the double 7.0 and the manager's setter gives the view the Int 7.
        assertEquals(7, cell.getIndex())
    }
}
