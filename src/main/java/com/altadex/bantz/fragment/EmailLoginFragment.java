/*
 * Email and password login form that validates locally and hands valid input to its parent
 * fragment. onAttach casts the parent to EmailLoginActionListener, and the click handler calls
 * loginEmail on it. The actual sign-in happens in the parent, not here.
 */
package com.altadex.bantz.fragment;

import android.app.AlertDialog;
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

import com.altadex.bantz.R;

public class EmailLoginFragment extends Fragment {
    EditText edEmail, edPassword;
    EmailLoginActionListener listener;
    View btLogin;

    AlertDialog.Builder alert;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the parent fragment, not the activity, so this fragment must be added as a child of
        // a fragment that implements the interface; otherwise the cast fails.
        listener = (EmailLoginActionListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_login_email, container,false);
        edEmail = (EditText)result.findViewById(R.id.edEmail);
        edPassword = (EditText)result.findViewById(R.id.edPassword);
        btLogin = result.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(loginClick);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        alert = null;
        edEmail = null;
        edPassword = null;
        btLogin = null;
    }

    View.OnClickListener loginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears error marks left by a previous click before validating again.
            edEmail.setError(null);
            edPassword.setError(null);
            String email = edEmail.getText().toString();
            String password = edPassword.getText().toString();
            boolean error = false;
            // Both checks run independently, so both empty fields get marked; the password field
            // asks for focus last, so focus ends there when both are empty.
            if (TextUtils.isEmpty(email)){ //email
                error = true;
                edEmail.setError(getString(R.string.login_email_message));
                edEmail.requestFocus();
            }
            if (TextUtils.isEmpty(password)){
                error = true;
                edPassword.setError(getString(R.string.login_email_message));
                edPassword.requestFocus();
            }

            if (!error) {
                hideSoftKeyboard();
                // The email and password are passed exactly as typed, with no trimming.
                listener.loginEmail(email, password);
            }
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
