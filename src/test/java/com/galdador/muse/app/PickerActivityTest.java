/*
 * Checks the picker's two layouts. On a normal screen it has an action bar and a hidden cover, and
 * its cancel menu item finishes the activity. Under the large qualifier the cover is visible and a
 * tap on it finishes.
 */
package com.galdador.muse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galdador.muse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    @Test
    public void fullScreenPickerHasActionBarAndCancelFinishes() {
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        assertNotNull(activity.getActionBar());
        assertEquals(View.GONE, activity.findViewById(R.id.gl_root_cover).getVisibility());
        // A RoboMenu filled through onCreateOptionsMenu lets the cancel item be found and selected
        // directly.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_cancel));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void dialogPickerShowsCoverAndTapFinishes() {
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        View cover = activity.findViewById(R.id.gl_root_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertFalse(activity.isFinishing());
        cover.performClick();
        assertTrue(activity.isFinishing());
    }
}
