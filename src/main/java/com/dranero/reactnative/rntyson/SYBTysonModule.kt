/*
 * Bridges a bound TysonService to JavaScript as the SYBTyson module, turning JS number arrays into
 * byte arrays for RPC calls and byte replies back into number arrays. Lifecycle callbacks drive
 * the connection: resume starts and binds the service, refreshes the event emitter and forwards
 * service tracking events to the shared Mixpanel client, pause unhooks tracking, and destroy
 * cancels each stored subscription, releases and unbinds. Subscriptions are keyed by event name in
 * registeredEvents, whose values are the request ids used to cancel them. Their replies reach JS
 * as emitted events rather than callbacks.
 */
package com.dranero.reactnative.rntyson

import com.facebook.react.module.annotations.ReactModule

import android.content.Context
import android.content.Intent
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dranero.reactnative.rnmixpanelinstance.mixpanelInstance
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.reactnative.rntyson.tyson.service.TysonService
import com.dranero.reactnative.rntyson.tyson.service.TysonServiceConnection

import java.util.concurrent.ConcurrentHashMap

@ReactModule(name = SYBTysonModule.REACT_CLASS)
class SYBTysonModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    companion object {
        const val REACT_CLASS = "SYBTyson"
    }

    /**
     * Maps event name to subscription request id, where -1 marks a subscription whose id has not
     * yet come back.
     */
    private var registeredEvents = ConcurrentHashMap<String, Long>()
    private var serviceHandler = TysonServiceConnection()
    /**
     * Null until the first onHostResume, so emits before then are skipped.
     */
    private var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null
    /**
     * Non-null only while a tracking handler is registered; onHostPause calls it and clears it.
     */
    private var unregisterTrackingHandler: (() -> Unit)? = null

    init {
        reactContext.addLifecycleEventListener(this)
        // When the listener is passed true, a "reset" event with no payload goes to JS.
        serviceHandler.registerConnectionListener {
            if (it) {
                eventEmitter?.emit("reset", null)
            }
        }
    }

    override fun getConstants(): MutableMap<String, Any> {
        return HashMap()
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * Widens each byte to a signed Int, so byte 0xC8 arrives in JS as -56, not 200.
     */
    private fun byteArrayToPayload(byteArray: ByteArray): ReadableArray =
        WritableNativeArray().apply {
            for (byte in byteArray) {
                pushInt(byte.toInt())
            }
        }

    private fun cancelSubscription(requestId: Long) {
        // Success is ignored and failure is only logged, so callers are not told whether
        // cancellation worked.
        serviceHandler.cancelRPC(
            requestId, {}
        ) { e ->
            Log.e(LOG_TAG, "unable to cancel subscription id: ${requestId} message: ${e}")
        }
    }

    /**
     * Takes reject before resolve but hands them to the service in resolve-then-reject order;
     * eventIndex receives the request id the service assigns.
     */
    private fun handleRPC(
        request: ReadableArray, reject: (ByteArray) -> Unit, resolve: (ByteArray) -> Unit,
        eventIndex: (Long) -> Unit
    ) = serviceHandler.handleRPC(
        request.payloadToByteArray(),
        resolve,
        reject,
        reqReturn = eventIndex,
    )

    override fun onHostDestroy() {
        Log.d(LOG_TAG, "onHostDestroy")
        serviceHandler.apply {
            // Each stored id is cancelled, including -1 placeholders, before the map is emptied.
            registeredEvents.map { cancelSubscription(it.value) }.also {
                registeredEvents.clear()
            }
            release()
            // Any exception from unbinding is swallowed, for example the IllegalArgumentException
            // Android throws when this connection is not bound.
            try {
                reactApplicationContext.unbindService(serviceHandler)
            } catch (e: Exception) { }
        }
    }

    override fun onHostPause() {
        Log.d(LOG_TAG, "onHostPause")
        Log.d(LOG_TAG, "Unregister tracking handler")
        unregisterTrackingHandler?.invoke()
        unregisterTrackingHandler = null
    }

    override fun onHostResume() {
        Log.d(LOG_TAG, "onHostResume")
        eventEmitter = reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

        val intent = Intent(reactApplicationContext, TysonService::class.java)
        // Starting the service before binding keeps it running apart from this binding;
        // BIND_ABOVE_CLIENT asks Android to rank the service above this app.
        reactApplicationContext.startService(intent)
        reactApplicationContext.bindService(intent,
            serviceHandler,
            Context.BIND_ABOVE_CLIENT)

        Log.d(LOG_TAG, "Register tracking handler")
        // The null check stops repeated resumes without a pause from stacking handlers.
        if (unregisterTrackingHandler == null) {
            unregisterTrackingHandler = serviceHandler.registerTrackingHandler {
                Log.d(LOG_TAG, "Got tracking info from service: $it")
                // Tracking events are dropped while no Mixpanel token has been set.
                mixpanelInstance?.trackMap(it.name, it.properties)
            }
        }
    }

    /**
     * Exposes the connection to other native code through TysonInterface.
     */
    val tyson: TysonInterface
        get() = serviceHandler

    //region ReactMethods
    @ReactMethod
    fun start(promise: Promise) {
        // A rejection carries the TYSON_REJECT code along with whatever the service passes as its
        // error.
        serviceHandler.start({ promise.resolve(it) }, { promise.reject(TYSON_REJECT, it) })
    }

    @ReactMethod
    fun stop(promise: Promise) {
        serviceHandler.stop({ promise.resolve(it) }, { promise.reject(TYSON_REJECT, it) })
    }

    @ReactMethod
    fun handle_rpc(request: ReadableArray, reject: Callback, resolve: Callback) {
        // The reply goes to the matching JS callback as a number array, and the request id from
        // the service is ignored.
        handleRPC(request, {
            reject.invoke(byteArrayToPayload(it))
        }, {
            resolve.invoke(byteArrayToPayload(it))
        }) {}
    }

    @ReactMethod
    fun subscribe(
        eventName: String,
        request: ReadableArray,
        reject: Callback,
        resolve: Callback
    ) {
        // Only one subscription is allowed per event name, and a name stays taken until
        // unsubscribe or destroy removes it.
        if (registeredEvents.containsKey(eventName)) {
            Log.w(LOG_TAG, "event ${eventName} already registered")
            reject.invoke("event ${eventName} already registered")
            return
        }
        // The -1 placeholder reserves the name before the RPC returns its id, so a second call in
        // the meantime is rejected.
        registeredEvents[eventName] = -1
        Log.d(LOG_TAG, "registering event ${eventName}, registered events: ${registeredEvents.size}")
        handleRPC(request, { error ->
            Log.d(LOG_TAG, "reject: recieved event ${eventName}")
            if (!registeredEvents.containsKey(eventName)) {
                Log.d(LOG_TAG, "reject: event ${eventName} cancelled")
            }
            // Errors reach JS as an emit of eventName carrying an "error" number array, and data
            // replies use the key "data".
            eventEmitter?.emit(
                eventName,
                Arguments.createMap().apply {
                    putArray("error", byteArrayToPayload(error))
                }
            )
        },
            { data ->
                Log.d(LOG_TAG, "resolve: recieved event ${eventName}")
                if (!registeredEvents.containsKey(eventName)) {
                    Log.d(LOG_TAG, "resolve: event ${eventName} cancelled")
                }
                eventEmitter?.emit(
                    eventName, Arguments.createMap()
                        .apply { putArray("data", byteArrayToPayload(data)) }
                )
            }, {
                // The real id replaces -1 and is returned to JS as a string, which unsubscribe
                // later parses back.
                registeredEvents[eventName] = it
                resolve.invoke(it.toString())
            })
    }

    @ReactMethod
    fun unsubscribe(requestId: String) {
        // toLong throws NumberFormatException if the string is not numeric. The event name is freed
        // for a new subscription.
        registeredEvents.values.remove(requestId.toLong())
        // Cancellation is sent to the service even when no stored entry held this id.
        cancelSubscription(requestId.toLong())
    }

    /**
     * addListener and removeListeners are empty stubs because events go through the device
     * emitter; the JS NativeEventEmitter calls them.
     */
    @ReactMethod
    fun addListener(type: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
    }
    //endregion

    //region helpers
    private fun ReadableArray.payloadToByteArray() =
        ByteArray(size()) { index -> getInt(index).toByte() }
    //endregion
}
