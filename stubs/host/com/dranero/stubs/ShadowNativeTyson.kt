/*
 * Stand-in for the player engine, the native library "asyncapi-2" behind NativeTyson, which can't be
 * had here (it plays the music and talks to its cloud). A Robolectric shadow of NativeTyson's natives
 * that answers from its own state, computed from the requests it gets: playing, audio allowed,
 * pairing and a timeline. Like the native library, there is one engine in the process, whichever
 * NativeTyson calls it; a test starts it afresh with reset(). The timeline it plays is input: the JSON file (protobuf's JSON form of a
 * Timeline) named by the system property "tyson.timeline"; without it, an empty timeline.
 * Subscriptions (the persistent requests) get the current playing, timeline and paired state at
 * once and every change after; audio focus, pair results and refresh tokens are events, sent when
 * they happen. It answers on the caller's thread.
 */
package com.dranero.stubs

import android.util.Log
import com.dranero.tyson.Callback
import com.dranero.tyson.NativeTyson
import com.dranero.tyson.asyncapi2.ApiMessages.ApiError
import com.dranero.tyson.asyncapi2.ApiMessages.ApiRequest
import com.dranero.tyson.asyncapi2.ApiMessages.ApiResponse
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Playback.PlaybackState
import com.dranero.tyson.tyson_state.Sequencing
import com.dranero.tyson.tyson_state.Session
import com.dranero.tyson.tyson_state.Session.SessionState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import com.google.protobuf.util.Timestamps
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

const val ENGINE_API_VERSION = "asyncapi-2;1.0"
private const val LOG_TAG = "TysonEngine"

@Implements(value = NativeTyson::class, isInAndroidSdk = false)
class ShadowNativeTyson {
    @Implementation
    fun init(apiKey: String) {
        config = JsonParser.parseString(apiKey).asJsonObject
        System.getProperty("tyson.timeline")?.let { path ->
            timeline = Sequencing.Timeline.newBuilder().also { JsonFormat.parser().merge(File(path).readText(), it) }.build()
        }
    }

    @Implementation
    fun start(onSuccess: Callback, onError: Callback) {
        started = true
        onSuccess.run(response(null))
    }

    @Implementation
    fun stop(onSuccess: Callback, onError: Callback) {
        if (!started) return onError.run(error("engine is not started"))
        started = false
        subscriptions.clear()
        onSuccess.run(response(null))
    }

    @Implementation
    fun handleRPC(payload: ByteArray, persistent: Boolean, onSuccess: Callback, onError: Callback): Long {
        val id = nextId.incrementAndGet()
        val request = ApiRequest.parseFrom(payload)
        if (request.version != ENGINE_API_VERSION) {
            onError.run(error("unsupported api version: ${request.version}"))
            return id
        }
        val answer = try {
            dispatch(request, id, persistent, onSuccess)
        } catch (e: IllegalArgumentException) {
            onError.run(error(e.message ?: "bad request"))
            return id
        }
        answer?.let { onSuccess.run(response(it)) }
        return id
    }

    @Implementation
    fun cancelRPC(id: Long, onSuccess: Callback, onError: Callback) {
        if (subscriptions.remove(id) != null) onSuccess.run(response(null))
        else onError.run(error("no request with id $id"))
    }

    private class Subscription(val service: String, val states: List<Int>, val onSuccess: Callback)

