package com.brivevio.agent.callback;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The agent's binder interface: the requests the ISL sends. IntegrityAgentStub unmarshals them
 * in this order, isLocked at offset 0 through setLevel at offset 8.
 */
public interface IIntegrityPolicyCallback extends IInterface {

    boolean isLocked() throws RemoteException;

    boolean setEnabled(boolean compareWithPreBaseline) throws RemoteException;

    boolean checkPermissions(int scanType, List packageNames) throws RemoteException;

    boolean isBlocked() throws RemoteException;

    boolean removeFeature(String packageName) throws RemoteException;

    boolean hasFeature(String packageName) throws RemoteException;

    boolean isAvailable() throws RemoteException;

    void registerCallback(IIntegrityAgentCallback callback) throws RemoteException;

    void setLevel(int percent) throws RemoteException;
}
