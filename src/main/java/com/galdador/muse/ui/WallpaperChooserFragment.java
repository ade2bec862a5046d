/*
 * Inflates the chooser layout, wires its five mode buttons plus set and cancel to itself, and
 * forwards each click to the listener. A mode is reported as 1 to 5 by its button's position in
 * MODE_BUTTONS. The listener must be set before any click arrives, and setButtonWidth needs
 * onCreateView to have run first.
 */
package com.galdador.muse.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdador.muse.R;

/**
 * The wallpaper preview's buttons: one per drawing mode, set and cancel. Each press goes to the
 * listener.
 */
public class WallpaperChooserFragment extends Fragment implements View.OnClickListener {
    // The modes of PreviewWallpaper and SampleView, in the order of the mode buttons.
    private static final int[] MODE_BUTTONS = {R.id.mode_repeat, R.id.mode_stretch,
            R.id.mode_fit_longest, R.id.mode_fit_shortest, R.id.mode_center};

    public interface onPreviewModeClickListener {
        void modeChange(int mode);

        void setWallpaper();

        void cancelClick();
    }

    private onPreviewModeClickListener mListener;
    private Button mSetButton;
    private Button mCancelButton;

    public void setListener(onPreviewModeClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wallpaper_chooser_fragment, container, false);
        // Every id in MODE_BUTTONS must exist in the layout, since findViewById's result is used
        // without a check.
        for (int id : MODE_BUTTONS) {
            v.findViewById(id).setOnClickListener(this);
        }
        mSetButton = (Button) v.findViewById(R.id.set_wallpaper_button);
        mSetButton.setOnClickListener(this);
        mCancelButton = (Button) v.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        return v;
    }

    /** Sets the width of the set and cancel buttons. */
    public void setButtonWidth(int width) {
        mSetButton.setWidth(width);
        mCancelButton.setWidth(width);
    }

    @Override
    public void onClick(View v) {
        // Set and cancel are checked first; any other id is looked up among the mode buttons, and
        // an unknown id does nothing.
        int id = v.getId();
        if (id == R.id.set_wallpaper_button) {
            mListener.setWallpaper();
        } else if (id == R.id.cancel_button) {
            mListener.cancelClick();
        } else {
            for (int i = 0; i < MODE_BUTTONS.length; i++) {
                // Mode numbers start at 1: the repeat button gives 1 and the center button gives
                // 5.
                if (MODE_BUTTONS[i] == id) mListener.modeChange(i + 1);
            }
        }
    }
}
