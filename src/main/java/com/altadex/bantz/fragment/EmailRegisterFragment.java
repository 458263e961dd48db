/*
 * Registration form for email, password, first name, last name and user name that validates
 * locally and forwards valid input to its parent fragment. onAttach casts the parent to
 * EmailRegisterActionListener, and the click handler calls registerEmail on it once every check
 * passes. Registration itself happens in the parent.
 */
package com.altadex.bantz.fragment;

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

public class EmailRegisterFragment extends Fragment {
    EditText edEmail, edPassword, edFirstName, edLastName, edPasswordConfirm, edUserName;
    EmailRegisterActionListener listener;
    View btRegister;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment, not the activity, must implement the interface, or this cast fails.
        listener = (EmailRegisterActionListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_register_email, container,false);
        edEmail = (EditText)result.findViewById(R.id.edEmail);
        edPassword = (EditText)result.findViewById(R.id.edPassword);
        edPasswordConfirm = (EditText)result.findViewById(R.id.edConfirmPassword);
        edFirstName = (EditText)result.findViewById(R.id.edFirstName);
        edLastName = (EditText)result.findViewById(R.id.edLastName);
        edUserName = (EditText)result.findViewById(R.id.edUserName);
        btRegister = result.findViewById(R.id.btRegisterEmail);

        btRegister.setOnClickListener(registerClick);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        edEmail = null;
        edPassword = null;
        edFirstName = null;
        edLastName = null;
        edUserName = null;
        btRegister = null;
    }

    View.OnClickListener registerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean error = false;

            // Clears error marks left by a previous click before validating again.
            edEmail.setError(null);
            edPassword.setError(null);
            edPasswordConfirm.setError(null);
            edFirstName.setError(null);
            edLastName.setError(null);
            edUserName.setError(null);

            String email = edEmail.getText().toString();
            String password = edPassword.getText().toString();
            String passwordConfirm = edPasswordConfirm.getText().toString();
            String firstName = edFirstName.getText().toString();
            String lastName = edLastName.getText().toString();
            String userName = edUserName.getText().toString();
            // One message is shared by every empty-field check.
            String msg = getResources().getString(R.string.login_email_message);

            // Each check runs independently, so every empty field is marked. Each requestFocus
            // moves focus, so the last failing check wins, in order first name, last name, user
            // name, email, password. Example: empty first name and empty email leave focus on the
            // email field.
            if (TextUtils.isEmpty(firstName)){
                error = true;
                edFirstName.requestFocus();
                edFirstName.setError(msg);
            }

            if (TextUtils.isEmpty(lastName)){
                error = true;
                edLastName.requestFocus();
                edLastName.setError(msg);
            }

            if (TextUtils.isEmpty(userName)){
                error = true;
                edUserName.requestFocus();
                edUserName.setError(msg);
            }

            if (TextUtils.isEmpty(email)){ //email
                error = true;
                edEmail.requestFocus();
                edEmail.setError(msg);
            }

            if (TextUtils.isEmpty(password)){
                error = true;
                edPassword.requestFocus();
                edPassword.setError(msg);
            }

            // Runs even when the password is empty. Two empty fields match, so only the empty
            // check marks them. Example: "abc" and "abd" mark both fields with the mismatch
            // message and put focus on the password field. An empty password with a filled confirm
            // field has its empty-field message replaced by the mismatch message.
            if (!password.equals(passwordConfirm)){ //match password and passwordConfirm
                error = true;
                edPassword.setError(getString(R.string.login_email_password_mismatch));
                edPasswordConfirm.setError(getString(R.string.login_email_password_mismatch));
                edPassword.requestFocus();
            }

            if (!error) {
                hideSoftKeyboard();
                // Values go to the parent exactly as typed, with no trimming.
                listener.registerEmail(email, password, firstName, lastName, userName);
            }
        }
    };

    public interface EmailRegisterActionListener{
        void registerEmail(String email, String password, String firstName, String lastName, String userName);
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
