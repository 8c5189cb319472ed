/*
 * Robolectric tests of the JavaScript-facing player API and of analytics, run against the
 * ShadowNativeTyson engine, reset before each test. Requests are protobuf ApiRequest messages
 * serialized and pushed into a WritableNativeArray one byte per int, and the resolve and reject
 * callbacks turn array answers back into bytes for parsing. The first test goes from service start
 * through RPC, version mismatch, subscriptions and stop; the second checks timed Mixpanel events
 * around a media-button play and a now-playing open.
 */
package com.dranero.reactnative

import android.net.ConnectivityManager
import android.view.KeyEvent
import com.dranero.reactnative.rnmixpanelinstance.MixpanelInstanceModule
import com.dranero.reactnative.rnmixpanelinstance.RNMixpanelInstancePackage
import com.dranero.reactnative.rnmixpanelinstance.mixpanelInstance
import com.dranero.reactnative.rnnowplaying.NowPlayingModule
import com.dranero.reactnative.rnnowplaying.RNNowPlayingPackage
import com.dranero.reactnative.rntyson.RNTysonPackage
import com.dranero.reactnative.rntyson.SYBTysonModule
import com.dranero.reactnative.rntyson.asyncapi2.API_VERSION
import com.dranero.reactnative.rntyson.mediasession.MediaSessionService
import com.dranero.reactnative.rntyson.tyson.service.TysonService
import com.dranero.testing.RecordingPromise
import com.dranero.testing.RecordingReactContext
import com.dranero.stubs.ShadowNativeTyson
import com.dranero.testing.app
import com.dranero.testing.engine
import com.dranero.testing.idle
import com.dranero.testing.mediaButton
import com.dranero.testing.startTysonService
import com.dranero.tyson.asyncapi2.ApiMessages.ApiError
import com.dranero.tyson.asyncapi2.ApiMessages.ApiRequest
import com.dranero.tyson.asyncapi2.ApiMessages.ApiResponse
import com.dranero.tyson.tyson_state.Playback
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.google.protobuf.Message
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 and 3: JavaScript's player API, and analytics. */
@RunWith(RobolectricTestRunner::class)
class PlayerModuleTest {
    private val resolved = mutableListOf<ByteArray>()
    private val rejected = mutableListOf<ByteArray>()
    /**
     * Each answer arrives as a ReadableArray in the callback's first argument.
     */
    private val resolve = Callback { resolved += bytes(it[0] as ReadableArray) }
    private val reject = Callback { rejected += bytes(it[0] as ReadableArray) }

    @Before
    fun startEngineAfresh() = ShadowNativeTyson.reset()

    @After
    fun forgetMixpanel() {
        // Opts out and drops the shared instance so none carries over into the next test.
        mixpanelInstance?.optOutTracking()
        mixpanelInstance = null
    }

    /**
     * Narrows each int back to a byte; request pushes signed values, so a byte of -1 travels as -1
     * and comes back as -1.
     */
    private fun bytes(array: ReadableArray) = ByteArray(array.size()) { array.getInt(it).toByte() }

    /**
     * Version defaults to API_VERSION and can be overridden to provoke a mismatch; the service
     * name is always tyson_state.PlaybackService.
     */
    private fun request(method: String, message: Message, version: String = API_VERSION) = WritableNativeArray().apply {
        ApiRequest.newBuilder().setVersion(version).setServiceName("tyson_state.PlaybackService").setMethodName(method)
            .setPayload(message.toByteString()).build().toByteArray().forEach { pushInt(it.toInt()) }
    }

    private fun setPlaying(playing: Boolean, version: String = API_VERSION) =
        request("SetPlaying", Playback.SetPlayingRequest.newBuilder().setPlaying(playing).build(), version)

