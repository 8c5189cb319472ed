/*
 * Forwards RPC, start, stop and tracking calls to a bound Android service reached through
 * ITysonService, and acts as the ServiceConnection that receives its binder. While tysonService is
 * null, cancelRPC, handleRPC, start and stop store themselves as closures in taskQueue.
 * onServiceConnected replays those closures after it registers the tracking callback. Each remote
 * call wraps the caller's lambdas in binder callback stubs, which log anything the lambdas throw
 * through tysonState. Tracking events from the service go to every lambda in trackingListeners.
 */
package com.dranero.reactnative.rntyson.tyson.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

private const val LOG_TAG = "TysonServiceHandler";

class TysonServiceConnection : TysonInterface, ServiceConnection {

  /**
   * Holds only one listener, and each registerConnectionListener call replaces it. It gets true
   * after queued tasks are replayed and false when the binding dies or disconnects.
   */
  private var connectionListener: ((Boolean)-> Unit)? = null
  /**
   * Id returned by the service's registerTrackingHandler. release needs it to unregister, and it
   * is null before registration or after reset.
   */
  private var trackingHandleId: Int? = null
  /**
   * Null means calls cannot go out yet. The four queueing methods check it before doing anything
   * else.
   */
  private var tysonService: ITysonService? = null
  /**
   * A new TysonState is built on every connection. Until the first connection, the
   * tysonState?.logException calls do nothing.
   */
  internal var tysonState: TysonState? = null
  /**
   * Each closure calls the original method again, so it checks tysonService again when it is
   * replayed.
   */
  private val taskQueue = ConcurrentLinkedQueue<() -> Unit>()
  /**
   * A copy-on-write list, so the track callback can loop over it while listeners are added or
   * removed.
   */
  private val trackingListeners = CopyOnWriteArrayList<(TrackingInfo) -> Unit>()

  /**
   * Leaves tysonState and taskQueue untouched. After this, new calls wait in the queue until
   * onServiceConnected sets the service again.
   */
  private fun reset() {
    tysonService = null
    trackingHandleId = null
  }

