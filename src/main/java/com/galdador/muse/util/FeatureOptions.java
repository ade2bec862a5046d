/*
 * Reads the ENABLE_PRIVATE_ALBUM customization flag once, when the class loads.
 */
package com.galdador.muse.util;

import com.galdador.android.os.Customization;

public class FeatureOptions {
	public static final boolean OPTION_ENABLE_FEATURE = Customization
			.hasFeature("ENABLE_PRIVATE_ALBUM");

}
