/*
 * Implements the binder interface for the service. Every method first requires the caller to hold
 * the enterprise integrity permission. Seven of the methods post a numbered message, with any
 * arguments packed in a Bundle, to the service's handler and return true at once. A true result
 * therefore means the request was queued, not that it finished. registerCallback and
 * setPlatformProgress act directly on fields of the service instead.
 */
package com.teldelio.isa;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brivevio.agent.callback.IIntegrityAgentCallback;
import com.brivevio.agent.callback.IntegrityAgentStub;

import java.util.ArrayList;
import java.util.List;

class IntegrityAgentImpl extends IntegrityAgentStub {

    /**
     * Supplies the handler, progress listener and callback field that every method here reads or
     * writes.
     */
    final TeldelioISAService service;

    IntegrityAgentImpl(TeldelioISAService service) {
        this.service = service;
    }

    @Override
    public void setPlatformProgress(int percent) throws RemoteException {
        // checkCallingPermission checks the binder caller's permission and returns denied when no
        // IPC call is in progress. A denied caller gets a RemoteException.
        if (service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }

        // The percent value is passed to the listener unchanged, on the binder thread, without
        // going through the handler.
        this.service.progressListener.setPlatformProgress(percent);
    }

    @Override
    public void registerCallback(IIntegrityAgentCallback callback) throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }

        Log.w(TeldelioISAService.logTag, "Setting callback to the ISL");
        // Overwrites any earlier callback. The service's ISL version check and the package queries
        // call this field later.
        this.service.callback = callback;
    }

    @Override
    public boolean updatePlatformBaseline() throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }
        Log.d(TeldelioISAService.logTag, "Received updatePlatformBaseline request.");

        // Message code 9 carries no data.
        Message message = Message.obtain(service.handler, 9);
        message.sendToTarget();
        return true;
    }

    @Override
    public boolean performScanNow(int scanType, List _packageNames) throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }
        Log.d(TeldelioISAService.logTag, "Received performScanNow request.");

        List packageNames;
        // A null list is replaced with an empty one, so the queued bundle always contains a list.
        if (_packageNames == null) {
            packageNames = new ArrayList();
        } else {
            packageNames = _packageNames;
        }

        Message message = Message.obtain(service.handler, 4);
        Bundle data = new Bundle();
        data.putInt("scanType", scanType);
        // putStringArrayList needs an ArrayList, so the names are copied into a fresh one. Later
        // changes to the caller's list therefore cannot reach the queued message.
        data.putStringArrayList("packageNames", new ArrayList(packageNames));
        message.setData(data);
        message.sendToTarget();
        return true;
    }

    @Override
    public boolean removePackageFromBaseline(String pkgName) throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }
        Log.d(TeldelioISAService.logTag, "Received removePackageFromBaseline request.");

        // Code 7 uses the same "packageName" key as the put request. A null name is stored as
        // null.
        Message message = Message.obtain(service.handler, 7);
        Bundle data = new Bundle();
        data.putString("packageName", pkgName);
        message.setData(data);
        message.sendToTarget();
        return true;
    }

    @Override
    public boolean establishBaselineScan(boolean compareWithPreBaseline) throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }

        Log.d(TeldelioISAService.logTag, "In establishBaselineScan request.");

        // Code 2 carries the comparison flag under the "compareWithPreBaseline" key.
        Message message = Message.obtain(this.service.handler, 2);
        Bundle data = new Bundle();
        data.putBoolean("compareWithPreBaseline", compareWithPreBaseline);
        message.setData(data);
        message.sendToTarget();
        return true;
    }

    @Override
    public boolean performPreBaselineScan() throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }
        Log.d(TeldelioISAService.logTag, "Received performPreBaselineScan request.");

        // Code 3 needs no data, so the message is obtained and sent in one step.
        Message.obtain(service.handler, 3).sendToTarget();
        return true;
    }

    @Override
    public boolean putPackageToBaseline(String pkgName) throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }
        Log.d(TeldelioISAService.logTag, "Received putPackageToBaseline request.");

        // Code 6 carries the package name under the "packageName" key.
        Message message = Message.obtain(service.handler, 6);
        Bundle data = new Bundle();
        data.putString("packageName", pkgName);
        message.setData(data);
        message.sendToTarget();
        return true;
    }

    @Override
    public boolean clearBaseline() throws RemoteException {
        if (this.service.checkCallingPermission("android.permission.sec.MDM_ENTERPRISE_ISL") != PackageManager.PERMISSION_GRANTED) {
            throw new RemoteException("permission denied");
        }
        Log.d(TeldelioISAService.logTag, "Received clearBaseline request.");

        // Code 1 carries no data. The service sends code 0 to the same handler when it is created.
        Message.obtain(service.handler, 1).sendToTarget();
        return true;
    }
}
