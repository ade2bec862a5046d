/*
 * Shows a modal dialog that asks for an existing password and reports the result through
 * PasswordEnteringFragmentListener. The caller passes a title resource and a flag that hides the
 * forgot-password link, then must register a listener before the user can act, because every
 * button and the back-key cancel call it without a check. A non-empty entry goes to the listener
 * as CryptoServiceManager.toHexString of its bytes, and the dialog closes; an empty entry only
 * shows a toast.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.muse.R;
import com.galdador.muse.util.CryptoServiceManager;

public class PasswordEnteringFragment extends DialogFragment {

    EditText mPasswordEditText;
    Button mCancelButton;
    Button mOkayButton;

    PasswordEnteringFragmentListener mListener;

    /**
     * When true, onCreateView sets the forgot-password link to GONE, so it takes no space and gets
     * no clicks, even though a click listener is still attached to it.
     */
    boolean mHideForgotPassword = false;

    private int mDialogTitle;
    private Activity mActivity;

    public interface PasswordEnteringFragmentListener {

        void onGetEnteredPassword(String userPassword);

        void onPasswordEnteringFragmentCanceled();

        void onForgetPasswordPressed();
    }

    /**
     * setRetainInstance(true) keeps this instance, and with it the activity, title and flag stored
     * here, across configuration changes.
     */
    public PasswordEnteringFragment(Activity activity, int title, boolean hideForgotPassword) {
        mActivity = activity;
        mDialogTitle = title;
        mHideForgotPassword = hideForgotPassword;

        this.setRetainInstance(true);
    }

    public void setPasswordEnteringFragmentListener(PasswordEnteringFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(mDialogTitle);
        // Touches outside are ignored, so the only exits are the two buttons and the back key,
        // which arrives through onCancel.
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.private_password_input_fragment_layout, container);

        if (mHideForgotPassword == true) {
            TextView tv = (TextView) v.findViewById(R.id.textView_forgot_password);
            tv.setVisibility(View.GONE);
        }

        TextView tv = (TextView) v.findViewById(R.id.textView_forgot_password);

        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onForgetPasswordPressed();
            }

        });

        mCancelButton = (Button) v.findViewById(R.id.cancel_button);

        // the callback of button
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss() does not trigger onCancel, so the cancel callback is sent here and
                // reaches the listener once.
                mListener.onPasswordEnteringFragmentCanceled();
                dismiss();
            }
        });

        mPasswordEditText = (EditText) v.findViewById(R.id.editText_private_password);

        mOkayButton = (Button) v.findViewById(R.id.private_password_ok_button);

        mOkayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only an empty field is rejected; any other text, whitespace included, is
                // accepted with no length check and encoded from its default-charset bytes.
                if (!mPasswordEditText.getText().toString().equals("")) {
                    mListener.onGetEnteredPassword(CryptoServiceManager.toHexString(mPasswordEditText.getText()
                            .toString().getBytes()));
                    dismiss();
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
        mListener.onPasswordEnteringFragmentCanceled();
    }
}
