/*
 * Client side of an Android Binder interface, wrapping a remote IBinder and its interface
 * descriptor. Subclasses get a request from obtainRequestParcel, which writes the descriptor token
 * first. They then pass it to transactForReply, which sends it synchronously, rethrows any
 * exception the remote side wrote, and returns the reply.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Takes ownership of request and recycles it in every case through finally. The caller owns
     * the returned reply and must recycle it.
     */
    protected final Parcel transactForReply(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, request, reply, 0);
            // Rethrows an exception the remote side wrote, before the caller reads any reply data.
            reply.readException();
        } catch (RuntimeException e) {
            // The reply never reaches the caller on this path, so it is recycled here.
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        return reply;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    private final IBinder remote;
    private final String descriptor;

}
