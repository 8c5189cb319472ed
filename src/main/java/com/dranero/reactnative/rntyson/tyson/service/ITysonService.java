/*
 * Defines a Binder IPC contract for a tracking and RPC service, together with the marshalling code
 * for both ends. A client gets an ITysonService from Stub.asInterface: in the same process this is
 * the Stub object itself, and otherwise it is a Proxy that writes the arguments into a Parcel and
 * sends them under a transaction code. On the receiving side, Stub.onTransact reads the arguments
 * back in the same order and calls the abstract methods that a subclass implements. Only
 * registerTrackingHandler waits for a reply; every other call is one-way, so its outcome can come
 * back only through the callback binders it carries.
 */
package com.dranero.reactnative.rntyson.tyson.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ITysonService extends android.os.IInterface
{
    /**
     * Interface token that every Proxy call writes first and that onTransact checks; both
     * processes must agree on this exact string.
     */
    String DESCRIPTOR = "com.dranero.reactnative.rntyson.tyson.service.ITysonService";

    /**
     * Helpers for a nullable Parcelable: a leading int flag of 1 comes before the object's own
     * fields, while 0 stands for null with nothing after it.
     */
    static class _Parcel {
        static Object readTypedObjectFromParcel(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        static void writeTypedObjectToParcel(Parcel parcel, Parcelable parcelable, int flags) {
            writeTypedObject(parcel, parcelable, flags);
        }

        /**
         * Reads the flag int first; any nonzero value makes the creator parse the bytes that
         * follow, so this must be paired with writeTypedObject.
         */
        private static <T> T readTypedObject(Parcel parcel, android.os.Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }
        /**
         * The flags value f is passed unchanged to writeToParcel; only a non-null object writes
         * anything after the flag.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(Parcel parcel, T v, int f) {
            if (v != null) {
                parcel.writeInt(1);
                v.writeToParcel(parcel, f);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Synchronous: the caller blocks until the remote side writes back either an int result or an
     * exception.
     */
    int registerTrackingHandler(ITrackingCallback callback) throws RemoteException;

    void unregisterTrackingHandler(int token) throws RemoteException;

    void track(TrackingInfo info) throws RemoteException;

    void start(IStringCallback success, IStringCallback error) throws RemoteException;

    void stop(IStringCallback success, IStringCallback error) throws RemoteException;

    /**
     * One-way: results can arrive only through success, error or rtn, never as a return value.
     */
    void handleRPC(byte[] data, IByteArrayCallback success, IByteArrayCallback error, IRequestReturn rtn) throws RemoteException;

    void cancelRPC(long id, IByteArrayCallback success, IByteArrayCallback error) throws RemoteException;

    /**
     * No-op implementation: every call does nothing, registerTrackingHandler returns 0, and
     * asBinder returns null, so there is no Binder to pass to another process.
     */
    class Default implements ITysonService
    {
        @Override public int registerTrackingHandler(ITrackingCallback callback) throws RemoteException
        {
            return 0;
        }
        @Override public void unregisterTrackingHandler(int token) throws RemoteException
        {
        }

        @Override public void track(TrackingInfo info) throws RemoteException
        {
        }

        @Override public void start(IStringCallback success, IStringCallback error) throws RemoteException
        {
        }
        @Override public void stop(IStringCallback success, IStringCallback error) throws RemoteException
        {
        }

        @Override public void handleRPC(byte[] data, IByteArrayCallback success, IByteArrayCallback error, IRequestReturn rtn) throws RemoteException
        {
        }

        @Override public void cancelRPC(long id, IByteArrayCallback success, IByteArrayCallback error) throws RemoteException
        {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends android.os.Binder implements com.dranero.reactnative.rntyson.tyson.service.ITysonService
    {
        /**
         * Registers this object under DESCRIPTOR, which lets queryLocalInterface in asInterface
         * find it when the caller and the service share a process.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder from the same process yields the local Stub, so
         * its calls run directly without parceling; any other binder is wrapped in a new Proxy on
         * every call.
         */
        public static com.dranero.reactnative.rntyson.tyson.service.ITysonService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.dranero.reactnative.rntyson.tyson.service.ITysonService))) {
                return ((com.dranero.reactnative.rntyson.tyson.service.ITysonService)iin);
            }
            return new Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }
        /**
         * Transaction codes shared by Proxy and onTransact; only the numbers cross the process
         * boundary, so every peer must use the same mapping. The offsets do not follow declaration
         * order: stop is 6, handleRPC 4 and cancelRPC 5.
         */
        static final int TRANSACTION_registerTrackingHandler = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterTrackingHandler = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_track = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_handleRPC = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_cancelRPC = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // The token is checked only for user call codes; a Parcel carrying a different
            // descriptor makes enforceInterface throw before any argument is read.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the user range, so it is answered with the
            // descriptor without a token check.
            if ((code==INTERFACE_TRANSACTION)) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code)
            {
                case TRANSACTION_registerTrackingHandler:
                {
                    // The reply carries a no-exception marker followed by the int, matching the
                    // Proxy's readException and then readInt.
                    ITrackingCallback in0 = ITrackingCallback.Stub.asInterface(data.readStrongBinder());
                    int out = this.registerTrackingHandler(in0);
                    reply.writeNoException();
                    reply.writeInt(out);
                    return true;
                }
                case TRANSACTION_unregisterTrackingHandler:
                {
                    // One-way: the caller passed no reply Parcel, so nothing is written back.
                    this.unregisterTrackingHandler(data.readInt());
                    return true;
                }
                case TRANSACTION_track:
                {
                    // Reads the null flag first, so a null TrackingInfo sent by the Proxy arrives
                    // here as null.
                    TrackingInfo in = (TrackingInfo) _Parcel.readTypedObjectFromParcel(data, TrackingInfo.CREATOR);
                    this.track(in);
                    return true;
                }
                case TRANSACTION_start:
                {
                    // Binders are read in the order the Proxy wrote them, success first and then
                    // error; changing the order on either side alone would swap the two callbacks.
                    IStringCallback in0 = IStringCallback.Stub.asInterface(data.readStrongBinder());
                    IStringCallback in1 = IStringCallback.Stub.asInterface(data.readStrongBinder());
                    this.start(in0, in1);
                    return true;
                }
                case TRANSACTION_stop:
                {
                    IStringCallback in0 = IStringCallback.Stub.asInterface(data.readStrongBinder());
                    IStringCallback in1 = IStringCallback.Stub.asInterface(data.readStrongBinder());
                    this.stop(in0, in1);
                    return true;
                }
                case TRANSACTION_handleRPC:
                {
                    // createByteArray reads the length-prefixed array written by writeByteArray; a
                    // null array, sent as length -1, comes back as null.
                    byte[] in0 = data.createByteArray();
                    IByteArrayCallback in1 = IByteArrayCallback.Stub.asInterface(data.readStrongBinder());
                    IByteArrayCallback in2 = IByteArrayCallback.Stub.asInterface(data.readStrongBinder());
                    IRequestReturn in3 = IRequestReturn.Stub.asInterface(data.readStrongBinder());
                    this.handleRPC(in0, in1, in2, in3);
                    return true;
                }
                case TRANSACTION_cancelRPC:
                {
                    // The long id is read before the two callbacks, matching the write order in
                    // Proxy.cancelRPC.
                    long in0 = data.readLong();
                    IByteArrayCallback in1 = IByteArrayCallback.Stub.asInterface(data.readStrongBinder());
                    IByteArrayCallback in2 = IByteArrayCallback.Stub.asInterface(data.readStrongBinder());
                    this.cancelRPC(in0, in1, in2);
                    return true;
                }
                default:
                {
                    // Codes not listed here fall back to Binder's own handling, which returns
                    // false for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side used when the service lives in another process; each method parcels its
         * arguments in a fixed order and sends them through mRemote.
         */
        private static class Proxy implements com.dranero.reactnative.rntyson.tyson.service.ITysonService
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public int registerTrackingHandler(ITrackingCallback callback) throws RemoteException
            {
                // Both Parcels come from the shared pool and are returned to it in finally, even
                // when transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerTrackingHandler, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply before the int
                    // result is read.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
            @Override public void unregisterTrackingHandler(int token) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(token);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting, and
                    // exceptions raised by the service never reach this caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterTrackingHandler, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            @Override public void track(TrackingInfo in) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the 1 or 0 null flag before the TrackingInfo fields, using flags 0.
                    _Parcel.writeTypedObjectToParcel(data, in, 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_track, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            @Override public void start(IStringCallback success, IStringCallback error) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(success);
                    data.writeStrongInterface(error);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_start, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            @Override public void stop(IStringCallback success, IStringCallback error) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(success);
                    data.writeStrongInterface(error);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stop, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            /**
             * The byte array parameter already uses the name data, so the outgoing Parcel here is
             * named _data.
             */
            @Override public void handleRPC(byte[] data, IByteArrayCallback success, IByteArrayCallback error, IRequestReturn rtn) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    _data.writeStrongInterface(success);
                    _data.writeStrongInterface(error);
                    _data.writeStrongInterface(rtn);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_handleRPC, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            @Override public void cancelRPC(long id, IByteArrayCallback success, IByteArrayCallback error) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeStrongInterface(success);
                    _data.writeStrongInterface(error);
                    // One-way like handleRPC; any result for the cancelled id has to come back
                    // through success or error.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancelRPC, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
