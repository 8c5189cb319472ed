/*
 * Carries one String across processes through a one-way Binder method, run. A sender wraps the
 * remote binder with Stub.asInterface and calls run on the returned Proxy, which writes DESCRIPTOR
 * and the string into a Parcel; the receiver's Stub checks the token, reads the string and calls
 * the subclass's run.
 */
package com.dranero.reactnative.rntyson.tyson.service;

import android.os.RemoteException;

/**
 * Binder callback that ITysonService's calls carry back to their caller. Like ITysonService's own
 * calls, the Proxy sends it one-way.
 */
public interface IStringCallback extends android.os.IInterface
{
    String DESCRIPTOR = "com.dranero.reactnative.rntyson.tyson.service.IStringCallback";

    void run(String payload) throws RemoteException;

    /**
     * Receiving side: subclasses implement run, and this binder is what is sent.
     */
    public static abstract class Stub extends android.os.Binder implements IStringCallback
    {
        /**
         * Code 1 on both ends; changing it on one side only makes onTransact pass the call on to
         * Binder's default handling.
         */
        static final int TRANSACTION_run = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub()
        {
            // attachInterface makes queryLocalInterface on this binder return this object, so
            // same-process callers skip the Parcel entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object in the same process, and otherwise a
         * Proxy.
         */
        public static IStringCallback asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IStringCallback))) {
                return ((IStringCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            if ((code==INTERFACE_TRANSACTION)) {
                // Lets the framework ask this binder which interface it implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if ((code==TRANSACTION_run)) {
                data.enforceInterface(DESCRIPTOR);
                // readString returns null when the Proxy wrote null, so a subclass's run must
                // accept a null payload.
                this.run(data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStringCallback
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

            @Override public void run(String payload) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(payload);
                    mRemote.transact(Stub.TRANSACTION_run, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // recycle in finally hands the Parcel back to its pool whether or not transact
                    // threw a RemoteException.
                    data.recycle();
                }
            }
        }
    }
}
