/*
 * Robolectric tests of TysonService, its debug broadcast receiver, MediaSessionService and
 * TysonHandler, all talking to the shadow engine that TestHost exposes as engine. Each test starts
 * from a reset engine and builds the pieces it needs with the TestHost helpers. It drives them
 * through RPCs, broadcasts, media buttons or audio focus callbacks. It then checks the engine's
 * flags, ShadowLog output, or Robolectric's records of started services and posted notifications.
 * Tests that name a timeline rely on the After step to clear the property again.
 */
package com.dranero.reactnative.rntyson

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import android.view.KeyEvent
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.mediasession.MediaSessionHandler
import com.dranero.reactnative.rntyson.mediasession.MediaSessionService
import com.dranero.reactnative.rntyson.tyson.TysonHandler
import com.dranero.reactnative.rntyson.utils.LifeCycleLogStorage
import com.dranero.reactnative.rntyson.utils.SoftPairRefreshTokenStorage
import com.dranero.stubs.ShadowNativeTyson
import com.dranero.testing.CoverServer
import com.dranero.testing.app
import com.dranero.testing.connectedState
import com.dranero.testing.engine
import com.dranero.testing.idle
import com.dranero.testing.idleUntil
import com.dranero.testing.mediaButton
import com.dranero.testing.mediaSession
import com.dranero.testing.pair
import com.dranero.testing.setPlaying
import com.dranero.testing.skip
import com.dranero.testing.startTysonService
import com.dranero.testing.useTimeline
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch

/** Jobs 8 to 11: the background service, its debug broadcasts, the media session, audio focus. */
@RunWith(RobolectricTestRunner::class)
class TysonServiceTest {
    @Before
    fun startEngineAfresh() = ShadowNativeTyson.reset()

    @After
    fun forgetTimeline() {
        System.clearProperty("tyson.timeline")
    }

