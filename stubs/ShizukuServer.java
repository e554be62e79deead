package stubs;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Stand-in for the Shizuku app's server (a service with adb shell rights), which can't run here.
 * It is handed to the app as the Shizuku app does it, through Shizuku.onBinderReceived, and answers
 * only what the app calls: the version, the permission check and request (granted as a user would
 * grant it in Shizuku's dialog, the answer sent back to the app), and newProcess, which runs the command on this machine.
 */
public class ShizukuServer extends IShizukuService.Stub {

    private volatile boolean granted;
    private volatile IShizukuApplication application;

    /** Starts the server and hands its binder to the app in packageName. */
    public static ShizukuServer start(String packageName) {
        ShizukuServer server = new ShizukuServer();
        Shizuku.onBinderReceived(server, packageName);
        return server;
    }

    /** The server goes away: the app's binder dies. */
    public static void stop(String packageName) {
        Shizuku.onBinderReceived(null, packageName);
    }

    @Override public int getVersion() { return 13; }
    @Override public boolean checkSelfPermission() { return granted; }
    @Override public void attachApplication(IShizukuApplication app, String packageName) { application = app; }

    @Override public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        if (application != null) application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        try {
            final Process p = new ProcessBuilder(cmd).start();
            return new IRemoteProcess.Stub() {
                @Override public ParcelFileDescriptor getOutputStream() { return null; }
                @Override public ParcelFileDescriptor getInputStream() { return null; }
                @Override public ParcelFileDescriptor getErrorStream() { return null; }
                @Override public int waitFor() {
                    try { return p.waitFor(); } catch (InterruptedException e) { return -1; }
                }
                @Override public int exitValue() { return p.exitValue(); }
                @Override public void destroy() { p.destroy(); }
                @Override public boolean alive() { return p.isAlive(); }
                @Override public boolean waitForTimeout(long timeout, String unit) {
                    try { return p.waitFor(timeout, TimeUnit.valueOf(unit)); } catch (InterruptedException e) { return false; }
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Not called by the app.
    @Override public int getUid() { return 2000; }
    @Override public int checkPermission(String permission) { return -1; }
    @Override public String getSELinuxContext() { return null; }
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) {}
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() {}
    @Override public void attachUserService(IBinder binder, Bundle options) {}
    @Override public void dispatchPackageChanged(android.content.Intent intent) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {}
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}
}
