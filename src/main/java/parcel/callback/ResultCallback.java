/*
 * Defines a one-method Binder interface that carries a result code and an optional Bundle, with a
 * hand-written stub and proxy. The sending side wraps a binder with asInterface and calls onResult
 * on the Proxy. The Proxy writes the interface token, a bundle-present flag, the bundle and the
 * result code into a Parcel and sends it one-way. The receiving stub's onTransact reads them back
 * in the same order and calls its own onResult. When the binder lives in the same process,
 * asInterface returns the stub itself and nothing is parceled.
 */
package parcel.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a parceled ParcelResultReceiver sends its results back.
 */
public interface ResultCallback extends IInterface {

    void onResult(int resultCode, Bundle resultData) throws RemoteException;

    abstract class ResultCallbackStub extends Binder implements ResultCallback {
        private static final String DESCRIPTOR = "parcel.callback.ResultCallback";
        /**
         * FIRST_CALL_TRANSACTION is the lowest code open to app calls; any other code falls
         * through to Binder's own handling.
         */
        private static final int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

        public ResultCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ResultCallback) {
                return (ResultCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_ON_RESULT) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the caller wrote a different interface token.
            data.enforceInterface(DESCRIPTOR);
            // A 0 flag means no Bundle follows and the result is null. The reads must keep the
            // writer's order: flag, then bundle, then result code.
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            onResult(data.readInt(), bundle);
            return true;
        }

        private static class Proxy implements ResultCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(resultCode);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // passed and exceptions in the receiver's onResult do not reach this caller.
                    remote.transact(TRANSACTION_ON_RESULT, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel goes back even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
