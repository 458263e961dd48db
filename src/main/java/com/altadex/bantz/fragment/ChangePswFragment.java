/*
 * Collects the current password and a new password typed twice, checks them locally, and asks the
 * shared account manager to change the password for the current user's email. A valid click sets
 * the working flag and shows a blocking progress dialog through updateUI. The account listener is
 * registered from onCreate to onDestroy. It later clears that flag and either hands control to
 * MainActivity on success or shows an error toast. The two flags outlive the view, so updateUI
 * only touches the UI while the view fields are set.
 */
package com.altadex.bantz.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.altadex.bantz.MainActivity;
import com.altadex.bantz.R;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.User;

public class ChangePswFragment extends Fragment {
    EditText edOldPassword, edPassword, edPassword2;

    View btChange;
    AlertDialog.Builder alert;
    MainActivity mainActivity;
    ProgressDialog progressDialog;
    /**
     * working stays true from a sent request until onPasswordChange arrives; passwordError is
     * consumed once by updateUI, which resets it after showing the toast.
     */
    boolean working = false, passwordError = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other Activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tied to the fragment's lifetime rather than the view's, so a result that arrives while
        // the view is gone still clears working, and updateUI then skips the UI work.
        KES.shared().getAccountManager().registerListener(accountListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KES.shared().getAccountManager().unRegisterListener(accountListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_password, container,false);
        edOldPassword = (EditText)result.findViewById(R.id.edOldPassword);
        edPassword = (EditText)result.findViewById(R.id.edNewPassword);
        edPassword2 = (EditText)result.findViewById(R.id.edConfirmPassword);
        btChange = result.findViewById(R.id.btChangePassword);
        btChange.setOnClickListener(changeClick);
        return result;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        alert = null;
        // Nulling edOldPassword is what tells updateUI that no view exists.
        edOldPassword = null;
        edPassword = null;
        edPassword2 = null;
        btChange = null;
        // The dialog belongs to the old view's context, so it is dismissed and dropped; the next
        // submit creates a new one.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void updateUI(){
        // edOldPassword serves as the view-exists check: it is null before onCreateView and after
        // onDestroyView.
        if (edOldPassword != null) {
            if (working) {
                // The dialog is created once and reused; a finished request only hides it, so the
                // next submit shows the same instance again.
                if (progressDialog == null)
                    progressDialog = ProgressDialog.show(getContext(), "Please wait", "Changing password", true);
                progressDialog.show();
            } else if (progressDialog != null)
                progressDialog.hide();
            // The toast appears once per failed result because the flag is cleared right after it
            // is shown.
            if (passwordError) {
                Toast.makeText(getActivity(), "Error changing password", Toast.LENGTH_SHORT).show();
                passwordError = false;
            }
        }
    }

    View.OnClickListener changeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears error marks left by a previous click before validating again.
            edOldPassword.setError(null);
            edPassword.setError(null);
            edPassword2.setError(null);

            String oldPassword = edOldPassword.getText().toString();
            String password = edPassword.getText().toString();
            String password2 = edPassword2.getText().toString();

            boolean error = false;

            // The checks form an else-if chain, so only the first problem is marked: empty old
            // password, then empty new password, then mismatch. Example: old empty with new "a"
            // and confirm "b" marks only the old field.
            if (TextUtils.isEmpty(oldPassword)) {
                edOldPassword.setError(getString(R.string.login_email_message));
                edOldPassword.requestFocus();
                error = true;
            }else if (TextUtils.isEmpty(password)) {
                edPassword.setError(getString(R.string.login_email_message));
                edPassword.requestFocus();
                error = true;
            }else if (!password.equals(password2)) { //match password and password2
                edPassword2.setError(getString(R.string.login_email_password_mismatch));
                edPassword2.requestFocus();
                error = true;
            }

            if (!error){
                hideSoftKeyboard();

                // The flags are set before updateUI so the progress dialog is up before the
                // request is sent; the result comes back through accountListener.onPasswordChange.
                working = true;
                passwordError = false;
                updateUI();

                // Both passwords are passed exactly as typed, with no trimming; the email comes
                // from the account manager's current user.
                KES.shared().getAccountManager().changePassword(KES.shared().getAccountManager().getUser().email, oldPassword, password);
            }
        }
    };

    AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onLoggingIn() { }

        @Override
        public void onLoginFail(Exception exception) { }

        @Override
        public void onPasswordChange(boolean success, Exception exception) {
            // On success control passes to MainActivity.onPasswordChange without calling updateUI;
            // on failure updateUI hides the progress dialog and shows the error toast.
            working = false;
            passwordError = !success;
            if (success)
                mainActivity.onPasswordChange();
            else
                updateUI();
        }

        @Override
        public void onPasswordReset(boolean success, Exception exception) { }

        @Override
        public void onUserChanged(User user) { }

        @Override
        public void onInsufficientCredit() {

        }

        @Override
        public void onFormTags(FormTag[] tags, Exception e, boolean put) {
        }
    };

    public interface EmailLoginActionListener{
        void loginEmail(String email, String password);
    }

    private void hideSoftKeyboard() {
        // The window token comes from the focused view, so nothing is hidden when no view in the
        // activity has focus.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
