package com.dranero.testing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import com.dranero.reactnative.rntyson.mediasession.MediaSessionHandler
import com.dranero.reactnative.rntyson.mediasession.MediaSessionService
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.service.TysonService
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceConnection
import com.dranero.stubs.ShadowNativeTyson
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Session
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO

val app: Application get() = RuntimeEnvironment.getApplication()
val engine = ShadowNativeTyson

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (millis > 0) idleFor(Duration.ofMillis(millis)) else idle() }

/** The engine's timeline: tracks "Track 1".."Track n", each by "Artist i" with its own colour, and cover i's address if given. */
fun useTimeline(tracks: Int, covers: List<String> = emptyList()) {
    val entries = (1..tracks).joinToString(",") {
        """{"timelineId":"tl$it","track":{"id":"id$it","title":"Track $it","artists":[{"name":"Artist $it"}],""" +
            """"album":{"display":{"colors":{"primary":{"hex":"#${it}0${it}0C0"}},"image":{"sizes":{"tysonUrl":"${covers.getOrElse(it - 1) { "" }}"}}}},"durationMs":"180000"}}"""
    }
    val file = File.createTempFile("timeline", ".json").apply { writeText("""{"currentIndex":0,"entries":[$entries]}"""); deleteOnExit() }
    System.setProperty("tyson.timeline", file.path)
}

/** Runs the main looper until the condition holds, while other threads work. */
fun idleUntil(seconds: Int = 5, condition: () -> Boolean) {
    repeat(seconds * 100) { idle(); if (condition()) return; Thread.sleep(10) }
}

/** A local HTTP server of covers: cover(width) is the address of a PNG that wide, sent once its gate opens. */
class CoverServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply { executor = Executors.newCachedThreadPool(); start() }

    fun cover(width: Int, gate: CountDownLatch = CountDownLatch(0)): String {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server.createContext("/$width") { exchange ->
            gate.await()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        return "http://localhost:${server.address.port}/$width"
    }

    override fun close() = server.stop(0)
}

/** TysonService created as Robolectric creates services, its binder registered for bindService. */
fun startTysonService(): TysonService = Robolectric.buildService(TysonService::class.java).create().get().also {
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TysonService::class.java), it.onBind(Intent()))
}

/** The engine's state as a bound client sees it. */
fun connectedState(service: TysonService) =
    TysonState(TysonServiceConnection().apply { onServiceConnected(null, service.onBind(Intent())) })

fun <T> TysonState.call(method: TysonState.(RPCController, (T) -> Unit) -> Unit): T? {
    var result: T? = null
    method(RPCController()) { result = it }
    return result
}

fun TysonState.setPlaying(playing: Boolean) =
    call<Playback.SetPlayingResponse> { c, done -> playbackStub.setPlaying(c, Playback.SetPlayingRequest.newBuilder().setPlaying(playing).build(), done) }

fun TysonState.skip() =
    call<Playback.SkipTrackResponse> { c, done -> playbackStub.skipTrack(c, Playback.SkipTrackRequest.getDefaultInstance(), done) }

fun TysonState.pair(code: String) =
    call<Session.PairResponse> { c, done -> sessionStub.pair(c, Session.PairRequest.newBuilder().setCode(code).build(), done) }

/** A React context whose JavaScript modules are one event emitter that records what it is sent. */
class RecordingReactContext : ReactApplicationContext(app) {
    val events = mutableListOf<Pair<String, Any?>>()
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) { events += eventName to data }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
}

/** A promise as React Native makes it, with callbacks that record what it is settled with. */
class RecordingPromise {
    val resolved = mutableListOf<Any?>()
    val rejected = mutableListOf<ReadableMap>()
    val promise = PromiseImpl({ resolved += it.getOrNull(0) }, { rejected += it[0] as ReadableMap })
}

/** The media session that the service keeps to itself. */
val MediaSessionService.mediaSession: MediaSessionCompat
    get() = (MediaSessionService::class.java.getDeclaredField("mediaSessionHandler").apply { isAccessible = true }.get(this) as MediaSessionHandler).mediaSession

/**
 * A media button as the system hands it to the session's callback (Robolectric's platform session
 * does not route MediaButtonReceiver's dispatch to it).
 */
fun MediaSessionService.mediaButton(keyCode: Int) {
    fun field(owner: Class<*>, name: String, of: Any) = owner.getDeclaredField(name).apply { isAccessible = true }.get(of)
    val impl = field(MediaSessionCompat::class.java, "mImpl", mediaSession)
    val callback = impl.javaClass.getMethod("getCallback").apply { isAccessible = true }.invoke(impl) as MediaSessionCompat.Callback
    (field(MediaSessionCompat.Callback::class.java, "mCallbackFwk", callback) as MediaSession.Callback).onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
}
