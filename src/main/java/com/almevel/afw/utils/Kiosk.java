/*
 * Turns a device into a kiosk through DevicePolicyManager calls made for the DeviceOwnerReceiver
 * admin component. setVisiblePackageNames stores the packages that must stay shown.
 * setPreferredLauncher pins a home activity and hides every other package from AppManagement's
 * full list, and clearPreferredLauncher unpins the current home app and shows again every package
 * recorded as hidden. The methods share two package-name lists saved through ArrayHelper under
 * PREFS_VISIBLE_KEY and PREFS_INVISIBLE_KEY, and setAppEnabled hides or shows each package.
 * Calling setVisiblePackageNames first matters, because only packages already in the visible list
 * are spared.
 */
package com.almevel.afw.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.almevel.afw.DeviceOwnerReceiver;
import com.almevel.util.ArrayHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Kiosk {

	/**
	 * Key of the list of package names setPreferredLauncher must leave shown;
	 * setVisiblePackageNames replaces this list on each call.
	 */
	public final static String PREFS_VISIBLE_KEY = "VISIBLE";
	/**
	 * Key of the list of packages this class has hidden, kept so clearPreferredLauncher and
	 * setVisiblePackageNames can show exactly those again.
	 */
	public final static String PREFS_INVISIBLE_KEY = "INVISIBLE";


    private static String TAG = "Kiosk";
    
    public Kiosk()
    {
    	
    }

	/**********************************************************************************************************
	 *
	 * hide every app not set via "setVisiblePackageNames" api
	 * set default home
	 *
	 **********************************************************************************************************/
    public static boolean setPreferredLauncher(Context context, DevicePolicyManager devicePolicyManager,String packageName) {

		boolean ret = false;

		// Stays empty when no home activity of packageName is found, which skips the pinning below
		// but not the hiding after it.
		String currentHomeActivity = "";

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> homeApps = context.getPackageManager().queryIntentActivities(intent, 0);


		// The first home activity whose package equals packageName, ignoring case, is used, so a
		// package with several home activities gets the first one the query returns.
		for (ResolveInfo app : homeApps) {
			if (app.activityInfo.packageName.equalsIgnoreCase(packageName) )
			{
				currentHomeActivity = app.activityInfo.name;
				break;
			}
		}

		Log.d(TAG,"Kiosk::setPreferredLauncher "+ packageName + "/"+ currentHomeActivity);

		if (!currentHomeActivity.isEmpty()) {
			try {

				ComponentName homeActivity = new ComponentName(packageName, currentHomeActivity);

				// The filter matches the MAIN/HOME launch, with DEFAULT added because implicit
				// activity starts carry that category, so the pinned activity is chosen over any
				// other launcher.
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				filter.addCategory(Intent.CATEGORY_HOME);
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				// Only a device or profile owner may call this; a SecurityException or any other
				// failure lands in the catch and makes the method return false.
				devicePolicyManager.addPersistentPreferredActivity(DeviceOwnerReceiver.getComponentName(context),
						filter, homeActivity);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}

		Log.d(TAG,"Kiosk::setPreferredLauncher result =  "+ ret);

		// create an invisible list
		ArrayHelper arrayHelper = new ArrayHelper(context);
		ArrayList<String> currentVisiblePrefArray = arrayHelper.getArray(PREFS_VISIBLE_KEY);
		ArrayList<String> currentInvisiblePrefArray = arrayHelper.getArray(PREFS_INVISIBLE_KEY);

		// Example: full list [a, b, c], visible [a], stored hidden [c]: b and c are hidden and the
		// stored hidden list becomes [c, b]. This runs even when pinning failed, and the launcher
		// package is hidden too unless the visible list holds it.
		ArrayList<String> needToBeInvisiblePrefArray = AppManagement.getPackageNamesFullList(context);
		needToBeInvisiblePrefArray.removeAll(currentVisiblePrefArray);

		for (String appPackageName : needToBeInvisiblePrefArray) {

			setAppEnabled(context, devicePolicyManager, appPackageName, false);
			Log.d(TAG,"Kiosk::clearPreferredLauncher  DISABLE:"+ appPackageName);

			// A package hidden by an earlier call is stored once.
			if (!currentInvisiblePrefArray.contains(appPackageName))
				currentInvisiblePrefArray.add(appPackageName);
		}

		// Saved after the loop so the next clearPreferredLauncher knows which packages to show
		// again.
		arrayHelper.saveArray(PREFS_INVISIBLE_KEY, currentInvisiblePrefArray);


		return ret;
    }

    public static boolean clearPreferredLauncher(Context context, DevicePolicyManager devicePolicyManager) {
    	
    	boolean ret = false;
    	
    	String packageName = "";
		Log.d(TAG,"Kiosk::clearPreferredLauncher  "+ packageName);
    	Intent intentToResolveHomeActivity = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    	// MATCH_DEFAULT_ONLY resolves the launcher the system would start now, which after
    	// setPreferredLauncher is the pinned one.
    	ResolveInfo resolveInfoHomeActivity = context.getPackageManager().resolveActivity(intentToResolveHomeActivity, PackageManager.MATCH_DEFAULT_ONLY);
    	// Nothing resolves when every home app is hidden; the hidden packages are still shown below.
    	if (resolveInfoHomeActivity != null)
    		packageName = resolveInfoHomeActivity.activityInfo.packageName;

		if (!packageName.isEmpty()) {
			try {
				Log.d(TAG,"Kiosk::clearPreferredLauncher  "+ packageName);
				// Removes every persistent preferred activity this admin set for that package,
				// undoing the pin made by setPreferredLauncher.
				devicePolicyManager.clearPackagePersistentPreferredActivities(
						DeviceOwnerReceiver.getComponentName(context), packageName);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}

		// take all the invisible package to set it as visible
		ArrayHelper arrayHelper =new ArrayHelper(context);
		ArrayList<String> currentInvisibleArray = arrayHelper.getArray(PREFS_INVISIBLE_KEY);
		// Read twice so the loop walks one list while entries are removed from the other.
		ArrayList<String> currentInvisibleArraycopy = arrayHelper.getArray(PREFS_INVISIBLE_KEY);

		// Every package recorded as hidden is shown again, whether or not the unpinning above
		// succeeded; the return value reflects only that unpinning.
		for (String appPackageName : currentInvisibleArraycopy) {

			setAppEnabled(context, devicePolicyManager, appPackageName, true);
			Log.d(TAG,"Kiosk::clearPreferredLauncher  ENABLE:"+ appPackageName);
			// make visible
			currentInvisibleArray.remove(appPackageName);
		}

		arrayHelper.saveArray(PREFS_INVISIBLE_KEY, currentInvisibleArray);


		// debug
		List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
		for (ComponentName admin:admins)
		{
			Log.d(TAG,"Kiosk::clearPreferredLauncher  admin :"+ admin.flattenToShortString());
		}

		return ret;
    }
    
    
	/**********************************************************************************************************
	 *
	 * store the visible package list and re-enable those that were hidden
	 *
	 **********************************************************************************************************/
    public static boolean setVisiblePackageNames(Context context,DevicePolicyManager devicePolicyManager,String [] packageNames)
    {
    	boolean ret = false;
		Log.d(TAG,"Service  RemoteService setVisiblePackageNames()  starts ");

    	try{
			ArrayHelper arrayHelper = new ArrayHelper(context);

			// A null array throws here and is caught, so the method returns false and saves
			// nothing.
			ArrayList<String> newVisibleArray = new ArrayList<>(Arrays.asList(packageNames));

			// add current application
			if (!newVisibleArray.contains(context.getPackageName()))
				newVisibleArray.add(context.getPackageName());

			ArrayList<String> currentInvisibleArray = arrayHelper.getArray(PREFS_INVISIBLE_KEY);

			// Example: packageNames [x], own package p, stored hidden [x, y]: x is shown again,
			// hidden becomes [y] and visible becomes [x, p]. Packages that are not yet hidden are
			// left alone; they are only spared at the next setPreferredLauncher.
			for (String appPackageName : newVisibleArray) {

				Log.d(TAG,"Service  RemoteService setVisiblePackageNames() for "+ appPackageName);

				if (currentInvisibleArray.contains(appPackageName))
				{
					setAppEnabled(context, devicePolicyManager, appPackageName, true);

					// remove component from invisible package
					currentInvisibleArray.remove(appPackageName);
				}
			}

			// The visible list is replaced, not merged, so packages left out of this call are
			// hidden by the next setPreferredLauncher.
			arrayHelper.saveArray(PREFS_VISIBLE_KEY,newVisibleArray);
			arrayHelper.saveArray(PREFS_INVISIBLE_KEY,currentInvisibleArray);

			ret = true;

    	} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG,"Service  RemoteService setVisiblePackageNames()  result= "+ ret);

    	return ret;
    }
    
    
    
    /**
     * Hides (enabled false) or shows one package and returns whether the request was handled. A
     * null context returns false, and any exception other than NameNotFoundException reaches the
     * caller.
     */
    private static boolean setAppEnabled(Context context,DevicePolicyManager devicePolicyManager,String packageName, boolean enabled)
    {
    	boolean success = false;
		if(context != null)
		{
			PackageManager pm = context.getPackageManager();
            try {
            	// GET_UNINSTALLED_PACKAGES lets the lookup find packages present on the device but
            	// not installed for this user, which the FLAG_INSTALLED test then tells apart.
            	ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            	if((info.flags & ApplicationInfo.FLAG_INSTALLED) == 0)
            	{
            		// App not installed for this user:
            		// it can only be re-enabled.
            		if (!enabled)
            		{
            			Log
                        .e(
                                TAG,
                                "setAppEnabled ["
                                        + enabled
                                        + "] for app: "
                                        + packageName
                                        + " Cannot disable this app: "
                                        + packageName);
            			return success;
            		}
            		// Showing an uninstalled package installs the system app again for this user
            		// instead of unhiding it.
            		devicePolicyManager.enableSystemApp(DeviceOwnerReceiver.getComponentName(context), packageName);
            	}
            	else
            	{
					// Installed app:
					if (!packageName.contains("com.android.settings"))
					{
						// it can be hidden or shown again.
						Log
								.i(
										TAG,
										"setAppEnabled ["
												+ enabled
												+ "] for app: "
												+ packageName);
						// Hidden is the inverse of enabled. A package whose name contains the
						// settings string is neither hidden nor shown, but it still counts as
						// success.
						devicePolicyManager.setApplicationHidden(DeviceOwnerReceiver.getComponentName(context), packageName, !enabled);
					}

					 else

					{
						Log
								.i(
										TAG,
										"setAppEnabled ["
												+ enabled
												+ "] NOT for app: "
												+ packageName);
					}

            	}
    			success = true;
            } catch (PackageManager.NameNotFoundException e) {
            	Log
                .e(
                        TAG,
                        "setAppEnabled ["
                                + enabled
                                + "] for app: "
                                + packageName
                                + " The app cannot be found: "
                                + packageName, e);
            	// A package that cannot be found is logged and counted as handled, the same as a
            	// processed one.
            	success = true;
            }
		}
		return success;
    }
    
	/**********************************************************************************************************
	 *
	 * allow or forbid the status bar expansion
	 *
	 **********************************************************************************************************/
	public static boolean allowStatusBarExpansion(Context context,DevicePolicyManager devicePolicyManager, boolean enabled){

		boolean ret= false;

		// The status bar is disabled when enabled is false. Only an owner app may change it, and
		// any exception, such as a SecurityException, yields false.
		try {

			// call hide or show
			devicePolicyManager.setStatusBarDisabled(DeviceOwnerReceiver.getComponentName(context), !enabled);

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "allowStatusBarExpansion  [" + enabled + "] Exception = "+ e.getMessage());
			ret = false;
		}
		Log.i(TAG, "allowStatusBarExpansion  [" + enabled + "] retsult = "+ ret);
		return ret;
	}
    
    

    
}
