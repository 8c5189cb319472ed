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
import com.google.android.gms.common.h_2
import com.dranero.reactnative.rntyson.ResourceIds

class NotificationBuilder(private val context: Context, private val mediaSession: MediaSessionCompat) {

    private val notificationChannelId = "dranero_player_channel_01"
    private val notificationChannelName = "Harbor Audio Player"

    private val playAction =
        NotificationCompat.Action(
            ResourceIds.drawable.play,
            "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
        )
    private val pauseAction =
        NotificationCompat.Action(
            ResourceIds.drawable.pause,
            "Pause",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
        )
    private val skipAction =
        NotificationCompat.Action(
            ResourceIds.drawable.skip,
            "Skip",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        )

    private val builder = NotificationCompat.Builder(context, notificationChannelId).apply {
        r(ResourceIds.drawable.ic_notification)
        v(1)
    }


    init {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    private fun createNotificationChannel() {

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (null != notificationManager) {
            MediaSessionManager.init()
            val channel = h_2.a(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_LOW
            )
            channel.setSound(null, null)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun build(): Notification {
        val metaData = mediaSession.b().b()
        val states = mediaSession.b().c()
        val dscp = metaData.d()


        builder.apply {
            m(dscp.f())
            l(dscp.e())
            t(dscp.b())
            o(dscp.c())
            j(true)
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            k(
                PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )

            val colorInt = states.c()?.getInt("color") ?: Color.BLACK
            i(colorInt)
            d()
            when (states.i()) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    b(pauseAction)
                    b(skipAction)

                }
                else -> {
                    b(playAction)
                }
            }
            s(MediaStyle().apply {
                h(mediaSession.c())
                when (states.i()) {
                    PlaybackStateCompat.STATE_PLAYING -> {
                        setShowActionsInCompactView(0, 1)
                    }
                    else -> {
                        setShowActionsInCompactView(0)
                    }
                }
            })

        }
        return builder.c()
    }
}
