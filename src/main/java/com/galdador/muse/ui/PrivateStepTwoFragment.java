/*
 * Lets the user pick a Google account, or a manual option, for restoring a password, then reports
 * the choice to StepTwoFragmentListener. onCreateView reads the device's com.google accounts
 * through AccountManager. If any exist, it builds listViewItems from those names plus the
 * manual-restore string at the end, and shows them in a single-choice radio list driven by
 * RadioAdapter. The click handler, the adapter and the OK handler share selectedID and
 * itemStatusMap, which start on the first account. With no accounts the list stays hidden and OK
 * sends the manual-restore string.
 */
package com.galdador.muse.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdador.muse.R;

import java.util.HashMap;

public class PrivateStepTwoFragment extends DialogFragment {

    Button mOkayButton;
    Button mCancelButton;
    ListView mListView;

    StepTwoFragmentListener mListener;

    /**
     * Holds only the selected position, mapped to true. The adapter treats any key that is present
     * as checked, so clearing the map before each put keeps exactly one radio on.
     */
    HashMap<Integer, Boolean> itemStatusMap = new HashMap<Integer, Boolean>();
    String[] googleAccounts;
    String[] listViewItems;

    /**
     * Index into listViewItems that OK sends. It starts at 0, so the first account is preselected,
     * matching the initial map entry.
     */
    int selectedID = 0;

    private Activity mActivity;

    public interface StepTwoFragmentListener {

        void onStepTwoFragmentOk(String selectedGoogleAccount);

        void onStepTwoFragmentCanceled();
    }

    public PrivateStepTwoFragment(Activity activity) {
        mActivity = activity;

        this.setRetainInstance(true);
    }

    public void setStepTwoFragmentListener(StepTwoFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.restart_muse);
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.private_steptwo_fragment_layout, container);

        mListView = (ListView) v.findViewById(R.id.listView_google_account);
        // Hidden by default and shown only when at least one account is found.
        mListView.setVisibility(View.GONE);

        googleAccounts = getGmails(mActivity);

        // getGmails returns null for zero accounts rather than an empty array, so this null test
        // is the no-account case.
        if (googleAccounts != null) {

            ImageView iv = (ImageView) v.findViewById(R.id.imageView_message);
            iv.setVisibility(View.GONE);

            // if there is at least one google account, append the manual
            // restore option after the accounts
            listViewItems = new String[googleAccounts.length + 1];
            for (int i = 0; i < googleAccounts.length; i++) {
                listViewItems[i] = googleAccounts[i];
            }
            // The manual option takes the last index. With two accounts the array has three items:
            // indices 0 and 1 hold the names and 2 holds this string.
            listViewItems[googleAccounts.length] = (mActivity.getResources()
                    .getString(R.string.restore_password_using_hand));

            itemStatusMap.put(0, true);

            mListView.setVisibility(View.VISIBLE);
            final RadioAdapter adapter = new RadioAdapter(mActivity);

            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // No header views are added, so position indexes listViewItems directly.
                    selectedID = position;

                    itemStatusMap.clear();
                    itemStatusMap.put(position, true);
                    // Redraws the visible rows so getView re-reads itemStatusMap and moves the
                    // check mark.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        mOkayButton = (Button) v.findViewById(R.id.private_password_ok_button);

        mOkayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // listViewItems is non-null only when accounts were found, and selectedID then
                // lies within its bounds.
                if (listViewItems != null) {
                    mListener.onStepTwoFragmentOk(listViewItems[selectedID]);
                } else { // no google account
                    mListener.onStepTwoFragmentOk(mActivity.getResources()
                            .getString(R.string.restore_password_using_hand));
                }

                dismiss();
            }
        });

        mCancelButton = (Button) v.findViewById(R.id.cancel_button);

        // the callback of button
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onStepTwoFragmentCanceled();
                dismiss();
            }
        });

        return v;
    }

    private class RadioHolder {

        private TextView item;
        private RadioButton radio;

        public RadioHolder(View view) {
            radio = (RadioButton) view.findViewById(R.id.radioButton_google_account);
            item = (TextView) view.findViewById(R.id.textView_google_account);
        }
    }

    private class RadioAdapter extends BaseAdapter {

        private Context context;

        public RadioAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return listViewItems.length;
        }

        @Override
        public Object getItem(int position) {
            return listViewItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RadioHolder holder = null;

            if (convertView == null) {
                // Each row is inflated once and reused; the holder stored as its tag saves
                // repeated findViewById calls.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.google_account_item_layout, null);
                holder = new RadioHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RadioHolder) convertView.getTag();
            }

            // The checked state is set on every bind, so a recycled row never keeps the radio
            // state of the position it showed before.
            holder.radio.setChecked(itemStatusMap.get(position) != null);
            holder.item.setText(listViewItems[position]);

            return convertView;
        }

    }

    /* Get the Google account names on the device. */
    private static String[] getGmails(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        Account[] accounts = getAccounts(accountManager);

        String[] gmails = null;

        if (accounts == null) {
            gmails = null;
        } else {
            gmails = new String[accounts.length];

            for (int i = 0; i < accounts.length; ++i) {
                // A null Account leaves its slot null, so the array has one entry per account,
                // some possibly null.
                if (accounts[i] != null) {
                    gmails[i] = accounts[i].name;
                }
            }
        }

        return gmails;
    }

    private static Account[] getAccounts(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");

        // Maps an empty result to null, which getGmails passes through and onCreateView treats as
        // having no Google account.
        if (accounts.length <= 0) {
            accounts = null;
        }

        return accounts;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back-key cancellation. Outside touches are disabled, so this and the Cancel button are
        // the only exits other than OK.
        mListener.onStepTwoFragmentCanceled();
    }
}
