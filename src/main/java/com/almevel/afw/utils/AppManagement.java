/*
 * Downloads APKs, installs them silently through a PackageInstaller session, grants their runtime
 * permissions and can launch them. A single instance registers two broadcast receivers when it is
 * created: a DownloadManager completion turns into onDownloadComplete, which reads the APK's
 * package name and streams the file into a session whose commit result comes back as
 * ACTION_INSTALL_COMPLETE. On success, onInstallComplete grants every dangerous permission the
 * package requests, but only while this app is device owner, and starts the app if its entry asked
 * for that. Callers queue entries with addDownload, then call initiateDownloadAndInstall;
 * closeInstance unregisters the receivers and drops the instance. A few static helpers also list
 * launcher packages, install from a file path and uninstall.
 */
package com.almevel.afw.utils;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.almevel.afw.DeviceOwnerReceiver;
import com.almevel.afw.LogActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppManagement {
    private static final String TAG = "AppManagement";

    /**
     * Private broadcast actions that carry PackageInstaller results back to mInstallReceiver
     * through the IntentSender built in createIntentSender.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.almevel.afw.INSTALL_COMPLETE";
    public static final String ACTION_UNINSTALL_COMPLETE = "com.almevel.afw.UNINSTALL_COMPLETE";

    private DownloadManager mDownloadManager;
    private Context mContext;
    /**
     * DownloadAppInfo does not override equals or hashCode, so entries compare by identity and
     * adding the same location twice makes two entries, each downloaded.
     */
    private Set<DownloadAppInfo> mDownloadApps = new HashSet<DownloadAppInfo>();

    private static AppManagement sAppManagement = null;

    /**
     * Both receivers stay registered on this context until close is called.
     */
    private AppManagement(Context context) {

        // Register for download complete notifications.
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter installFilter = new IntentFilter(ACTION_INSTALL_COMPLETE);
        installFilter.addAction(ACTION_UNINSTALL_COMPLETE);
        mContext.registerReceiver(mInstallReceiver, installFilter);
        mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Must be called before a new getInstance, or the old receivers stay registered.
     */
    public static void closeInstance() {
        if( sAppManagement != null ) {
            sAppManagement.close();
            sAppManagement = null;
        }

    }

    public void close() {
        mContext.unregisterReceiver(mInstallReceiver);
        mContext.unregisterReceiver(mDownloadReceiver);

    }

    /**
     * Only the context from the first call is kept; later contexts are ignored until
     * closeInstance.
     */
    public static AppManagement getInstance(Context context) {
        if (sAppManagement == null) {
            sAppManagement = new AppManagement(context);
        }
        return sAppManagement;

    }

    /**
     * needToStart is unboxed into the entry, so a null value throws NullPointerException.
     */
    public void addDownload(String downloadLocation, Boolean needToStart) {
        mDownloadApps.add(new DownloadAppInfo(downloadLocation, needToStart));
    }


    public void initiateDownloadAndInstall() {

        for (DownloadAppInfo ai : mDownloadApps) {
            // A non-null id means this entry was already enqueued, so repeated calls only start
            // new entries.
            if (ai.downloadId != null) continue; // started by an earlier call
            ai.downloadId = startDownload(mDownloadManager, ai.downloadLocation);
            LogActivity.WriteLog(mContext, "INFO initiateDownloadAndInstall ai.downloadId="+ai.downloadId) ;
        }
    }


    private Long startDownload(DownloadManager dm, String location) {
        // The request uses DownloadManager defaults for destination and notification.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(location));
        Long id = dm.enqueue(request);
        Log.d(TAG, "Starting download: DownloadId=" + id);
        return id;

    }


        private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A broadcast without an id yields -1, which matches no entry, so onDownloadComplete
            // only logs a warning and returns null.
            Long        downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                LogActivity.WriteLog(mContext, "INFO BroadcastReceiver mDownloadReceiver DOWNLOAD downloadId: "+downloadId );
                onDownloadComplete(downloadId);
            }
        }
    };

    /**
     * Returns the id of the matching entry, or null when no entry has that id; only the first
     * match is handled.
     */
    public Long onDownloadComplete(Long id) {
        Long resultId = null;

        for (DownloadAppInfo ai : mDownloadApps) {
            if (id.equals(ai.downloadId)) {
                LogActivity.WriteLog(mContext, "INFO Package download complete: " + ai.downloadLocation) ;
                ai.downloadCompleted = true;

                try {

                    Uri uri = mDownloadManager.getUriForDownloadedFile(id);
                    if (uri != null) {
                        // Reads the file path from the _data column of the downloaded file's row,
                        // used only to read the package name from the archive.
                        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex("_data");
                        String absoluteFilePath = cursor.getString(idx);
                        cursor.close();
                        Log.d(TAG, "Package download complete absoluteFilePath: " + absoluteFilePath);
                        // An unreadable archive gives an empty name, which onInstallComplete can
                        // never match, so that app is not started.
                        ai.packageName = getApkPackageName( mContext,  absoluteFilePath );
                        Log.d(TAG, "Package download complete packageName: " + ai.packageName);
                        // The install reads the download through a descriptor from DownloadManager
                        // rather than the file path.
                        ParcelFileDescriptor pfd = mDownloadManager.openDownloadedFile(id);
                        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                        installPackage(mContext, in);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error installing package: " + ai.downloadLocation, e);
                    // A failed read or install marks the entry finished so it is not treated as
                    // still pending; a null URI installs nothing but still returns the id.
                    ai.installCompleted = true;
                }

                resultId = ai.downloadId;
                break;
            }
        }
        if (resultId == null) {
            Log.w(TAG, "Unknown download id: " + id);
        }
        return resultId;
    }

        public static String getApkPackageName(Context context, String apk) {
        String name = "";
        // getPackageArchiveInfo parses the APK file without installing it and returns null when it
        // cannot.
        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(apk, 0);
        if (apkInfo != null) {
            ApplicationInfo appInfo = apkInfo.applicationInfo;
            if (appInfo != null) {
                name = appInfo.packageName;
            }
        }
        return name;
    }

    public void startApplicationIfNeeded(String packageName) {

    }



    /**
     * True means the session was committed, not that the install succeeded; the outcome arrives
     * later in mInstallReceiver.
     */
    public boolean installApplication(String apkPath) {

        File apkFile;
        boolean result = false;

        LogActivity.WriteLog(mContext, "INFO installApplication apkPath= " + apkPath) ;


        apkFile = new File(apkPath);

        Log.d("TAG", "installApplication apkFil exist e= " + apkFile.exists());
        Log.d("TAG", "installApplication apkFil canRead= " + apkFile.canRead());
        try {
            InputStream in = new FileInputStream(apkPath);
            result = installPackage(mContext, in);
        } catch (FileNotFoundException e) {
            Log.e("TAG", "installApplication FileNotFoundException ");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("TAG", "installApplication IOException ");
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Copies the whole stream into a new full-install session and commits it; the commit returns
     * before the install finishes, so true only means it was submitted.
     */
    private boolean installPackage(Context context, InputStream in)
            throws IOException {

        LogActivity.WriteLog(mContext, "INFO installPackage INSTALLMC   Starts ") ;

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // Writes one entry named COSU from offset 0; length -1 tells the session the size is
        // unknown.
        OutputStream out = session.openWrite("COSU", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) {
            Log.d("TAG", "installPackage INSTALLMC   in.read(buffer)) ");
            out.write(buffer, 0, c);
        }
        // fsync makes sure the written bytes reach storage before the streams close and the
        // session is committed.
        session.fsync(out);
        in.close();
        out.close();


        // The session id becomes the PendingIntent request code, so concurrent sessions get
        // separate PendingIntents instead of sharing one.
        session.commit(createIntentSender(context, sessionId, ACTION_INSTALL_COMPLETE));
        session.close();
        Log.d("TAG", "installPackage INSTALLMC   Ends ");

        return true;

    }

    /**
     * Returns true once the request is submitted; the result is only logged by mInstallReceiver
     * under ACTION_UNINSTALL_COMPLETE.
     */
    public static boolean uninstallApplication(Context context, String packageName) {
        boolean result;
        try {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            packageInstaller.uninstall(packageName, createIntentSender(context, 0, ACTION_UNINSTALL_COMPLETE));
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "uninstallApplication packageName=" + packageName + " Exception=" + e.getMessage());
            result = false;
        }
        Log.d("TAG", "uninstallApplication packageName=" + packageName + " result=" + result);

        return result;

    }

    /**
     * The flags of 0 let an existing PendingIntent with the same action and request code be
     * reused.
     */
    private static IntentSender createIntentSender(Context context, int sessionId, String action) {
        Log.d("TAG", "createIntentSender INSTALLMC   pendingIntent ");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        new Intent(action),
                        0);
        return pendingIntent.getIntentSender();
    }

    /**
     * Permissions are granted before the launch, so the app starts with them already in place.
     */
    public void onInstallComplete(String packageName) {
        LogActivity.WriteLog(mContext, "INFO onInstallComplete Package install INSTALLMC complete: " + packageName) ;

        setPermissions(packageName);

        for (DownloadAppInfo ai : mDownloadApps) {
            if (packageName.equals(ai.packageName) == true) {
                if (ai.needToStart == true) {
                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(ai.packageName);
                    mContext.startActivity(launchIntent);
                    // Cleared after launching, so a later install result for the same package does
                    // not start it again.
                    ai.needToStart = false;
                }
            }
        }
    }

    /**
     * Returns null when the file cannot be opened.
     */
    public static ParcelFileDescriptor openFile(File f) {

        ParcelFileDescriptor parcel = null;
        try {
            parcel = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return parcel;

    }


    /**
     * Returns one name for each launcher activity, so a package with several launcher activities
     * appears several times and the list is not deduplicated.
     */
    static public ArrayList<String> getPackageNamesFullList(Context context) {

        ArrayList<String> appFullList = new ArrayList<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent,
                0);
        Log.d(TAG, "getPackageNamesFullList LISTE ");
        for (ResolveInfo info : pkgAppsList) {
            Log.d(TAG, "getPackageNamesFullList info " + info.activityInfo.packageName);
            appFullList.add(info.activityInfo.packageName);
        }
        // Always include the Settings app, even if it is not listed by the launcher query
        appFullList.add("com.android.settings");
        return appFullList;

    }


    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_INSTALL_COMPLETE.equals(intent.getAction())) {
                // A missing status counts as STATUS_FAILURE and takes the failure branch.
                int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                LogActivity.WriteLog(mContext, "INFO BroadcastReceiver INSTALLMC result: "+result) ;
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                Log.d("TAG", "BroadcastReceiver INSTALLMC PackageInstallerCallback: result=" + result + " packageName=" + packageName) ;
                switch (result) {
                    case PackageInstaller.STATUS_SUCCESS:
                        Log.d("TAG", "BroadcastReceiver INSTALLMC PackageInstallerCallback STATUS_SUCCESS");
                        // The receiver belongs to the current instance, so getInstance returns
                        // that same instance here rather than creating one.
                        AppManagement.getInstance(context).onInstallComplete(packageName);
                        break;
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // PackageInstaller supplies a confirmation screen in EXTRA_INTENT;
                        // NEW_TASK is needed because it is started from a context that may not be
                        // an activity.
                        Intent intentSend = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        intentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intentSend);
                        Log.d("TAG", "BroadcastReceiver INSTALLMC PackageInstallerCallback STATUS_PENDING_USER_ACTION");
                        break;
                    default:
                        Log.e("TAG", "BroadcastReceiver INSTALLMC Install failed.");
                        break;
                }
            } else if (ACTION_UNINSTALL_COMPLETE.equals(intent.getAction())) {
                int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                Log.d("TAG", "BroadcastReceiver UNINSTALL result: " + result);
            }
        }
    };


    /**
     * Tracks one queued APK: downloadId is null until enqueued, and packageName is set only once
     * the download completes.
     */
    private class DownloadAppInfo {
        public final String downloadLocation;
        public String packageName = null;
        public Long downloadId;
        public boolean downloadCompleted;
        public boolean installCompleted;
        public boolean needToStart;

        public DownloadAppInfo(String downloadLocation, Boolean needToStart) {
            this.downloadLocation = downloadLocation;
            downloadCompleted = false;
            installCompleted = false;
            this.needToStart = needToStart;
        }
        @Override
        public String toString() {
            return " downloadLocation: " + downloadLocation + " downloadCompleted:"
                    + downloadCompleted + " installCompleted:" + installCompleted;
        }
    }



    /**
     * Returns only the requested permissions whose protection level is dangerous, and an empty
     * list when the package is unknown or requests none.
     */
    private List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
        List<String> permissions = new ArrayList<>();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: " + packageName, e);
            return permissions;
        }
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String requestedPerm : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, requestedPerm)) {
                    permissions.add(requestedPerm);
                }
            }
        }
        return permissions;
    }

    /**
     * Checks, if the permission is runtime permission.
     *
     * @param packageManager Packager manager.
     * @param permission     Permission string.
     * @return true, if the permission is runtime permission. Otherwise - returns false.
     */
    private boolean isRuntimePermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo pInfo = packageManager.getPermissionInfo(permission, 0);
            if (pInfo != null) {
                // Masking drops the flag bits and keeps the base level; for example 0x21 &
                // PROTECTION_MASK_BASE is 1, which equals PROTECTION_DANGEROUS.
                if ((pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS) {

                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
        }
        return false;
    }

    /**
     * Always returns true; being no device owner or hitting an exception is only logged.
     */
    public boolean setPermissions(String packageName) {

        Log.d("TAG", "setPermissions to : " + packageName);
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // setPermissionGrantState needs device-owner rights, so nothing is granted otherwise.
            if (devicePolicyManager.isDeviceOwnerApp(mContext.getApplicationContext().getPackageName()) == true) {
                List<String> listPermissions = getRuntimePermissions(mContext.getPackageManager(), packageName);
                for (String perm : listPermissions) {
                    Log.d("TAG", "setPermissions to : " + packageName + " perm=" + perm);
                    // Grants through this app's admin component from DeviceOwnerReceiver, so the
                    // user is not prompted for these permissions.
                    devicePolicyManager.setPermissionGrantState(DeviceOwnerReceiver.getComponentName(mContext), packageName, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) ;
                }
            } else {
                Log.d("TAG", "setPermissions error not admin : ");

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TAG", "setPermissions error Exception "+e.toString() );
        }
        return true;

    }
}
