/*
 * A media browser service that hosts the MediaSessionHandler's session. On creation it binds to
 * TysonService, subscribes to pairing reports, builds the handler and publishes its session token.
 * Pairing reports move the service into or out of the foreground using the handler's notification
 * and its shared id. Media button intents go to the session, and the browse tree is a root with no
 * children. Removing the task stops it; destruction cancels the subscription, releases the handler
 * and connection, and unbinds.
 */
package com.dranero.reactnative.rntyson.mediasession

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.service.TysonService
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceConnection
import com.dranero.tyson.tyson_state.Session

class MediaSessionService : MediaBrowserServiceCompat() {

    private lateinit var tysonState: TysonState
    private lateinit var serviceConnection: TysonServiceConnection
    private lateinit var mediaSessionHandler: MediaSessionHandler
    private var subSessionController = RPCController()

    /**
     * Paired means foreground with the handler's current notification; unpaired leaves the
     * foreground and removes the notification.
     */
    private fun onSessionResponse(resp: Session.SubscribeSessionResponse) {
        if (subSessionController.failed()) {
            Log.e(LOG_TAG, subSessionController.errorText())
            return
        }
        if (resp.hasIsPaired()) {
            if (resp.isPaired.isPaired) {
                Log.d(LOG_TAG, "starting foreground")
                // From Android 14 the foreground service type must be given, here media playback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        MediaSessionHandler.NOTIFICATION_SERVICE_ID,
                        mediaSessionHandler.notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    )
                } else {
                    startForeground(
                        MediaSessionHandler.NOTIFICATION_SERVICE_ID,
                        mediaSessionHandler.notificationBuilder.build()
                    )
                }
            } else {
                Log.d(LOG_TAG, "stopping foreground")
                stopForeground(true)
            }
        }
    }

    /**
     * The connection and state are created before binding and subscribing; the handler is built
     * last and its token is set so browser clients reach its session.
     */
    override fun onCreate() {
        super.onCreate()

        serviceConnection = TysonServiceConnection()
        tysonState = TysonState(serviceConnection)

        try {
            // A binding failure is only printed, and the service goes on without it.
            Intent(this, TysonService::class.java).also { intent ->
                bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        tysonState.sessionStub.subscribeSession(
            subSessionController,
            Session.SubscribeSessionRequest.newBuilder()
                .addSubs(Session.SessionState.SESSION_STATE_IS_PAIRED)
                .build()
        ) {
            onSessionResponse(it)
        }

        mediaSessionHandler = MediaSessionHandler(this, tysonState, serviceConnection)
        sessionToken = mediaSessionHandler.mediaSession.sessionToken
    }

    /**
     * Media button key events from the intent are dispatched to the session's callback;
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mediaSessionHandler.mediaSession, intent)
        return Service.START_STICKY
    }

    /**
     * Swiping the task away ends foreground mode and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        stopForeground(true)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Subscriptions and the session are torn down before the connection is released and unbound.
     */
    override fun onDestroy() {
        subSessionController.startCancel()
        mediaSessionHandler.release()
        serviceConnection.release()
        unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Any client gets the same root with no extras, and onLoadChildren answers every parent
        // with an empty list.
        return BrowserRoot("root", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(mutableListOf())
    }
}

private const val LOG_TAG = "MediaSessionService"
