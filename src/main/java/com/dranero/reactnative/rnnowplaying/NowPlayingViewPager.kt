/*
 * Keeps a horizontally paged track carousel in step with a sequencing timeline subscription. Each
 * subscription response becomes a current/next pair that addUpdate queues under a lock.
 * checkForUpdates then posts to the UI thread and, only when paging is idle, applies the newest
 * queued pair through updateViewPager. That method places the pair relative to the playing slot,
 * animates the background, pads the list at the end, trims it at the start and scrolls. The
 * page-change callback turns a forward user swipe into a skip-track call and snaps backward swipes
 * back to the playing slot; nothing arrives until startSubscriptions is called.
 */
package com.dranero.reactnative.rnnowplaying

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dranero.reactnative.rnmixpanelinstance.mixpanelInstance
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.reactnative.rntyson.utils.adjustedColorForTrack
import com.dranero.tyson.tyson_state.DisplayOuterClass.Display
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Sequencing.SequencingState
import com.dranero.tyson.tyson_state.Sequencing.SubscribeSequencingRequest
import com.dranero.tyson.tyson_state.Sequencing.TimelineEntry

private const val LOG_TAG = "ViewPagerHandler"
private const val PADDING_END = 10
private const val PADDING_START = 10

class NowPlayingViewPager(context: Activity, tyson: TysonInterface) {

    /**
     * Starts with 21 empty slots, so the pager can open at index PADDING_END with ten empty pages
     * on either side.
     */
    private val viewPagerData: MutableList<TimelineEntry?> =
        MutableList(PADDING_END * 2 + 1) { null }
    private var viewPagerUpdates: MutableList<TrackUpdate> = mutableListOf()
    private var viewPagerAdapter: TrackPagerAdapter? = null
    private var viewPagerInitialized = false

    private val context: Activity
    private val viewPager: ViewPager2
    private var tysonState: TysonState
    private var subQueueController: RPCController? = null
    /**
     * Index of the page holding the playing entry after the last applied update; while it is null
     * the pager's current item is used instead.
     */
    private var playingPosition: Int? = null
    private val fallbackBackgroundColor: Int =
        ResourcesCompat.getColor(context.resources, R.color.colorBackground, null);

    init {
        this.context = context
        this.tysonState = TysonState(tyson)
        viewPager = context.findViewById(R.id.view_pager)
    }

    @Synchronized
    private fun addUpdate(update: TrackUpdate) {
        // Dropping any queued update with the same current timelineId keeps at most one pending
        // update per entry.
        viewPagerUpdates.removeAll {
            it.current?.timelineId == update.current?.timelineId
        }
        viewPagerUpdates.add(update)
        checkForUpdates()
    }

    private fun checkForUpdates() {
        // Runs on the UI thread; during a drag or settle the update stays queued and is retried by
        // the idle callback or by the post at the end of updateViewPager.
        viewPager.post {
            if (viewPager.scrollState != ViewPager2.SCROLL_STATE_IDLE) {
                return@post
            }

            val update = retrieveUpdate() ?: return@post

            updateViewPager(update)
        }
    }

    private fun initializeViewPager() {
        viewPagerAdapter = TrackPagerAdapter(context, viewPagerData)
        // Slot 10 is the middle of the 21 initial slots.
        viewPager.setCurrentItem(PADDING_END, false)
        viewPager.adapter = viewPagerAdapter
        (viewPager.getChildAt(0) as RecyclerView).overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        viewPagerInitialized = true
    }

    @Synchronized
    private fun retrieveUpdate(): TrackUpdate? {
        // Applies only the newest pending update and discards the older ones.
        val update = viewPagerUpdates.lastOrNull()
        viewPagerUpdates.clear()
        return update
    }

    private fun updateBackground(display: Display?) {
        // The animation starts from the present colour when the background is a ColorDrawable,
        // otherwise from the fallback colour.
        val currentBackground = (viewPager.background as? ColorDrawable)?.color
            ?: fallbackBackgroundColor
        val newBackground =
            if (display == null || display.colors?.primary?.hex?.isNotEmpty() != true) {
                fallbackBackgroundColor
            } else {
                display.adjustedColorForTrack()
            }

        if (currentBackground != newBackground) {
            // Animates the view's backgroundColor property through ARGB values over 500 ms,
            // started on a later UI pass.
            ObjectAnimator.ofObject(
                viewPager, "backgroundColor", ArgbEvaluator(),
                currentBackground, newBackground
            ).apply {
                duration = 500
                viewPager.post { start() }
            }
        }
    }

