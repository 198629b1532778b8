/*
 * Wraps one private SharedPreferences file that the engine classes share for timestamps, cached
 * list data and statistics fields. getInstance creates the single instance lazily, using
 * double-checked locking on the volatile field. Writes are serialized on the instance and applied
 * asynchronously, while reads go straight to the preferences.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
	
	private static final String ENGINE_NAME = "eID-Sign-" + 
			"Engine";
	private static final String PREFS_NAME = ENGINE_NAME +
			".localData";

	private SharedPreferences prefs;
	
	private static final String TAG = "cn.telvotec.mobile.opensdk.b.e.b";
	
	
	
	private static volatile PrefStore instance = null;
	
	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public static PrefStore getInstance(Context context) {
		if (instance == null) {
			synchronized (PrefStore.class) {
				if (instance == null) {
					instance = new PrefStore(context);
				}
			}
		}
		return instance;
	}
	
	private PrefStore() {  }
	private PrefStore(Context context) {
		this();
		// The application context is used so the singleton does not hold on to an activity.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
	}
	
	
	public void putString(String key, String value) {
		synchronized (this) {
			// Each put is its own edit committed with apply, so two consecutive puts are not
			// written as one atomic change.
			prefs.edit().putString(key, value).apply();
		}
	}
	public void putInt(String key, int value) {
		synchronized (this) {
			prefs.edit().putInt(key, value).apply();
		}
	}
	public void putLong(String key, long value) {
		synchronized (this) {
			prefs.edit().putLong(key, value).apply();
		}
	}
	public void putBoolean(String key, boolean value) {
		synchronized (this) {
			prefs.edit().putBoolean(key, value).apply();
		} 
	}
	
	public String getString(String key,String defValue) {
		return prefs.getString(key, defValue);
	}
	
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	public long getLong(String key,long defValue) {
		return prefs.getLong(key, defValue);
	}
	
	public boolean getBoolean(String key,boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
}
