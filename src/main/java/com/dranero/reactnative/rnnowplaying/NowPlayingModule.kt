/*
 * Exposes an open method to JavaScript under the module name NowPlaying. It records an analytics
 * event and starts NowPlayingActivity from the current activity. In init the module registers
 * itself for host lifecycle events. A pause schedules the current activity to finish after a
 * delay, and a resume or a destroy cancels that pending timer.
 */
package com.dranero.reactnative.rnnowplaying

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dranero.reactnative.rnmixpanelinstance.mixpanelInstance
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class NowPlayingModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
LifecycleEventListener {

    override fun getConstants(): MutableMap<String, Any> = HashMap()

    override fun getName(): String = "NowPlaying"

    override fun onHostDestroy() {
        unloadTimer?.cancel()
        Log.d("NowPlayingModule", "onHostDestroy $unloadTimer")
    }

    override fun onHostResume() {
        unloadTimer?.cancel()
        Log.d("NowPlayingModule", "onHostResume $unloadTimer")
    }

    override fun onHostPause() {
        unloadTimer?.cancel()
        // The delay of 5 * 60 * 1000 ms is 300000 ms, or five minutes. The previous timer is
        // cancelled first, so only the latest pause counts.
        Timer().apply {
            schedule(object: TimerTask() {
                override fun run() {
                    currentActivity?.finish()
                    Log.d("NowPlayingModule", "finish")
                }
            }, 5 * 60 * 1000)
            unloadTimer = this
        }
        Log.d("NowPlayingModule", "onHostPause $unloadTimer")
    }

    @ReactMethod
    fun open() {
        Log.d("NowPlayingModule", "open")
        mixpanelInstance?.track("DisplayMode - Show")
        // Returns without starting anything when no activity is attached.
        val activity = currentActivity ?: return
        Intent(activity, NowPlayingActivity::class.java).apply {
            activity.startActivity(this)
        }
    }

    init {
        reactContext.addLifecycleEventListener(this)
    }
}
