/*
 * Holds a remote binder and the interface token for requests to it: l0 starts a request parcel
 * with that token, and a sends it as transaction 1 and returns the reply parcel.
 */
package b.d.b.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder proxies: builds request parcels and performs the transaction on the remote binder.
 */
public class a_2 implements IInterface {
    private final IBinder a;
    private final String b_4;

    /**
     * Blocks until the reply arrives (flags 0). readException rethrows an exception the service
     * reported, and the reply is recycled before it propagates. The request parcel is recycled in
     * every case, so callers must not reuse it; a returned reply is theirs to recycle.
     */
    protected final Parcel a(Parcel data) throws RemoteException {
        Parcel results = Parcel.obtain();
        try {
            this.a.transact(1, data, results, 0);
            results.readException();
        } catch (RuntimeException e) {
            results.recycle();
            throw e;
        } finally {
            data.recycle();
        }

        return results;
    }

    protected final Parcel l0() {
        Parcel data = Parcel.obtain();
        // The token goes first, so arguments must be written to this parcel only after l0 returns
        // it.
        data.writeInterfaceToken(b_4);
        return data;
    }

    protected a_2(IBinder binder) {
        this.a = binder;
        b_4 = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    @Override
    public final IBinder asBinder() {
        return this.a;
    }
}
