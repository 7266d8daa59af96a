package com.almevel.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * Wraps DevicePolicyManager calls for the given admin component. Quality, minimum length and max
 * failed attempts are kept in the "MediaContactPrefsFile" preferences and are always pushed to the
 * manager together by UpdatePolicies.
 */
public class Security {
	private static final String TAG = "Security";

	public static final String PREFS_MC_NAME = "MediaContactPrefsFile";
	private static String PREF_PASSWORD_QUALITY = "password_quality";
	private static String PREF_PASSWORD_LENGTH = "password_length";
	private static String PREF_MAX_FAILED_PW = "max_failed_pw";

	/**
	 * Quality codes -1..3 map to UNSPECIFIED, SOMETHING, NUMERIC, ALPHABETIC and ALPHANUMERIC. Any
	 * other code leaves the stored quality unchanged. The length is always stored, so one call can
	 * push all policies to the manager twice.
	 */
	public static void SetPolicies(Context context, ComponentName deviceAdminComponent, int quality, int minLength) {
		Log.i(TAG, "setPolicies type="+quality+" length="+minLength);

		// On regarde si on change la complexité du mot de passe
		switch (quality) {
		case -1: 
			Log.i(TAG, "McSecurityActivity::checkPolicies setPasswordQuality PASSWORD_QUALITY_UNSPECIFIED=0");
			SetPasswordQuality(context, deviceAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			break;

		case 0:
			Log.i(TAG, "McSecurityActivity::checkPolicies setPasswordQuality PASSWORD_QUALITY_SOMETHING=65536");
			SetPasswordQuality(context, deviceAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
			break;

		case 1:
			Log.i(TAG, "McSecurityActivity::checkPolicies setPasswordQuality PASSWORD_QUALITY_NUMERIC=131072");
			SetPasswordQuality(context, deviceAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
			break;

		case 2: 
			Log.i(TAG, "McSecurityActivity::checkPolicies setPasswordQuality PASSWORD_QUALITY_ALPHABETIC=262144");
			SetPasswordQuality(context, deviceAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
			break;

		case 3:
			Log.i(TAG, "McSecurityActivity::checkPolicies setPasswordQuality PASSWORD_QUALITY_ALPHANUMERIC=327680");
			SetPasswordQuality(context, deviceAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
			break;

			default:
			break;
		}

		// On regarde si on change la taille minimum
		SetPasswordLength(context, deviceAdminComponent, minLength);

	}

	/**
	 * Applique au gestionnaire les réglages enregistrés dans les préférences.
	 * 
	 * @param context
	 *            ApplicationContext
	 */
	private static Boolean UpdatePolicies(Context context, ComponentName deviceAdminComponent) {
		// "MediaContactPrefsFile"
		SharedPreferences settings = context.getSharedPreferences(PREFS_MC_NAME, Context.MODE_PRIVATE);

		// Lit le param depuis les préférences
		int setPasswordQuality = settings.getInt(PREF_PASSWORD_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

		// Unset length and max failed attempts default to 0, which on the platform means no
		// minimum and no wipe.
		int setPasswordMinimumLength = settings.getInt(PREF_PASSWORD_LENGTH, 0);

		int setMaxFailedPw = settings.getInt(PREF_MAX_FAILED_PW, 0);

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		boolean active = dpm.isAdminActive(deviceAdminComponent);
		Boolean result;

		// When the admin is inactive the preferences are still saved by the caller, and a later
		// successful update applies them.
		if (active) {
			// On le signale à l'OS Android
			dpm.setPasswordQuality(deviceAdminComponent, setPasswordQuality);
			dpm.setPasswordMinimumLength(deviceAdminComponent, setPasswordMinimumLength);
			dpm.setMaximumFailedPasswordsForWipe(deviceAdminComponent, setMaxFailedPw);
			Log.d(TAG, "McSecurityActivity::updatePolicies() setPasswordQuality=" + setPasswordQuality + " setPasswordMinimumLength=" + setPasswordMinimumLength
					+ " maxFailedPw=" + setMaxFailedPw);
			result = true;
		} else {
			Log.e(TAG, "McSecurityActivity::updatePolicies() error not admin");
			result = false;
		}
		return result;

	}

	/**
	 * Met à jour la politique de mots de passe.
	 * 
	 * @param context
	 *            Contexte de l'application.
	 * @param mode
	 *            Qualité de mot de passe exigée
	 */
	private static void SetPasswordQuality(Context context, ComponentName deviceAdminComponent, int mode) {
		// Lecture des préférences
		// "MediaContactPrefsFile"
		SharedPreferences settings = context.getSharedPreferences(PREFS_MC_NAME, Context.MODE_PRIVATE);
		Log.d(TAG, "McSecurityActivity::setPasswordQuality(" + mode + ")");

		// Ecriture de la nouvelle qualité
		settings.edit().putInt(PREF_PASSWORD_QUALITY, mode).commit();

		// Mise à jour du Manager
		UpdatePolicies(context, deviceAdminComponent);
	}

	/**
	 * Met à jour la politique de longueur des mots de passe.
	 * 
	 * @param context
	 *            Contexte de l'application.
	 * @param length
	 *            Longueur minimale (-1 vaut 0).
	 */
	private static void SetPasswordLength(Context context, ComponentName deviceAdminComponent, int length) {
		Log.d(TAG, "McSecurityActivity::setPasswordLength(" + length + ")");
		// -1 is treated as "no minimum", stored as 0.
		if (length == -1) {
			length = 0;
		}

		// Lecture des préférences
		// "MediaContactPrefsFile"
		SharedPreferences settings = context.getSharedPreferences(PREFS_MC_NAME, Context.MODE_PRIVATE);
		// Ecriture de la nouvelle longueur
		settings.edit().putInt(PREF_PASSWORD_LENGTH, length).commit();

		// Mise à jour du manager
		UpdatePolicies(context, deviceAdminComponent);
	}

	/**
	 * Met à jour le nombre de tentatives de saisie de mot de passe autorisées.
	 * 
	 * @param max
	 *            Nombre maximal de tentatives.
	 */
	public static void SetMaxFailedPw(Context context, ComponentName deviceAdminComponent, int max) {

		Log.d(TAG, "McSecurityActivity::setMaxFailedPw(" + max + ")");

		// Lecture des préférences
		SharedPreferences settings = context.getSharedPreferences(PREFS_MC_NAME, Context.MODE_PRIVATE);
		// Ecriture du nouveau nombre de tentatives
		settings.edit().putInt(PREF_MAX_FAILED_PW, max).commit();

		// Mise à jour du manager
		UpdatePolicies(context, deviceAdminComponent);

	}

	/**
	 * Retourne le nombre maximal de tentatives de saisie de mot de passe
	 * avant effacement du terminal.
	 * 
	 * @param context
	 *            Contexte de l'application.
	 * @return Nombre maximal de tentatives.
	 */
	public static int GetMaximumFailedPasswordsForWipe(Context context, ComponentName deviceAdminComponent) {

		// Reads the value from the manager, not from the stored preferences.
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return dpm.getMaximumFailedPasswordsForWipe(deviceAdminComponent);
	}

	/**
	 * Définit un nouveau mot de passe
	 * 
	 * @param context
	 *            Contexte de l'application.
	 * @param password
	 *            Mot de passe
	 * @return Résultat de l'opération.
	 */
	public static Boolean SetPassword(Context context, ComponentName deviceAdminComponent, String password) {
		// Returns false when the admin is inactive or resetPassword throws.
		Boolean result = true;

		Log.i(TAG, "McSecurityActivity::setPassword Start");

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = dpm.isAdminActive(deviceAdminComponent);
		if (active) {
			// An empty password clears the lock. Length and quality are lowered first so that a
			// stricter stored policy does not make resetPassword refuse it.
			if (password.equals("")) {
				SetPasswordLength(context, deviceAdminComponent, 0);
				dpm.setPasswordMinimumLength(deviceAdminComponent, 0);
				SetPasswordQuality(context, deviceAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			}
			try {
				result = dpm.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
				Log.i(TAG, "McSecurityActivity::setPassword resetPassword result="+result);
			} catch (Exception e) {
				result = false;
				Log.e(TAG, "McSecurityActivity::setPassword resetPassword ERROR="+e.toString());
			}

			// Perform an immediate lock
			if (!password.equals("")) {
				ForceLock(context, deviceAdminComponent);
			}
			
			Log.i(TAG, "McSecurityActivity::setPassword OK="+result);
		} else {
			Log.e(TAG, "McSecurityActivity::setPassword() ERROR not admin");
			result = false;
		}
		return result;
	}

	/**
	 * Verrouille le terminal immédiatement.
	 * 
	 * @param context
	 *            Contexte de l'application
	 * @return Résulat de l'opération
	 */
	public static Boolean ForceLock(Context context, ComponentName deviceAdminComponent) {
		Boolean result = false;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = dpm.isAdminActive(deviceAdminComponent);
		if (active) {
			// The lock timeout is briefly set to 1 ms around lockNow() and then restored. The
			// previous timeout survives the call, even if the 200 ms sleep is interrupted.
			long oldlock = dpm.getMaximumTimeToLock(deviceAdminComponent);
			dpm.setMaximumTimeToLock(deviceAdminComponent, 1);
			dpm.lockNow();

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
			}
			dpm.setMaximumTimeToLock(deviceAdminComponent, oldlock);

			Log.i(TAG, "McSecurityActivity::forceLock() OK");
			result = true;
		} else {
			Log.e(TAG, "McSecurityActivity::forceLock() KO (not admin)");
		}
		return result;
	}

	/**
	 * Remet à 0 le terminal
	 * 
	 * @param context
	 *            Contexte d'application
	 * @return Résultat de l'opération
	 */
	public static Boolean WipeData(Context context, ComponentName deviceAdminComponent) {
		// Contents of external storage are deleted file by file before the platform wipe is
		// requested.
		Boolean result = false;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = dpm.isAdminActive(deviceAdminComponent);

		if (active) {
			WipeMemoryCard();
			dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
			result = true;
		} else {
			Log.e(TAG, "McSecurityActivity::wipeData() KO (not admin)");
		}
		return result;
	}

	/**
	 * Définit un nouveau timeout.
	 * 
	 * @param context
	 *            Contexte applicatif
	 * @param seconds
	 *            Secondes de timeout
	 * @return Résultat d'operation
	 */
	public Boolean SetTimeout(Context context, ComponentName deviceAdminComponent, int seconds) {
		Boolean result = false;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = dpm.isAdminActive(deviceAdminComponent);
		if (active) {
			// 1000L forces long arithmetic. For example, 3,000,000 s gives 3,000,000,000 ms, which
			// would overflow an int. 30 s becomes 30000 ms.
			long sec = seconds * 1000L;
			dpm.setMaximumTimeToLock(deviceAdminComponent, sec);
			Log.d(TAG, "McSecurityActivity::setTimeout(" + seconds + ") OK");
			result = true;
		} else {
			Log.d(TAG, "McSecurityActivity::setTimeout(" + seconds + ") KO (not admin)");
		}
		return result;
	}

	/**
	 * Verrouille immédiatement
	 * 
	 * @param context
	 *            Contexte de l'application
	 * @return Résulat de l'opération
	 */
	public static Boolean LockNow(Context context, ComponentName deviceAdminComponent) {
		// Returns false with no log entry when the admin is inactive.
		Boolean result = false;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = dpm.isAdminActive(deviceAdminComponent);
		if (active) {
			// Block the handset immediately
			dpm.lockNow();
			result = true;
		}
		return result;
	}

	/**
	 * Détermine si le niveau de sécurité du mot de passe actif suffit à la politique locale. Renvoie false
	 * si l'administrateur n'est pas actif.
	 * 
	 * @param context
	 *            Contexte de l'application
	 * @return Résultat de l'opération
	 */
	public static Boolean isActivePasswordSufficient(Context context, ComponentName deviceAdminComponent) {
		// Returns false when the admin is inactive, without asking the manager.
		Boolean result = false;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean active = dpm.isAdminActive(deviceAdminComponent);
		if (active) {
			result = dpm.isActivePasswordSufficient();
		}
		return result;
	}

	// ---------------------------------------------------------------------------------
	/**
	 * Helper to delete all the files contained into the SD card
	 */
	private static void WipeMemoryCard() {
		// Directories are emptied before deletion because File.delete() fails on a non-empty
		// directory. The root itself is deleted only when it was already empty. Any exception
		// stops the wipe silently.
		Log.i(TAG, "McSecurityActivity::wipeMemoryCard()");

		File root = new File(Storage.getExternalStorageDirectory().toString());
		try {
			File[] files = root.listFiles();
			if (files != null && files.length > 0) {
				for (File tempFile : files) {
					if (tempFile.isDirectory()) {
						WipeDirectory(tempFile.toString());
						tempFile.delete();
					} else {
						tempFile.delete();
					}
				}
				return;
			}
			root.delete();
		} catch (Exception ex) {
		}
	}

	/**
	 * Helper to recursively delete all the files contained into directory
	 * 
	 * @param path
	 *            Full path name of the directory
	 */
	private static void WipeDirectory(String path) {
		// A non-empty directory is left for the caller to delete after its contents are gone. An
		// empty one deletes itself, which makes the caller's own delete a no-op.
		Log.i(TAG, "McSecurityActivity::wipeDirectory(" + path + ")");

		File root = new File(path);
		File[] files = root.listFiles();
		if (files != null && files.length > 0) {
			for (File tempFile : files) {
				if (tempFile.isDirectory()) {
					WipeDirectory(tempFile.toString());
					tempFile.delete();
				} else {
					tempFile.delete();
				}
			}
			return;
		}
		root.delete();
	}
}
