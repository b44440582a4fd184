/*
 * Stores the app's small settings in one private SharedPreferences file named PinEventPrefs. Typed
 * private helpers open that file on every call, and the public getters and setters tie each
 * setting to a fixed key and a default. Every save and remove calls commit, so the value is
 * written before the method returns. The key MY_MAP holds a JSON object of String to Long pairs:
 * getMap reads it back into a HashMap, saveMapIFNotExist merges one pair into it, and replaceMap
 * overwrites it. Keys passed in by callers live in the same file as the fixed keys.
 */
package com.elnemex.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {

	/**
	 * commit blocks until the write finishes, and its boolean result is discarded here, as it is
	 * in the other save helpers.
	 */
	private static void saveString(String value, String key, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Removing a key that is absent leaves the file unchanged; afterwards each getter falls back
	 * to its own default.
	 */
	public static void removeString(String key, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);
		preferences.edit().remove(key).commit();
	}

	private static String getString(String key, Context context,
			String defaultString) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);
		return preferences.getString(key, defaultString);
	}

	private static int getInteger(String key, Context context, int defaultInt) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultInt);
	}

	private static void saveBoolean(boolean value, String key, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The Integer parameter is unboxed for putInt, so passing null throws a NullPointerException.
	 */
	private static void saveInteger(Integer value, String key, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private static boolean getBoolean(String key, Context context,
			boolean defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				"PinEventPrefs", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultValue);
	}

	public static void saveSharePreferenceToken(String token, Context context) {
		saveString(token, "pinevent_access_token", context);
	}
	
	public static void saveSharePreferenceCode(String token, Context context) {
		saveString(token, "code", context);
	}
	
	public static String getSharePreferenceToken(Context context) {
		Random r = new Random();
		String token = getString("pinevent_access_token", context, r.nextInt(10) + "");
		return token;
	}
	
	public static String getSharePreferenceCode(Context context) {
		String token = getString("code", context, "");
		return token;
	}
	
	/**
	 * Each position gets its own key, for example position 3 uses pinevent_code_3;
	 * getSharedPreferenceEventCode returns null for a position never saved.
	 */
	public static void saveSharePreferenceEventCode(String token, int position, Context context) {
		saveString(token, "pinevent_code_"+position, context);
	}
	
	public static String getSharedPreferenceEventCode(int position, Context context) {
		String token = getString("pinevent_code_"+position, context, null);
		return token;
	}
	
	public static void saveSharePreferenceUdid(String udid, Context context) {
		saveString(udid, "udid", context); 
	}

	public static String getSharePreferenceUdid(Context context) {
		return getString("udid", context, "");
	}
	
	/**
	 * Returns an empty map when MY_MAP was never saved. Returns null when the stored text is not
	 * valid JSON, or when a value cannot be read by getLong. Otherwise it returns a new map
	 * rebuilt key by key from the stored object.
	 */
	public static HashMap<String, Long> getMap(Context context) {
		JSONObject jsonObject;
		try {
			String json = getString("MY_MAP", context, "");
			
			if(json.equals(""))
				return new HashMap<String, Long>();
			
			jsonObject = new JSONObject(json);
			Iterator<String> keysItr = jsonObject.keys();
			HashMap<String, Long> map =  new HashMap<String, Long>();
			while(keysItr.hasNext()) {
			    String key = keysItr.next();
			    PLog.d("value: "+ jsonObject.get(key));
			    map.put(key, jsonObject.getLong(key));
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the stored map, or starts from an empty one, then puts the pair and writes the whole
	 * object back. An existing idevento key gets its value replaced. If parsing fails, the save is
	 * never reached, so the stored text stays as it was.
	 */
	public static void saveMapIFNotExist(String idevento, Long idAnagrafica, Context context) {
		JSONObject jsonObject;
		try {
			String json = getString("MY_MAP", context, "");
			if(json.equals("")) {
				HashMap<String, Long> map = new HashMap<String, Long>();
				map.put(idevento, idAnagrafica);
				jsonObject = new JSONObject(map);
			} else {
				jsonObject = new JSONObject(json);
				Iterator<String> keysItr = jsonObject.keys();	
				HashMap<String, Long> map =  new HashMap<String, Long>();
				while(keysItr.hasNext()) {
				    String key = keysItr.next();
				    PLog.d("value: "+ jsonObject.get(key));
					map.put(key, jsonObject.getLong(key));
				}
				map.put(idevento, idAnagrafica);
				jsonObject = new JSONObject(map);
			}
			saveString(jsonObject.toString(), "MY_MAP", context); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites MY_MAP entirely; an empty map is stored as {}, which getMap reads back as an
	 * empty map.
	 */
	public static void replaceMap(HashMap<String, Long> map, Context context) {
		saveString(new JSONObject(map).toString(), "MY_MAP", context); 
	}

	public static void saveSharePreferenceUid(String id, Context context) {
		saveString(id, "pinevent_uid", context); 
	}

	public static void removeSharePreferenceUid(Context context) {
		removeString("pinevent_uid", context);
	}
	
	public static void removeToken(Context context) {
		removeString("pinevent_access_token", context);
	}

	/**
	 * Defaults to the text 0, not an empty string, when no id was saved.
	 */
	public static String getSharePreferenceUid(Context context) {
		return getString("pinevent_uid", context, "0");
	}

	public static Boolean getSharePreferenceTutorial2Shown(Context context) {
		return getBoolean("tutorial2Shown", context, false);
	}

	public static void setSharePreferenceTutorial2Shown(Context context, boolean shown) {
		saveBoolean(shown, "tutorial2Shown", context);
	}
	
	public static int getContatoreAccessi(Context context) {
		return getInteger("contatore_accessi", context, 0);
	}

	public static void setContatoreAccessi(Context context, int number) {
		saveInteger(number, "contatore_accessi", context);
	}
	
	/**
	 * Defaults to 1 when no count was saved.
	 */
	public static int getEventiSulCal(Context context) {
		return getInteger("eventi_sul_cal", context, 1);
	}

	public static void setEventiSulCal(Context context, int number) {
		saveInteger(number, "eventi_sul_cal", context);
	}
	
	public static Boolean getSharePreferenceShowReview(Context context) {
		return getBoolean("show_review", context, true);
	}

	public static void setSharePreferenceShowReview(Context context, boolean showed) {
		saveBoolean(showed, "show_review", context);
	}
	
	public static String getSharePreferenceRegId(Context context) {
		return getString("registration_id", context, "");
	}
	
	public static void saveSharePreferenceRegId(String reg_id, Context context) {
		saveString(reg_id, "registration_id", context);
	}
	
	/**
	 * The key is the caller's event id itself, stored next to the fixed keys in the same file;
	 * returns null when nothing is stored under it.
	 */
	public static String getSharePreferenceEventCalendar(Context context, String key) {
		return getString(key, context, null);
	}
	
	public static void saveSharePreferenceEventCalendar(String idevent, String value, Context context) {
		saveString(value, idevent, context);
	}
	
	public static void saveSharePreferenceCookie(String cookie, Context context) {
		saveString(cookie, "CookieValue", context); 
	}
	
	public static String getSharePreferenceCookie(Context context) {
		return getString("CookieValue", context, null);
	}
	
	public static void saveSharePreferenceAppVersion(Context context, int appversion)  {
		saveInteger(appversion, "appVersion", context);
	}
	
	/**
	 * Returns Integer.MIN_VALUE when no version was saved, which differs from any positive version
	 * code that a caller stores.
	 */
	public static int getAppVersion(Context context) {
		return getInteger("appVersion", context, Integer.MIN_VALUE);
	}

}
