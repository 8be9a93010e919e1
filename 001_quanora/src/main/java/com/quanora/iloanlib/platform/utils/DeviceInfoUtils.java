/*
 * Reads device and network facts as strings for requests. Each method works on its own from Build,
 * system services, network interfaces or the file system, and no state is kept between calls, so
 * they can be called in any order. Reading IMEI and IMSI first goes through the READ_PHONE_STATE
 * check in canReadPhoneState, and MAC bytes are turned into text by toMac.
 */
package com.quanora.iloanlib.platform.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.quanora.iloanlib.api.Initializer;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts sent with login and collection requests. Every method answers a String and never
 * throws: what can't be read is "".
 */
public class DeviceInfoUtils {

	/**
	 * @return "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (other mobile) or "NONE"
	 */
	public static String getNetworkType(Context context) {
		// The try covers a missing network permission or a null ConnectivityManager. Any such
		// failure is reported as "NONE", the same as no connection.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return "NONE";
			}
			// Wi-Fi is tested first because the subtype only has meaning for mobile connections.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "WIFI";
			}
			// Each mobile subtype is mapped to a generation, for example HSPAP to "3G" and LTE to
			// "4G". Any subtype not listed here, including unknown ones, falls through to
			// "MOBILE".
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "MOBILE";
			}
		} catch (Exception e) {
			return "NONE";
		}
	}

	/** 系统版本, e.g. "15" */
	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	/** 品牌及型号, e.g. "SAMSUNGSM-G9298" */
	public static String getDeviceBand() {
		// The brand is upper-cased with Locale.US so the result does not depend on the device
		// language. The model is then appended unchanged and with no separator.
		return Build.BRAND.toUpperCase(Locale.US) + Build.MODEL;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** 屏幕尺寸 "宽x高" in pixels */
	public static String getDeviceSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width and height follow the current orientation, so rotating the device swaps the two
		// numbers.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/** 系统语言, e.g. "zh" */
	public static String getDeviceLan() {
		return Locale.getDefault().getLanguage();
	}

	/** 设备指纹 (sdkReturnStr) */
	public static String getTDbackInfo(Context context) {
		String info = Initializer.getInstance().getTDDeviceInfo(context);
		// A null fingerprint from the initializer becomes "", which keeps this method's String
		// contract.
		return info == null ? "" : info;
	}

	/**
	 * @return "0" on an emulator, "1" on a real device (as LoginInfo.loginIsEmulator defines)
	 */
	public static String isEmulator() {
		// A single match among these build-string checks is enough to count the device as an
		// emulator.
		boolean emulator = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.PRODUCT.startsWith("sdk");
		return emulator ? "0" : "1";
	}

	/**
	 * @return "1" when a su binary is present, else "0"
	 */
	public static String isRootSystem() {
		// Only these fixed paths are probed. A su binary anywhere else still gives "0".
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return "1";
			}
		}
		return "0";
	}

	/**
	 * MAC of the interface that holds the device's (non-loopback) IP address, "aa:bb:..".
	 */
	public static String getLocalMacAddressFromIp(Context context) {
		try {
			// Returns the MAC of the first interface, in enumeration order, that is not loopback,
			// has a hardware address and holds at least one non-loopback address. With several
			// active interfaces, whichever comes first wins.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || ni.getHardwareAddress() == null) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						return toMac(ni.getHardwareAddress());
					}
				}
			}
		} catch (Exception e) {
			// no interface readable
		}
		// Reached when no interface qualifies or when enumeration fails, for example when
		// getNetworkInterfaces returns null and Collections.list throws.
		return "";
	}

	public static String getWifiMac(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** IMEI; "" without READ_PHONE_STATE or when the system refuses it */
	public static String getMobileIMEI(Context context) {
		try {
			// The permission is checked first so that a missing grant returns "" without any call
			// into TelephonyManager. The catch still handles the system refusing the call even
			// when the permission is held.
			if (!canReadPhoneState(context)) {
				return "";
			}
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/** IMSI; "" without READ_PHONE_STATE or when the system refuses it */
	public static String getMobileIMSI(Context context) {
		try {
			if (!canReadPhoneState(context)) {
				return "";
			}
			String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 商户保留信息 for H5 (OuterCommon getTalkingDataMsg): the TalkingData device id and the device
	 * fingerprint, as JSON text.
	 */
	public static String getMerReserved(Context context) {
		JSONObject json = new JSONObject();
		try {
			// org.json's put with a null value removes the key, so a null TalkingData id leaves
			// tdDeviceId out of the text. sdkReturnStr is always present because getTDbackInfo
			// never returns null.
			json.put("tdDeviceId", TCAgent.getDeviceId(context));
			json.put("sdkReturnStr", getTDbackInfo(context));
		} catch (JSONException e) {
			// On failure, whatever was already put is still returned as JSON text.
			e.printStackTrace();
		}
		return json.toString();
	}

	private static boolean canReadPhoneState(Context context) {
		// checkCallingOrSelfPermission also counts this app's own grant, not just the grant of a
		// calling process.
		return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	private static String toMac(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			// For a negative byte, "%02x" prints its unsigned value. For example, the bytes {0x02,
			// -1} become "02:ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
