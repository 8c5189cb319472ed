package com.dranero.tyson;

import com.google.protobuf.Y_2;

public interface Callback {
    void run(byte[] in) throws Y_2;

    Callback noop = in -> {};
}
