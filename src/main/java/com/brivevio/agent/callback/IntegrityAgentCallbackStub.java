/*
 * Turns each IIntegrityAgentCallback call into a synchronous binder transaction in four steps.
 * begin writes the interface token, the method writes its arguments in parameter order, call sends
 * the parcel and checks for a remote exception, and a reader takes the result before recycling the
 * reply. Nothing in the parcel names its fields, so each argument order and result type here must
 * match what the ISL reads and writes for the same transaction code.
 */
package com.brivevio.agent.callback;

import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of the ISL's callback. The ISL runs in another process, so the agent reaches it
 * through a proxy that marshals each call over transact; the agent never serves this interface.
 */
public final class IntegrityAgentCallbackStub {

    /**
     * Written at the head of every request. The receiving side checks it against its own
     * descriptor, and asInterface uses it to look for a local implementation.
     */
    static final String DESCRIPTOR = "com.brivevio.agent.callback.IIntegrityAgentCallback";

    /**
     * Returns null for a null binder, the local object when the binder lives in this process, and
     * otherwise a proxy for the remote ISL.
     */
    public static IIntegrityAgentCallback asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // queryLocalInterface finds an object only when a Binder in this process has attached
        // itself under DESCRIPTOR. A binder from another process answers null and falls through to
        // the proxy.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin instanceof IIntegrityAgentCallback) {
            return (IIntegrityAgentCallback) iin;
        }
        // A fresh proxy on every call. It keeps no state besides the binder, so several proxies
        // for one binder behave alike.
        return new Proxy(obj);
    }

    /**
     * Each method obtains its own parcels, so concurrent calls share only the remote binder.
     */
    private static final class Proxy implements IIntegrityAgentCallback {

        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * Each method must write its arguments after this token, in the order the receiving side
         * reads them.
         */
        private static Parcel begin() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return data;
        }

        /**
         * Sends the call and hands back the reply past its no-exception marker; a remote
         * exception is rethrown here, as the ISL's stub wrote it.
         */
        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make the call two-way: this thread blocks until the other side's
                // onTransact returns and the reply is filled.
                remote.transact(code, data, reply, 0);
                // Consumes the marker the other side writes first and throws if it wrote an
                // exception instead, so a successful reply's result starts at the current
                // position.
                reply.readException();
                return reply;
            } catch (RuntimeException | RemoteException e) {
                // On failure no caller ever sees the reply, so it is recycled here. On success the
                // caller owns it and must recycle it.
                reply.recycle();
                throw e;
            } finally {
                // The request parcel is recycled here whether the call succeeded or threw, so
                // callers must not touch data after passing it in.
                data.recycle();
            }
        }

        // A boolean result crosses the parcel as an int, as IntegrityAgentStub writes its own.
        private static boolean readBoolean(Parcel reply) {
            try {
                // Any nonzero int reads as true, so 1 gives true and 0 false. The finally recycles
                // the reply even if the read throws.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        private static byte[] readBytes(Parcel reply) {
            try {
                // createByteArray gives null when the other side wrote a null array, so callers
                // must expect a null fingerprint or baseline.
                return reply.createByteArray();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public String getVersion() throws RemoteException {
            Parcel reply = call(TRANSACTION_getVersion, begin());
            try {
                // A null written by the ISL comes back as null.
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void setProgress(int progress, int request) throws RemoteException {
            Parcel data = begin();
            data.writeInt(progress);
            data.writeInt(request);
            // No result is read, but the reply still went through readException inside call, so an
            // error on the ISL's side surfaces here before the reply is recycled.
            call(TRANSACTION_setProgress, data).recycle();
        }

        @Override
        public List getPackageNames() throws RemoteException {
            Parcel reply = call(TRANSACTION_getPackageNames, begin());
            try {
                // Gives null if the ISL wrote a null list.
                return reply.createStringArrayList();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List queryPackages(List packageNames) throws RemoteException {
            Parcel data = begin();
            // Nothing here checks that the PackageInfo list lines up one to one with these names.
            // It holds whatever entries the ISL writes, in its order.
            data.writeStringList(packageNames);
            Parcel reply = call(TRANSACTION_queryPackages, data);
            try {
                // PackageInfo lists cross as typed lists.
                return reply.createTypedArrayList(PackageInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean beginTransaction() throws RemoteException {
            // Every boolean method ends in readBoolean, which recycles the reply that call handed
            // back.
            return readBoolean(call(TRANSACTION_beginTransaction, begin()));
        }

        @Override
        public boolean commitTransaction() throws RemoteException {
            return readBoolean(call(TRANSACTION_commitTransaction, begin()));
        }

        @Override
        public boolean removePlatformBaseline() throws RemoteException {
            return readBoolean(call(TRANSACTION_removePlatformBaseline, begin()));
        }

        @Override
        public boolean removePreBaseline() throws RemoteException {
            return readBoolean(call(TRANSACTION_removePreBaseline, begin()));
        }

        @Override
        public boolean removePackageBaseline(String packageName) throws RemoteException {
            Parcel data = begin();
            data.writeString(packageName);
            return readBoolean(call(TRANSACTION_removePackageBaseline, data));
        }

        @Override
        public boolean removePackageBaselines() throws RemoteException {
            return readBoolean(call(TRANSACTION_removePackageBaselines, begin()));
        }

        @Override
        public byte[] getPackageBaseline(String packageName) throws RemoteException {
            Parcel data = begin();
            data.writeString(packageName);
            return readBytes(call(TRANSACTION_getPackageBaseline, data));
        }

        @Override
        public boolean putPackageBaseline(String packageName, byte[] fingerprint)
                throws RemoteException {
            Parcel data = begin();
            data.writeString(packageName);
            // Name first, then fingerprint; a null fingerprint is written as a null array.
            data.writeByteArray(fingerprint);
            return readBoolean(call(TRANSACTION_putPackageBaseline, data));
        }

        @Override
        public byte[] scanPlatform() throws RemoteException {
            return readBytes(call(TRANSACTION_scanPlatform, begin()));
        }

        @Override
        public byte[] getPlatformBaseline() throws RemoteException {
            return readBytes(call(TRANSACTION_getPlatformBaseline, begin()));
        }

        @Override
        public boolean putPlatformBaseline(byte[] fingerprint) throws RemoteException {
            Parcel data = begin();
            data.writeByteArray(fingerprint);
            return readBoolean(call(TRANSACTION_putPlatformBaseline, data));
        }

        @Override
        public boolean replacePlatformBaseline(byte[] fingerprint) throws RemoteException {
            Parcel data = begin();
            data.writeByteArray(fingerprint);
            // Marshalled exactly like putPlatformBaseline; only the transaction code tells the two
            // apart.
            return readBoolean(call(TRANSACTION_replacePlatformBaseline, data));
        }

        @Override
        public byte[] getPreBaseline() throws RemoteException {
            return readBytes(call(TRANSACTION_getPreBaseline, begin()));
        }

        @Override
        public boolean putPreBaseline(byte[] fingerprint) throws RemoteException {
            Parcel data = begin();
            data.writeByteArray(fingerprint);
            return readBoolean(call(TRANSACTION_putPreBaseline, data));
        }

        @Override
        public void setStatus(int request) throws RemoteException {
            Parcel data = begin();
            data.writeInt(request);
            call(TRANSACTION_setStatus, data).recycle();
        }

        @Override
        public void reportEvent(int eventType, int scanType, String packageName, int request)
                throws RemoteException {
            Parcel data = begin();
            data.writeInt(eventType);
            data.writeInt(scanType);
            // The four values go out in parameter order, and writeString accepts a null package
            // name.
            data.writeString(packageName);
            data.writeInt(request);
            call(TRANSACTION_reportEvent, data).recycle();
        }

        @Override
        public void reportDetail(int eventType, int scanType, String packageName,
                byte[] fingerprint, byte[] baseline, int request) throws RemoteException {
            Parcel data = begin();
            data.writeInt(eventType);
            data.writeInt(scanType);
            data.writeString(packageName);
            // Both arrays may be null, and request comes last, after them.
            data.writeByteArray(fingerprint);
            data.writeByteArray(baseline);
            data.writeInt(request);
            call(TRANSACTION_reportDetail, data).recycle();
        }
    }

    /**
     * Transaction codes are offsets from FIRST_CALL_TRANSACTION, in the order of
     * IIntegrityAgentCallback's methods; the ISL's side must use the same ones.
     */
    static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION);

    /**
     * FIRST_CALL_TRANSACTION is 1, so setProgress travels as code 2 and reportDetail as code 21.
     */
    static final int TRANSACTION_setProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_getPackageNames = (IBinder.FIRST_CALL_TRANSACTION + 2);

    static final int TRANSACTION_queryPackages = (IBinder.FIRST_CALL_TRANSACTION + 3);

    static final int TRANSACTION_beginTransaction = (IBinder.FIRST_CALL_TRANSACTION + 4);

    static final int TRANSACTION_commitTransaction = (IBinder.FIRST_CALL_TRANSACTION + 5);

    static final int TRANSACTION_removePlatformBaseline = (IBinder.FIRST_CALL_TRANSACTION + 6);

    static final int TRANSACTION_removePreBaseline = (IBinder.FIRST_CALL_TRANSACTION + 7);

    static final int TRANSACTION_removePackageBaseline = (IBinder.FIRST_CALL_TRANSACTION + 8);

    static final int TRANSACTION_removePackageBaselines = (IBinder.FIRST_CALL_TRANSACTION + 9);

    static final int TRANSACTION_getPackageBaseline = (IBinder.FIRST_CALL_TRANSACTION + 10);

    static final int TRANSACTION_putPackageBaseline = (IBinder.FIRST_CALL_TRANSACTION + 11);

    static final int TRANSACTION_scanPlatform = (IBinder.FIRST_CALL_TRANSACTION + 12);

    static final int TRANSACTION_getPlatformBaseline = (IBinder.FIRST_CALL_TRANSACTION + 13);

    static final int TRANSACTION_putPlatformBaseline = (IBinder.FIRST_CALL_TRANSACTION + 14);

    static final int TRANSACTION_replacePlatformBaseline = (IBinder.FIRST_CALL_TRANSACTION + 15);

    static final int TRANSACTION_getPreBaseline = (IBinder.FIRST_CALL_TRANSACTION + 16);

    static final int TRANSACTION_putPreBaseline = (IBinder.FIRST_CALL_TRANSACTION + 17);

    static final int TRANSACTION_setStatus = (IBinder.FIRST_CALL_TRANSACTION + 18);

    static final int TRANSACTION_reportEvent = (IBinder.FIRST_CALL_TRANSACTION + 19);

    /**
     * Offsets run from 0 to 20, one for each of the 21 methods IIntegrityAgentCallback declares. A
     * new method needs a new offset here and a matching one on the ISL's side.
     */
    static final int TRANSACTION_reportDetail = (IBinder.FIRST_CALL_TRANSACTION + 20);
}
