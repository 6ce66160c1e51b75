/*
 * Sends an int code and a Bundle back across processes. Writing an instance to a Parcel lazily
 * creates one ReceiverStub binder for it; the copy read back wraps that binder as a proxy, so send
 * on the copy calls the stub in the original process. The stub then posts delivery to the
 * original's handler, or calls onReceiveResult directly when there is none.
 */
package parcel.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;

@SuppressLint("BanParcelableUsage")
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ParcelResultReceiver implements Parcelable {

    public static final Creator<ParcelResultReceiver> CREATOR = new Creator<ParcelResultReceiver>() {
        @Override
        public ParcelResultReceiver createFromParcel(Parcel in) {
            return new ParcelResultReceiver(in);
        }

        @Override
        public ParcelResultReceiver[] newArray(int size) {
            return new ParcelResultReceiver[size];
        }
    };

    /**
     * False and null for copies read from a Parcel, so such copies forward to remote.
     */
    final boolean deliverOnHandler;
    final Handler handler;
    ResultCallback remote;

    public void send(int resultCode, Bundle data) {
        if (deliverOnHandler) {
            if (handler != null) {
                handler.post(new DeliverRunnable(resultCode, data));
            } else {
                onReceiveResult(resultCode, data);
            }
        } else {
            if (remote != null) {
                try {
                    remote.onResult(resultCode, data);
                } catch (RemoteException e) {
                }
            }
        }
    }

    class DeliverRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliverRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Locked so concurrent writes create a single stub; later writes reuse it, and a copy read
        // from a Parcel writes its existing proxy.
        synchronized (this) {
            if (remote == null) {
                remote = new ReceiverStub();
            }

            out.writeStrongBinder(remote.asBinder());
        }
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * Empty hook; subclasses override it to handle delivered results.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    ParcelResultReceiver(Parcel in) {
        deliverOnHandler = false;
        handler = null;
        remote = ResultCallback.ResultCallbackStub.asInterface(in.readStrongBinder());
    }

    class ReceiverStub extends ResultCallback.ResultCallbackStub {

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new DeliverRunnable(resultCode, resultData));
                return;
            }
            onReceiveResult(resultCode, resultData);
        }
    }
}
