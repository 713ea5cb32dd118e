/*
 * Builds a WifiConfiguration for an SSID and security type, then saves it, updating an existing
 * entry with the same quoted SSID rather than adding a duplicate. validateConnection takes the
 * type from a scan result's capabilities and also enables the network and reconnects. addNetwork
 * takes the type from a security label and only saves.
 */
package com.garnenor.v11.homeloader.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSConfigurationActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Adds Wi-Fi networks to the device's configured networks and connects to them.
 */
public class WifiHelper {

	private static final int SECURITY_NONE = 0;
	private static final int SECURITY_WEP = 1;
	private static final int SECURITY_PSK = 2;

	/**
	 * Configures the scanned network with the password, as open, WEP or WPA by its capabilities,
	 * and connects to it.
	 * 
	 * @return true when the network was enabled for connection.
	 * @throws IllegalAccessException when the network is not in range.
	 */
	public static boolean validateConnection(ScanResult scanResult, String password, Context context) throws IllegalAccessException {
		if (scanResult == null) {
			throw new IllegalAccessException("The network is not in range.");
		}
		int security = SECURITY_NONE;
		// WEP is tested first, then PSK, so a capability string naming PSK, such as one for
		// WPA2-PSK, becomes SECURITY_PSK; anything else is treated as open.
		if (scanResult.capabilities.contains("WEP")) {
			security = SECURITY_WEP;
		} else if (scanResult.capabilities.contains("PSK")) {
			security = SECURITY_PSK;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int networkId = saveNetwork(wifiManager, createConfiguration(scanResult.SSID, security, password));
		// Short-circuits: a save that returned -1 skips enabling, and reconnect runs only after
		// enableNetwork has succeeded with all other networks disabled.
		return networkId != -1 && wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
	}

	/**
	 * Saves the network under the security label of R.array.security, with the password when
	 * one is given.
	 */
	public static void addNetwork(String ssid, String security, String password, Context context) {
		List<String> securityLabels = Arrays.asList(context.getResources().getStringArray(R.array.security));
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The label's position in R.array.security is used as the security code, so the array must
		// list the open, WEP and PSK labels at positions 0, 1 and 2; a label that is not found
		// gives -1 and falls to the open default.
		saveNetwork(wifiManager, createConfiguration(ssid, securityLabels.indexOf(security), password));
	}

	private static WifiConfiguration createConfiguration(String ssid, int security, String password) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ZSConfigurationActivity.convertToQuotedString(ssid);
		switch (security) {
		case SECURITY_WEP:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// With no password the WEP key is left unset.
			if (!TextUtils.isEmpty(password)) {
				// A key that isHexWepKey accepts is stored raw; any other key is quoted as an
				// ASCII key.
				config.wepKeys[0] = ZSConfigurationActivity.isHexWepKey(password) ? password
						: ZSConfigurationActivity.convertToQuotedString(password);
				config.wepTxKeyIndex = 0;
			}
			break;
		case SECURITY_PSK:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (!TextUtils.isEmpty(password)) {
				config.preSharedKey = ZSConfigurationActivity.convertToQuotedString(password);
			}
			break;
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		return config;
	}

	/** Adds the network, or updates it when one of the same SSID is configured already. */
	private static int saveNetwork(WifiManager wifiManager, WifiConfiguration config) {
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured != null) {
			for (WifiConfiguration existing : configured) {
				// The first configured network with the same SSID takes the new settings under its
				// own id.
				if (config.SSID.equals(existing.SSID)) {
					config.networkId = existing.networkId;
					return wifiManager.updateNetwork(config);
				}
			}
		}
		return wifiManager.addNetwork(config);
	}
}
