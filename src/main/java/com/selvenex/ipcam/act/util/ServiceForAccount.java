package com.selvenex.ipcam.act.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Account values kept in SharedPreferences, e.g. "PhoneSerial" after login.
 */
public class ServiceForAccount {
	private SharedPreferences sp;

	public ServiceForAccount(Context context) {
		sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	/**
	 * null when the key was never set.
	 */
	public String getValueByKey(String key) {
		// With a default of null, a key that was never set cannot be told apart from a stored
		// null.
		return sp.getString(key, null);
	}

	public void setValueByKey(String key, String value) {
		// commit() writes synchronously, so the value is on disk when this method returns.
		sp.edit().putString(key, value).commit();
	}
}
