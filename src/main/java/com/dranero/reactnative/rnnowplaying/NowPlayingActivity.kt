/*
 * Shows a full-screen now-playing screen that flips between a content view and a screensaver view,
 * based on playback and timeline state streamed from the bound service. onCreate starts and binds
 * the service. The connection listener starts or cancels three subscriptions (session, playback
 * and sequencing), together with those of the pager handler, and onStop and onRestart do the same.
 * Each subscription callback updates playing or hasTrack and calls updateFlipper, which switches
 * views on the UI thread. While the activity is resumed, a timer cross-fades the screensaver
 * background through a list of colors every ten seconds.
 */
package com.dranero.reactnative.rnnowplaying

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.service.TysonService
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceConnection
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Sequencing
import com.dranero.tyson.tyson_state.Session
import java.util.Timer
import java.util.TimerTask

private const val LOG_TAG = "NowPlayingActivity"

class NowPlayingActivity: AppCompatActivity() {
    /**
     * The two states that updateFlipper maps to flipper children: Content is child 0 and
     * NoNowPlaying is child 1.
     */
    private sealed class NowPlaying {
        object Content: NowPlaying()
        object NoNowPlaying: NowPlaying()
    }

    private lateinit var tysonState: TysonState
    private var subSessionController: RPCController? = null
    private var subPlaybackController: RPCController? = null
    private var subQueueController: RPCController? = null
    private var screensaverTimer: Timer? = null
    private var backgroundIndex = 0
    private var serviceConnection: TysonServiceConnection? = null
    private var screensaverView: View? = null
    private var viewFlipper: ViewFlipper? = null
    private lateinit var backgrounds: Array<Int>
    /**
     * Both stay null until the first matching subscription response arrives. updateFlipper treats
     * null like true, so only an explicit false switches to the screensaver.
     */
    private var hasTrack: Boolean? = null
    private var playing: Boolean? = null
    private var viewPagerHandler: NowPlayingViewPager? = null

    /**
     * Calling this with no active subscriptions does nothing, because each controller is
     * null-checked before startCancel and then cleared.
     */
    private fun cancelSubscriptions() {
        subSessionController?.startCancel()
        subSessionController = null

        subQueueController?.startCancel()
        subQueueController = null

        subPlaybackController?.startCancel()
        subPlaybackController = null
    }

    /**
     * Combines layout flags that let content extend under the system bars with flags that hide the
     * navigation and status bars. IMMERSIVE_STICKY lets a swipe show the bars for a moment without
     * clearing these flags.
     */
    private fun getFullScreenFlags(): Int {
        // This snippet hides the system bars.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun startSubscriptions() {
        // Cancels any streams that are still open, so repeated calls from the connection listener
        // and from onRestart do not leave duplicate subscriptions running.
        cancelSubscriptions()

        subSessionController = RPCController()

        val sessionRequest = Session.SubscribeSessionRequest.newBuilder()
            .addSubs(Session.SessionState.SESSION_STATE_IS_PAIRED)
            .build()
        // Requests only the paired state. When a response reports not paired, the main activity is
        // launched through an implicit intent action.
        tysonState.sessionStub.subscribeSession(subSessionController!!, sessionRequest) { response ->
            if (subSessionController?.failed() == true) subSessionController?.errorText()?.run { Log.e(LOG_TAG, this) }
            else if (response.hasIsPaired() && !response.isPaired.isPaired) {
                Intent().apply {
                    action = "com.dranero.MAIN_ACTIVITY"
                    startActivity(this)
                }
            }
        }

        subPlaybackController = RPCController()
        val playbackRequest = Playback.SubscribePlaybackRequest.newBuilder()
            .addSubs(Playback.PlaybackState.PLAYBACK_STATE_PLAYING)
            .build()

        // Requests only the playing flag. Each response that carries it overwrites playing and
        // refreshes the flipper.
        tysonState.playbackStub.subscribePlayback(subPlaybackController!!, playbackRequest) { response ->
            if (subPlaybackController?.failed() == true) subPlaybackController?.errorText()?.run { Log.e(LOG_TAG, this) }
            else if (response.hasPlaying()) {
                playing = response.playing.playing
                updateFlipper()
            }
        }

        subQueueController = RPCController()
        val sequencingRequest = Sequencing.SubscribeSequencingRequest.newBuilder()
            .addSubs(Sequencing.SequencingState.SEQUENCING_STATE_TIMELINE)
            .build()

        tysonState.sequencingStub.subscribeSequencing(subQueueController!!, sequencingRequest) { response ->
            if (subQueueController?.failed() == true) subQueueController?.errorText()?.run { Log.e(LOG_TAG, this) }
            else if (response.hasTimeline()) {
                val currentIndex = response.timeline.currentIndex
                // If currentIndex is not below entriesCount, for example index 0 on an empty
                // timeline, a default entry is used instead. Its track id is empty, so hasTrack
                // becomes false and the screensaver is shown.
                val currentEntry = if (currentIndex < response.timeline.entriesCount) response.timeline.getEntries(currentIndex) else Sequencing.TimelineEntry.newBuilder().build()
                hasTrack = currentEntry.track.id.isNotEmpty()
                updateFlipper()
            }
        }
    }