    @Test
    fun javascriptDrivesTheEngineThroughSYBTyson() {
        startTysonService()
        val context = RecordingReactContext()
        val module = RNTysonPackage().createNativeModules(context).single() as SYBTysonModule
        // A resume with no activity is enough to start TysonService; idle lets the start and the
        // first event, reset, go through.
        context.onHostResume(null)
        idle()
        assertEquals(TysonService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(listOf("reset"), context.events.map { it.first })

        val start = RecordingPromise().also { module.start(it.promise) }
        // start resolves with API_VERSION.
        assertEquals(listOf(API_VERSION), start.resolved)

        module.handle_rpc(setPlaying(true), reject, resolve)
        assertEquals(API_VERSION, ApiResponse.parseFrom(resolved.single()).version)
        assertTrue(engine.playing)
        module.handle_rpc(setPlaying(false, version = "asyncapi-2;0.9"), reject, resolve)
        // A request at another version gets no resolve; it is rejected with an ApiError whose
        // message names that version.
        assertEquals(1, resolved.size)
        assertTrue(ApiError.parseFrom(rejected.single()).message.contains("asyncapi-2;0.9"))

        val ids = mutableListOf<String>()
        val subscription = Playback.SubscribePlaybackRequest.newBuilder().addSubs(Playback.PlaybackState.PLAYBACK_STATE_PLAYING).build()
        // The resolve callback receives the subscription's id string, which unsubscribe takes
        // later.
        module.subscribe("playing", request("SubscribePlayback", subscription), reject, Callback { ids += it[0] as String })
        val refused = mutableListOf<Any?>()
        val subscribeAgain = { module.subscribe("playing", request("SubscribePlayback", subscription), Callback { refused += it[0] }, Callback { ids += it[0] as String }) }
        subscribeAgain()
        // Only one subscription per event name: the second is rejected through its reject callback
        // with this text.
        assertEquals(listOf("event playing already registered"), refused)
        module.handle_rpc(setPlaying(false), reject, resolve)
        module.unsubscribe(ids.single())
        module.handle_rpc(setPlaying(true), reject, resolve)
        val playing = context.events.filter { it.first == "playing" }.map {
            val response = ApiResponse.parseFrom(bytes((it.second as ReadableMap).getArray("data")!!))
            Playback.SubscribePlaybackResponse.parseFrom(response.payload).playing.playing
        }
        // Only two events: true, which arrives before any SetPlaying(false), and false from
        // SetPlaying(false); the SetPlaying(true) after unsubscribe sends none.
        assertEquals(listOf(true, false), playing)
        subscribeAgain()
        // After unsubscribe the name is free again, so the repeated subscribe succeeds and adds a
        // second id.
        assertEquals(2, ids.size)

        val (stop, stopAgain) = List(2) { RecordingPromise().also { module.stop(it.promise) } }
        assertEquals(listOf(API_VERSION), stop.resolved)
        // Stopping twice: the first resolves with API_VERSION, and the second, with the engine
        // already stopped, is rejected with code TYSON_REJECT.
        assertEquals("TYSON_REJECT", stopAgain.rejected.single().getString("code"))
    }

    @Test
    fun analyticsReachTheSharedMixpanelInstance() {
        // No active network, so the test runs offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val context = RecordingReactContext()
        (RNMixpanelInstancePackage().createNativeModules(context).single() as MixpanelInstanceModule).token("test-token")
        // token on the line above is what fills mixpanelInstance.
        val mixpanel = mixpanelInstance!!
        val events = listOf("Control - Resume Music", "DisplayMode - Show")
        events.forEach { mixpanel.timeEvent(it) }
        Thread.sleep(1100)
        idle(1100)
        // timeEvent starts a timer per name; after 1100 ms of real sleep plus an idle of the same
        // length, each reads at least 1.0 seconds.
        assertTrue(events.all { mixpanel.eventElapsedTime(it) >= 1.0 })

        startTysonService()
        RNTysonPackage().createNativeModules(context)
        context.onHostResume(null)
        val mediaSession = Robolectric.buildService(MediaSessionService::class.java).create().get()
        idle()
        // Pressing play on the media session reaches the engine through the started TysonService.
        mediaSession.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
        idle()
        assertTrue(engine.playing)
        (RNNowPlayingPackage().createNativeModules(context).single() as NowPlayingModule).open()
        // Both read 0.0 after the media-button play and the now-playing open, where at least 1.0
        // was read before.
        assertEquals(listOf(0.0, 0.0), events.map { mixpanel.eventElapsedTime(it) })
    }
}
