/*
 * Robolectric tests that get each module from its package as the app does and drive it through a
 * RecordingReactContext, which records events sent to JavaScript and lets a test set the current
 * activity with onHostResume. They check the audio output report and its change event, the single
 * sign-on browser launch, and the now-playing screen, whose pause-started timer finishes the
 * current activity later.
 */
package com.dranero.reactnative

import android.app.Activity
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import com.dranero.reactnative.rnnowplaying.NowPlayingActivity
import com.dranero.reactnative.rnnowplaying.NowPlayingModule
import com.dranero.reactnative.rnnowplaying.RNNowPlayingPackage
import com.dranero.reactnative.rnnowplaying.unloadTimer
import com.dranero.reactnative.sybaudioinfo.SYBAudioInfoModule
import com.dranero.reactnative.sybaudioinfo.SYBAudioInfoPackage
import com.dranero.reactnative.sybssoview.SYBSsoViewModule
import com.dranero.reactnative.sybssoview.SYBSsoViewPackage
import com.dranero.testing.RecordingPromise
import com.dranero.testing.RecordingReactContext
import com.dranero.testing.app
import com.dranero.testing.idle
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import java.util.Timer
import java.util.TimerTask

/** Jobs 4, 5 and 6: audio output info, single sign-on and opening the now-playing screen. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with no recorded events and
     * no current activity.
     */
    private val context = RecordingReactContext()
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun cancelUnload() {
        // unloadTimer is shared at top level, so a timer left by one test is cancelled before it
        // can fire during another.
        unloadTimer?.cancel()
    }

    /**
     * Builds an output device of the given type; a name, when given, is set by reflection on the
     * device's port object.
     */
    private fun output(type: Int, name: String? = null) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { device ->
        name?.let { ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(device, "mPort"), "mName", it) }
    }

    @Test
    fun audioInfoTellsTheOutputAndItsChanges() {
        val module = SYBAudioInfoPackage().createNativeModules(context).single() as SYBAudioInfoModule
        module.initialize()
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        audio.setOutputDevices(listOf(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        // The built-in speaker reports null; a wired headset reports only a type, wire, with no
        // name key.
        assertNull(module.getAudioOutputSync())
        audio.setOutputDevices(listOf(output(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
        assertEquals(mapOf("type" to "wire"), module.getAudioOutputSync()!!.toHashMap())

        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds"), true)
        // Runs the main looper so the device-change callback reaches the module before the checks.
        idle()
        val bluetooth = mapOf("name" to "Buds", "type" to "bluetooth")
        assertEquals(bluetooth, module.getAudioOutputSync()!!.toHashMap())
        // The change also goes out to JavaScript as SYBAudioInfo_audioOutputDidChange, carrying
        // the same map.
        val (event, data) = context.events.last()
        assertEquals("SYBAudioInfo_audioOutputDidChange", event)
        assertEquals(bluetooth, (data as ReadableMap).toHashMap())
    }

    @Test
    fun ssoViewOpensTheUrlFromTheCurrentActivity() {
        val module = SYBSsoViewPackage().createNativeModules(context).single() as SYBSsoViewModule
        val url = "https://login.example.test/sso?state=1"
        val withoutActivity = RecordingPromise().also { module.openSSOView(url, it.promise) }
        // With no current activity yet, the call rejects with this message.
        assertEquals("SSO - No browser found to handle request", withoutActivity.rejected.single().getString("message"))

        context.onHostResume(activity)
        val opened = RecordingPromise().also { module.openSSOView(url, it.promise) }
        assertEquals(listOf<Any?>(url), opened.resolved)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Masked so the check holds whatever other flags the intent also carries.
        assertEquals(flags, intent.flags and flags)
        assertEquals("soundtrack", intent.getStringExtra(Intent.EXTRA_REFERRER_NAME))
    }

    private fun pendingTasks(timer: Timer): List<TimerTask> {
        fun <T> field(owner: Class<*>, name: String, of: Any) = owner.getDeclaredField(name).apply { isAccessible = true }.get(of) as T
        val queue = field<Any>(Timer::class.java, "queue", timer)
        val tasks = field<Array<TimerTask?>>(queue.javaClass, "queue", queue)
        // Reads slots 1 through size of the Timer's private task queue, skipping slot 0, so the
        // list holds exactly the scheduled tasks.
        return (1..field<Int>(queue.javaClass, "size", queue)).map { tasks[it]!! }
    }

    /**
     * Remaining delay in milliseconds: the task's next run time minus now.
     */
    private fun delayMillis(task: TimerTask) =
        TimerTask::class.java.getDeclaredField("nextExecutionTime").apply { isAccessible = true }.getLong(task) - System.currentTimeMillis()

    @Test
    fun nowPlayingOpensFromTheCurrentActivityThatAPauseFinishesLater() {
        val module = RNNowPlayingPackage().createNativeModules(context).single() as NowPlayingModule
        module.open()
        // No activity has resumed yet, so open starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        context.onHostResume(activity)
        module.open()
        assertEquals(NowPlayingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        context.onHostPause()
        val paused = unloadTimer!!
        // The pause schedules one task about 300000 ms, five minutes, out; the 1000 ms of slack
        // covers time spent between scheduling and this check.
        assertTrue(delayMillis(pendingTasks(paused).single()) in 299_000..300_000)
        context.onHostResume(activity)
        // Resuming before the delay clears the task from that same timer.
        assertEquals(emptyList<TimerTask>(), pendingTasks(paused))

        context.onHostPause()
        // Runs the new pause's task now instead of waiting five minutes; it finishes the activity
        // that was current.
        pendingTasks(unloadTimer!!).single().run()
        assertTrue(activity.isFinishing)
    }
}