    private fun updateBackground() {
        val currentIndex = backgroundIndex
        // Wraps around the color list. With two colors, index 0 goes to 1 and index 1 goes back to
        // 0.
        val nextIndex = (backgroundIndex.inc() % backgrounds.size)
        Log.d(LOG_TAG, "currentIndex $currentIndex nextIndex $nextIndex")

        screensaverView?.apply {
            // Fades from the current color to the next over one second. This runs on the timer
            // thread, so the animation start and the index advance are posted to the view.
            val anim = ObjectAnimator.ofObject(this, "backgroundColor", ArgbEvaluator(), backgrounds[currentIndex], backgrounds[nextIndex])
            anim.duration = 1000
            post {
                anim.start()
                backgroundIndex = nextIndex
            }
        }
    }

    private fun updateFlipper() {
        runOnUiThread {
            // A null flag counts as true, so only an explicit false from either subscription
            // selects NoNowPlaying.
            val currentState = if (playing == false || hasTrack == false) NowPlaying.NoNowPlaying else NowPlaying.Content

            val showContent = currentState == NowPlaying.Content

            // displayedChild is set only when it differs, so the fade animations do not replay on
            // every response.
            if (showContent && viewFlipper?.displayedChild != 0) {
                viewFlipper?.displayedChild = 0
            } else if (!showContent && viewFlipper?.displayedChild != 1) {
                viewFlipper?.displayedChild = 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The service is started so it runs on its own, apart from the binding. The same intent is
        // used later for bindService.
        val intent = Intent(this, TysonService::class.java)
        startService(intent)

        // The listener receives true on connect and false on disconnect. It drives the
        // subscriptions of both this activity and the pager handler.
        val connection = TysonServiceConnection().apply {
            registerConnectionListener {
                if (it) {
                    startSubscriptions()
                    viewPagerHandler?.startSubscriptions()
                } else {
                    cancelSubscriptions()
                    viewPagerHandler?.cancelSubscriptions()
                }
            }
        }
        // Must be set before bindService, because startSubscriptions in the connection listener
        // reads the stubs from tysonState.
        tysonState = TysonState(connection)

        setContentView(R.layout.activity_main)
        // Created before binding so that the connection listener can reach the pager handler as
        // soon as the service connects.
        viewPagerHandler = NowPlayingViewPager(this, connection)

        bindService(intent, connection, Context.BIND_ABOVE_CLIENT)

        findViewById<ViewFlipper>(R.id.view_flipper).apply {
            setInAnimation(this@NowPlayingActivity, R.anim.fade_in)
            setOutAnimation(this@NowPlayingActivity, R.anim.fade_out)
            viewFlipper = this
        }

        backgrounds = resources.run {
            arrayOf(
                ResourcesCompat.getColor(this, R.color.colorScreensaver1, null),
                ResourcesCompat.getColor(this, R.color.colorScreensaver2, null)
            )
        }

        screensaverView = findViewById<View>(R.id.screensaver).apply {
            // Tapping the screensaver opens the main activity through the same implicit action
            // used for an unpaired session.
            setOnClickListener { 
                Intent().apply {
                    action = "com.dranero.MAIN_ACTIVITY"
                    startActivity(this)
                }
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.run {
            systemUiVisibility = getFullScreenFlags()
            // When the status bar becomes visible again, the keep-screen-on flag and the
            // full-screen flags are reapplied.
            setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    systemUiVisibility = getFullScreenFlags()
                }
            }
        }

        serviceConnection = connection
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the connection, unbinds it and then clears the field, so the block runs only
        // once.
        serviceConnection?.run {
            release()
            unbindService(this)
        }
        serviceConnection = null
    }

    override fun onPause() {
        super.onPause()
        // Stops the background cycle. onResume creates a new Timer each time.
        screensaverTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        Timer().apply {
            // The first color change comes after ten seconds, then one every ten seconds, running
            // on the timer's own thread.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    Log.d(LOG_TAG, "Scheduled task")
                    updateBackground()
                }
            }, 10000, 10000)
            screensaverTimer = this
        }
    }

    override fun onStop() {
        super.onStop()

        // Stops both sets of updates while the activity is not visible; onRestart starts them again.
        cancelSubscriptions()
        viewPagerHandler?.cancelSubscriptions()
    }

    override fun onRestart() {
        super.onRestart()
        startSubscriptions()
        viewPagerHandler?.startSubscriptions()
    }


    /**
     * Reapplies the full-screen flags whenever the window regains focus, for example after a
     * dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = getFullScreenFlags()
        }
    }

}
