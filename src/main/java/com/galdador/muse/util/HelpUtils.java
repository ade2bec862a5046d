/*
 * Supplies no help intent: getHelpIntent returns null for any context.
 */
package com.galdador.muse.util;

import android.content.Context;
import android.content.Intent;

public class HelpUtils {

    public static Intent getHelpIntent(Context context) {
		return null;

    }

}
