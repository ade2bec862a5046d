/*
 * Extends Build with extra build and configuration values, each read once from a system property
 * when the class initializes; an unset property reads as "unknown".
 */
package com.galdador.android.os;

import android.os.Build;
import android.os.SystemProperties;

public class SystemInfo extends Build {
	
	private static final String UNKNOWN = "unknown";
	
	private static String getString(String property) {
		return SystemProperties.get(property, UNKNOWN);
	}
	
	public static final String BASEBAND = getString("ro.baseband");
	
	public static final String BUILD_DESCRIPTION = getString("ro.build.description");
	
	public static final String SKU = getString("ro.build.sku");
	
	/**
	 * Each flag is true only when its property is exactly ENABLED, so an unset property gives
	 * false.
	 */
	public static final boolean IS_NO_MODEM = getString("ro.config.nomodem").equals("ENABLED");
	
	public static final boolean IS_DATA_MODEM = getString("ro.config.datamodem").equals("ENABLED");
	
	public static final boolean IS_SHELL_MODE = getString("acer.shell.mode").equals("ENABLED");
	
	public static final boolean IS_CIT_ARABIC = getString("ro.cit.arabic").equals("ENABLED");
	
	public static final boolean IS_CIT_TURKISH = getString("ro.cit.turkish").equals("ENABLED");
	
}
