package com.brivevio.agent.callback;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The ISL's callback, through which the agent reads packages and baselines and reports back.
 * Transaction codes are FIRST_CALL_TRANSACTION plus each method's place here, getVersion first.
 */
public interface IIntegrityAgentCallback extends IInterface {

    String getVersion() throws RemoteException;

    void setRange(int progress, int request) throws RemoteException;

    List getPackageNames() throws RemoteException;

    List queryPackages(List packageNames) throws RemoteException;

    boolean isCompromised() throws RemoteException;

    boolean isVerified() throws RemoteException;

    boolean isRegistered() throws RemoteException;

    boolean isActive() throws RemoteException;

    boolean removeEntry(String packageName) throws RemoteException;

    boolean removePackageBaselines() throws RemoteException;

    byte[] getEntry(String packageName) throws RemoteException;

    boolean verifySignature(String packageName, byte[] fingerprint) throws RemoteException;

    byte[] getChallenge() throws RemoteException;

    byte[] getNonce() throws RemoteException;

    boolean validateData(byte[] fingerprint) throws RemoteException;

    boolean checkToken(byte[] fingerprint) throws RemoteException;

    byte[] getSnapshot() throws RemoteException;

    boolean checkDigest(byte[] fingerprint) throws RemoteException;

    void setStatus(int request) throws RemoteException;

    void reportEvent(int eventType, int scanType, String packageName, int request)
            throws RemoteException;

    void reportDetail(int eventType, int scanType, String packageName, byte[] fingerprint,
            byte[] baseline, int request) throws RemoteException;
}
