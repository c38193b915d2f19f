/*
 * Server side of an Android Binder interface. The constructor registers the stub as the local
 * interface for its descriptor, and onTransact routes each incoming call. Subclasses handle their
 * own codes in onCustomTransact, which returns false unless overridden.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions, which Binder gets first. User
        // codes must carry the matching interface token, or enforceInterface throws.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(code, data, reply, flags);
    }

    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    protected BinderStub(String descriptor) {
        // attachInterface lets queryLocalInterface with this descriptor return this object, so
        // in-process callers can skip parceling.
        this.attachInterface(this, descriptor);
    }

}
