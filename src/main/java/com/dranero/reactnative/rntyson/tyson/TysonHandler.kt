/*
 * Bridges a native Tyson player to Android audio: it starts and stops NativeTyson, passes
 * serialized RPC requests to it, and keeps Android's audio focus and headphone state in step with
 * Tyson's playback. Requests that arrive before start succeeds are held in a queue and replayed
 * once the native instance exists. Construction opens three Tyson subscriptions whose responses
 * drive focus requests, the noisy-audio receiver and refresh-token storage. The focus listener and
 * the receiver send setAudioAllowed and setPlaying requests back through the playback stub, and
 * stop releases focus and the receiver before stopping the native side.
 */
package com.dranero.reactnative.rntyson.tyson

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import com.google.protobuf.MessageLite
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.service.TysonConfig
import com.dranero.reactnative.rntyson.utils.SoftPairRefreshTokenStorage
import com.dranero.tyson.NativeTyson
import com.dranero.tyson.asyncapi2.ApiMessages
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Session

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Tag passed with every message sent through state.log and state.logException.
 */
private const val LOG_TAG = "TysonHandler"

/**
 * Wraps Tyson
 *
 * Connects the AudioFocus from Android with Tyson,
 * Android handles the focus and Tyson
 * respects that.
 *
 * Handles pausing of playback if headphones are
 * unplugged
 */
class TysonHandler(private val context: Context) : TysonInterface {
    /**
     * Set only in start's success callback and cleared in stop's success callback; while it is
     * null, handleRPC queues its calls and cancelRPC does nothing.
     */
    private var nativeTyson: NativeTyson? = null
    /**
     * Holds handleRPC calls made while nativeTyson is null; a concurrent queue, so adding and
     * draining need no extra locking.
     */
    private val jobQueue = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * Built with this handler; its stubs and log helpers are how every method here talks to Tyson.
     */
    private val state = TysonState(this)

    /**
     * Kotlin runs init and property initializers in declaration order, so the audio-focus and
     * receiver properties below are still unset at this point; the subscription callbacks read
     * them only when they are invoked, after construction has finished.
     */
    init {
        setupAudioFocusSubscription()
        setupRefreshTokenSubscription()
        setupPlayingSubscription()
    }

    //AUDIO FOCUS

    private val audioFocusHandler = Handler()
    /**
     * A permanent LOSS also stops playback, while LOSS_TRANSIENT only disallows audio and leaves
     * the playing state alone, so a later GAIN re-enables sound without a new play request. Other
     * changes, such as ducking, are ignored.
     */
    private val audioFocusListener = { focusChange: Int ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> setAudioAllowed(true)
            AudioManager.AUDIOFOCUS_LOSS -> {
                // LOSS is used when something wants to play audio of any kind other than us so we stop.
                setPlaying(false)
                setAudioAllowed(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> setAudioAllowed(false)
            else -> {
                // Do nothing
            }
        }
    }
    /**
     * Requests full media focus for music; the same object is passed to both requestAudioFocus and
     * abandonAudioFocusRequest, so the focus that was granted is the one released.
     */
    private val audioFocusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                    .build())
            .setOnAudioFocusChangeListener(audioFocusListener, audioFocusHandler)
            .build()

