/*
 * A plain in-memory RpcController whose failure and cancel flags are set by setters and read back
 * unchanged. startCancel marks the call cancelled before running the single registered cancel
 * callback.
 */
package com.dranero.reactnative.rntyson.asyncapi2

import com.google.protobuf.RpcCallback
import com.google.protobuf.RpcController

class RPCController : RpcController {
    private var canceled: Boolean = false
    private var error: String = ""
    private var failed: Boolean = false
    private var cancelCallback: RpcCallback<Any>? = null

    override fun isCanceled(): Boolean {
        return canceled
    }

    /**
     * Only the latest callback is kept, and registering again replaces the earlier one.
     */
    override fun notifyOnCancel(callback: RpcCallback<Any>?) {
        cancelCallback = callback
    }

    /**
     * The cancelled flag and the cancel callback are left untouched.
     */
    override fun reset() {
        failed = false
        error = ""
    }

    override fun setFailed(reason: String?) {
        failed = true
        error = reason ?: ""
    }

    override fun errorText(): String {
        return error
    }

    override fun failed(): Boolean {
        return failed
    }

    override fun startCancel() {
        canceled = true
        cancelCallback?.run(null)
    }
}
