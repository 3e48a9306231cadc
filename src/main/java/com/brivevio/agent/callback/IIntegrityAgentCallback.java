/*
 * Declares the ISL calls the agent uses to list installed packages, fetch their PackageInfo, read,
 * store and remove platform, pre-baseline and per-package fingerprints, and send progress, status,
 * events and details back. Every report carries a request number. IntegrityAgentCallbackStub's
 * proxy turns each call into a blocking binder transaction, so any change to a method's parameters
 * or its place in this declaration changes what goes over the wire.
 */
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

    void setProgress(int progress, int request) throws RemoteException;

    /**
     * Raw lists. The proxy reads this one as strings, and queryPackages sends names and reads
     * PackageInfo objects back.
     */
    List getPackageNames() throws RemoteException;

    List queryPackages(List packageNames) throws RemoteException;

    boolean beginTransaction() throws RemoteException;

    boolean commitTransaction() throws RemoteException;

    boolean removePlatformBaseline() throws RemoteException;

    boolean removePreBaseline() throws RemoteException;

    boolean removePackageBaseline(String packageName) throws RemoteException;

    boolean removePackageBaselines() throws RemoteException;

    byte[] getPackageBaseline(String packageName) throws RemoteException;

    boolean putPackageBaseline(String packageName, byte[] fingerprint) throws RemoteException;

    byte[] scanPlatform() throws RemoteException;

    byte[] getPlatformBaseline() throws RemoteException;

    boolean putPlatformBaseline(byte[] fingerprint) throws RemoteException;

    boolean replacePlatformBaseline(byte[] fingerprint) throws RemoteException;

    byte[] getPreBaseline() throws RemoteException;

    boolean putPreBaseline(byte[] fingerprint) throws RemoteException;

    void setStatus(int request) throws RemoteException;

    void reportEvent(int eventType, int scanType, String packageName, int request)
            throws RemoteException;

    /**
     * Fingerprint and baseline both go out as byte arrays, either of which may be null.
     */
    void reportDetail(int eventType, int scanType, String packageName, byte[] fingerprint,
            byte[] baseline, int request) throws RemoteException;
}
