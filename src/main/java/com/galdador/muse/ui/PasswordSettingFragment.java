/*
 * Shows a modal dialog where the user chooses a new password by typing it twice, and hands the
 * result to PasswordSettingFragmentListener. The OK handler validates in a fixed order and stops
 * at the first failure with a toast, leaving the dialog open. An entry that passes is hex-encoded
 * through CryptoServiceManager.toHexString and delivered before the dialog is dismissed. The
 * listener must be registered before any button press or back-key cancel, since each of these
 * paths calls it directly.
 */
package com.galdador.muse.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galdador.muse.R;
import com.galdador.muse.util.CryptoServiceManager;

public class PasswordSettingFragment extends DialogFragment {
    
    EditText mPasswordEditText;
    EditText mPasswordEditText2;
    Button mCancelButton;
    Button mOkayButton;
    
    PasswordSettingFragmentListener mListener;

    
    private int mDialogTitle;
    private Activity mActivity;
    
    public interface PasswordSettingFragmentListener {
        
        void onGetUserPassword(String userPassword);
        
        void onPasswordSettingFragmentCanceled();
    }
    
    /**
     * Retained across configuration changes, so the activity and title resource stored here
     * survive rotation.
     */
    public PasswordSettingFragment(Activity activity, int title) {
        mActivity = activity;
        mDialogTitle = title;
        
        this.setRetainInstance(true);
    }
    
    public void setPasswordSettingFragmentListener(PasswordSettingFragmentListener listener) {
        mListener = listener;
    }
      
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        getDialog().setTitle(mDialogTitle);
        // Outside touches do not dismiss; the back key still cancels, and onCancel reports it.
        getDialog().setCanceledOnTouchOutside(false);
        
        View v = inflater.inflate(R.layout.private_password_setting_fragment_layout, container);
        
        mCancelButton = (Button) v.findViewById(R.id.cancel_button);
        
        // the callback of button
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mListener.onPasswordSettingFragmentCanceled();
                // Sends the cancel callback itself, because dismiss() does not run onCancel.
                dismiss();
            }
        });
        
        mPasswordEditText = (EditText) v.findViewById(R.id.editText_private_password);
        mPasswordEditText2 = (EditText) v.findViewById(R.id.editText_private_password_2);
        
        mOkayButton = (Button) v.findViewById(R.id.private_password_ok_button);
        
        mOkayButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // First check: neither field may be empty. For example, "" and "abcd" give the
                // empty-password toast before equality is tested.
                if (!(mPasswordEditText.getText().toString().equals("") || mPasswordEditText2.getText().toString()
                        .equals(""))) {
                    // Second check: an exact, case-sensitive match. "abcd" and "abce" show the
                    // mismatch toast and log an error.
                    if (mPasswordEditText.getText().toString().equals(mPasswordEditText2.getText().toString())) {
                        // Third check: 4 to 20 characters inclusive, counted on the first field,
                        // which equals the second by now. "abc" fails; "abcd" and a 20-character
                        // text pass.
                        if (mPasswordEditText.getText().length() >= 4
                                && mPasswordEditText.getText().length() <= 20) {
                            
                            mListener.onGetUserPassword(CryptoServiceManager.toHexString(mPasswordEditText.getText()
                                    .toString().getBytes()));
                            dismiss();
                        } else {
                            Toast.makeText(mActivity.getApplicationContext(), R.string.private_password_length_tips,
                                    15).show();
                        }
                    } else {
                        Toast.makeText(mActivity.getApplicationContext(), R.string.private_password_tips,
                                15).show();
                        Log.e("PasswordSettingFragment", "Two password are not the same");
                    }
                } else {
                    Toast.makeText(mActivity.getApplicationContext(), R.string.private_password_empty,
                            15).show();
                }
            }
        });
        
        return v;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onPasswordSettingFragmentCanceled();
    }
}
