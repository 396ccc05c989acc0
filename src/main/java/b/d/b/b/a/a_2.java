/*
 * Declares the service's one request/reply call and a way to obtain it from a binder. a_3.a
 * returns an in-process implementation when the binder has one; otherwise it wraps the binder in
 * the proxy a_4. The proxy starts the request with the inherited l0, sends it through the
 * inherited a, and returns the Bundle taken from the reply.
 */
package b.d.b.b.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import b.d.b.a.b_2;
import b.d.b.a.c_2;

/**
 * Binder interface of the install referrer service.
 */
 public interface a_2 extends IInterface {

    /**
     * Sends the given request bundle to the service and returns its reply bundle.
     */
    Bundle l(Bundle referrerDetails) throws RemoteException;

    abstract class a_3 extends b_2 implements a_2 {

        /**
         * A null binder gives null. The descriptor must equal the token the proxy base writes, or
         * an in-process object registered under it would not be found.
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder
                    .queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iinterface instanceof a_2) {
                return (a_2) iinterface;
            } else {
                return new a_4(binder);
            }
        }

        public static class a_4 extends b.d.b.a.a_2 implements a_2 {

            a_4(IBinder binder) {
                super(binder);
            }

            @Override
            public final Bundle l(Bundle referrerDetails) throws RemoteException {
                Parcel parcel = l0();
                c_2.a(parcel, referrerDetails);
                Parcel results = a(parcel);
                Bundle returnStatementDetails = c_2.a(results, Bundle.CREATOR);
                // Recycled here because a hands the reply to its caller; the Bundle has already
                // been taken from it.
                results.recycle();
                return returnStatementDetails;
            }
        }
    }
}
