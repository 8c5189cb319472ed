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
import java.io.File
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()
val engine = ShadowNativeTyson

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (millis > 0) idleFor(Duration.ofMillis(millis)) else idle() }

/** The engine's timeline: tracks "Track 1".."Track n", each by "Artist i" with its own colour. */
fun useTimeline(tracks: Int) {
    val entries = (1..tracks).joinToString(",") {
        """{"timelineId":"tl$it","track":{"id":"id$it","title":"Track $it","artists":[{"name":"Artist $it"}],""" +
            """"album":{"display":{"colors":{"primary":{"hex":"#${it}0${it}0C0"}}}},"durationMs":"180000"}}"""
    }
    val file = File.createTempFile("timeline", ".json").apply { writeText("""{"currentIndex":0,"entries":[$entries]}"""); deleteOnExit() }
    System.setProperty("tyson.timeline", file.path)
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

/**
 * A media button as the system hands it to the session's callback (Robolectric's platform session
 * does not route MediaButtonReceiver's dispatch to it).
 */
fun MediaSessionService.mediaButton(keyCode: Int) {
    fun field(owner: Class<*>, name: String, of: Any) = owner.getDeclaredField(name).apply { isAccessible = true }.get(of)
    val session = (field(MediaSessionService::class.java, "mediaSessionHandler", this) as MediaSessionHandler).mediaSession
    val impl = field(MediaSessionCompat::class.java, "mImpl", session)
    val callback = impl.javaClass.getMethod("getCallback").apply { isAccessible = true }.invoke(impl) as MediaSessionCompat.Callback
    (field(MediaSessionCompat.Callback::class.java, "mCallbackFwk", callback) as MediaSession.Callback).onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
}
