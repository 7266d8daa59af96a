/*
 * Static helpers that inspect packages. They read the name, label, version and icon from an APK
 * archive, query installed and running packages, build a launcher intent, read the unknown-sources
 * setting, and decide whether the current binder caller may talk to this app. Archive lookups
 * parse the file with getPackageArchiveInfo, and lookups of installed packages use getPackageInfo.
 * For an unreadable archive or a missing package they return an empty string, 0, -1, null or false
 * rather than throwing. checkRemoteAuthorised compares the caller's signing certificates against
 * the fixed table and shows a toast on the main thread when it refuses.
 */
package com.almevel.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkManager 
{

	/**
	 * Maps a certificate, in the hex string form made by Signature.toCharsString, to a label; only
	 * whether a key is present matters, and the label is used only in the null check.
	 */
	private static final Map<String, String> mTrustedSignatures = new HashMap<String, String>();

	/**
	 * Filled once when the class loads; a caller is accepted only if one of its certificates
	 * equals one of these two keys exactly, character for character.
	 */
	static
	{
		mTrustedSignatures.put("308201c13082012aa00302010202044f465ab3300d06092a864886f70d01010505003025310f300d060355040813064672616e636531123010060355040a130954656c656c6f676f73301e170d3132303232333135323634335a170d3337303231363135323634335a3025310f300d060355040813064672616e636531123010060355040a130954656c656c6f676f7330819f300d06092a864886f70d010101050003818d00308189028181008830f892f018187085f4c0a1509fe79bc42ba6a80104a02ec85368a760d1b5ac080808b40ab2f65f754ef9354f91b854f842a025807d0adb338d52c31f431da5ab1fd68056aa9b27ddf25858873a86a4fa167f6bd1a84abc03d9f8c4621daaa722a4a153cff25fbf941eec716984b9cbdb6f7e18cc2b50464bf089d4f47d574b0203010001300d06092a864886f70d0101050500038181006e050a9c05531668410f342f18e8534dea0e63a772c91b3cabbfe83d2a55a22787fec15fcc786d8a5c2668385884835cf3996d2d5d1ec9f6d4b95a9f1cbf24f2a7d7749a1850610dfaf00cd977b47d8f59e678d97909a6a3d299fcbc17314bed991331e4e142c5cc282f8a80add96b3dcde7193449a21f4b2700708a96bba0c2",
				"MediaContactLib");
		mTrustedSignatures.put("3082037930820261a003020102020470ed0cde300d06092a864886f70d01010b0500306c3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307556e6b6e6f776e3110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e3020170d3135303430333037353534395a180f32303833303931333037353534395a306c3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307556e6b6e6f776e3110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30820122300d06092a864886f70d01010105000382010f003082010a0282010100d0ac9c0b9ac663a3327730c32c203ae1603744d8a0c870ecfffb55fd6b5d4dac77eda446fdcdeca41f20e05d7a63890eff2f826e8b9ee36b5fb346b61bd63aadfab87cc75f0e16b4b22a89babd14e97bc3d24f445699de2704b087bf03072653aa1517a129565e10039984c158266c6a5b0bbe93fecfd1f5b3f5c1701b2b0cca2ed5d3b06889ce2c06970dc04ac6bd484d0e43d2c09e40a335a0f0fb59c1c313fba2e354c15a29d3d7380ab78e1e62f525d3a1c09f481938ed2ead95df6909507cd782dd22e1d2dd7af2d4d64612ffde9b866df8ddbd4ecbe71e2c61c81b4e3cfb3d7ffd99bb1ca0ddb1cef98b820c3a73289bbb7ed81d67919f86983e39fd510203010001a321301f301d0603551d0e04160414812473a91dd5d7be463dfeeb28ea1353e140b523300d06092a864886f70d01010b0500038201010081fbdef5ef482ba47622124546c1a3e34c11a228f7ff0c3873529fe3f3e5464863d9adedbb834cd79c4630e218b61ac9536291cd1a682587cf2cb5de6f105bf4796c01c33afbd7970da4a953029877babd84a74f69598838620815fefa32ad3bb67ac87d8f5e956d108f37ce36a6c4c2843ca85573027eb6c4667061eb7dc999b3e81012a569021d3ae105b616db673c82e17bf3c0088dc934585f1952fc3c55ececf5280a1352e0f2bdaa68bb5a9c662290c3c4de5046a8ca9e62d37a3dad5cf2ff41a40bee2bb8c0dbc0665e797f04e4acd55abc08a4934696dff6603bc4d23804e46784c8631427b05fc24ae512d15213f6ad16b0e29696bb0694190e3162",
				"McBuildPackage");
	}


	/**
	 * Returns the package name declared inside the APK file at the given path, or an empty string
	 * when the archive cannot be parsed.
	 */
	public static String getApkPackageName(Context context, String apk) 
	{
		String packageName = "";
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apk, 0);
		if (packageInfo != null) 
		{
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if (applicationInfo != null) 
			{
				packageName = applicationInfo.packageName;
			}
		}

		return packageName;
	}

	/**
	 * Builds "label versionName (packageName)", for example "Notes 1.2 (com.example.notes)", or
	 * returns an empty string when the archive cannot be parsed.
	 */
	public static String getApkPackageDescription(Context context, String apk) 
	{
		String description = "";
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apk, 0);
		if (packageInfo != null) 
		{
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if (applicationInfo != null) 
			{
				// Pointing sourceDir and publicSourceDir at the archive lets getApplicationLabel
				// load the label from the resources of the uninstalled APK.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
				{
					applicationInfo.sourceDir = apk;
					applicationInfo.publicSourceDir = apk;
				}
				description = packageManager.getApplicationLabel(applicationInfo) + " " + packageInfo.versionName +" (" + applicationInfo.packageName + ")";
			}
		}

		return description;
	}

	/**
	 * Uses the same archive-path setup as the description lookup, so the icon is loaded from the
	 * APK file; returns null when the archive cannot be parsed.
	 */
	public static Drawable getApkIcon(Context context, String apkFile) 
	{
		Drawable drawable = null;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile, 0);
		if (packageInfo != null) 
		{
			packageInfo.applicationInfo.sourceDir = apkFile;
			packageInfo.applicationInfo.publicSourceDir = apkFile;
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if (applicationInfo != null) 
			{
				drawable = applicationInfo.loadIcon(packageManager);
			}
		}
		return drawable;
	}

	/**
	 * Returns the version code of an installed package, or 0 when it is not installed;
	 * getApkVersionCode returns -1 instead, for an unreadable archive.
	 */
	public static int getPackageVersionCode(Context context, String packageName)
	{
		int version = 0;
		try 
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			version = pInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e1) {} 
		return version;
	}

	/**
	 * The -1 returned for an unparseable archive is lower than any real version code, including 0.
	 */
	public static int getApkVersionCode(Context context, String apkFile)
	{
		int version = -1;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile, 0);
		if (packageInfo != null)
		{
			version = packageInfo.versionCode;
		}
		return version;
	}

	/**
	 * Only checks existence: if getPackageInfo succeeds the package is installed, and the activity
	 * data it loads is thrown away.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) 
	{
		boolean installed = false;
		PackageManager packageManager = context.getPackageManager();
		try 
		{
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			installed = false;
		}
		return installed;
	}

	/**
	 * Process names are compared exactly with the package name, so a package whose only running
	 * process has a suffixed name, such as com.example.app:remote, is not found.
	 */
	public static boolean isPackageRunning(Context context, String packageName) 
	{
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) 
		{
			if (procInfos.get(i).processName.equals(packageName)) 
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Scans every activity that declares MAIN with LAUNCHER and takes the first one in the
	 * package. The intent names that component directly, and REORDER_TO_FRONT brings an existing
	 * instance of that activity forward. Returns null when the package has no launcher activity.
	 */
	public static Intent getLaunchIntentForPackage(final PackageManager pm, final String packageName)
	{
		Intent resultIntent = null;
		Intent mainLauncherIntent = new Intent(Intent.ACTION_MAIN);
		mainLauncherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> mainLauncherList = pm.queryIntentActivities(mainLauncherIntent, 0);
		if (mainLauncherList != null)
		{
			for (ResolveInfo resolveInfo : mainLauncherList)
			{
				if (resolveInfo.activityInfo.packageName.equals(packageName))
				{
					resultIntent = new Intent();
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					resultIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					break;
				}
			}
		}
		if (resultIntent != null)
		{
			Log.d("AlmevelUtil", "getLaunchIntentForPackage " + " DEBUG  resultIntent=" + resultIntent.toString());
		}
		return resultIntent;
	}

	/**
	 * is unknown sources allowed
	 * @return Return if unknown source authorised
	 */
	public static boolean isUnknownSourcesAllowed(Context context) {

		boolean result = false;


		// Check we have Unknow source allowed
		try {

			// Any non-zero value counts as allowed; when the setting is absent, the exception
			// leaves the result false.
			int currentInstallLocationSecure = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
			if(currentInstallLocationSecure != 0){
				result = true;
			} else {
				result = false;
			}


		} catch (Settings.SettingNotFoundException e) {
			
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Check if remote caller is authorised to communicate with this application
	 * @param context 
	 * @return Return if UID/signature is OK.
	 */
	public static boolean checkRemoteAuthorised(final Context context)
	{
		Boolean result = false;

		ApplicationInfo appInfo = context.getApplicationInfo();
		// Debuggable builds skip the signature check and accept every caller.
		int appFlags = appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
		if (appFlags != 0)
		{
			result = true;
			Log.d("AlmevelUtil", "checkRemoteAuthorised " + " DEBUG ");
		}
		else
		{
			// Get the Package object.
			PackageManager pm = context.getPackageManager();
			// Find the name of the package associated with the caller's UID.
			try 
			{
				Log.d("AlmevelUtil", "checkRemoteAuthorised " + "Signature ID: " + pm.getNameForUid(Binder.getCallingUid()));
				// Binder.getCallingUid gives the UID of the process making the current binder
				// call, so the check only has meaning while serving an incoming call.
				// getNameForUid turns that UID into a package name, and GET_SIGNATURES loads that
				// package's signing certificates.
				PackageInfo peerPkg = pm.getPackageInfo(pm.getNameForUid(Binder.getCallingUid()), PackageManager.GET_SIGNATURES);
				Signature[] sigs = peerPkg.signatures;
				// One matching certificate is enough; a caller signed with two certificates passes
				// if either one equals a table key.
				for (Signature sig : sigs)
				{
					String cert = sig.toCharsString();
					String matchName = mTrustedSignatures.get(cert);
					if (matchName != null)
					{
						result = true;
						break;
					}
				}
			} 
			catch (PackageManager.NameNotFoundException e1) 
			{
				// An unknown package name leaves the result false, so the caller is refused.
				e1.printStackTrace();

			}
		}
		if (result == false)
		{
			// Posting to the main looper lets the refusal toast show even when this runs on a
			// thread that has no Looper, such as a binder thread.
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context, context.getString(R.string.addon_connection_not_authorised), Toast.LENGTH_SHORT).show();
				}
			});
		}

		Log.d("AlmevelUtil", "checkRemoteAuthorised " + " signature result = " + result);
		return result;
	}
}
