/*
 * Declares a binder interface with one call, getKeyCode, plus a stub class that turns an IBinder
 * into that interface. asInterface returns the object itself when the binder lives in this
 * process. Otherwise it wraps the binder in a proxy that marshals the call into a Parcel
 * transaction. The descriptor string written as the interface token must match the one given to
 * queryLocalInterface and the one the remote side checks.
 */
package com.prilavio.toolrecordercallcore.remote;

import android.os.IInterface;

public interface RemoteKeyService extends IInterface
{
    public int getKeyCode() throws android.os.RemoteException;
    public static abstract class RemoteKeyServiceStub extends android.os.Binder implements com.prilavio.toolrecordercallcore.remote.RemoteKeyService
    {
        /**
         * A null binder yields null. A local interface is reused only if it implements this type;
         * otherwise a proxy is created.
         */
        public static com.prilavio.toolrecordercallcore.remote.RemoteKeyService asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.prilavio.toolrecordercallcore.remote.IRemoteKeyService");
            if (((iin != null) && (iin instanceof com.prilavio.toolrecordercallcore.remote.RemoteKeyService))) {
                return ((com.prilavio.toolrecordercallcore.remote.RemoteKeyService) iin);
            }
            return new RemoteKeyServiceProxy(obj);
        }

        private static class RemoteKeyServiceProxy implements com.prilavio.toolrecordercallcore.remote.RemoteKeyService
        {
            private android.os.IBinder remote;

            RemoteKeyServiceProxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return remote;
            }

            public int getKeyCode()
            {
                try {
                    // Both parcels come from the pool and are recycled in the finally block,
                    // whether or not the call fails.
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    int _result;
                    try {
                        _data.writeInterfaceToken("com.prilavio.toolrecordercallcore.remote.IRemoteKeyService");
                        // Transaction code 1 with flags 0 is a blocking call that waits for the
                        // reply.
                        remote.transact(1, _data, _reply, 0);
                        // Rethrows any exception the remote side wrote into the reply, before the
                        // int result is read.
                        _reply.readException();
                        _result = _reply.readInt();
                    }
                    finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (android.os.RemoteException e) {
                    // This proxy declares no checked exceptions, so the binder failure is rethrown unchecked.
                    throw RemoteKeyServiceProxy.<RuntimeException>sneakyThrow(e);
                }
            }

            /**
             * The caller picks T as RuntimeException, so a checked exception passes without a
             * throws clause. The cast is unchecked at runtime, so the original exception is thrown
             * unchanged.
             */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
            {
                throw (T) thrown;
            }
        }
    }
}