    private fun updateViewPager(update: TrackUpdate) {
        Log.d(
            LOG_TAG,
            "updateViewPager called, playingPosition: $playingPosition, viewPager: ${viewPager.currentItem} timelineId: ${update.current?.timelineId}"
        )

        if (!viewPagerInitialized) {
            initializeViewPager()
        }

        val currentPos = playingPosition ?: viewPager.currentItem

        val currentTimelineId = viewPagerData[currentPos]?.timelineId
        val nextTimelineId =
            if (viewPagerData.size > currentPos + 1) viewPagerData[currentPos + 1]?.timelineId else null


        // An empty slot or the same timelineId keeps the position. A different entry moves one
        // ahead when the next slot is empty or already holds the new entry, otherwise two, past
        // the unrelated next entry. Example: playing A at 10 with B at 11; an update for B gives
        // 11, an update for C gives 12.
        val posOffset = when (currentTimelineId) {
            null -> 0
            update.current?.timelineId -> 0
            else -> if (nextTimelineId != null && nextTimelineId != update.current?.timelineId) 2 else 1
        }

        var actualPos = currentPos + posOffset


        val display = update.current?.track?.album?.display

        updateBackground(display)
        updateViewPagerItem(actualPos, update.current)

        updateViewPagerItem(actualPos + 1, update.next)


        //clean at the end
        val itemsLeft = viewPagerData.size - (actualPos + 1)
        // Keeps at least ten slots after the playing one: with size 21 and actualPos 12, itemsLeft
        // is 8, so two nulls are appended at 21 and 22.
        if (itemsLeft < PADDING_END) {
            val itemsToInsert = PADDING_END - itemsLeft
            Log.d(LOG_TAG, "cleanViewPager itemsToInsert: $itemsToInsert")
            viewPagerData.addAll(List(itemsToInsert) { null })
            viewPagerAdapter?.notifyItemRangeInserted(viewPagerData.size - itemsToInsert, itemsToInsert)
        }

        //clean at beginning
        if (actualPos > PADDING_START) {
            // Trims the front so the playing slot returns to index 10: actualPos 12 removes two
            // items and becomes 10.
            val itemsToRemove = actualPos - PADDING_START
            Log.d(LOG_TAG, "cleanViewPager itemsToRemove: $itemsToRemove")
            viewPagerData.subList(0, itemsToRemove).clear()
            viewPagerAdapter?.notifyItemRangeRemoved(0, itemsToRemove)
            actualPos -= itemsToRemove
        }

        playingPosition = actualPos
        if (actualPos != viewPager.currentItem) {
            // Forward moves animate and backward moves jump.
            val smooth = actualPos > viewPager.currentItem

            Log.d(LOG_TAG, "updateViewPager, setting current pos: $actualPos")
            viewPager.setCurrentItem(actualPos, smooth)
        }
        Log.d(LOG_TAG, "updateViewPager done: new pos: $actualPos")


        // Rechecks on a later UI pass so updates queued while this one was applied are picked up.
        viewPager.post {
            checkForUpdates()
        }
    }

    private fun updateViewPagerItem(i: Int, entry: TimelineEntry?) {
        // Negative indices are rejected outright; an index past the end pads with nulls up to i
        // and then appends the entry.
        if (i < 0) {
            throw IndexOutOfBoundsException()
        }

        if (i >= viewPagerData.size) {
            val fromIndex = viewPagerData.size
            viewPagerData.addAll(List(i - viewPagerData.size) { null })
            viewPagerData.add(entry)
            // Notifies the adapter of the whole inserted range, including the padding nulls.
            viewPagerAdapter?.notifyItemRangeInserted(fromIndex, viewPagerData.size - fromIndex)

        } else {
            val oldTrack = viewPagerData[i]?.track
            val newTrack = entry?.track
            // Ids are compared through null-safe calls, so two null tracks count as equal and an
            // empty slot overwritten with an empty entry triggers no rebind.
            val equalTracks = oldTrack?.id == newTrack?.id
            val oldPath = oldTrack?.getAlbum()?.display?.image?.sizes?.tysonFilePath
            val newPath = newTrack?.getAlbum()?.display?.image?.sizes?.tysonFilePath
            // A slot is replaced and rebound only when the track id or the album image path
            // differs.
            if (!equalTracks || oldPath != newPath) {
                viewPagerData[i] = entry
                viewPagerAdapter?.notifyItemChanged(i)
            }
        }
    }

