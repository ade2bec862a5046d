/*
 * Shows a final modal dialog with a single OK button, optionally without its image and message. It
 * reports either confirmation or back-key cancellation through PrivateFinishFragmentListener,
 * which must be registered before either can happen.
 */
package com.galdador.muse.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.muse.R;

public class PrivateFinishFragment extends DialogFragment {
    
    Button mOkayButton;
    
    PrivateFinishFragmentListener mListener;
    
    boolean mHideImage = false;
    
    private Activity mActivity;
    
    public interface PrivateFinishFragmentListener {
        
        void onPrivateFinishFragmentCanceled();

        void onPrivateFinishFragmentOk();
    }
    
    /**
     * hideImage decides whether the image and message text are removed from the layout;
     * setRetainInstance keeps both values across configuration changes.
     */
    public PrivateFinishFragment(Activity activity, boolean hideImage) {
        mActivity = activity;
        mHideImage = hideImage;
        
        this.setRetainInstance(true);
    }
    
    public void setPrivateFinishFragmentListener(PrivateFinishFragmentListener listener) {
        mListener = listener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        getDialog().setTitle(R.string.restart_muse);
        getDialog().setCanceledOnTouchOutside(false);
        
        View v = inflater.inflate(R.layout.private_disaply_fragment_layout, container);
        
        // Both views go GONE together, leaving only the title and the OK button.
        if (mHideImage == true) {
            ImageView iv = (ImageView) v.findViewById(R.id.imageView_message);
            iv.setVisibility(View.GONE);
            TextView tv = (TextView) v.findViewById(R.id.textView_message);
            tv.setVisibility(View.GONE);
        }
        
        mOkayButton = (Button) v.findViewById(R.id.private_password_ok_button);
        
        mOkayButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The listener is told before dismiss(). Dismissing does not run onCancel, so OK
                // never also produces the canceled callback.
                mListener.onPrivateFinishFragmentOk();
                dismiss();
            }
        });
        
        return v;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached only through the back key, since outside touches are disabled in onCreateView.
        mListener.onPrivateFinishFragmentCanceled();
    }
}
