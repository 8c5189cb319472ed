/*
 * Robolectric starts MainApplication and MainActivity, then checks that the activity is not
 * finishing and that the React instance manager holds the app's native packages in a fixed order.
 * Each package's module names are printed as a record of what the app registers.
 */
package com.dranero.soundtrack.player

import com.dranero.reactnative.rnmixpanelinstance.RNMixpanelInstancePackage
import com.dranero.reactnative.rnnowplaying.RNNowPlayingPackage
import com.dranero.reactnative.rntyson.RNTysonPackage
import com.dranero.reactnative.sybaudioinfo.SYBAudioInfoPackage
import com.dranero.reactnative.sybssoview.SYBSsoViewPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import com.shopify.reactnativeperformance.ReactNativePerformancePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1, and the app's launcher here (README): Robolectric starts MainApplication, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsTheAppAndLaunchesMainActivity() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val packages = app.reactNativeHost.reactInstanceManager.packages
        val context = ReactApplicationContext(app)
        println("${app.javaClass.simpleName} started, ${activity.javaClass.simpleName} is ${if (activity.isFinishing) "finishing" else "up"}")
        for (p in packages) {
            // A TurboReactPackage lists its modules from module info without creating them; other
            // packages are asked to create their native modules against a fresh context.
            val modules = (p as? TurboReactPackage)?.reactModuleInfoProvider?.reactModuleInfos?.keys
                ?: p.createNativeModules(context).map { it.name }
            println("  ${p.javaClass.name}: ${modules.sorted().joinToString()}")
        }
        assertTrue(!activity.isFinishing)
        // Packages whose class names contain .react.CoreModules or DebugCore are dropped before
        // comparing, so the list covers the remaining packages, order included.
        assertEquals(
            listOf(MainReactPackage::class.java, ReactNativePerformancePackage::class.java, RNTysonPackage::class.java,
                RNMixpanelInstancePackage::class.java, RNNowPlayingPackage::class.java, SYBAudioInfoPackage::class.java,
                SYBSsoViewPackage::class.java),
            packages.map { it.javaClass }.filter { it.name.let { n -> !n.contains(".react.CoreModules") && !n.contains("DebugCore") } })
    }
}
