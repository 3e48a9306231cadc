/*
 * Turns incoming binder transactions into calls on abstract interface methods that a subclass
 * implements. The constructor registers the interface descriptor on this object. onTransact then
 * matches each transaction code to one method. For each call it checks the caller's descriptor
 * token, reads the arguments from the parcel in a fixed order and calls the method. It then writes
 * a no-exception marker, followed by the boolean result where there is one. The private constants
 * define the code for each method, and both ends of the binder connection must agree on them.
 */
package com.brivevio.agent.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public abstract class IntegrityAgentStub extends Binder implements
        IIntegrityPolicyCallback {

    /**
     * Registering the descriptor with attachInterface lets in-process lookups by that descriptor
     * get this object directly, without going through a proxy.
     */
    public IntegrityAgentStub() {
        attachInterface(this,
                "com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");
    }

    @Override
    public IBinder asBinder() {
        // The stub is itself the Binder, so it returns itself rather than a wrapper.
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data,
            Parcel reply, int flags)
            throws RemoteException {
        // In every case the arguments must be read in the same order and with the same types the
        // caller wrote them. The reply must be written as the no-exception marker first and then
        // the result, or the two ends will misread each other.
        switch (code) {
            // A descriptor query is answered without enforceInterface, because the caller is
            // asking which interface this is.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");
                return true;
            }

            case TRANSACTION_establishBaselineScan: {
                // enforceInterface reads the caller's interface token and throws if it does not
                // match the descriptor, before any argument is read.
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");

                boolean _arg0;

                // Booleans travel as an int. Any nonzero value reads as true, so 2 becomes true
                // and only 0 becomes false.
                _arg0 = data.readInt() != 0;

                boolean _result = this.establishBaselineScan(_arg0);
                reply.writeNoException();
                // The boolean result goes back as 1 for true or 0 for false.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_performScanNow: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");

                int _arg0;
                ArrayList<String> _arg1;

                _arg0 = data.readInt();
                // createStringArrayList returns null when the caller wrote a null list. The
                // implementation turns that null into an empty list.
                _arg1 = data.createStringArrayList();

                boolean _result = this.performScanNow(_arg0, _arg1);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_performPreBaselineScan: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");
                boolean _result = this.performPreBaselineScan();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_clearBaseline: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");
                boolean _result = this.clearBaseline();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_putPackageToBaseline: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");

                String _arg0;

                // A null string written by the caller arrives here as null and is passed on
                // unchanged.
                _arg0 = data.readString();

                boolean _result = this.putPackageToBaseline(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_removePackageFromBaseline: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");

                String _arg0;

                _arg0 = data.readString();

                boolean _result = this.removePackageFromBaseline(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);

                return true;
            }

            case TRANSACTION_updatePlatformBaseline: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");
                boolean _result = this.updatePlatformBaseline();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_registerCallback: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");

                IIntegrityAgentCallback _arg0;

                // The callback arrives as a strong binder reference and is wrapped as the callback
                // interface before the method sees it.
                _arg0 = IntegrityAgentCallbackStub
                        .asInterface(data.readStrongBinder());

                this.registerCallback(_arg0);
                // registerCallback has no return value, so the reply carries only the no-exception
                // marker.
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_setPlatformProgress: {
                data.enforceInterface("com.sec.enterprise.knox.IEnterpriseIntegrityServiceAgentInterface");

                int _arg0;

                _arg0 = data.readInt();

                this.setPlatformProgress(_arg0);
                reply.writeNoException();
                // setPlatformProgress is also void, so nothing follows the no-exception marker.
                return true;
            }
            default: {
                // Codes that no case handles go to Binder's own onTransact, which deals with the
                // system-defined codes.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Transaction codes are offsets from FIRST_CALL_TRANSACTION. They must stay identical on both
     * sides of the binder and each must be unique; performPreBaselineScan is offset 0 and
     * setPlatformProgress is offset 8.
     */
    private static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);

    private static final int TRANSACTION_removePackageFromBaseline = (IBinder.FIRST_CALL_TRANSACTION + 5);

    private static final int TRANSACTION_performScanNow = (IBinder.FIRST_CALL_TRANSACTION + 2);

    private static final int TRANSACTION_establishBaselineScan = (IBinder.FIRST_CALL_TRANSACTION + 1);

    private static final int TRANSACTION_putPackageToBaseline = (IBinder.FIRST_CALL_TRANSACTION + 4);

    private static final int TRANSACTION_updatePlatformBaseline = (IBinder.FIRST_CALL_TRANSACTION + 6);

    /**
     * Offset 0 means this code equals FIRST_CALL_TRANSACTION, which is 1, the lowest code open to
     * user calls. The offsets 0 through 8 give each of the nine methods its own contiguous code.
     */
    private static final int TRANSACTION_performPreBaselineScan = (IBinder.FIRST_CALL_TRANSACTION);

    private static final int TRANSACTION_clearBaseline = (IBinder.FIRST_CALL_TRANSACTION + 3);

    /**
     * With FIRST_CALL_TRANSACTION at 1, this code is 9, the highest one used here.
     */
    private static final int TRANSACTION_setPlatformProgress = (IBinder.FIRST_CALL_TRANSACTION + 8);
}
