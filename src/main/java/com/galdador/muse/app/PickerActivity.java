/*
 * Hosts the picker screen, which a boolean resource shows either as a full window with an overlaid
 * action bar or as a dialog. In dialog mode, tapping the surrounding cover finishes the activity.
 * The menu's cancel item finishes it too, and other menu items go to the base activity.
 */
package com.galdador.muse.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.galdador.muse.R;
import com.galdador.muse.ui.GLRootView;

public class PickerActivity extends AbstractGalleryActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isDialog = getResources().getBoolean(R.bool.picker_default_is_dialog);

        // Window features must be requested before setContentView below, or the platform throws.
        if (!isDialog) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        final GLRootView rootView;
        setContentView(R.layout.picker_activity);
        // In dialog mode the cover is shown and listens for taps, so a tap on it reaches onClick
        // and ends the activity. The GL view is asked to draw on top of the window.
        if (isDialog) {
            findViewById(R.id.gl_root_cover).setVisibility(View.VISIBLE);
            findViewById(R.id.gl_root_cover).setOnClickListener(this);
            rootView = (GLRootView) findViewById(R.id.gl_root_view);
            rootView.setZOrderOnTop(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                finish();
                break;
            default:
                // Items not handled here go to the base class, and its answer is returned.
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gl_root_cover) {
            finish();
        }
    }
}