    private val noisyBroadCastIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    /**
     * Pauses Tyson when Android reports audio is about to become noisy, such as on a headphone
     * unplug; it is registered only while Tyson reports playing.
     */
    private val noisyBroadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                setPlaying(false)
            }
        }
    }

    /**
     * Logs the controller's error text when the call failed, otherwise the response's text form at
     * debug level.
     */
    private fun logResponse(controller: RPCController, response: MessageLite?) {
        if (controller.failed()) {
            log("error", controller.errorText())
        } else {
            log("debug", response.toString())
        }
    }

    /**
     * Sends the stored refresh token to the session service; an empty stored token means none is
     * known, so nothing is sent.
     */
    private fun registerRefreshToken() {
        val token = SoftPairRefreshTokenStorage.get(context)

        if (token.isNotEmpty()) {
            val controller = RPCController()
            val request = Session.SetSoftPairRefreshTokenRequest.newBuilder()
                    .setToken(token)
                    .build()
            state.sessionStub.setSoftPairRefreshToken(controller, request) { response ->
                logResponse(controller, response)
            }
        }
    }

    /**
     * The outcome is only logged; callers get no result back.
     */
    private fun setAudioAllowed(audioAllowed: Boolean) {
        val controller = RPCController()
        val request = Playback.SetAudioAllowedRequest.newBuilder().setAudioAllowed(audioAllowed).build()
        state.playbackStub.setAudioAllowed(controller, request) { response ->
            logResponse(controller, response)
        }
    }

    /**
     * The outcome is only logged; callers get no result back.
     */
    private fun setPlaying(playing: Boolean) {
        val controller = RPCController()
        val request = Playback.SetPlayingRequest.newBuilder().setPlaying(playing).build()
        state.playbackStub.setPlaying(controller, request) { response ->
            logResponse(controller, response)
        }
    }

    /**
     * Subscribes to Tyson's requests to take or give up audio focus; a response carrying both is
     * handled as a request.
     */
    private fun setupAudioFocusSubscription() {
        val controller = RPCController()
        val request = Playback.SubscribePlaybackRequest.newBuilder()
                .addSubs(Playback.PlaybackState.PLAYBACK_STATE_REQUEST_AUDIO_FOCUS)
                .addSubs(Playback.PlaybackState.PLAYBACK_STATE_YIELD_AUDIO_FOCUS)
                .build()
        state.playbackStub.subscribePlayback(controller, request, { response ->
            if (controller.failed()) {
                log("error", controller.errorText())
            } else {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                if (response.hasRequestAudioFocus()) {
                    // Only a granted request tells Tyson audio is allowed; if refused, nothing is
                    // sent to Tyson.
                    val result = AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest)
                    if (result == AudioManager.AUDIOFOCUS_GAIN) {
                        setAudioAllowed(true)
                    } else {
                        // Tyson has requested focus, but it was not granted.
                    }
                } else if (response.hasYieldAudioFocus()) {
                    // A failure to release focus is only logged; Tyson is not told.
                    val result = AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        log("error", "failed to abandon audio focus")
                    }
                } else {
                    // Ignore other requests
                }
            }
        })
    }

    /**
     * Ties the noisy receiver's lifetime to Tyson's playing state: registered when playback starts
     * and unregistered when it stops.
     */
    private fun setupPlayingSubscription() {
        val controller = RPCController()
        val request = Playback.SubscribePlaybackRequest.newBuilder()
                .addSubs(Playback.PlaybackState.PLAYBACK_STATE_PLAYING)
                .build()
        state.playbackStub.subscribePlayback(controller, request) { response ->
            if (controller.failed()) {
                log("error", controller.errorText())
            } else {
                if (response.hasPlaying()) {
                    if (response.playing.playing) {
                        // audio starting
                        context.registerReceiver(noisyBroadCastReceiver, noisyBroadCastIntentFilter)
                    } else {
                        // audio stopping, unregister receiver
                        try {
                            context.unregisterReceiver(noisyBroadCastReceiver)
                        } catch (e: IllegalArgumentException) {
                            // if the broadcast receiver is not registered this exception is
                            // thrown but we don't really care
                        }
                    }
                }
            }
        }
    }

    /**
     * Persists each refresh token Tyson pushes, so registerRefreshToken can hand it back after the
     * next start.
     */
    private fun setupRefreshTokenSubscription() {
        val controller = RPCController()
        val request = Session.SubscribeSessionRequest.newBuilder()
                .addSubs(Session.SessionState.SESSION_STATE_SOFT_PAIR_REFRESH_TOKEN)
                .build()
        state.sessionStub.subscribeSession(controller, request) { response ->
            if (controller.failed()) {
                log("error", controller.errorText())
            } else {
                if (response.hasSoftPairRefreshToken()) {
                    SoftPairRefreshTokenStorage.put(context, response.softPairRefreshToken.token)
                }
            }
        }
    }

    /**
     * Before start or after stop there is no native instance, so neither callback is called.
     */
    override fun cancelRPC(requestId: Long, resolve: (ByteArray) -> Unit, reject: (ByteArray) -> Unit) {
        nativeTyson?.cancelRPC(requestId, resolve, reject)
    }

    override fun handleRPC(payload: ByteArray, resolve: (ByteArray) -> Unit, reject: (ByteArray) -> Unit, reqReturn: (Long) -> Unit) {
        // Parsed only to read the service and method names for isPersistent; the raw payload bytes
        // are what is passed on.
        val req = ApiMessages.ApiRequest.parseFrom(payload)
        var requestId: Long = 0

        // When nativeTyson is null, the elvis branch stores a closure that re-runs this whole
        // call, so reqReturn fires only after the replay.
        nativeTyson?.let {
            // Each response is wrapped so that a resolve that throws, such as a
            // DeadObjectException when the receiving side is gone, is logged and cancels the
            // request by its id instead of propagating; requestId is a captured var, read when the
            // callback runs.
            requestId = it.handleRPC(payload, state.isPersistent(req.serviceName, req.methodName), { buf ->
                try {
                    // sig returns Unit so do not try to assign anything to try-catch
                    resolve(buf)
                } catch (ex: android.os.DeadObjectException) {
                    state.logException(LOG_TAG, ex, "warn")
                    nativeTyson?.cancelRPC(requestId, {}, {})

                } catch (ex: Exception) {
                    state.logException(LOG_TAG, ex)
                    nativeTyson?.cancelRPC(requestId, {}, {})
                }
            }, reject)
            // This id is the one cancelRPC expects.
            reqReturn(requestId)
        } ?: run {
            // queue the request if tyson is not yet started
            jobQueue.add { handleRPC(payload, resolve, reject, reqReturn) }
        }
    }

    /**
     * Routes through TysonState so that every message carries this handler's tag.
     */
    fun log(severity: String, message: String) {
        state.log(LOG_TAG, message, severity)
    }

    override fun start(resolve: (String) -> Unit, reject: (String) -> Unit) {
        // This local instance shadows the field, which is set only in the success callback, so a
        // failed start leaves the handler unchanged and queued requests stay queued.
        val nativeTyson = NativeTyson(context, TysonConfig(context))

        nativeTyson.start({ buf ->
            val resp = ApiMessages.ApiResponse.parseFrom(buf)

            // Must be set before draining: each replayed job calls handleRPC again, which would
            // re-queue itself if nativeTyson were still null.
            this.nativeTyson = nativeTyson

            val replayed = jobQueue.toList()
            replayed.forEach {
                it.invoke()
            }
            // Jobs are removed only after all of them have run; one queued meanwhile stays.
            jobQueue.removeAll(replayed)

            /**
             * Tyson has no idea if we have a token to use from before
             * so we need to set it.
             */
            registerRefreshToken()

            /**
             * Always start up without playing.
             */
            val controller = RPCController()
            // The start promise resolves with the version only after this pause succeeds; a failed
            // pause rejects it even though the native side is already running.
            val request = Playback.SetPlayingRequest.newBuilder().setPlaying(false).build()
            state.playbackStub.setPlaying(controller, request) { response ->
                if (controller.failed()) {
                    reject("Failed to pause, reason: ${controller.errorText()}")
                } else {
                    resolve(resp.version)
                }
            }
        }, { buf ->
            val error = ApiMessages.ApiError.parseFrom(buf)
            reject(error.message)
        })
    }

    override fun stop(resolve: (String) -> Unit, reject: (String) -> Unit) {

        // Abandon any audio focus
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The result is ignored here, unlike in the yield-focus path.
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)


        // Unregister really because being safe...
        try {
            context.unregisterReceiver(noisyBroadCastReceiver)
        } catch (e: IllegalArgumentException) {
            // if the broadcast receiver is not registered this exception is
            // thrown but we don't really care
        }

        // The native instance is released only on a successful stop; when there is no nativeTyson,
        // the run branch rejects immediately.
        nativeTyson?.stop({
            val resp = ApiMessages.ApiResponse.parseFrom(it)
            // After this, handleRPC queues again until the next successful start.
            nativeTyson = null
            resolve(resp.version)
        }, {
            val error = ApiMessages.ApiError.parseFrom(it)
            reject(error.message)
        }) ?: run {
            reject("Can't stop tyson: Tyson is not running")
        }
    }
}
