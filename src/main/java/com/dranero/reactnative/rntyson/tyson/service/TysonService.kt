/*
 * Android service that hosts the engine handler and hands every client the same binder. onCreate
 * runs under a lock shared by all instances. It replays lifecycle lines stored from earlier runs,
 * then blocks until the handler's start callback fires. Next it subscribes to the paired session
 * state and registers a broadcast receiver. onDestroy, under the same lock, stops the handler,
 * leaves the foreground and unregisters that receiver. Lifecycle events go to logcat and the
 * handler, and the persistent ones also go to LifeCycleLogStorage.
 */
package com.dranero.reactnative.rntyson.tyson.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.mediasession.MediaSessionService
import com.dranero.reactnative.rntyson.tyson.IntentInterface
import com.dranero.reactnative.rntyson.tyson.TysonHandler
import com.dranero.reactnative.rntyson.utils.LifeCycleLogStorage
import com.dranero.tyson.tyson_state.Session

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.runBlocking

private const val LOG_TAG = "TysonService"

class TysonService : Service() {
    private var intentInterfaceReceiver: IntentInterface? = null
    private val tysonHandler: TysonHandler = TysonHandler(this)
    private val tysonState: TysonState = TysonState(tysonHandler)
    private val binder: TysonServiceBinder = TysonServiceBinder(tysonHandler)
    /**
     * Kept as a field so the subscription callback can check failed() and errorText() for each
     * response.
     */
    private val subSessionController: RPCController = RPCController()

    /**
     * Every message reaches logcat and the handler's log. Only persistent messages are stored, and
     * synchronous is passed on to the storage.
     */
    private fun log(message: String, severity: String, persistent: Boolean = false, synchronous: Boolean = false) {
        Log.i(LOG_TAG, message)
        tysonHandler.log(severity, message)
        if (persistent) {
            LifeCycleLogStorage.log(applicationContext, message, synchronous)
        }
    }

    /**
     * Both the success and the error callback resume with Unit, so the caller continues whether
     * start succeeded or not.
     */
    private suspend fun tysonHandlerStart() = suspendCoroutine { continuation ->
        tysonHandler.start(
            { response: String ->
                log("Tyson start success: $response", "notice", true)
                continuation.resume(Unit)
            },
            { error: String ->
                log("Tyson start error: $error", "error", true)
                continuation.resume(Unit)
            }
        )
    }

    override fun onBind(intent: Intent): IBinder {
        // Return singleton binder to all clients.
        return binder
    }

    override fun onCreate() {
        synchronized(startStopLock) {
            super.onCreate()

            // The stored lines are replayed without persistent, so they are not written back into
            // the storage that clear just emptied.
            LifeCycleLogStorage.clear(applicationContext).forEach {
                log(it, "notice")
            }
            log("Tyson service created", "notice", true)
            // Blocks the calling thread until start reports back, so the session subscription
            // below runs after start has answered.
            runBlocking {
                tysonHandlerStart()
            }

            val subRequest = Session.SubscribeSessionRequest.newBuilder()
            subRequest.addSubs(Session.SessionState.SESSION_STATE_IS_PAIRED)

            // A failed call is logged and ignored. Only a response that holds isPaired with
            // isPaired true starts the media session service, as a foreground service from API 26
            // on.
            tysonState.sessionStub.subscribeSession(subSessionController, subRequest.build()) { response: Session.SubscribeSessionResponse ->
                if (subSessionController.failed()) {
                    Log.e(LOG_TAG, subSessionController.errorText())
                    return@subscribeSession
                }
                if (response.hasIsPaired()) {
                    if (response.isPaired.isPaired) {
                        val notificationService = Intent(this, MediaSessionService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(notificationService)
                        } else {
                            startService(notificationService)
                        }
                    }
                }
            }


            intentInterfaceReceiver = IntentInterface(tysonHandler)
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(intentInterfaceReceiver, IntentFilter("com.dranero.tyson.intent"), RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(intentInterfaceReceiver, IntentFilter("com.dranero.tyson.intent"))
            }
        }
    }

    override fun onDestroy() {
        synchronized(startStopLock) {
            log("Tyson service destroyed", "notice", persistent = true, synchronous = true)
            tysonHandler.stop(
                { response: String ->
                    log("Tyson stop success: $response", "notice", persistent = true, synchronous = true)
                },
                {
                    log("Tyson stop error: $it", "error", persistent = true, synchronous = true)
                }
            )

            // Removes any foreground notification before the receiver from onCreate is
            // unregistered.
            stopForeground(true)
            unregisterReceiver(intentInterfaceReceiver)
            super.onDestroy()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        log("Low memory error", "error", true)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        log("Application removed from task manager", "notice", true)
        // Stopping here leads to onDestroy, which stops the handler when the app's task is
        // removed.
        stopSelf()

        super.onTaskRemoved(rootIntent)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        log("Trim memory request received", "warn", true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if its process is killed. On recreation the
        // intent can be null.
        return START_STICKY
    }

    companion object {
        /**
         * Lives in the companion, so the create and destroy steps of separate service instances
         * never run at the same time.
         */
        private val startStopLock = Object()
    }
}