    companion object {
        private val subscriptions = LinkedHashMap<Long, Subscription>()
        var config = JsonObject()
            private set
        var started = false
            private set
        var playing = false
            private set
        var audioAllowed = false
            private set
        var paired = false
            private set
        private var pairingCode = ""
        private var refreshToken = ""
        private var positionMs = 0L
        private var positionAt = System.currentTimeMillis()
        var timeline: Sequencing.Timeline = Sequencing.Timeline.getDefaultInstance()
            private set

        /** The cloud unpairs this device. */
        fun unpair() {
            paired = false
            notifySession(SessionState.SESSION_STATE_IS_PAIRED)
        }

        private fun dispatch(request: ApiRequest, id: Long, persistent: Boolean, onSuccess: Callback): Message? {
            val p = request.payload
            return when ("${request.serviceName}/${request.methodName}") {
                "tyson_state.PlaybackService/SetPlaying" -> {
                    setPlaying(Playback.SetPlayingRequest.parseFrom(p).playing)
                    Playback.SetPlayingResponse.getDefaultInstance()
                }
                "tyson_state.PlaybackService/GetPlaying" -> Playback.GetPlayingResponse.newBuilder().setPlaying(playing).build()
                "tyson_state.PlaybackService/SkipTrack" -> {
                    if (timeline.currentIndex + 1 < timeline.entriesCount) {
                        timeline = timeline.toBuilder().setCurrentIndex(timeline.currentIndex + 1).build()
                        positionMs = 0
                        positionAt = System.currentTimeMillis()
                        notify("tyson_state.SequencingService", Sequencing.SequencingState.SEQUENCING_STATE_TIMELINE_VALUE)
                    }
                    Playback.SkipTrackResponse.getDefaultInstance()
                }
                "tyson_state.PlaybackService/SetAudioAllowed" -> {
                    audioAllowed = Playback.SetAudioAllowedRequest.parseFrom(p).audioAllowed
                    Playback.SetAudioAllowedResponse.getDefaultInstance()
                }
                "tyson_state.PlaybackService/SubscribePlayback" ->
                    subscribe(id, persistent, onSuccess, request.serviceName, Playback.SubscribePlaybackRequest.parseFrom(p).subsValueList)
                "tyson_state.SequencingService/GetTimeline" -> timeline
                "tyson_state.SequencingService/SubscribeSequencing" ->
                    subscribe(id, persistent, onSuccess, request.serviceName, Sequencing.SubscribeSequencingRequest.parseFrom(p).subsValueList)
                "tyson_state.SessionService/Log" -> {
                    val log = Session.LogRequest.parseFrom(p)
                    Log.i(LOG_TAG, "${log.severity}: ${log.message}")
                    Session.LogResponse.getDefaultInstance()
                }
                "tyson_state.SessionService/GetDevice" ->
                    Session.GetDeviceResponse.newBuilder().setId(deviceId).setName(config.get("display_name")?.asString ?: "").build()
                "tyson_state.SessionService/GetLocation" -> Session.GetLocationResponse.newBuilder().setId(pairingCode).build()
                "tyson_state.SessionService/GetSoundZone" -> Session.GetSoundZoneResponse.newBuilder().setId(pairingCode).build()
                "tyson_state.SessionService/GetAccount" -> Session.GetAccountResponse.newBuilder().setId(pairingCode).build()
                "tyson_state.SessionService/GetIsPaired" -> Session.GetIsPairedResponse.newBuilder().setIsPaired(paired).build()
                "tyson_state.SessionService/SubscribeSession" ->
                    subscribe(id, persistent, onSuccess, request.serviceName, Session.SubscribeSessionRequest.parseFrom(p).subsValueList)
                "tyson_state.SessionService/Pair" -> {
                    val code = Session.PairRequest.parseFrom(p).code
                    if (code.isEmpty()) {
                        notifySession(SessionState.SESSION_STATE_PAIR_RESULT)
                    } else {
                        paired = true
                        pairingCode = code
                        refreshToken = UUID.randomUUID().toString().also { issuedTokens[it] = code }
                        notifySession(SessionState.SESSION_STATE_PAIR_RESULT, SessionState.SESSION_STATE_IS_PAIRED,
                            SessionState.SESSION_STATE_SOFT_PAIR_REFRESH_TOKEN)
                    }
                    Session.PairResponse.getDefaultInstance()
                }
                "tyson_state.SessionService/SetSoftPairRefreshToken" -> {
                    val token = Session.SetSoftPairRefreshTokenRequest.parseFrom(p).token
                    pairingCode = issuedTokens[token] ?: throw IllegalArgumentException("unknown soft pair refresh token")
                    paired = true
                    notifySession(SessionState.SESSION_STATE_IS_PAIRED)
                    Session.SetSoftPairRefreshTokenResponse.getDefaultInstance()
                }
                else -> throw IllegalArgumentException("unknown method ${request.serviceName}/${request.methodName}")
            }
        }

        private fun setPlaying(value: Boolean) {
            if (value == playing) return
            val now = System.currentTimeMillis()
            if (playing) positionMs += now - positionAt
            positionAt = now
            playing = value
            notify("tyson_state.PlaybackService", PlaybackState.PLAYBACK_STATE_PLAYING_VALUE,
                if (value) PlaybackState.PLAYBACK_STATE_REQUEST_AUDIO_FOCUS_VALUE else PlaybackState.PLAYBACK_STATE_YIELD_AUDIO_FOCUS_VALUE)
        }

        private fun subscribe(id: Long, persistent: Boolean, onSuccess: Callback, service: String, states: List<Int>): Message? {
            val subscription = Subscription(service, states, onSuccess)
            if (persistent) subscriptions[id] = subscription
            states.filter { it in CURRENT_STATES[service].orEmpty() }.forEach { send(subscription, it) }
            return null
        }

        private fun notifySession(vararg states: SessionState) =
            notify("tyson_state.SessionService", *states.map { it.number }.toIntArray())

        private fun notify(service: String, vararg states: Int) {
            for (state in states) {
                subscriptions.values.toList().filter { it.service == service && state in it.states }.forEach { send(it, state) }
            }
        }

        private fun send(subscription: Subscription, state: Int) {
            val isPlaying = playing
            val message: Message = when (subscription.service) {
                "tyson_state.PlaybackService" -> Playback.SubscribePlaybackResponse.newBuilder().apply {
                    when (state) {
                        PlaybackState.PLAYBACK_STATE_PLAYING_VALUE -> {
                            val now = System.currentTimeMillis()
                            playingBuilder.setPlaying(isPlaying).setTime(Timestamps.fromMillis(now))
                                .setTrackPositionMs(positionMs + if (isPlaying) now - positionAt else 0)
                        }
                        PlaybackState.PLAYBACK_STATE_REQUEST_AUDIO_FOCUS_VALUE -> requestAudioFocusBuilder
                        else -> yieldAudioFocusBuilder
                    }
                }.build()
                "tyson_state.SequencingService" -> Sequencing.SubscribeSequencingResponse.newBuilder().setTimeline(timeline).build()
                else -> Session.SubscribeSessionResponse.newBuilder().apply {
                    when (state) {
                        SessionState.SESSION_STATE_IS_PAIRED_VALUE -> isPairedBuilder.setIsPaired(paired)
                        SessionState.SESSION_STATE_PAIR_RESULT_VALUE -> pairResultBuilder.setSuccess(paired)
                        else -> softPairRefreshTokenBuilder.setToken(refreshToken)
                    }
                }.build()
            }
            subscription.onSuccess.run(response(message))
        }

        private fun response(payload: Message?): ByteArray = ApiResponse.newBuilder().setVersion(ENGINE_API_VERSION)
            .apply { payload?.let { setPayload(it.toByteString()) } }.build().toByteArray()

        private fun error(message: String): ByteArray =
            ApiError.newBuilder().setVersion(ENGINE_API_VERSION).setMessage(message).build().toByteArray()

        private val CURRENT_STATES = mapOf(
            "tyson_state.PlaybackService" to setOf(PlaybackState.PLAYBACK_STATE_PLAYING_VALUE),
            "tyson_state.SequencingService" to setOf(Sequencing.SequencingState.SEQUENCING_STATE_TIMELINE_VALUE),
            "tyson_state.SessionService" to setOf(SessionState.SESSION_STATE_IS_PAIRED_VALUE),
        )
        private val nextId = AtomicLong()
        private val deviceId = UUID.randomUUID().toString()
        /** The refresh tokens the engine's cloud issued, with the code each pairing used. */
        private val issuedTokens = HashMap<String, String>()

        fun reset() {
            subscriptions.clear()
            config = JsonObject()
            started = false
            playing = false
            audioAllowed = false
            paired = false
            pairingCode = ""
            refreshToken = ""
            positionMs = 0
            timeline = Sequencing.Timeline.getDefaultInstance()
        }
    }
}
