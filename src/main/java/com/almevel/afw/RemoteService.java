/*
 * A bound Android service whose AIDL binder lets client apps drive device-owner features: kiosk
 * launcher and visible packages, status bar expansion, app install, uninstall and permissions,
 * password and wipe policies, and a stored addon password. onBind fetches the DevicePolicyManager
 * into a field and onUnbind clears it. The Kiosk calls receive that field, while the Security
 * calls first pass isDeviceOwner, which looks up its own manager. When the app is not device
 * owner, the gated calls return false, or -1 for the failed-password count. Most calls that change
 * device state add an entry through LogActivity.WriteLog.
 */
package com.almevel.afw;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.almevel.afw.utils.AppManagement;
import com.almevel.afw.utils.Kiosk;
import com.almevel.util.ArrayHelper;
import com.almevel.util.Security;

public class RemoteService extends Service {
	
	private static String TAG = "RemoteService";

	/**
	 * Set on bind and rebind and nulled on unbind. Every Kiosk call passes whatever this holds at
	 * the time of the call.
	 */
	private DevicePolicyManager mDevicePolicyManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(TAG,"onCreate Service  RemoteService onCreate OK ");

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		Log.d(TAG,"Service  RemoteService onBind OK ");
		// Fetched here, before the binder is handed out, so the Kiosk methods have a manager once
		// a client is connected.
		mDevicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		return mBinder;
		
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		
		mDevicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

	}
	
	@Override
	public boolean onUnbind(Intent intent) {

		mDevicePolicyManager = null;
		return super.onUnbind(intent);
		
	}
	
 
	/**
	 * Each method of this stub runs when a client calls the matching IRemoteService method over
	 * Binder.
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

		@Override
		public boolean onTransact(int code, Parcel data,
			Parcel reply, int flags) throws RemoteException {
		
			// Logs the numeric code of every incoming call before the generated stub dispatches it
			// to the matching method below.
			Log.d(TAG,"onTransact checkRemoteAuthorised code=" +  code);

			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public String getName() throws RemoteException {
			
			return DeviceOwnerReceiver.getString(getApplicationContext(), "app_name");
			
		}

		@Override
		public String getVersion() throws RemoteException {

			String version = "";
			
			Log.d(TAG,"Service  RemoteService getVersion() ");
			
			try 
			{
				// Reads the version name of this app's own package. If the lookup throws, the
				// empty string set above is returned.
				PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			return version;
		}
		

		@Override
		public boolean disableKioskMode() throws RemoteException {
			
			LogActivity.WriteLog(getApplicationContext(),"INFO Service  RemoteService disableKioskMode() ");
						
			// The result comes straight from Kiosk, using the manager field obtained at bind time.
			return Kiosk.clearPreferredLauncher(getApplicationContext(), mDevicePolicyManager);
		}

		@Override
		public boolean enableKioskMode(String packagename) throws RemoteException {
			
			LogActivity.WriteLog(getApplicationContext(),"INFO enableKioskMode() ");
						
			return Kiosk.setPreferredLauncher(getApplicationContext(), mDevicePolicyManager, packagename);
		}
		
		@Override
		public boolean isDeviceOwner() throws RemoteException {

			Log.d(TAG,"Service  RemoteService isDeviceOwner() ");
			
			// Uses its own manager lookup rather than the field, so the check works whatever the
			// bind state. It asks whether this app's own package is device owner.
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			return devicePolicyManager.isDeviceOwnerApp(getApplicationContext().getPackageName());
		}

		@Override
		public boolean setVisiblePackageNames(String[] packagenames)
				throws RemoteException {
			
			LogActivity.WriteLog(getApplicationContext(),"INFO Service  RemoteService setVisiblePackageNames() ");
			
			return Kiosk.setVisiblePackageNames(getApplicationContext(), mDevicePolicyManager, packagenames);
		}

		@Override
		public boolean allowStatusBarExpansion(boolean allow) throws RemoteException {
			
			LogActivity.WriteLog(getApplicationContext(),"INFO Service  RemoteService allowStatusBarExpansion " + allow);
			
			return Kiosk.allowStatusBarExpansion(getApplicationContext(), mDevicePolicyManager, allow);
		}

		@Override
		public boolean installApplication(String packagename)
				throws RemoteException {

			LogActivity.WriteLog(getApplicationContext(),"INFO Service  RemoteService installApplication() apkPath= " + packagename);
			
			// The argument goes unchanged to the AppManagement instance. Uninstall below uses a
			// static AppManagement method instead.
			return AppManagement.getInstance(getApplicationContext()).installApplication(packagename);
		}

		@Override
		public boolean uninstallApplication(String packagename)
				throws RemoteException {
			
			LogActivity.WriteLog(getApplicationContext(),"INFO Service  RemoteService uninstallApplication " + packagename);
			
			return AppManagement.uninstallApplication(getApplicationContext(), packagename);
		}
		

		@Override
		public boolean setPermissions(String packagename) throws RemoteException {
			
			LogActivity.WriteLog(getApplicationContext(),"INFO Service  RemoteService setPermissions " + packagename);
			
			return AppManagement.getInstance(getApplicationContext()).setPermissions(packagename);
		}

		@Override
		public boolean wipeData() throws RemoteException {
			
			boolean result;
						
			// Returns true once Security.WipeData has been called; the value does not come from
			// that call. It is false when the app is not device owner.
			if (isDeviceOwner() == true)
			{
				Security.WipeData(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()));
				result = true;
			}
			else
			{
				result = false;
			}
			
			return result;
		}

		@Override
		public boolean setPassword(String password) throws RemoteException {
			
			boolean result;
			
			// The same gate as wipeData: the Security call runs only for a device owner, and true
			// means the call was made.
			if (isDeviceOwner() == true)
			{
				Security.SetPassword(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()), password);
				result = true;
			}
			else
			{
				result = false;
			}
			
			return result;
		}

		@Override
		public boolean setPolicies(int quality, int length) throws RemoteException {
			
			boolean result;
			
			if (isDeviceOwner() == true)
			{
				// The quality and length values are passed to Security unchanged.
				Security.SetPolicies(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()), quality, length);
				result = true;
			}
			else
			{
				result = false;
			}
			
			return result;
		}

		@Override
		public boolean setMaxFailedPw(int max) throws RemoteException {

			boolean result;
			
			if (isDeviceOwner() == true)
			{
				Security.SetMaxFailedPw(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()), max);
				result = true;
			}
			else
			{
				result = false;
			}
			
			return result;
			
		}

		@Override
		public int getMaximumFailedPasswordsForWipe() throws RemoteException {
			// -1 is returned when the app is not device owner. Otherwise the value comes from
			// Security.
			int result = -1;
			
			if (isDeviceOwner() == true)
			{
				result = Security.GetMaximumFailedPasswordsForWipe(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()));
			}
			return result;
		}

		@Override
		public boolean lockNow() throws RemoteException {
			
			boolean result = false;
			
			if (isDeviceOwner() == true)
			{
				// Unlike wipeData, the result here is the one returned by Security.LockNow.
				result = Security.LockNow(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()));
			}
			return result; 
		}

		@Override
		public boolean isActivePasswordSufficient() throws RemoteException {
			
			boolean result = false;
			
			if (isDeviceOwner() == true)
			{
				result = Security.isActivePasswordSufficient(getApplicationContext(), DeviceOwnerReceiver.getComponentName(getApplicationContext()));
			}
			return result; 
		}

		@Override
		public boolean setAddonPassword(String value) throws RemoteException {

			ArrayHelper arrayHelper = new ArrayHelper(getApplicationContext());
			// Stores the given value under the key "addon_password" through ArrayHelper and
			// returns whatever saveValue reports.
			return arrayHelper.saveValue("addon_password", value);
		}	
	};
}
