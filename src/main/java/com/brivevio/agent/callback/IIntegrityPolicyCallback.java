package com.brivevio.agent.callback;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The agent's binder interface: the requests the ISL sends. IntegrityAgentStub unmarshals them
 * in this order, performPreBaselineScan at offset 0 through setPlatformProgress at offset 8.
 */
public interface IIntegrityPolicyCallback extends IInterface {

    /**
     * Offsets follow this order, performPreBaselineScan at 0 and registerCallback at 7, and the
     * sender must use the same ones.
     */
    boolean performPreBaselineScan() throws RemoteException;

    boolean establishBaselineScan(boolean compareWithPreBaseline) throws RemoteException;

    boolean performScanNow(int scanType, List packageNames) throws RemoteException;

    boolean clearBaseline() throws RemoteException;

    boolean putPackageToBaseline(String packageName) throws RemoteException;

    boolean removePackageFromBaseline(String packageName) throws RemoteException;

    boolean updatePlatformBaseline() throws RemoteException;

    void registerCallback(IIntegrityAgentCallback callback) throws RemoteException;

    void setPlatformProgress(int percent) throws RemoteException;
}
