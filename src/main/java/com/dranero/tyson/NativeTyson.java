/*
 * Bridges to a native library: the constructor loads it and calls init with the key, so every
 * native method needs a constructed instance; outcomes arrive through success/error Callback
 * pairs.
 */
package com.dranero.tyson;

import android.content.Context;

public class NativeTyson {
    public NativeTyson(Context context, String apiKey) {
        System.loadLibrary("asyncapi-2");
        init(apiKey);
    }

    public native void init(String apiKey);

    public native void start(final Callback onSuccess, final Callback onError);

    public native void stop(final Callback onSuccess, final Callback onError);

    public native long handleRPC(byte[] payload, boolean allowReentrant, final Callback onSuccess, final Callback onError);

    public native void cancelRPC(long id, final Callback onSuccess, final Callback onError);
}
