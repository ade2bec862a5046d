/*
 * Answers two kinds of lookup against plain-text list files: whether a feature name appears as a
 * whole line, and what value a key=value line gives. Each public method picks a primary path from
 * the runtime.customize.path property, falls back to a second fixed file, and memoizes every
 * answer, misses included, in its own static map. That map is emptied whenever the property's
 * value differs from the path it last used.
 */
package com.galdador.android.os;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class Customization {
	
	private static final String TAG = "Customization";
	
	private static final String SYSTEM = "/system/etc/customization.lst";
	private static final String FLEXROM = "/flexrom/etc/customization.lst";
	
	private static HashMap<String, Boolean> mCache = null;
	
	private static HashMap<String, String> mPropCache = null;
	
	/**
	 * The path hasFeature last read; getProp keeps its own in mPropPath. Each clears its own cache
	 * when the property differs from its value, and the two read an unset property with different
	 * defaults.
	 */
	private static String mPath ="";
	
	private static String mPropPath ="";
	
	/**
	 * Cached for a key found in neither file; a later hit on it returns that caller's def, so each
	 * caller still gets its own default.
	 */
	private static String UNDEFINED = "";
	
	public static String getProp(String key, String def) {
		String result = null;
		
		if (mPropCache != null) {
			// Rechecked on every call, even before a cache hit, so a changed path takes effect on
			// the next lookup.
			if(!SystemProperties.get("runtime.customize.path", FLEXROM).equals(mPropPath)){
				mPropPath = SystemProperties.get("runtime.customize.path", FLEXROM);
				mPropCache.clear();
			}
			
			if(mPropCache.containsKey(key)){
				result = mPropCache.get(key);
				return result.equals(UNDEFINED)?def:result;
			}
		} else {
			mPropPath = SystemProperties.get("runtime.customize.path", FLEXROM);
			mPropCache = new HashMap<String, String>();
		}
		
		// The runtime path wins; the system list is read only when it yields nothing.
		result = getPathProp(mPropPath, key);
		
		if (result == null) {
			result = getPathProp(SYSTEM, key);
		}
		
		if(result == null) {
			mPropCache.put(key, UNDEFINED);
		} else {
			mPropCache.put(key, result);
			def = result;
		}
		return def;
	}
	
	/**
	 * Returns null when the file is missing, has no matching line, or a read fails before a match;
	 * read errors are logged, not thrown.
	 */
	private static String getPathProp(String path, String key) {
		String value = null;
		File file = new File(path);
		if (file.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				while (line != null) {
					if (line.startsWith("#")) {
						line = reader.readLine();
					} else {
						// Lines are compared after trim: 'ro_x = a.b' becomes 'ro_x=ab', giving
						// key ro_x and value ab. Lines like 'a=b=c' (three parts) or 'a=' (one
						// part) are skipped.
						String[] sub = Customization.trim(line).split("=");
						// The first matching line wins; later duplicates of the key are ignored.
						if (sub.length == 2 && sub[0].equals(key)) {
							value = sub[1];
							break;
						}
						line = reader.readLine();
					}
				}
			} catch (IOException e) {
				Log.w(TAG, TAG + " io exception: " + e.toString());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.w(TAG, TAG + " io exception: " + e.toString());
					}
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Drops every character outside letters, digits, '_', '=' and '+', including spaces and '#',
	 * so 'my_flag  # on' becomes 'my_flagon'.
	 */
	private static String trim(String str) {
		return str.replaceAll("[^a-zA-Z0-9_=+]", "");
	}
	
	public static boolean hasFeature(String feature) {
		if (mCache != null) {
			if(!SystemProperties.get("runtime.customize.path", SYSTEM).equals(mPath)){
				mPath = SystemProperties.get("runtime.customize.path", SYSTEM);
				mCache.clear();
			}
			
			if(mCache.containsKey(feature)){
				return mCache.get(feature);
			}
		} else {
			mPath = SystemProperties.get("runtime.customize.path", SYSTEM);
			mCache = new HashMap<String, Boolean>();
		}
		
		boolean result = false;
		
		// Checks the runtime path first, then the flexrom list. A false result is cached too, so
		// it is only reread after the path property changes.
		result = hasFeature(mPath, feature);
		
		if (!result) {
			result = hasFeature(FLEXROM, feature);
		}
		
		mCache.put(feature, result);
		
		return result;
	}
	
	private static boolean hasFeature(String path, String feature) {
		boolean result = false;
		File file = new File(path);
		if (file.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				while (line != null) {
					if (line.startsWith("#")) {
						line = reader.readLine();
					} else {
						// Matches only when the whole trimmed line equals feature, so a feature
						// containing a character that trim removes can never match.
						if (Customization.trim(line).equals(feature)) {
							result = true;
							break;
						}
						line = reader.readLine();
					}
				}
			} catch (IOException e) {
				Log.w(TAG, TAG + " io exception: " + e.toString());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.w(TAG, TAG + " io exception: " + e.toString());
					}
				}
			}
		}
		
		return result;
	}
	
}