  override fun cancelRPC(
    requestId: Long,
    resolve: (ByteArray) -> Unit,
    reject: (ByteArray) -> Unit
  ) {
    //Check if service is ready, hold request if it isn't
    tysonService ?: run {
      taskQueue.add { cancelRPC(requestId, resolve, reject) }
      return
    }

    try {
      tysonService?.cancelRPC(
        requestId,
        object : IByteArrayCallback.Stub() {
          override fun run(payload: ByteArray) {
            // Exceptions from the caller's lambda are caught and logged here, so they never escape
            // the binder callback.
            try {
              resolve(payload);
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        },
        object : IByteArrayCallback.Stub() {
          override fun run(payload: ByteArray) {
            try {
              reject(payload);
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        })
    } catch (e: RemoteException) {
      e.printStackTrace()
      // reset makes tysonService null, so the call below queues itself for the next connection
      // instead of retrying in a loop.
      reset()
      cancelRPC(requestId, resolve, reject)
    }
  }

  override fun handleRPC(
    payload: ByteArray,
    resolve: (ByteArray) -> Unit,
    reject: (ByteArray) -> Unit,
    reqReturn: (Long) -> Unit
  ) {
    //Check if service is ready, hold request if it isn't
    tysonService ?: run {
      taskQueue.add { handleRPC(payload, resolve, reject, reqReturn) }
      return
    }

    try {
      tysonService?.handleRPC(
        payload,
        object : IByteArrayCallback.Stub() {
          override fun run(payload: ByteArray) {
            try {
              resolve(payload);
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        },
        object : IByteArrayCallback.Stub() {
          override fun run(payload: ByteArray) {
            try {
              reject(payload);
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        },
        object : IRequestReturn.Stub() {
          // Passes the Long id the service hands back for this request to the caller through
          // reqReturn.
          override fun run(reqId: Long) {
            try {
              reqReturn(reqId)
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        })
    } catch (e: RemoteException) {
      e.printStackTrace()
      // The same pattern as in cancelRPC: once reset has run, the call below goes into the queue.
      reset()
      handleRPC(payload, resolve, reject, reqReturn)
    }
  }

  override fun onBindingDied(name: ComponentName?) {
    Log.d(LOG_TAG, "Tyson service binding died")
    // Only notifies the listener; tysonService and trackingHandleId keep their values.
    connectionListener?.invoke(false)
  }

  override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    Log.d(LOG_TAG, "Tyson service connected")
    this.tysonService = ITysonService.Stub.asInterface(service)
    this.tysonState = TysonState(this);
    try {
      // Registration runs before the queue is replayed. If it throws, reset nulls the service, and
      // every replayed task puts itself back in the queue.
      this.trackingHandleId = tysonService?.registerTrackingHandler(
        object: ITrackingCallback.Stub() {
          override fun track(info: TrackingInfo) {
            Log.d(LOG_TAG, "Sending tracking info: clientId=$trackingHandleId, eventId=${info.name}")
            for (listener in trackingListeners) {
              listener.invoke(info)
            }
          }
        }
      )
    } catch (e: RemoteException) {
      tysonState?.logException(LOG_TAG, e)
      reset()
    }

    // The snapshot keeps tasks that re-queue themselves during replay from running again in this
    // same loop.
    val replayed = taskQueue.toList()
    for (task in replayed){
      task.invoke()
    }

    // Replayed tasks are dropped here so a later reconnect does not send them twice; a task that
    // held itself again on a remote failure stays for the next connection.
    taskQueue.removeAll(replayed)
    // Reports true even when tracking registration failed and reset ran.
    connectionListener?.invoke(true)
  }

  override fun onServiceDisconnected(name: ComponentName?) {
    Log.d(LOG_TAG, "Tyson service disconnected")
    connectionListener?.invoke(false)
  }

  fun registerConnectionListener(listener: (Boolean)-> Unit) {
    connectionListener = listener
  }

  /**
   * Returns a closure that removes this listener. remove drops only the first equal entry, so a
   * lambda added twice (size 2) leaves size 1 after one unsubscribe.
   */
  fun registerTrackingHandler(listener: (TrackingInfo) -> Unit): () -> Unit {
    trackingListeners.add(listener)
    Log.d(LOG_TAG, "Tracking listener registered. Number of listeners: ${trackingListeners.size}.")

    return {
      trackingListeners.remove(listener)
      Log.d(LOG_TAG, "Tracking listener removed. Number of listeners: ${trackingListeners.size}.")
    }
  }

  /**
   * Clears local listeners first, then unregisters on the service if an id exists. taskQueue is
   * not cleared.
   */
  fun release() {
    trackingListeners.clear()
    try {
      trackingHandleId?.let {
        tysonService?.unregisterTrackingHandler(it)
      }
    } catch (e: RemoteException) {
      e.printStackTrace()
    }
    reset()
  }

  override fun start(
    resolve: (String) -> Unit,
    reject: (String) -> Unit
  ) {
    //Check if service is ready, hold request if it isn't
    tysonService ?: run {
      taskQueue.add { start(resolve, reject) }
      return
    }

    try {
      tysonService?.start(
        object : IStringCallback.Stub() {
          override fun run(payload: String) {
            try {
              resolve(payload)
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        },
        object : IStringCallback.Stub() {
          override fun run(payload: String) {
            try {
              reject(payload)
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        })
    } catch (e: RemoteException) {
      e.printStackTrace()
      // The String-callback version of the same hold-and-retry pattern.
      reset()
      start(resolve, reject)
    }
  }

  override fun stop(
    resolve: (String) -> Unit,
    reject: (String) -> Unit
  ) {
    //Check if service is ready, hold request if it isn't
    tysonService ?: run {
      taskQueue.add { stop(resolve, reject) }
      return
    }

    try {
      tysonService?.stop(
        object : IStringCallback.Stub() {
          override fun run(payload: String) {
            try {
              resolve(payload)
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        },
        object : IStringCallback.Stub() {
          override fun run(payload: String) {
            try {
              reject(payload)
            } catch (e: Exception) {
              tysonState?.logException(LOG_TAG, e)
            }
          }
        })
    } catch (e: RemoteException) {
      e.printStackTrace()
      // Like start: after reset, the call below waits in the queue.
      reset()
      stop(resolve, reject)
    }
  }

  /**
   * Not queued. With no service the event is dropped, and a RemoteException resets the connection
   * without retrying the event.
   */
  fun track(name: String, properties: Map<String, Any>?) {
    try {
      tysonService?.track(TrackingInfo(name, properties))
    } catch (e: RemoteException) {
      e.printStackTrace()
      reset()
    }
  }
}
