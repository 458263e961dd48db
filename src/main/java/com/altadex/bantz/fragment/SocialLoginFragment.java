/*
 * Shows the login choices inside a parent fragment and forwards each button press to that parent
 * through SocialLoginActionListener. It also plays a transition on the Facebook and Twitter button
 * backgrounds and returns how long the caller should wait for it to finish.
 */
package com.altadex.bantz.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altadex.bantz.R;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

public class SocialLoginFragment extends Fragment {
	SocialLoginActionListener listener;

	private View btFacebook, btTwitter, btSkip, btLoginEmail, btRegisterEmail;
	private SignInButton btSignIn;
	/**
	 * Transition length in milliseconds, taken from an optional integer resource. It stays 0 when
	 * the resource is absent.
	 */
	private int button_transient_time = 0;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The fragment must be nested in a parent fragment that implements
		// SocialLoginActionListener, otherwise this cast throws.
		listener = (SocialLoginActionListener) getParentFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The resource is looked up by name, so builds without it still work. getIdentifier
		// returns 0 when the name is not found.
		int resId = getResources().getIdentifier("login_button_transient", "integer", getActivity().getPackageName());
		if( resId != 0 )
		    button_transient_time = getResources().getInteger(resId);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_social_login, container, false);

		// Each button is optional in the layout and is wired only when present.
		btFacebook = result.findViewById(R.id.btFacebook);
		if( btFacebook != null )
			btFacebook.setOnClickListener(onClickListener);

		btTwitter = result.findViewById(R.id.btTwitter);
		if( btTwitter != null )
			btTwitter.setOnClickListener(onClickListener);

		btLoginEmail = result.findViewById(R.id.btLoginEmail);
		if( btLoginEmail != null )
			btLoginEmail.setOnClickListener(onClickListener);

		btRegisterEmail = result.findViewById(R.id.btRegisterEmail);
		if( btRegisterEmail != null )
			btRegisterEmail.setOnClickListener(onClickListener);

		if( btSignIn != null ) {
			btSignIn.setSize(SignInButton.SIZE_STANDARD);
			btSignIn.setScopes(listener.getSignInOptions().getScopeArray());
			btSignIn.setOnClickListener(onClickListener);
		}

		return result;
	}

	private void setGooglePlusButton(SignInButton signInButton, String buttonText) {
		signInButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    for (int i = 0; i < signInButton.getChildCount(); i++) {
	        View v = signInButton.getChildAt(i);
	        if (v instanceof TextView) {
	            TextView tv = (TextView) v;
	            tv.setText(buttonText);
	            tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	            return;
	        }
	    }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		btSignIn = null;
		btFacebook = null;
		btTwitter = null;
		btSkip = null;
	}

	/**
	 * Called by the parent to play the pressed state. The parent can wait for the returned delay
	 * before acting.
	 */
	public int setBtFBPressed(boolean pressed) {
		return setButtonPressed(btFacebook, pressed);
	}
	
	public int setBtTwitterPressed(boolean pressed) {
		return setButtonPressed(btTwitter, pressed);
	}

	/**
	 * Returns the transition length plus 100 ms when the background is a TransitionDrawable, for
	 * example 300 gives 400. It returns 0 when the view is null or has another background.
	 */
	private int setButtonPressed(View v, boolean pressed) {
		int delay = 0;

		if( v != null ) {
			Drawable d = v.getBackground();
			if( d != null && d instanceof TransitionDrawable ) {
				TransitionDrawable td = (TransitionDrawable) d;
	
				if (pressed) {
					td.startTransition(button_transient_time);
				} else {
					td.reverseTransition(button_transient_time);
				}
				delay = button_transient_time + 100;
			}		
		}

		return delay;
	}

	/**
	 * Matches the clicked view by identity and calls the corresponding method on the parent
	 * listener.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( v == btFacebook )
				listener.loginFacebook();
			else if( v == btTwitter )
				listener.loginTwitter();
			else if( v == btSkip )
				listener.skipLogin();
			else if( v == btRegisterEmail )
				listener.registerWithEmail();
			else if( v == btLoginEmail )
				listener.loginWithEmail();
			else if( v == btSignIn )
				listener.loginGoogle();
		}
	};

	/**
	 * Implemented by the parent fragment and reached through onAttach; each method handles one
	 * login choice.
	 */
	public interface SocialLoginActionListener {
		GoogleSignInOptions getSignInOptions();
		void loginGoogle();
		void loginFacebook();
		void loginTwitter();
		void registerWithEmail();
		void loginWithEmail();
		void skipLogin();
	}
}
