/*
 * Answers each IIntegrityAgentCallback transaction from memory, from the PackageManager and from
 * the image file. Reads and writes go to the open Baselines copy while one exists, and every
 * report is kept as one formatted line. A null version sends the two listing codes to Binder's
 * default onTransact, which answers false for codes it does not handle.
 */
package com.brivevio.agent.callback;

import static com.brivevio.agent.callback.IntegrityAgentCallbackStub.*;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's integrity service layer (ISL). On a device the ISL is a platform
 * service in another process: it binds the agent, registers its callback, sends it requests and
 * keeps the baselines. This one keeps them in memory, lists packages from the PackageManager and
 * hashes a platform image file that it is given. It never calls attachInterface, so the agent
 * reaches it through IntegrityAgentCallbackStub's proxy, as it reaches a remote ISL.
 */
public class IslStandIn extends Binder {

    /**
     * The stored baselines; beginTransaction opens a copy that commitTransaction makes the stored
     * one.
     */
    public static final class Baselines {
        public byte[] platform;
        public byte[] preBaseline;
        public final Map<String, byte[]> packages = new LinkedHashMap<>();

        Baselines copy() {
            Baselines copy = new Baselines();
            copy.platform = platform;
            copy.preBaseline = preBaseline;
            copy.packages.putAll(packages);
            return copy;
        }
    }

    public Baselines stored = new Baselines();

    private Baselines open;

    /**
     * What the agent reported with setStatus, reportEvent, reportDetail and setProgress, in order.
     */
    public final List<String> received = new ArrayList<>();

    /** The platform scan's progress, as sent to the agent with setPlatformProgress. */
    public final List<Integer> levels = new ArrayList<>();

    private final IBinder agent;

    private final PackageManager packageManager;

    private final File platformImage;

    private final String version;

    /** A null version stands for a V1 ISL, which lists no packages to the agent. */
    public IslStandIn(IBinder agent, PackageManager packageManager, File platformImage,
            String version) {
        this.agent = agent;
        this.packageManager = packageManager;
        this.platformImage = platformImage;
        this.version = version;
    }

    public static String hex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private void report(String format, Object... args) {
        String line = String.format(format, args);
        received.add(line);
        System.out.println("ISL received " + line);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        boolean v1Query = version == null
                && (code == TRANSACTION_getPackageNames || code == TRANSACTION_queryPackages);
        if (v1Query || code < TRANSACTION_getVersion || code > TRANSACTION_reportDetail) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Baselines state = open != null ? open : stored;
        reply.writeNoException();
        switch (code) {
            case TRANSACTION_getVersion:
                reply.writeString(version);
                break;
            case TRANSACTION_setProgress:
                report("setProgress progress=%d request=%d", data.readInt(), data.readInt());
                break;
            case TRANSACTION_getPackageNames: {
                List<String> names = new ArrayList<>();
                for (PackageInfo info : packageManager.getInstalledPackages(0)) {
                    names.add(info.packageName);
                }
                reply.writeStringList(names);
                break;
            }
            case TRANSACTION_queryPackages: {
                List<PackageInfo> infos = new ArrayList<>();
                for (String name : data.createStringArrayList()) {
                    try {
                        infos.add(packageManager.getPackageInfo(name,
                                PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS
                                        | PackageManager.GET_CONFIGURATIONS));
                    } catch (PackageManager.NameNotFoundException e) {
                        // Unknown packages are left out of the answer.
                    }
                }
                reply.writeTypedList(infos);
                break;
            }
            case TRANSACTION_beginTransaction:
                open = stored.copy();
                reply.writeInt(1);
                break;
            case TRANSACTION_commitTransaction:
                if (open != null) {
                    stored = open;
                    open = null;
                }
                reply.writeInt(1);
                break;
            case TRANSACTION_removePlatformBaseline:
                reply.writeInt(state.platform != null ? 1 : 0);
                state.platform = null;
                break;
            case TRANSACTION_removePreBaseline:
                reply.writeInt(state.preBaseline != null ? 1 : 0);
                state.preBaseline = null;
                break;
            case TRANSACTION_removePackageBaseline:
                reply.writeInt(state.packages.remove(data.readString()) != null ? 1 : 0);
                break;
            case TRANSACTION_removePackageBaselines:
                state.packages.clear();
                reply.writeInt(1);
                break;
            case TRANSACTION_getPackageBaseline:
                reply.writeByteArray(state.packages.get(data.readString()));
                break;
            case TRANSACTION_putPackageBaseline:
                state.packages.put(data.readString(), data.createByteArray());
                reply.writeInt(1);
                break;
            case TRANSACTION_scanPlatform:
                reply.writeByteArray(scanPlatform());
                break;
            case TRANSACTION_getPlatformBaseline:
                reply.writeByteArray(state.platform);
                break;
            case TRANSACTION_putPlatformBaseline:
            case TRANSACTION_replacePlatformBaseline:
                state.platform = data.createByteArray();
                reply.writeInt(1);
                break;
            case TRANSACTION_getPreBaseline:
                reply.writeByteArray(state.preBaseline);
                break;
            case TRANSACTION_putPreBaseline:
                state.preBaseline = data.createByteArray();
                reply.writeInt(1);
                break;
            case TRANSACTION_setStatus:
                report("setStatus request=%d", data.readInt());
                break;
            case TRANSACTION_reportEvent:
                report("reportEvent type=%d scan=%d package=%s request=%d",
                        data.readInt(), data.readInt(), data.readString(), data.readInt());
                break;
            case TRANSACTION_reportDetail:
                report("reportDetail type=%d scan=%d package=%s fingerprint=%s baseline=%s"
                        + " request=%d", data.readInt(), data.readInt(), data.readString(),
                        hex(data.createByteArray()), hex(data.createByteArray()), data.readInt());
                break;
        }
        return true;
    }

    /** Hashes the platform image, telling the agent its progress; null when it can't be read. */
    private byte[] scanPlatform() throws RemoteException {
        try (InputStream in = new FileInputStream(platformImage)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long length = platformImage.length();
            long done = 0;
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / length);
                levels.add(percent);
                send(8, percent);
            }
            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    // ---------- Requests to the agent, at the offsets that IntegrityAgentStub reads ----------

    /**
     * Writes the agent's interface token and the arguments, then reads the reply: the exception
     * marker and, where the request answers one, its boolean.
     */
    private boolean send(int offset, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(agent.getInterfaceDescriptor());
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof List) {
                data.writeStringList((List<String>) arg);
            } else if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        agent.transact(IBinder.FIRST_CALL_TRANSACTION + offset, data, reply, 0);
        reply.readException();
        return reply.dataAvail() > 0 && reply.readInt() != 0;
    }

    public boolean performPreBaselineScan() throws RemoteException {
        return send(0);
    }

    public boolean establishBaseline(boolean compareWithPreBaseline) throws RemoteException {
        return send(1, compareWithPreBaseline);
    }

    /** scanType 11 scans the platform, 12 the named packages (all when none), 13 both. */
    public boolean performScan(int scanType, List<String> packageNames) throws RemoteException {
        return send(2, scanType, packageNames);
    }

    public boolean clearBaseline() throws RemoteException {
        return send(3);
    }

    public boolean putPackageToBaseline(String packageName) throws RemoteException {
        return send(4, packageName);
    }

    public boolean removePackageFromBaseline(String packageName) throws RemoteException {
        return send(5, packageName);
    }

    public boolean updatePlatformBaseline() throws RemoteException {
        return send(6);
    }

    public void registerCallback() throws RemoteException {
        send(7, this);
    }
}
