package com.teldelio.isa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brivevio.agent.callback.IIntegrityAgentCallback;
import com.brivevio.agent.callback.IntegrityAgentStub;

/**
 * Bound service that hosts the integrity agent binder and runs scan requests on a dedicated worker
 * thread.
 */
public final class TeldelioISAService extends Service {

    static final String logTag = IsaUtils.getTag(TeldelioISAService.class);

    /**
     * The binder used to interact with clients.
     */
    private final IntegrityAgentStub binder;

    /**
     * The handler used to process requests on the dynamic HandlerThread.
     */
    Handler handler;

    /**
     * The platform progress listener.
     */
    ScanProgressReporter progressListener;

    /**
     * The backend scanner.
     */
    PackageScanner scanner;

    /**
     * Set by registerCallback on a binder thread and read by the worker thread. It stays null
     * until a callback is registered.
     */
    IIntegrityAgentCallback callback = null;

    private Looper looper;

    /*
     * Returns the version reported by the ISL callback, or the V1 marker
     * when the version is missing, does not start with a digit or the
     * callback lacks the version method.
     */
    private String getIslVersion() throws RemoteException {
        String islVersion = null;
        try {
            // Throws NullPointerException if no callback has been registered yet.
            islVersion = callback.getVersion();
            // Any version that is not text starting with a digit, such as null, empty or "v2", is
            // treated as V1.
            if (islVersion == null || islVersion.isEmpty() ||
                    !Character.isDigit(islVersion.charAt(0))) {
                Log.d(logTag, "ISL V1 detected");
                islVersion = "islfromknoxv1";
            }
        } catch (NoSuchMethodError e) {
            Log.d(logTag, "detected ISL V1");
            islVersion = "islfromknoxv1";
        }
        return islVersion;
    }

    /**
     * returns true if the platform uses the V1 ISL.
     */
    protected boolean isLegacyIsl() throws RemoteException {
        // Each call makes a remote call through the callback.
        String version = getIslVersion();
        Log.d(logTag, "detected isl version: " + version);
        return "islfromknoxv1".equals(version);
    }

    public TeldelioISAService() {
        this.binder = new IntegrityAgentImpl(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.progressListener = new ScanProgressReporter();
        this.scanner = new PackageScanner(this);

        // Requests are handled one at a time on this thread, so the handler's work runs serially
        // and off the main thread.
        HandlerThread thread = new HandlerThread("IsaWorkerThread");
        thread.start();

        looper = thread.getLooper();
        handler = new Handler(looper, new BaselineRequestHandler(this));

        // What 0 represents is set by BaselineRequestHandler; it is queued first, before any
        // client request can arrive.
        Message message = Message.obtain(handler, 0);
        message.sendToTarget();
    }

    @Override
    public void onDestroy() {
        // Stops the worker thread; messages still queued are dropped.
        this.looper.quit();

        super.onDestroy();
    }
}
