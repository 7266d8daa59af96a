/*
 * Builds a platform WifiConfiguration from a WifiProfile and registers it with WifiManager. The
 * one static method copies SSID, hidden flag and priority, then picks key management, ciphers and
 * protocols from the profile's authentication and encryption pair, filling a WifiEnterpriseConfig
 * for EAP. It then turns Wi-Fi on if needed, adds the network and enables it, and reports whether
 * the platform accepted the configuration.
 */
package com.almevel.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.almevel.common.WifiProfile.WifiAuthentication;
import com.almevel.common.WifiProfile.WifiEapMethod;
import com.almevel.common.WifiProfile.WifiEncryption;

public class WifiProvisioning {


	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean addWifiNetwork(WifiProfile profile, Context context) {

		WifiConfiguration config = new WifiConfiguration();
		// The platform expects an ASCII SSID wrapped in double quotes, so Office becomes "Office".
		config.SSID = String.format("\"%s\"", profile.ssid);
		config.hiddenSSID = profile.hiddenSsid;

		// Set priority
		if (profile.priority > 0) {
			config.priority = profile.priority;
		}

		WifiAuthentication auth = profile.security.authentication;
		WifiEncryption encrypt = profile.security.encryption;

		// Set authentication
		if (auth == WifiAuthentication.NONE) {

			// Open networks carry no auth algorithm and no key management.
			config.allowedAuthAlgorithms.clear();
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		} else if (auth == WifiAuthentication.WEP) {

			// WEP uses shared-key auth and accepts both 40- and 104-bit group ciphers; the
			// password goes into key slot 0, which is also the transmit key.
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepKeys[0] = profile.security.password;
			config.wepTxKeyIndex = 0;

		} else if (auth == WifiAuthentication.WPA || auth == WifiAuthentication.WPA2) {

			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			// TKIP_AES passes both this check and the next one, so mixed mode allows TKIP and CCMP
			// together.
			if (encrypt == WifiEncryption.TKIP || encrypt == WifiEncryption.TKIP_AES) {
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			}

			if (encrypt == WifiEncryption.AES || encrypt == WifiEncryption.TKIP_AES) {
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			}

			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			// WPA2 maps to RSN; with TKIP_AES the WPA protocol is also allowed so mixed-mode
			// access points still match.
			if (auth == WifiAuthentication.WPA) {
				config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			} else if (auth == WifiAuthentication.WPA2) {
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				if (encrypt == WifiEncryption.TKIP_AES) {
					config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				}
			}
			// Quoting marks the key as an ASCII passphrase, so secret becomes "secret".
			config.preSharedKey = "\"".concat(profile.security.password).concat("\"");

		} else if (auth == WifiAuthentication.EAP) {

			// WifiEnterpriseConfig exists only from API 18. Below that, this branch sets nothing,
			// and the config is added with only SSID, hidden flag and priority.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

				config.allowedKeyManagement.clear();
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

				WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

				// Set eapMethod
				WifiEapMethod eapMethod = profile.security.eap.method;

				// TLS, TTLS and PEAP share one credential set; PWD needs identity and password;
				// SIM and AKA set only the method.
				switch (eapMethod){
				case TLS:
				case TTLS:
				case PEAP:
					enterpriseConfig.setEapMethod(eapMethod == WifiEapMethod.TLS ? WifiEnterpriseConfig.Eap.TLS
							: eapMethod == WifiEapMethod.TTLS ? WifiEnterpriseConfig.Eap.TTLS : WifiEnterpriseConfig.Eap.PEAP);
					enterpriseConfig.setIdentity(profile.security.eap.identity);
					enterpriseConfig.setAnonymousIdentity(profile.security.eap.anonymousIdentity);
					enterpriseConfig.setPassword(profile.security.eap.password);
					break;
				case PWD: enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PWD);
					// For PWD method Wi-Fi profiles require password and identity
					enterpriseConfig.setIdentity(profile.security.eap.identity);
					enterpriseConfig.setPassword(profile.security.eap.password);
					break;
				case SIM: enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM); 	break;
				case AKA: enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA); 	break;
				// Unknown methods are logged, and the enterprise config is still attached with no
				// method set.
				default: Log.w("WifiProvisioning.java", "[ADD_WIFI_NETWORK] Unsupported EAP method " + eapMethod); break;
				}

				config.enterpriseConfig = enterpriseConfig; //Requires API 18
			}
		}

		// Add / enable network
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}

		// addNetwork returns -1 when the platform rejects the configuration.
		int netId = wm.addNetwork(config);

		String msg = " Add Wifi network: ssid=\"" + config.SSID + "\", netId=\"" + netId;
		Log.v("WifiProvisioning.java", msg);

		if(netId != -1){
			// Passing false leaves other saved networks enabled, so this network only becomes
			// eligible rather than being forced.
			wm.enableNetwork(netId, false);
		}

		return (netId == -1)?false:true;

	}
}
