/*
 * Robolectric tests of NowPlayingActivity against the shadowed engine. Setup resets the engine,
 * names a three-track timeline, starts TysonService, and pairs and starts playback through a bound
 * TysonState. Only then does it build the activity, so the screen opens on a playing track. Each
 * test changes engine state through the state's RPC helpers, by a gesture or on the engine object,
 * then idles the main looper so the screen catches up and reads what the pager shows. The last
 * test drives TrackPagerAdapter by hand against a local CoverServer whose latches set the order in
 * which covers arrive.
 */
package com.dranero.reactnative.rnnowplaying

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.utils.adjustedColorForTrack
import com.dranero.stubs.ShadowNativeTyson
import com.dranero.testing.CoverServer
import com.dranero.testing.connectedState
import com.dranero.testing.engine
import com.dranero.testing.idle
import com.dranero.testing.idleUntil
import com.dranero.testing.pair
import com.dranero.testing.setPlaying
import com.dranero.testing.skip
import com.dranero.testing.startTysonService
import com.dranero.testing.useTimeline
import com.dranero.tyson.tyson_state.DisplayOuterClass.Display
import com.dranero.tyson.tyson_state.DisplayOuterClass.Image
import com.dranero.tyson.tyson_state.DisplayOuterClass.ImageSizes
import com.dranero.tyson.tyson_state.Sequencing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch

/** Job 7: the full-screen now-playing screen with a paired engine playing a timeline of three tracks. */
@RunWith(RobolectricTestRunner::class)
class NowPlayingActivityTest {
    /**
     * The client view of the engine that the tests use to pair, play and skip.
     */
    private lateinit var state: TysonState
    /**
     * Kept beside the activity so a test can step it through pause, stop, restart and resume.
     */
    private lateinit var screen: ActivityController<NowPlayingActivity>
    private lateinit var activity: NowPlayingActivity
    /**
     * Looked up on each use, from the activity the field holds at that moment.
     */
    private val pager get() = activity.findViewById<ViewPager2>(R.id.view_pager)

    @Before
    fun playThreeTracks() {
        // The shadow engine keeps its state in a companion object for the whole process, so
        // without this reset the pairing, playback and subscriptions of an earlier test would
        // carry over.
        ShadowNativeTyson.reset()
        // The shadow engine reads the tyson.timeline property when init runs, so the file is named
        // before the service that starts the engine.
        useTimeline(3)
        state = connectedState(startTysonService())
        // Any non-empty code pairs the shadow engine; an empty one only reports a failed pair
        // result.
        state.pair("1234")
        state.setPlaying(true)
        screen = Robolectric.buildActivity(NowPlayingActivity::class.java).setup()
        activity = screen.get()
        // Advances the main looper's clock by one second, so that work the activity posted,
        // delayed or not, runs before the tests look.
        idle(1000)
    }

    @After
    fun forgetTimeline() {
        // Without this, an engine in a later test would read this test's three-track file.
        System.clearProperty("tyson.timeline")
    }

    /**
     * ViewPager2's first child is its inner RecyclerView, and the holder at currentItem is the
     * page on screen, which must be a TrackViewHolder.
     */
    private fun shownTitle() =
        ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem) as TrackViewHolder).title

    private fun shownTrack() = shownTitle().text.toString()

    @Test
    fun showsThePlayingTrackAndFollowsTheEngine() {
        val flipper = activity.findViewById<ViewFlipper>(R.id.view_flipper)
        // Child 0 is the view while playing; once playback stops below, the flipper must show
        // child 1.
        assertEquals(0, flipper.displayedChild)
        assertEquals("Track 1\nArtist 1", shownTrack())
        assertEquals("fonts/Neufile-Grotesk-Medium.otf", shownTitle().typeface?.let { shadowOf(it).fontDescription.familyName })
        val colour = (pager.background as ColorDrawable).color
        assertEquals(engine.timeline.getEntries(0).track.album.display.adjustedColorForTrack(), colour)
        // Track 1's primary colour in the timeline is #1010C0, so the background after
        // adjustedColorForTrack must stay within 2 of red 0x10, green 0x10 and blue 0xC0 on each
        // channel.
        assertTrue(listOf(Color.red(colour) - 0x10, Color.green(colour) - 0x10, Color.blue(colour) - 0xC0).all { it in -2..2 })

        // SkipTrack moves the engine from index 0 to 1 and pushes the new timeline to sequencing
        // subscribers, which the screen follows.
        state.skip()
        idle(1000)
        assertEquals("Track 2\nArtist 2", shownTrack())

        state.setPlaying(false)
        idle(1000)
        assertEquals(1, flipper.displayedChild)

        // Sends is-paired false to session subscribers, and the activity must answer by starting
        // the main activity by its action; idle() with no time runs only tasks already due.
        engine.unpair()
        idle()
        assertEquals("com.dranero.MAIN_ACTIVITY", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aForwardSwipeAsksTheEngineToSkip() {
        // A drag of 80% of the page width to the left is a forward swipe, and the test passes only
        // if the activity turns the page change into a SkipTrack request that takes the engine to
        // index 1.
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.8f)
        pager.endFakeDrag()
        idle(1000)
        assertEquals(1, engine.timeline.currentIndex)
    }

    @Test
    fun comingBackToTheScreenShowsTheNewestTrack() {
        // Stops and restarts the screen, then checks it still follows the engine: from index 0,
        // two skips reach index 2, Track 3, the last of the three.
        screen.pause().stop()
        idle()
        screen.restart().start().resume()
        idle(1000)
        state.skip()
        state.skip()
        idle(1000)
        assertEquals("Track 3\nArtist 3", shownTrack())
    }

    @Test
    fun aHolderShowsTheCoverOfTheTrackItIsBoundTo() = CoverServer().use { server ->
        fun entry(id: String, cover: String) = Sequencing.TimelineEntry.newBuilder().setTrack(Sequencing.Track.newBuilder().setId(id)
            .setAlbum(Sequencing.Album.newBuilder().setDisplay(Display.newBuilder().setImage(Image.newBuilder().setSizes(ImageSizes.newBuilder().setTysonUrl(cover)))))).build()
        // Entry a's cover, 3 pixels wide, waits on late, and entry b's, 5 wide, waits on early;
        // the holder is bound to a and then to b before either cover is released.
        val (early, late) = List(2) { CountDownLatch(1) }
        val adapter = TrackPagerAdapter(activity, listOf(entry("a", server.cover(3, late)), entry("b", server.cover(5, early))))
        val holder = adapter.onCreateViewHolder(pager, 0)
        // Null until the holder's image holds a bitmap.
        fun coverWidth() = (holder.image.drawable as? BitmapDrawable)?.bitmap?.width

        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        late.countDown()
        // idleUntil does not fail when its time runs out, so this only gives a's cover a second to
        // arrive while the holder is bound to b.
        idleUntil(1) { coverWidth() == 3 }
        early.countDown()
        idleUntil { coverWidth() == 5 }
        assertEquals(5, coverWidth())

        // The early latch is already open, so another request for /5 is answered at once after the
        // holder is recycled and bound to b again.
        adapter.onViewRecycled(holder)
        adapter.onBindViewHolder(holder, 1)
        idleUntil { coverWidth() == 5 }
        assertEquals(5, coverWidth())
    }
}
