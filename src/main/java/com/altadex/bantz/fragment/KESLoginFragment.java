/*
 * Starts an anonymous login through the KES account manager and shows a wait dialog or an error
 * message. onCreate registers accountListener and calls loginAnonymous, and onDestroy unregisters
 * the listener. updateUI shows the dialog while no exception is stored; once onLoginFail stores
 * one, it dismisses the dialog and shows an error text built from the auto-response DataController
 * returns for the failure's code.
 */
package com.altadex.bantz.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;

@SuppressWarnings("ConstantConditions")
public class KESLoginFragment extends Fragment {
    DataController dataController;

    // Lifecycle methods ////////////////////////////////////////////////////////////////////////////
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize data controller
        dataController = DataController.getInstance(getContext());

        // Account Manager
        KES.shared().getAccountManager().registerListener(accountListener);

        try {
            // An IllegalStateException from this call is caught and not stored, so the screen
            // stays in its waiting state.
            KES.shared().getAccountManager().loginAnonymous();
        } catch (IllegalStateException e) {
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        dataController = null;
        user = null;
        // Unregisters the listener registered in onCreate, so account events stop reaching this
        // fragment.
        KES.shared().getAccountManager().unRegisterListener(accountListener);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Assign UI elements
        tvError = (TextView) view.findViewById(R.id.tvError);

        // Update UI
        updateUI();

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        tvError = null;
        // Dismissing the dialog here keeps it from staying on screen once the view is gone;
        // updateUI creates a new one if the view returns.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    // Private methods
    private void updateUI() {
        // Does nothing before onCreateView assigns tvError or after onDestroyView clears it;
        // onCreateView calls this method so the view catches up with any state stored meanwhile.
        if (tvError != null) {
            // No stored failure: hide the error and show the wait dialog, creating it on first use
            // and reshowing it after that.
            if (exception == null) {
                tvError.setVisibility(View.INVISIBLE);

                if (progressDialog == null)
                    progressDialog = ProgressDialog.show(getContext(), "Please wait", "Logging in");
                else
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                tvError.setVisibility(View.VISIBLE);

                // Only a KESNetworkException carries an error code; any other failure looks up the
                // auto-response for code 0.
                int code = 0;
                if (exception instanceof DataFetcher.KESNetworkException)
                    code = ((DataFetcher.KESNetworkException) exception).error.code;
                tvError.setText(String.format(getResources().getString(R.string.error_login),
                        dataController.getAutoResponse(code).getText()));
            }
        }
    }

    /**
     * Null until onLoginFail stores a failure; nothing here clears it again, so later updates keep
     * showing the error.
     */
    Exception exception = null;
    TextView tvError;
    ProgressDialog progressDialog = null;
    User user = null;
    AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onLoggingIn() {

        }

        @Override
        public void onUserChanged(User u) {
            updateUI();
            if (user != null) {
            }
        }

        @Override
        public void onLoginFail(Exception e) {
            // Stored before updateUI so the error branch is taken.
            exception = e;
            updateUI();
        }

        @Override
        public void onPasswordChange(boolean success, Exception e) {

        }

        @Override
        public void onPasswordReset(boolean success, Exception e) {

        }

        @Override
        public void onInsufficientCredit() {

        }

        @Override
        public void onFormTags(FormTag[] formTags, Exception e, boolean submitted) {

        }
    };
}