    fun cancelSubscriptions() {
        // Cancels the active sequencing subscription and clears the controller; does nothing when
        // none is active.
        this.subQueueController?.apply {
            startCancel()
            subQueueController = null
        }
    }

    private val onPageChangeCallback: ViewPager2.OnPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            // userInput is set when a drag starts and cleared on idle, so only swipes act in
            // onPageSelected; skipping blocks further skip requests until the RPC callback runs.
            private var userInput = false
            private var skipping = false
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        viewPager.isUserInputEnabled = true
                        userInput = false
                        // Idle is the point where deferred timeline updates are applied.
                        checkForUpdates()
                    }
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        userInput = true
                    }
                    ViewPager2.SCROLL_STATE_SETTLING -> {
                        // User input stays disabled while settling and is re-enabled on idle.
                        viewPager.isUserInputEnabled = false
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Log.d(LOG_TAG, "onPageSelected playingPosition: ${playingPosition}, position: ${position}, userInput: ${userInput}")
                if (userInput) {
                    // A swipe past the playing slot sends one skip-track request and records an
                    // analytics event.
                    if (position > (playingPosition ?: 0)) {
                        if (skipping) {
                            return
                        }
                        skipping = true
                        RPCController().let { controller ->
                            tysonState.playbackStub.skipTrack(
                                controller,
                                Playback.SkipTrackRequest.newBuilder().build()
                            ) {
                                if (controller.failed()) {
                                    Log.e(LOG_TAG, controller.errorText())
                                }
                                skipping = false
                            }
                        }
                        mixpanelInstance?.trackMap("Control - Skip Track", mapOf(
                            "Context" to "Display Mode",
                        ))
                    } else if (position < (playingPosition ?: 0)) {
                        // A backward swipe is undone by scrolling back to the playing slot.
                        Log.d(LOG_TAG, "onPageSelected, setting current pos: $playingPosition")
                        viewPager.setCurrentItem(playingPosition ?: 0, true)
                    }
                }
            }
        }

    init {
        // Registration sits in a second init block because onPageChangeCallback is declared after
        // the first one, and initializers run in textual order.
        viewPager.registerOnPageChangeCallback(onPageChangeCallback)
    }

    fun startSubscriptions() {
        // Cancelling first means only one subscription controller is ever held.
        cancelSubscriptions()

        this.subQueueController = RPCController()

        val sequencingSubscription =
            SubscribeSequencingRequest.newBuilder().addSubs(SequencingState.SEQUENCING_STATE_TIMELINE)
                .build()

        tysonState.sequencingStub.subscribeSequencing(subQueueController, sequencingSubscription) {
            // A failed response is logged and dropped without queueing an update.
            subQueueController?.takeIf { it.failed() }?.let { controller ->
                controller.errorText()?.let { Log.e(LOG_TAG, it) }
                return@subscribeSequencing
            }
            if (it.hasTimeline()) {
                // current is null when currentIndex lies past the entries, and next is null at the
                // end of the timeline: with 3 entries and currentIndex 2, current is entry 2 and
                // next is null.
                val current =
                    it.timeline.currentIndex.takeIf { index -> index < it.timeline.entriesCount }?.let { index ->
                        it.timeline.getEntries(index)
                    }
                val next =
                    (it.timeline.currentIndex + 1).takeIf { index -> index < it.timeline.entriesCount }?.let { index ->
                        it.timeline.getEntries(index)
                    }

                addUpdate(TrackUpdate(current, next))
            }
        }
    }
}
