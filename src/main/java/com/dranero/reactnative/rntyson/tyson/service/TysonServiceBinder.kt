/*
 * Exposes a TysonInterface to other processes as an ITysonService Binder stub, forwarding start,
 * stop, RPC and cancel calls to it. Every Binder callback handed to tyson is wrapped so that an
 * exception thrown while calling back into the caller is logged through tysonState instead of
 * escaping into tyson. RPCs that tysonState reports as persistent keep their resolve and reject
 * binders in persistentBinders, and a death of either one cancels that request. Tracking clients
 * register for an integer index, get each track call while their binder is alive, and are dropped
 * when found dead or unregistered.
 */
package com.dranero.reactnative.rntyson.tyson.service

import android.os.IBinder
import android.os.IInterface
import android.util.Log

import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.tyson.asyncapi2.ApiMessages
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private const val LOG_TAG = "TysonServiceBinder"

class TysonServiceBinder(private val tyson: TysonInterface) : ITysonService.Stub() {
    /**
     * Concurrent map because stub methods can run on several Binder threads, and track removes
     * entries while others may register or unregister.
     */
    private val trackingClients = ConcurrentHashMap<Int, ITrackingCallback>()
    /**
     * getAndIncrement hands out 0, 1, 2 and so on; indices are never reused, even after a client
     * is removed.
     */
    private val nextTrackingClientIndex = AtomicInteger()
    internal val tysonState = TysonState(tyson)
    /**
     * Request id to the resolve and reject binders of a persistent RPC; in this class entries are
     * removed only by cancelRPC.
     */
    private val persistentBinders = ConcurrentHashMap<Long, List<IInterface>>()

    /**
     * Passed as both callbacks when a request is cancelled after its caller died, since that
     * caller can no longer receive any result.
     */
    internal val binderNoOp = object : IByteArrayCallback.Stub() {
        override fun run(payload: ByteArray) {
            // NoOp
        }
    }

    // Cancels the request when the remote side holding one of these binders dies.
    private fun persistBinders(requestId: Long, name: String, binders: List<IInterface>) {
        binders.forEach {
            // One recipient per binder, which unlinks itself after firing so it runs once for that
            // binder.
            it.asBinder().linkToDeath(object : IBinder.DeathRecipient {
                override fun binderDied() {
                    cancelRPC(requestId, binderNoOp, binderNoOp)

                    tysonState.log(LOG_TAG,
                            "Binder object for $name, reqId $requestId died", "notice")

                    it.asBinder().unlinkToDeath(this, 0)
                }
            }, 0)
        }
        // Stored only after every link succeeded; if linkToDeath throws for an already dead
        // binder, the exception reaches the catch in handleRPC and is logged.
        persistentBinders[requestId] = binders
    }

    override fun cancelRPC(requestId: Long, resolve: IByteArrayCallback,
                           reject: IByteArrayCallback) {
        // Drops the stored binders for this id whether or not an entry existed.
        persistentBinders.remove(requestId)
        tyson.cancelRPC(requestId, {
            try {
                resolve.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        }, {
            try {
                reject.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        })
    }

    override fun handleRPC(payload: ByteArray?, resolve: IByteArrayCallback,
                           reject: IByteArrayCallback, reqReturn: IRequestReturn) {
        // Defaults for a null payload: not persistent and an empty name.
        var isPersistent = false
        var name = ""

        if (payload != null) {
            // A malformed payload makes parseFrom throw here, before tyson is called.
            val request = ApiMessages.ApiRequest.parseFrom(payload)
            val serviceName = request.serviceName
            val methodName = request.methodName
            isPersistent = tysonState.isPersistent(serviceName, methodName)
            name = "${request.serviceName}/${request.methodName}"
        }

        // A null payload is passed on as an empty array.
        tyson.handleRPC(payload ?: ByteArray(size = 0), {
            try {
                resolve.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        }, {
            try {
                reject.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        }, {
            // Receives the request id tyson assigned; binders are persisted only after the caller
            // got that id, and not at all if reqReturn threw.
            try {
                reqReturn.run(it)
                if (isPersistent) {
                    persistBinders(it, name, listOf(resolve, reject))
                }
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        })
    }

    override fun registerTrackingHandler(callback: ITrackingCallback): Int {
        // For example, the first caller gets 0 and the next gets 1.
        val trackingClientIndex = nextTrackingClientIndex.getAndIncrement()
        // The logged count is taken before this client is added.
        Log.d(LOG_TAG,
                "registerTrackingHandler $trackingClientIndex. Number of clients ${trackingClients.size}.")
        trackingClients[trackingClientIndex] = callback
        return trackingClientIndex
    }

    override fun start(resolve: IStringCallback, reject: IStringCallback) {
        tyson.start(resolve = {
            try {
                resolve.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        }, reject = {
            try {
                reject.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        })
    }

    override fun stop(resolve: IStringCallback, reject: IStringCallback) {
        tyson.stop(resolve = {
            try {
                resolve.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        }, reject = {
            try {
                reject.run(it)
            } catch (e: Exception) {
                tysonState.logException(LOG_TAG, e)
            }
        })
    }

    override fun track(info: TrackingInfo) {
        Log.d(LOG_TAG, "Sending tracking info to ${trackingClients.size} clients")

        // Explicit iterator so dead clients can be removed mid-loop; the map's iterator does not
        // throw on concurrent changes.
        val iterator = trackingClients.iterator()
        while (iterator.hasNext()) {
            val (clientIndex, client) = iterator.next()
            // A client that dies after this check makes track throw; that is logged and the entry
            // stays until the next call.
            if (client.asBinder().isBinderAlive) {
                try {
                    Log.d(LOG_TAG, "Sending tracking info to $clientIndex: $info")
                    client.track(info)
                } catch (e: Exception) {
                    tysonState.logException(LOG_TAG, e)
                }
            } else {
                Log.d(LOG_TAG, "Client $clientIndex is not alive, will dispose tracking handler")
                iterator.remove()
            }
        }
    }

    override fun unregisterTrackingHandler(clientIndex: Int) {
        Log.d(LOG_TAG, "unregisterTrackingHandler $clientIndex")
        // An unknown or already pruned index only logs an error.
        val trackingClient = trackingClients.remove(clientIndex)
        if (trackingClient != null) {
            Log.d(LOG_TAG,
                    "Tracking client unregistered: $clientIndex. Number of clients ${trackingClients.size}.")
        } else {
            Log.e(LOG_TAG,
                    "Unable to unregister tracking client: $clientIndex. Number of clients ${trackingClients.size}.")
        }
    }
}
