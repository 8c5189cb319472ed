/*
 * Byte-array handler that may throw protobuf parse errors; noop ignores input.
 */
package com.dranero.tyson;

import com.google.protobuf.InvalidProtocolBufferException;

public interface Callback {
    void run(byte[] in) throws InvalidProtocolBufferException;

    Callback noop = in -> {};
}