    /**
     * Messages Robolectric captured from android.util.Log for one tag; the shadow engine logs each
     * Log request under TysonEngine as its severity, a colon and its message.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun serviceReplaysItsLifecycleLogStartsTheEngineAndTheMediaSessionOncePaired() {
        // Stored before the service exists, so the assertion below sees the service hand it on to
        // the engine as a Log request when it starts.
        LifeCycleLogStorage.log(app, "Low memory error", true)
        val service = startTysonService()
        assertTrue(engine.started)
        assertTrue(logs("TysonEngine").any { it.contains("action: Low memory error") })
        // Before pairing, no media session service has been asked to start; pairing through a
        // bound client is what starts it, and Robolectric's nextStartedService takes that intent
        // off its queue.
        assertNull(shadowOf(app).nextStartedService)
        connectedState(service).pair("1234")
        assertEquals(MediaSessionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun broadcast(action: String, payload: String? = null) {
        // setPackage makes the intent explicit to this app; a null payload goes in as a null
        // extra.
        app.sendBroadcast(Intent("com.dranero.tyson.intent").setPackage(app.packageName).putExtra("action", action).putExtra("payload", payload))
        idle()
    }

    @Test
    fun debugBroadcastsDriveTheEngine() {
        val withoutTimeline = startTysonService()
        // With no timeline property the engine's timeline is empty, so now_playing logs "No
        // track".
        broadcast("now_playing")
        assertEquals("No track", logs("TysonIntentInterface").last())
        // Destroyed before a second service is started with a two-track timeline.
        withoutTimeline.onDestroy()

        useTimeline(2)
        startTysonService()
        broadcast("pair", "1234")
        // The pair broadcast carries its code as payload; the engine is paired only for a
        // non-empty code.
        assertTrue(engine.paired)
        broadcast("play")
        broadcast("playing")
        // The playing broadcast logs the engine's state as JSON text, which must hold "playing":
        // true after the play broadcast.
        assertTrue(logs("TysonIntentInterface").last().contains("\"playing\": true"))
        broadcast("skip")
        // Index 0 becomes 1, so now_playing must then report the second track's title.
        assertEquals(1, engine.timeline.currentIndex)
        broadcast("now_playing")
        assertTrue(logs("TysonIntentInterface").last().contains("\"title\": \"Track 2\""))
    }

    @Test
    fun mediaSessionShowsThePlayingTrackAndTakesMediaButtons() {
        useTimeline(2)
        val state = connectedState(startTysonService())
        state.pair("1234")
        // create() alone runs onCreate; the service is not started with an intent.
        val service = Robolectric.buildService(MediaSessionService::class.java).create().get()
        state.setPlaying(true)
        idle()
        // Looked up by the id MediaSessionHandler posts under; the title and text come from the
        // first track, and while playing the actions must be Pause, then Skip.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(MediaSessionHandler.NOTIFICATION_SERVICE_ID)
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Artist 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Pause", "Skip"), notification.actions.map { it.title.toString() })

        // A key-down pause event reaches the session callback, which must send SetPlaying false to
        // the engine.
        service.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE)
        idle()
        assertFalse(engine.playing)
        // A non-null browser root for an arbitrary package and uid means the service accepts that
        // client's media browsing connection.
        assertNotNull(service.onGetRoot("com.example.carplayer", 10042, null))
    }

    @Test
    fun aLateCoverOfAnEarlierTrackLeavesTheCurrentOne() = CoverServer().use { server ->
        val late = CountDownLatch(1)
        // Track 1's cover, 3 pixels wide, waits on late; track 2's, 5 wide, is sent at once.
        useTimeline(2, listOf(server.cover(3, late), server.cover(5)))
        val state = connectedState(startTysonService())
        state.pair("1234")
        val service = Robolectric.buildService(MediaSessionService::class.java).create().get()
        idle()
        // After the skip, the session must show track 2's cover before track 1's is released.
        state.skip()
        fun coverWidth() = service.mediaSession.controller.metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)?.width
        idleUntil { coverWidth() == 5 }
        late.countDown()
        // idleUntil does not fail when its time runs out; it gives track 1's late cover one second
        // to reach the session, and the assertion then checks that the current track's cover is
        // still the one shown.
        idleUntil(1) { coverWidth() == 3 }
        assertEquals(5, coverWidth())
    }

    @Test
    fun audioFocusAndHeadphonesSteerPlayback() {
        // The handler is driven directly with no-op callbacks, without TysonService.
        val handler = TysonHandler(app).apply { start({}, {}) }
        val state = TysonState(handler)
        state.setPlaying(true)
        // The engine asks for audio focus when play starts, and audioAllowed only becomes true if
        // the handler answered with SetAudioAllowed.
        assertTrue(engine.audioAllowed)
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        // Robolectric records the last focus request; calling its listener with AUDIOFOCUS_LOSS
        // acts as another app taking focus for good, which must pause the engine and withdraw its
        // audio permission.
        focus.audioFocusRequest.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idle()
        assertFalse(engine.playing)
        assertFalse(engine.audioAllowed)

        state.setPlaying(true)
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when audio is about to leave
        // headphones; it must pause playback again.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        assertFalse(engine.playing)
    }

    @Test
    fun refreshTokenFromTheEngineIsKeptAndSentBackAtTheNextStart() {
        val handler = TysonHandler(app).apply { start({}, {}) }
        TysonState(handler).pair("1234")
        // Pairing makes the engine push a fresh refresh token, which the handler must store.
        assertTrue(SoftPairRefreshTokenStorage.get(app).isNotEmpty())
        handler.stop({}, {})
        // The engine is unpaired while the handler is stopped. paired can only be true again if
        // the next start sends the stored token. The engine accepts that token because it issued
        // it, and reset() does not clear issued tokens.
        engine.unpair()
        handler.start({}, {})
        assertTrue(engine.paired)
    }

    @Test
    fun refreshTokenThatTheEngineRefusesIsLoggedAndTheServiceStillStarts() {
        // A token the engine never issued makes SetSoftPairRefreshToken fail with an error, which
        // the service must log at error severity while still starting.
        SoftPairRefreshTokenStorage.put(app, "token the engine never issued")
        startTysonService()
        assertTrue(engine.started)
        assertFalse(engine.paired)
        assertTrue(logs("TysonEngine").any { it.startsWith("LOG_SEVERITY_ERROR") && it.contains("refresh token") })
    }
}
