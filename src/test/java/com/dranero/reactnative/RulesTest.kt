/*
 * Robolectric tests of the layers beneath the modules, each taken alone. ScriptedTyson implements
 * TysonInterface by keeping every request's callbacks, so a test decides when and how each is
 * answered; TysonState and NowPlayingViewPager run against it. Other tests use the
 * ShadowNativeTyson engine, reset before each test, to check request queuing in TysonHandler and
 * call holding and dead-binder handling in TysonServiceConnection and TysonServiceBinder, then
 * TrackUpdate equality, the lifecycle log, the config JSON and the four Binder callbacks crossing
 * as Parcels.
 */
package com.dranero.reactnative

import android.content.Intent
import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.dranero.reactnative.rnnowplaying.NowPlayingViewPager
import com.dranero.reactnative.rnnowplaying.R
import com.dranero.reactnative.rnnowplaying.TrackUpdate
import com.dranero.reactnative.rntyson.asyncapi2.API_VERSION
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.TysonHandler
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.reactnative.rntyson.tyson.service.IByteArrayCallback
import com.dranero.reactnative.rntyson.tyson.service.IRequestReturn
import com.dranero.reactnative.rntyson.tyson.service.IStringCallback
import com.dranero.reactnative.rntyson.tyson.service.ITrackingCallback
import com.dranero.reactnative.rntyson.tyson.service.TrackingInfo
import com.dranero.reactnative.rntyson.tyson.service.TysonConfig
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceBinder
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceConnection
import com.dranero.reactnative.rntyson.utils.LifeCycleLogStorage
import com.dranero.stubs.ShadowNativeTyson
import com.dranero.testing.app
import com.dranero.testing.idle
import com.dranero.testing.startTysonService
import com.dranero.tyson.asyncapi2.ApiMessages.ApiError
import com.dranero.tyson.asyncapi2.ApiMessages.ApiRequest
import com.dranero.tyson.asyncapi2.ApiMessages.ApiResponse
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Sequencing
import com.google.gson.JsonParser
import com.google.protobuf.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** Keeps each call's callbacks for the test to answer; request ids count from 1. */
    private class ScriptedTyson : TysonInterface {
        /**
         * Entry i holds the resolve and reject of the call whose request id is i + 1.
         */
        val calls = mutableListOf<Pair<(ByteArray) -> Unit, (ByteArray) -> Unit>>()
        val cancelled = mutableListOf<Long>()
        override fun handleRPC(payload: ByteArray, resolve: (ByteArray) -> Unit, reject: (ByteArray) -> Unit, reqReturn: (Long) -> Unit) {
            calls += resolve to reject
            // Called right away with the new count, so ids run 1, 2, 3, and the fourth call, the
            // subscription in the first test, gets 4.
            reqReturn(calls.size.toLong())
        }
        override fun cancelRPC(requestId: Long, resolve: (ByteArray) -> Unit, reject: (ByteArray) -> Unit) {
            cancelled += requestId
            // Records the id and resolves at once with an empty-payload response.
            resolve(response(null))
        }
        /**
         * start and stop never call back.
         */
        override fun start(resolve: (String) -> Unit, reject: (String) -> Unit) = Unit
        override fun stop(resolve: (String) -> Unit, reject: (String) -> Unit) = Unit
    }

    companion object {
        /**
         * Serializes an ApiResponse; the payload is set only for a non-null message, and the
         * version can be changed to test mismatches.
         */
        fun response(message: Message?, version: String = API_VERSION): ByteArray =
            ApiResponse.newBuilder().setVersion(version).apply { message?.let { payload = it.toByteString() } }.build().toByteArray()
    }

    @Before
    fun startEngineAfresh() = ShadowNativeTyson.reset()

    /**
     * A GetPlaying request at API_VERSION with no payload, reused by several tests.
     */
    private val getPlaying = ApiRequest.newBuilder().setVersion(API_VERSION).setServiceName("tyson_state.PlaybackService")
        .setMethodName("GetPlaying").build().toByteArray()

    @Test
    fun rpcChannelFailsOnAnotherApiVersionAndCancelsInTheEngine() {
        val tyson = ScriptedTyson()
        val state = TysonState(tyson)
        val controller = RPCController()
        val answers = mutableListOf<Playback.GetPlayingResponse?>()
        // Three calls share one controller, so errorText and failed describe whichever answer came
        // last; a failed call hands null to its callback.
        repeat(3) { state.playbackStub.getPlaying(controller, Playback.GetPlayingRequest.getDefaultInstance()) { answers += it } }
        val playing = Playback.GetPlayingResponse.newBuilder().setPlaying(true).build()

        // A resolve at another version is treated as a failure whose text names the client and the
        // server versions.
        tyson.calls[0].first(response(playing, version = "asyncapi-2;2.0"))
        assertEquals("api version mismatch. client: $API_VERSION api: asyncapi-2;2.0", controller.errorText())
        // A reject carries ApiError bytes, and its message becomes the error text.
        tyson.calls[1].second(ApiError.newBuilder().setVersion(API_VERSION).setMessage("engine busy").build().toByteArray())
        assertEquals("engine busy", controller.errorText())
        tyson.calls[2].first(response(playing))
        assertFalse(controller.failed())
        assertEquals(listOf(null, null, playing), answers)

        val subscription = RPCController()
        state.playbackStub.subscribePlayback(subscription, Playback.SubscribePlaybackRequest.getDefaultInstance()) { answers += null }
        // Cancelled before any response: once the subscription's first response arrives, cancelRPC
        // has been called with its id, 4, and its callback has not run, so answers stays at 3.
        subscription.startCancel()
        tyson.calls[3].first(response(Playback.SubscribePlaybackResponse.getDefaultInstance()))
        assertEquals(listOf(4L), tyson.cancelled)
        assertEquals(3, answers.size)
    }

    @Test
    fun handlerQueuesRequestsUntilTheEngineHasStarted() {
        val handler = TysonHandler(app)
        val ids = mutableListOf<Long>()
        val answers = mutableListOf<ByteArray>()
        handler.handleRPC(getPlaying, { answers += it }, {}, { ids += it })
        // Before start neither call reaches the engine, not even to return a request id.
        handler.cancelRPC(1, { answers += it }, { answers += it })
        assertTrue(ids.isEmpty() && answers.isEmpty())
        // The queued calls then go through, giving one id and one answer.
        handler.start({}, {})
        assertEquals(1, ids.size)
        assertEquals(1, answers.size)
    }

    @Test
    fun serviceConnectionHoldsCallsUntilConnected() {
        val service = startTysonService()
        val connection = TysonServiceConnection()
        val answers = mutableListOf<Any>()
        connection.start({ answers += it }, {})
        connection.handleRPC(getPlaying, { answers += ApiResponse.parseFrom(it).version }, {}, {})
        // Before onServiceConnected nothing is answered, neither start nor the request.
        assertTrue(answers.isEmpty())
        connection.onServiceConnected(null, service.onBind(Intent()))
        // Connecting delivers both held calls: start's version string and the response's version.
        assertEquals(listOf(API_VERSION, API_VERSION), answers)
    }

    @Test
    fun remoteFailuresAreLoggedOrHeldForTheNextConnection() {
        val tyson = ScriptedTyson()
        // Both callbacks throw DeadObjectException, as a caller whose process has died would.
        val gone = object : IByteArrayCallback.Stub() { override fun run(payload: ByteArray?) = throw DeadObjectException() }
        TysonServiceBinder(tyson).handleRPC(getPlaying, gone, gone, object : IRequestReturn.Stub() { override fun run(reqId: Long) {} })
        tyson.calls[0].first(response(null))
        // Delivering the answer to the dead callback leads the binder into one more handleRPC call
        // on the engine, so calls grows to 2.
        assertEquals(2, tyson.calls.size)

        val service = startTysonService().onBind(Intent())
        // Acts as the service's binder, throwing DeadObjectException while dead and forwarding
        // every transaction once alive.
        val dying = object : Binder() {
            var dead = true
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                if (dead) throw DeadObjectException() else service.transact(code, data, reply, flags)
        }
        val connection = TysonServiceConnection()
        val answers = mutableListOf<String>()
        connection.start({ answers += it }, {})
        // The first connection fails on the dead binder; start's call is held, not lost, and the
        // second connection answers it exactly once.
        connection.onServiceConnected(null, dying)
        dying.dead = false
        connection.onServiceConnected(null, dying)
        assertEquals(listOf(API_VERSION), answers)
        dying.dead = true
        // Tracking over a dead binder must return without throwing; with no assertion after it,
        // any exception here is what fails the test.
        connection.track("Control - Skip Track", null)
    }

    /**
     * A timeline entry whose track has the given id and a title built from it.
     */
    private fun entry(timelineId: String, trackId: String) = Sequencing.TimelineEntry.newBuilder().setTimelineId(timelineId)
        .setTrack(Sequencing.Track.newBuilder().setId(trackId).setTitle("Track $trackId")).build()

    @Test
    fun trackUpdatesAreEqualByTrackIds() {
        val update = TrackUpdate(entry("tl1", "a"), entry("tl2", "b"))
        // Timeline ids differ yet the updates are equal and share a hash code, while a missing
        // next entry or another current track id makes them differ.
        assertEquals(update, TrackUpdate(entry("tl7", "a"), entry("tl8", "b")))
        assertEquals(update.hashCode(), TrackUpdate(entry("tl7", "a"), entry("tl8", "b")).hashCode())
        assertNotEquals(update, TrackUpdate(entry("tl1", "a"), null))
        assertNotEquals(update, TrackUpdate(entry("tl1", "c"), entry("tl2", "b")))
    }

    @Test
    fun pagerKeepsItsPaddingAndSkipsPastAnEntryThatWasNotPlayed() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply { setContentView(R.layout.activity_main) }
        val tyson = ScriptedTyson()
        val handler = NowPlayingViewPager(activity, tyson).apply { startSubscriptions() }
        // startSubscriptions makes one subscription through ScriptedTyson, so calls.single() is
        // its callback; play answers it with a two-entry timeline and advances the looper 1000 ms.
        fun play(current: Int, next: Int) {
            val timeline = Sequencing.Timeline.newBuilder().addEntries(entry("tl$current", "$current")).addEntries(entry("tl$next", "$next"))
            tyson.calls.single().first(response(Sequencing.SubscribeSequencingResponse.newBuilder().setTimeline(timeline).build()))
            idle(1000)
        }
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        @Suppress("UNCHECKED_CAST")
        val pages = NowPlayingViewPager::class.java.getDeclaredField("viewPagerData").apply { isAccessible = true }
            .get(handler) as List<Sequencing.TimelineEntry?>
        // Thirteen plays, 1 up to 13, each with the next number queued: the list holds 21 pages,
        // the current one at index 10 holding 13, and 14 right after it.
        for (i in 1..13) play(i, i + 1)
        assertEquals(10, pager.currentItem)
        assertEquals(21, pages.size)
        assertEquals(listOf("13", "14"), pages.slice(10..11).map { it?.track?.id })
        // 15 plays although 14 was queued next: 14 stays one page behind 15 at index 9, 16 follows
        // at 11, and the list still holds 21 pages.
        play(15, 16)
        assertEquals(21, pages.size)
        assertEquals(listOf("14", "15", "16"), pages.slice(9..11).map { it?.track?.id })
    }

    @Test
    fun lifecycleLogComesBackNewestFirstAndOnlyOnce() {
        listOf("created", "low memory", "destroyed").forEach {
            LifeCycleLogStorage.log(app, it, true)
            // The 2 ms pauses put each entry at a later time than the one before.
            Thread.sleep(2)
        }
        // clear returns entries newest first, each containing action: and the logged text, and
        // empties the log, so a second clear gives an empty list.
        assertEquals(listOf("destroyed", "low memory", "created"), LifeCycleLogStorage.clear(app).map { it.substringAfter("action: ") })
        assertEquals(emptyList<String>(), LifeCycleLogStorage.clear(app))
    }

    @Test
    fun tysonConfigSendsThePlaybackObject() {
        // TysonConfig yields a JSON string; the checks cover the playback object's event interval,
        // the paused start and the platform name.
        val config = JsonParser.parseString(TysonConfig(app)).asJsonObject
        assertEquals(1000, config.getAsJsonObject("playback").get("track_pos_event_interval_ms").asInt)
        assertTrue(config.get("playback_paused").asBoolean)
        assertEquals("ANDROIDMOBILE", config.get("platform").asString)
    }

    @Test
    fun callbacksCrossTheBinderAsParcels() {
        val received = mutableListOf<Any?>()
        // A plain Binder has no attached interface, so asInterface gives a Proxy and each call is
        // marshalled through a Parcel into the stub's onTransact.
        fun remote(stub: Binder) = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = stub.transact(code, data, reply, flags)
        }
        IByteArrayCallback.Stub.asInterface(remote(object : IByteArrayCallback.Stub() {
            override fun run(payload: ByteArray?) { received += payload }
        })).run(byteArrayOf(1, -1))
        IStringCallback.Stub.asInterface(remote(object : IStringCallback.Stub() {
            override fun run(payload: String?) { received += payload }
        })).run("asyncapi-2;1.0")
        IRequestReturn.Stub.asInterface(remote(object : IRequestReturn.Stub() {
            override fun run(reqId: Long) { received += reqId }
        })).run(42L)
        val tracking = ITrackingCallback.Stub.asInterface(remote(object : ITrackingCallback.Stub() {
            override fun track(info: TrackingInfo?) { received += info?.toString() }
        }))
        tracking.track(TrackingInfo("Control - Skip Track", mapOf("Context" to "Media Session")))
        // A null TrackingInfo is sent too and arrives as null.
        tracking.track(null)
        // The byte -1 survives the trip, and the callbacks deliver in the order they were called,
        // since transact on a local Binder runs onTransact synchronously.
        assertArrayEquals(byteArrayOf(1, -1), received[0] as ByteArray)
        assertEquals(listOf("asyncapi-2;1.0", 42L, "eventName: 'Control - Skip Track' properties: '{Context=Media Session}'", null), received.drop(1))
    }
}
