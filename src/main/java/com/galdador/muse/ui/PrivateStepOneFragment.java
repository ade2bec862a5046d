/*
 * Collects a new password as the first step of a setup flow, in a dialog built with a custom
 * theme. The user types the password twice. Next checks, in order, that neither field is empty,
 * that both match, and that the length is 4 to 20 characters; the first failure shows a toast and
 * keeps the dialog open. Otherwise the hex string from CryptoServiceManager.toHexString goes to
 * StepOneFragmentListener and the dialog is dismissed. Cancel and the back key both report
 * cancellation, so the listener must be set before the dialog is shown.
 */
package com.galdador.muse.ui;

import android.app.Activity;
import android.app.Dialog;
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

public class PrivateStepOneFragment extends DialogFragment {

    EditText mPasswordEditText;
    EditText mPasswordEditText2;
    Button mNextButton;
    Button mCancelButton;

    StepOneFragmentListener mListener;

    private Activity mActivity;

    public interface StepOneFragmentListener {
        
        void onStepOneFragmentPasswordGotten(String password);

        void onStepOneFragmentCanceled();
    }

    public PrivateStepOneFragment(Activity activity) {
        mActivity = activity;

        this.setRetainInstance(true);
    }

    public void setStepOneFragmentListener(StepOneFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        return new Dialog(getActivity(), R.style.PrivateCustomDialogTheme);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.set_private_password);
        // With outside touches ignored, only the buttons and the back key close the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.private_stepone_fragment_layout, container);

        mPasswordEditText = (EditText) v.findViewById(R.id.editText_private_password);
        mPasswordEditText2 = (EditText) v.findViewById(R.id.editText_private_password_2);

        mNextButton = (Button) v.findViewById(R.id.private_password_ok_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!(mPasswordEditText.getText().toString().equals("") || mPasswordEditText2.getText().toString()
                        .equals(""))) {

                    if (mPasswordEditText.getText().toString().equals(mPasswordEditText2.getText().toString())) {
                        // Length is counted in characters on the first field after the match
                        // check, so "abc"/"abc" gets the length toast while "abcd"/"abcd" passes.
                        if (mPasswordEditText.getText().length() >= 4
                                && mPasswordEditText.getText().length() <= 20) {

                            // The listener receives CryptoServiceManager.toHexString of the text's
                            // default-charset bytes, not the EditText contents.
                            mListener.onStepOneFragmentPasswordGotten(CryptoServiceManager.toHexString(mPasswordEditText
                                    .getText().toString().getBytes()));
                            dismiss();
                        } else {
                            Toast.makeText(mActivity.getApplicationContext(), R.string.private_password_length_tips,
                                    15).show();
                        }
                    } else {
                        Toast.makeText(mActivity.getApplicationContext(), R.string.private_password_tips,
                                15).show();
                        Log.e("PrivateStepOneFragment", "Two password are not the same");
                    }
                } else {
                    Toast.makeText(mActivity.getApplicationContext(), R.string.private_password_empty,
                            15).show();
                }
            }
        });

        mCancelButton = (Button) v.findViewById(R.id.cancel_button);

        // the callback of button
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback is sent here because dismiss() does not go through onCancel.
                mListener.onStepOneFragmentCanceled();
                dismiss();
            }
        });

        return v;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back-key path. Together with the Cancel button, it makes every exit other than success
        // report cancellation.
        mListener.onStepOneFragmentCanceled();
    }
}
