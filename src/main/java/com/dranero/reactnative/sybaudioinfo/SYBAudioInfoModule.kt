/*
 * Reports the current audio output route to React Native JavaScript, both on request and as change
 * events. getAudioOutputSync builds each snapshot: a Bluetooth output with its product name first,
 * otherwise a wired output, otherwise null. The promise-based methods wrap it and its helpers.
 * initialize registers a broadcast receiver and an audio-device callback, and each of them emits
 * "SYBAudioInfo_audioOutputDidChange" with a fresh snapshot. onCatalystInstanceDestroy unregisters
 * both saved instances, so it relies on initialize having run first.
 */
package com.dranero.reactnative.sybaudioinfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioDeviceInfo.TYPE_AUX_LINE
import android.media.AudioDeviceInfo.TYPE_BLE_BROADCAST
import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLE_SPEAKER
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_DOCK
import android.media.AudioDeviceInfo.TYPE_HDMI
import android.media.AudioDeviceInfo.TYPE_HDMI_ARC
import android.media.AudioDeviceInfo.TYPE_HDMI_EARC
import android.media.AudioDeviceInfo.TYPE_LINE_ANALOG
import android.media.AudioDeviceInfo.TYPE_LINE_DIGITAL
import android.media.AudioDeviceInfo.TYPE_USB_DEVICE
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.media.AudioManager.GET_DEVICES_OUTPUTS
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.HashMap

const val LOG_TAG = "SYBAudioInfoModule"

class SYBAudioInfoModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Set in initialize and kept so the same instance can be unregistered on destroy.
   */
  var receiver: BroadcastReceiver? = null
  /**
   * Captured through also() at registration, for unregistering in onCatalystInstanceDestroy.
   */
  private var deviceCallback: AudioDeviceCallback? = null

  override fun getName(): String {
    return "SYBAudioInfo"
  }

  override fun getConstants(): MutableMap<String, Any> {
    return HashMap()
  }

  /**
   * Emits through the React Native DeviceEventEmitter; data is passed as is, so a null snapshot
   * reaches JavaScript listeners as null.
   */
  private fun sendEvent(reactContext: ReactContext,
                        eventName: String,
                        data: Any?) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, data)
  }

  /**
   * Both sources send a full current snapshot rather than the device that changed, so listeners
   * get the whole route each time.
   */
  override fun initialize() {
    val intentFilter = IntentFilter()
    intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
    intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        sendEvent(reactApplicationContext, "SYBAudioInfo_audioOutputDidChange", getAudioOutputSync())
      }
    }

    // Registered as not exported, so only broadcasts from the system or this app reach it.
    ContextCompat.registerReceiver(reactApplicationContext, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

    val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // A null handler delivers device callbacks on the main looper. onCatalystInstanceDestroy
    // unregisters this callback.
    am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
        // The added and removed arrays are ignored; the route is re-read from AudioManager.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
          sendEvent(reactApplicationContext, "SYBAudioInfo_audioOutputDidChange", getAudioOutputSync())
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
          sendEvent(reactApplicationContext, "SYBAudioInfo_audioOutputDidChange", getAudioOutputSync())
        }
      }.also { deviceCallback = it },
      null)
  }

  override fun onCatalystInstanceDestroy() {
    Log.d(LOG_TAG, "Blue onCatalystInstanceDestroy")
    reactApplicationContext.unregisterReceiver(receiver)
    (reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).unregisterAudioDeviceCallback(deviceCallback)
  }

  /**
   * These no-op methods answer NativeEventEmitter's listener bookkeeping calls; events are emitted
   * whatever the listener count.
   */
  @ReactMethod
  fun addListener(type: String?) {
  }

  @ReactMethod
  fun removeListeners(count: Int?) {
  }

  @ReactMethod
  fun getAudioOutput(p: Promise) {
    p.resolve(getAudioOutputSync())
  }

  /**
   * Runs synchronously on the JavaScript thread. Bluetooth wins over wired: with both an A2DP
   * device and wired headphones present, the result is {name, type: "bluetooth"}.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getAudioOutputSync() : WritableMap? {
    getBluetoothNameSync()?.let {
      val m = Arguments.createMap()
      m.putString("name", it)
      m.putString("type", "bluetooth")
      return m
    }

    // A wired result carries only the type, no name.
    if (isWiredConnectionSync()) {
      val m = Arguments.createMap()
      m.putString("type", "wire")
      return m
    }

    // Null when no listed type is present, for example with only the built-in speaker.
    return null;
  }

  @ReactMethod
  fun getBluetoothName(p: Promise) {
    p.resolve(getBluetoothNameSync())
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getBluetoothNameSync() : String? {
    val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.getDevices(GET_DEVICES_OUTPUTS).forEach {
      if (it.getType() == TYPE_BLE_HEADSET ||
        it.getType() == TYPE_BLE_BROADCAST ||
        it.getType() == TYPE_BLE_SPEAKER ||
        it.getType() == TYPE_BLUETOOTH_A2DP ||
        it.getType() == TYPE_BLUETOOTH_SCO) {
        it.productName?.let { name -> return name.toString() }
      }
    }

    return null
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isWiredConnectionSync() : Boolean {
    val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.getDevices(GET_DEVICES_OUTPUTS).forEach {
      if (it.getType() == TYPE_AUX_LINE ||
        it.getType() == TYPE_DOCK ||
        it.getType() == TYPE_HDMI ||
        it.getType() == TYPE_HDMI_ARC ||
        it.getType() == TYPE_HDMI_EARC ||
        it.getType() == TYPE_LINE_ANALOG ||
        it.getType() == TYPE_LINE_DIGITAL ||
        it.getType() == TYPE_USB_DEVICE ||
        it.getType() == TYPE_USB_HEADSET ||
        it.getType() == TYPE_WIRED_HEADPHONES ||
        it.getType() == TYPE_WIRED_HEADSET) {
        return true
      }
    }

    return false
  }
}
