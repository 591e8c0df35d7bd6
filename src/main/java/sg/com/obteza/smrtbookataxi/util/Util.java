package sg.com.obteza.smrtbookataxi.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import sg.com.obteza.smrtbookataxi.APIManager;
import sg.com.obteza.smrtbookataxi.CustomDialog;

public class Util {

	private static final String PREF_TNC_ACCEPTED = "PREF_TNC_ACCEPTED";

	/**
	 * The device's identity, as a new mutable map that the caller adds its own values to.
	 */
	public static Map<String, String> getDefaultParams(Context context) {
		buuuk.ivan.util.DeviceUtil device = buuuk.ivan.util.DeviceUtil.getInstance();
		Map<String, String> map = new HashMap<String, String>();
		map.put("udid", device.getUDID());
		map.put("device", device.getDeviceString());
		map.put("mobileNetworkCode", device.getMobileNetworkCode());
		map.put("mobileCountryCode", device.getMobileCountryCode());
		map.put("carrier", device.getCarrier());
		map.put("appVersion", DeviceUtil.getAppVersion(context));
		return map;
	}

	/**
	 * Ties a push token to this device: the hex SHA-512 of udid + "_" + token, in the same form
	 * as APIManager's secret.
	 */
	public static String getAccessToken(Context context, String token) {
		String udid = buuuk.ivan.util.DeviceUtil.getInstance().getUDID();
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			byte[] digest = md.digest((udid + "_" + token).getBytes("UTF-8"));
			for (byte b : digest) {
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * True when either the fine or the coarse location permission is granted.
	 */
	public static boolean hasLocationPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the terms were accepted before. Otherwise shows them and returns false; an
	 * acceptance is remembered, and the user then taps Book again.
	 */
	@SuppressWarnings("deprecation")
	public static boolean checkTnC(final Activity activity) {
		if ("true".equals(PrefUtil.loadStr(activity, PREF_TNC_ACCEPTED, ""))) {
			return true;
		}

		CharSequence message = Html.fromHtml("By booking a taxi you agree to the "
				+ "<a href=\"" + APIManager.TERMS_AND_CONDITIONS + "\">Terms and Conditions</a>, the "
				+ "<a href=\"" + APIManager.PRIVACY_STATEMENT + "\">Privacy Statement</a> and the "
				+ "<a href=\"" + APIManager.CHARGES + "\">Charges</a>.");

		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle("Terms and Conditions")
				.setMessage(message)
				.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PrefUtil.saveStr(activity, PREF_TNC_ACCEPTED, "true");
						dialog.dismiss();
					}
				});
		builder.create().show();
		return false;
	}

	/**
	 * True when the field holds nothing but whitespace.
	 */
	public static boolean isEmpty(EditText editText) {
		return editText.getText().toString().trim().length() == 0;
	}
}
