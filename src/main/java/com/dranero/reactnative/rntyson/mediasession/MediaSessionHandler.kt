/*
 * Mirrors the player's state into an Android media session and its notification, and forwards the
 * session's play, pause, stop and skip controls to the player over RPC. The constructor creates
 * and activates the session, then opens three subscriptions: playback, sequencing timeline and
 * session pairing. Each response handler first checks its own controller for failure. It then
 * rebuilds the shared playbackState or mediaMetaData snapshot from long-lived builders, pushes it
 * to the session and refreshes the notification. The notification is posted only while the last
 * pairing report was true; release cancels the subscriptions and tears down the session.
 */
package com.dranero.reactnative.rntyson.mediasession

import com.google.protobuf.util.Timestamps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.dranero.reactnative.rntyson.R
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceConnection
import com.dranero.reactnative.rntyson.utils.TrackImage
import com.dranero.reactnative.rntyson.utils.adjustedColorForTrack
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Sequencing
import com.dranero.tyson.tyson_state.Session

class MediaSessionHandler(
    private val context: Context,
    private val tysonState: TysonState,
    private val serviceConnection: TysonServiceConnection
) {

    /**
     * Decoded once and reused as the starting artwork and whenever a cover load yields a null
     * bitmap.
     */
    private val fallbackCover = BitmapFactory.decodeResource(context.resources, R.drawable.fallback_cover)
    /**
     * This builder lives as long as the handler, so every build keeps the fields set by earlier
     * calls and each handler only overwrites what it changes; at first only ACTION_PLAY is
     * offered.
     */
    private val playbackStateBuilder =
        PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY
            )
    /**
     * Accumulates metadata the same way: title, artist, art URI, duration and art stay until a
     * later call replaces them.
     */
    private val mediaMetaDataBuilder =
        MediaMetadataCompat.Builder()
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, fallbackCover)

    /**
     * These are the latest snapshots; onSequencingResponse reads state and speed back from
     * playbackState, and onPlaybackResponse reads its state, to carry values across rebuilds.
     */
    private var playbackState = playbackStateBuilder.build()
    private var mediaMetaData = mediaMetaDataBuilder.build()

    /**
     * Each control sends its RPC and logs a tracking event right away without waiting for the
     * reply; the reply is only checked for failure and logged.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        // A fresh controller per request, so one request's failure is not seen by the others.
        private fun setPlaying(playing: Boolean) {
            val rpcController = RPCController()
            tysonState.playbackStub.setPlaying(
                rpcController,
                Playback.SetPlayingRequest.newBuilder()
                    .setPlaying(playing)
                    .build()
            ) {
                if (rpcController.failed()) {
                    Log.e(LOG_TAG, rpcController.errorText())
                }
            }
        }

        // Stop sends the same setPlaying(false) request and reports the same event as pause.
        override fun onStop() {
            setPlaying(false)
            serviceConnection.track(
                "Control - Pause Music", mapOf(
                    "Context" to "Media Session"
                )
            )
        }

        override fun onPlay() {
            setPlaying(true)
            serviceConnection.track(
                "Control - Resume Music", mapOf(
                    "Context" to "Media Session"
                )
            )
        }

        override fun onPause() {
            setPlaying(false)
            serviceConnection.track(
                "Control - Pause Music", mapOf(
                    "Context" to "Media Session"
                )
            )
        }

        // The skip request carries no fields; it skips whatever track is current.
        override fun onSkipToNext() {
            val rpcController = RPCController()
            tysonState.playbackStub.skipTrack(
                rpcController,
                Playback.SkipTrackRequest.newBuilder()
                    .build()
            ) {
                if (rpcController.failed()) {
                    Log.e(LOG_TAG, rpcController.errorText())
                }
            }
            serviceConnection.track(
                "Control - Skip Track", mapOf(
                    "Context" to "Media Session"
                )
            )
        }
    }

    /**
     * One controller per subscription; its handler checks it before using a response, and release
     * cancels all three.
     */
    private var subPlaybackController = RPCController()
    private var subQueueController = RPCController()
    private var subSessionController = RPCController()

    /**
     * The timeline id of this entry drops repeated timeline reports and discards artwork that
     * arrives after the track has changed.
     */
    private var currentEntry: Sequencing.TimelineEntry? = null
    /**
     * Stays null until the first pairing report; showNotification treats null like false and
     * cancels.
     */
    private var paired: Boolean? = null

    /**
     * Rebuilds the track metadata only when the current timeline entry changes.
     */
    private fun onSequencingResponse(resp: Sequencing.SubscribeSequencingResponse) {
        if (subQueueController.failed()) {
            Log.e(LOG_TAG, subQueueController.errorText())
            return
        }

        if (resp.hasTimeline()) {
            // An index past the end, such as currentIndex 3 with 3 entries or any index on an
            // empty timeline, gives an empty default entry instead of throwing.
            val entry = if (resp.timeline.currentIndex < resp.timeline.entriesCount) {
                resp.timeline.getEntries(resp.timeline.currentIndex)
            } else {
                Sequencing.TimelineEntry.newBuilder().build()
            }

            // A repeated id means the same entry; returning here keeps the position from being
            // reset to 0 and the artwork from being reloaded.
            if (entry?.timelineId == currentEntry?.timelineId) {
                return
            }

            currentEntry = entry
            Log.i(LOG_TAG, "current track: ${entry.track?.title ?: "null"}")
            // A new track restarts the position at 0 while keeping the current state and speed;
            // the color extra is derived from the album display.
            playbackState = playbackStateBuilder.setExtras(
                Bundle().apply {
                    putInt("color", currentEntry?.track?.album?.display.adjustedColorForTrack())
                }
            ).setState(
                playbackState.state,
                0L,
                playbackState.playbackSpeed
            ).build()

            // Artwork loads asynchronously; until it arrives the builder still holds the previous
            // bitmap, and applyCoverImage replaces it later unless another track is current by then.
            TrackImage.getBitmap(entry.track?.album?.display) {
                if (entry.timelineId == currentEntry?.timelineId) applyCoverImage(it)
            }

            mediaMetaData = mediaMetaDataBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentEntry?.track?.title)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                    currentEntry?.let {
                        // Artist names are joined in list order, for example "A, B".
                        TextUtils.join(", ", it.track.artistsList.map { a -> a.name })
                    }
                )
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentEntry?.track?.title)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_ART_URI,
                    currentEntry?.track?.album?.display?.image?.sizes?.tysonUrl
                )
                .putLong(
                    MediaMetadataCompat.METADATA_KEY_DURATION,
                    currentEntry?.track?.durationMs ?: 0L
                )
                .build()

            // Both snapshots are pushed before the notification is rebuilt.
            mediaSession.setPlaybackState(playbackState)
            mediaSession.setMetadata(mediaMetaData)
            showNotification()
        }
    }

    /**
     * Records the pairing flag; an unpairing cancels the notification at once instead of waiting
     * for the next playback or track update.
     */
    private fun onSessionResponse(resp: Session.SubscribeSessionResponse) {
        if (subSessionController.failed()) {
            Log.e(LOG_TAG, subSessionController.errorText())
            return
        }
        if (resp.hasIsPaired()) {
            paired = resp.isPaired.isPaired
            if (paired == false) {
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_SERVICE_ID)
            }
        }
    }

    /**
     * Applies play/pause changes, extrapolating the reported position to the present.
     */
    private fun onPlaybackResponse(resp: Playback.SubscribePlaybackResponse) {
        if (subPlaybackController.failed()) {
            Log.e(LOG_TAG, subPlaybackController.errorText())
            return
        }

        if (resp.hasPlaying()) {
            // Read from the previous snapshot before it is replaced below.
            val wasPlaying = playbackState.state == PlaybackStateCompat.STATE_PLAYING
            val isPlaying = resp.playing.playing
            Log.i(LOG_TAG, "playing: $isPlaying")
            // Time passed since the reported position was sampled
            val delta =
                System.currentTimeMillis() - Timestamps.toMillis(resp.playing.time)
            // Pause and skip are offered only while playing; play only while paused.
            playbackState = playbackStateBuilder
                .setActions(
                    if (isPlaying) {
                        PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    } else {
                        PlaybackStateCompat.ACTION_PLAY
                    }
                )
                .setState(
                    if (isPlaying) {
                        PlaybackStateCompat.STATE_PLAYING
                    } else {
                        PlaybackStateCompat.STATE_PAUSED
                    },
                    if (isPlaying.not() && wasPlaying.not()) {
                        // The position is used as reported only when playback was paused and stays
                        // paused.
                        resp.playing.trackPositionMs
                    } else {
                        // Otherwise the elapsed time is added, for example 30000 ms sampled 500 ms
                        // ago gives 30500 ms.
                        resp.playing.trackPositionMs + delta
                    },
                    if (isPlaying) {
                        // A speed of 1 lets session clients advance the position themselves while
                        // playing; 0 freezes it.
                        1f
                    } else {
                        0f
                    }
                ).build()

            mediaSession.setPlaybackState(playbackState)
            showNotification()
        }
    }

    /**
     * Swaps in the loaded artwork, or the fallback cover when the bitmap is null; any exception is
     * logged as a warning and the earlier metadata stays.
     */
    private fun applyCoverImage(bitmap: Bitmap?) {
        try {
            mediaMetaData = mediaMetaDataBuilder
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap ?: fallbackCover)
                .build()
            mediaSession.setMetadata(mediaMetaData)
            showNotification()
        } catch (e: java.lang.Exception) {
            Log.w(LOG_TAG, "Error setting media session image: ${e.message}")
        }
    }

    /**
     * MediaSessionService also builds from this for its foreground notification.
     */
    val notificationBuilder: NotificationBuilder
    val mediaSession: MediaSessionCompat

    /**
     * The session is assigned before the subscriptions start, because every response handler calls
     * mediaSession.
     */
    init {
        mediaSession = MediaSessionCompat(context, LOG_TAG).apply {
            setPlaybackState(playbackState)
            setMetadata(mediaMetaData)
            setCallback(mediaSessionCallback)
            isActive = true
        }
        notificationBuilder = NotificationBuilder(context, mediaSession)

        tysonState.playbackStub.subscribePlayback(
            subPlaybackController,
            Playback.SubscribePlaybackRequest.newBuilder()
                .addSubs(Playback.PlaybackState.PLAYBACK_STATE_PLAYING)
                .build()
        ) {
            onPlaybackResponse(it)
        }

        tysonState.sequencingStub.subscribeSequencing(
            subQueueController,
            Sequencing.SubscribeSequencingRequest.newBuilder()
                .addSubs(Sequencing.SequencingState.SEQUENCING_STATE_TIMELINE)
                .build()
        ) {
            onSequencingResponse(it)
        }

        tysonState.sessionStub.subscribeSession(
            subSessionController,
            Session.SubscribeSessionRequest.newBuilder()
                .addSubs(Session.SessionState.SESSION_STATE_IS_PAIRED)
                .build()
        ) {
            onSessionResponse(it)
        }

    }

    /**
     * Posts or cancels the single notification under NOTIFICATION_SERVICE_ID, depending on the
     * last pairing report.
     */
    private fun showNotification() {
        if (paired == true) {
            NotificationManagerCompat.from(context).apply {
                notify(NOTIFICATION_SERVICE_ID, notificationBuilder.build())
            }
        } else {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_SERVICE_ID)
        }
    }

    /**
     * Cancels the three subscriptions, then deactivates and releases the session; the handler must
     * not be used afterward.
     */
    fun release() {
        subPlaybackController.startCancel()
        subQueueController.startCancel()
        subSessionController.startCancel()

        @Suppress("DEPRECATION")
        mediaSession.isActive = false
        mediaSession.release()
    }

    companion object {
        /**
         * The same id is passed to startForeground by MediaSessionService, so both update one
         * notification.
         */
        const val NOTIFICATION_SERVICE_ID = 667667
    }
}

private const val LOG_TAG = "MediaSessionHandler"
