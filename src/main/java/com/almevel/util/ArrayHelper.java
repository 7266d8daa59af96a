/*
 * Stores lists of strings, single strings and booleans in one private SharedPreferences file; a
 * list is kept as a JSON array string under its key. When reading, the literal NOPREFSAVED marks a
 * missing key. One editor, created in the constructor, is reused by every save, and each save
 * commits synchronously.
 */
package com.almevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayHelper {

	private static final String TAG = "ArrayHelper";
	Context context;
	SharedPreferences prefs;	
	SharedPreferences.Editor editor;

	private static final String PREFS_NAME = "ALMEVEL_AGENT";

	public ArrayHelper(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	} 

	public void saveArray(String keyName, ArrayList<String> array) {
		JSONArray jArray = new JSONArray(array);
		editor.remove(keyName);
		editor.putString(keyName, jArray.toString());
		editor.commit();
	}

	public ArrayList<String> getArray(String keyName) {
		ArrayList<String> array = new ArrayList<String>();
		// A missing key, or text that is not a JSON array, gives an empty list; elements that are
		// not strings come back in string form through getString.
		String json = prefs.getString(keyName, "NOPREFSAVED"); 
		// matches takes a regex, but the marker has no special characters, so it works as an exact
		// comparison; a stored value equal to the marker also reads as missing.
		if (json.matches("NOPREFSAVED")){          
			array = getDefaultArray();

		}else{
			try {
				JSONArray jArray = new JSONArray(json);            
				for (int i = 0; i < jArray.length(); i++) {
					array.add(jArray.getString(i));            
				}
			} catch (JSONException e) {
				array = getDefaultArray();            
			} 	
		}        
		return array;  
	}

	private  ArrayList<String> getDefaultArray() {
		return new ArrayList<String>();
	}
	
	public boolean saveValue(String keyName,  String keyValue) {
		Log.d(TAG, "AddonAfw [ADDON_PASSWORD] saveKey=" + keyName);
		editor.remove(keyName);
		editor.putString(keyName, keyValue);
		editor.commit();
		// Always returns true; the result of commit is not checked.
		return true;
	}
	
	public String getValue(String keyName, String defaultValue) {
		
		String value = prefs.getString(keyName, "NOPREFSAVED");
		if (!value.matches("NOPREFSAVED")){
			return value;
		}else {
			return defaultValue;
		}
	}
	
	public boolean saveBoolean(String keyName,  Boolean keyValue) {
		Log.d(TAG, "AddonAfw [ADDON_PASSWORD] saveBoolean=" + keyName + " saveValue=" + keyValue);
		editor.remove(keyName);
		editor.putBoolean(keyName, keyValue);
		editor.commit();
		return true;
	}
	
	public Boolean getBoolean(String keyName, Boolean defaultValue) {
		return prefs.getBoolean(keyName, defaultValue);
	}
}
