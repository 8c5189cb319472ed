/*
 * Builds the media-style notification for a MediaSessionCompat, reading title, subtitle, icon,
 * color and playback state from the session's controller each time build() runs. On Android O and
 * later the constructor first registers a silent, low-importance channel that the builder posts
 * into. The play, pause and skip actions are created once and send media-button intents back to
 * the session. build() clears and re-adds them on one reused NotificationCompat.Builder, so each
 * call reflects the current playback state instead of adding to earlier buttons.
 */
package com.dranero.reactnative.rntyson.mediasession

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import android.app.NotificationChannel
import com.dranero.reactnative.rntyson.R

class NotificationBuilder(private val context: Context, private val mediaSession: MediaSessionCompat) {

    private val notificationChannelId = "dranero_player_channel_01"
    private val notificationChannelName = "Harbor Audio Player"

    private val playAction =
        NotificationCompat.Action(
            R.drawable.play,
            "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
        )
    private val pauseAction =
        NotificationCompat.Action(
            R.drawable.pause,
            "Pause",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
        )
    private val skipAction =
        NotificationCompat.Action(
            R.drawable.skip,
            "Skip",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        )

    /**
     * Kept across build() calls: only the small icon and public visibility are set once here, and
     * every other field is rewritten on each build.
     */
    private val builder = NotificationCompat.Builder(context, notificationChannelId).apply {
        setSmallIcon(R.drawable.ic_notification)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
    }


    init {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    private fun createNotificationChannel() {

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (null != notificationManager) {
            val channel = NotificationChannel(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_LOW
            )
            // A null sound keeps the channel silent, so track changes that rebuild the
            // notification make no noise.
            channel.setSound(null, null)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun build(): Notification {
        val metaData = mediaSession.getController().getMetadata()
        val states = mediaSession.getController().getPlaybackState()
        // build() needs the session to already have metadata and a playback state, because both
        // are used directly without a null check.
        val description = metaData.getDescription()


        builder.apply {
            setContentTitle(description.getTitle())
            setContentText(description.getSubtitle())
            setSubText(description.getDescription())
            setLargeIcon(description.getIconBitmap())
            setColorized(true)
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Tapping the notification opens the app's launch activity, using request code 0 and
            // an immutable PendingIntent.
            setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )

            // The tint comes from the "color" entry in the playback state's extras. If the extras
            // bundle is null, black is used; if the bundle exists but has no such key,
            // Bundle.getInt returns 0.
            val colorInt = states.getExtras()?.getInt("color") ?: Color.BLACK
            setColor(colorInt)
            // Because the builder is reused, the actions must be cleared first; otherwise each
            // build would append more buttons.
            clearActions()
            // While playing, the notification shows pause then skip; any other state (paused,
            // stopped, buffering) shows only play.
            when (states.getState()) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    addAction(pauseAction)
                    addAction(skipAction)

                }
                else -> {
                    addAction(playAction)
                }
            }
            setStyle(MediaStyle().apply<MediaStyle> {
                setMediaSession(mediaSession.getSessionToken())
                when (states.getState()) {
                    PlaybackStateCompat.STATE_PLAYING -> {
                        // Compact-view indices follow the order in which actions were added: while
                        // playing, 0 is pause and 1 is skip; otherwise 0 is play. These indices
                        // must stay in step with the actions added above.
                        setShowActionsInCompactView(0, 1)
                    }
                    else -> {
                        setShowActionsInCompactView(0)
                    }
                }
            })

        }
        return builder.build()
    }
}
