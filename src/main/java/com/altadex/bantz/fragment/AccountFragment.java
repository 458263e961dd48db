/*
 * Sign-in screen. It shows the social login child, pushes email login or register children over
 * it, runs Facebook, Twitter, email and anonymous logins through the KES account manager, and
 * replaces chatFragmentHolder with ChatFragment once a registered user arrives. loginStatus
 * records which login is running, and isLoggingIn blocks a second start while it is set or while
 * the chat is opening. Account listener callbacks drive the progress dialog, the error alert and
 * navigation. onCreate builds the dialogs and login helpers and registers the listener; onDestroy
 * unregisters it and drops pending handler posts.
 */
package com.altadex.bantz.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altadex.bantz.AppCfg;
import com.altadex.bantz.R;
import com.altadex.bantz.util.FacebookUtil;
import com.altadex.bantz.util.TwitterUtil;
import com.altadex.bantz.widget.AppCfgBase;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;

import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Fragment implements
        SocialLoginFragment.SocialLoginActionListener,
        EmailLoginFragment.EmailLoginActionListener,
        EmailRegisterFragment.EmailRegisterActionListener {
    private static final String TAG = "AccountFragment";
    private static Boolean mHasGoogleAccount = null;
    private final String registerEmailTAG = "registerEmail";
    private final String loginEmailTAG = "loginEmail";
    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions mGSO;
    /**
     * Request code whose results onActivityResult ignores.
     */
    private static final int RC_SIGN_IN = 9001;
    private SocialLoginFragment socialLoginFragment;
    private EmailLoginFragment emailLoginFragment;
    private EmailRegisterFragment emailRegisterFragment;
    private FacebookUtil facebookLogin;
    private TwitterUtil.LoginManager twitterLogin;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private Handler mHandler;
    /**
     * Set when a login starts. It goes back to None on a user change, on a failure or on a Twitter
     * or Facebook cancel, and hideProgress reads it to release the matching button.
     */
    private LoginStatus loginStatus = LoginStatus.None;

    private enum LoginStatus {
        None,
        Google,
        Email,
        Twitter,
        Facebook,
        Anonymous
    }

    /**
     * Keeps ChatFragment from being committed twice; onStart clears it.
     */
    private boolean openingChatFragment = false;

    /**
     * Signs out of both the account manager and the Twitter session; the context is used only for
     * Twitter.
     */
    static public void logout(Context context) {
        KES.shared().getAccountManager().logout();
        TwitterUtil.getInstance(context).logout();
    }

    static public void open(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        socialLoginFragment = new SocialLoginFragment();
        emailLoginFragment = new EmailLoginFragment();
        emailRegisterFragment = new EmailRegisterFragment();
        // The social screen shows at once. showSocialLogin replaces it again after a delay, with
        // animation.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentHolder, socialLoginFragment)
                .commit();
        mHandler = new Handler();
        // twitterCallback is a field initializer, so it is already set here because initializers
        // run in the constructor before onCreate.
        twitterLogin = TwitterUtil.getInstance(getActivity()).getLoginManager(twitterCallback);
        AppCfgBase.SocialConfig cfg = AppCfg.getSocialConfig();
        // The Facebook helper gets the fragment currently in chatFragmentHolder, and the
        // configured Facebook user or null when there is no social config.
        facebookLogin = new FacebookUtil(getFragmentManager().findFragmentById(R.id.chatFragmentHolder),
                cfg != null ? cfg.FacebookUser : null);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Welcome");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        // Paired with unRegisterListener in onDestroy.
        KES.shared().getAccountManager().registerListener(accountListener);
    }

    GoogleApiClient.OnConnectionFailedListener listener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.d(TAG, "onConnectionFailed:" + connectionResult);
        }
    };

    FacebookUtil.LoginCallback fbCallback = new FacebookUtil.LoginCallback() {
        @Override
        public void onFail(FacebookUtil.Fail fail, String exceptionMessage) {
            Log.d(TAG, "Facebook fail");
            hideProgress();
            if (loginStatus == LoginStatus.Facebook) {
                loginStatus = LoginStatus.None;
            }
        }

        @Override
        public void onUserInfo(FacebookUtil.UserInfo userInfo) {
            Log.d(TAG, "FBonUserInfo");
            // Only passes token and uid on; the outcome arrives through accountListener.
            KES.shared().getAccountManager().loginFacebook(userInfo.token, userInfo.uid);
        }
    };

    TwitterUtil.TwitterLoginCallback twitterCallback = new TwitterUtil.TwitterLoginCallback() {
        @Override
        public void onSuccess(String token, String secret, long uid) {
            KES.shared().getAccountManager().loginTwitter(token, secret, Long.toString(uid));
            Log.d(TAG, "Twitter success");
        }

        @Override
        public void onFailed(String description) {
            hideProgress();
            if (loginStatus == LoginStatus.Twitter) {
                loginStatus = LoginStatus.None;
            }

            // alertDialog is created in onCreateView, so this callback relies on the view having
            // been created.
            alertDialog.setMessage(description);
            alertDialog.show();
        }

        @Override
        public void onCanceled() {
            hideProgress();
            if (loginStatus == LoginStatus.Twitter) {
                loginStatus = LoginStatus.None;
            }
        }
    };

    /**
     * The context is not used; the account manager's user must not be null.
     */
    public static boolean isRegistered(Context context) {
        User user = KES.shared().getAccountManager().getUser();
        return user.isRegistered();
    }

    public static boolean hasGoogleAccount(Context context) {
        return false;
    }

    /**
     * Returns true when the chat is already opening or the user is registered, in which case it
     * opens the chat; otherwise returns false.
     */
    private boolean checkRegistered() {
        if (openingChatFragment) {
            Log.d(TAG, "already opening chat");
            return true;
        }
        if (isRegistered(getContext())) {
            openChatFragment();
            return true;
        }else{
            Log.d(TAG, "user is not registered");
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_account, container, false);
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setPositiveButton(R.string.ok, null)
                .create();
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        isForeground = true;
        // Clearing the flag lets a return to this screen check again, and an already-registered
        // user goes straight to the chat.
        openingChatFragment = false;
        Log.d(TAG, "OnStart checkRegistered()");
        if (checkRegistered()) {
        }
    }

    /**
     * True only between onStart and onStop; onUserChanged opens the chat only then.
     */
    private boolean isForeground = false;

    @Override
    public void onResume() {
        super.onResume();
        // After 2000 ms the social screen is replaced again with a slide animation; onPause
        // removes the post, so a pause within two seconds cancels it.
        mHandler.postDelayed(showSocialLogin, 2000);
    }

    Runnable showSocialLogin = new Runnable() {
        @Override
        public void run() {
            Log.d("AccountFrag", "Start Social");
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, android.R.anim.slide_out_right)
                    .replace(R.id.fragmentHolder, socialLoginFragment)
                    .commit();
        }
    };

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        isForeground = false;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(showSocialLogin);
    }

    private void openChatFragment() {
        if (!openingChatFragment) {
            openingChatFragment = true;
            // Uses the parent fragment manager, not the child one, and tags the new fragment
            // "ChatFragment".
            getFragmentManager().beginTransaction()
                    .replace(R.id.chatFragmentHolder, new ChatFragment(), "ChatFragment")
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is offered to Twitter first and then to Facebook; each returns true when it
        // handled the result, and anything else goes to super.
        if (requestCode == RC_SIGN_IN) {
            // Google sign-in results are ignored
        } else {
            if (twitterLogin.onActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActResultTwitter");
            }else if (facebookLogin.onActivityResult(getActivity(), requestCode, resultCode, data)) {
                Log.d(TAG, "onActResultFB");
            } else
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the status first keeps later callbacks from acting as if a login were still
        // running.
        loginStatus = LoginStatus.None;

        facebookLogin.release();
        // The delayed Facebook and Twitter logins must not run on a detached fragment.
        mHandler.removeCallbacksAndMessages(null);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        KES.shared().getAccountManager().unRegisterListener(accountListener);
        super.onDestroy();
    }

    AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onUserChanged(User user) {
            Log.d(TAG,"onUserChanged");
            if (user != null) {
                Log.d(TAG, user.first_name);
                Log.d(TAG, user.toString());
            }
            // The status is reset for any user, null included; the chat opens only for a
            // registered user while the fragment is in the foreground.
            loginStatus = LoginStatus.None;
            if(user != null && user.isRegistered() && isForeground){
                hideProgress();
                openChatFragment();
            }
        }

        @Override
        public void onInsufficientCredit() {
        }

        @Override
        public void onLoggingIn() {
            // Email and Facebook have set their own message already.
            if (loginStatus == LoginStatus.Twitter)
                progressDialog.setMessage(getString(R.string.twitter_login));
            progressDialog.show();
        }

        @Override
        public void onLoginFail(Exception e) {
            // Hides progress before the status reset so the pressed social button is released.
            // Anonymous matches no case and adds no logintype entry.
            hideProgress();
            Map<String, String> params = new HashMap<>();
            switch (loginStatus) {
                case None:
                    params.put("logintype", "unknown");
                    break;
                case Google:
                    params.put("logintype", "google");
                    break;
                case Email:
                    params.put("logintype", "email");
                    break;
                case Twitter:
                    params.put("logintype", "twitter");
                    break;
                case Facebook:
                    params.put("logintype", "facebook");
                    break;
            }
            loginStatus = LoginStatus.None;
            params.put("exception", e.getClass().getSimpleName());
            // A KES network error puts its getError text in the alert; other exceptions leave the
            // alert's message as it was.
            if (e instanceof DataFetcher.KESNetworkException) {
                String msg = ((DataFetcher.KESNetworkException) e).getError();
                params.put("message", msg);
                if (alertDialog != null) {
                    alertDialog.setMessage(msg);
                }
            } else if (!TextUtils.isEmpty(e.getMessage())) {
                params.put("message", e.getMessage());
            }
            if (alertDialog != null) {
                alertDialog.show();
            }
        }

        @Override
        public void onFormTags(FormTag[] tags, Exception e, boolean put) {
        }

        @Override
        public void onPasswordReset(boolean success, Exception e) {
        }

        @Override
        public void onPasswordChange(boolean success, Exception e) {
        }
    };

    /**
     * Hides progress, then shows the given string resource in the error alert.
     */
    private void showError(int resID) {
        hideProgress();
        alertDialog.setMessage(getString(resID));
        alertDialog.show();
    }

    private void hideProgress() {
        // hide, not dismiss, keeps the same dialog reusable for the next login attempt.
        progressDialog.hide();
        if (loginStatus == LoginStatus.Facebook)
            socialLoginFragment.setBtFBPressed(false);
        if (loginStatus == LoginStatus.Twitter)
            socialLoginFragment.setBtTwitterPressed(false);
    }

    private boolean isLoggingIn() {
        // True while any login status is set or the chat fragment is being opened, so every
        // guarded login start is refused then.
        return loginStatus != LoginStatus.None || openingChatFragment;
    }

    public void loginAnonymous() {
        if(isLoggingIn())
            return;
        loginStatus = LoginStatus.Anonymous;
        KES.shared().getAccountManager().loginAnonymous();
    }

    @Override
    public void loginGoogle() {
        if (isLoggingIn()) {
            return;
        }
        // Only the status is set, so later logins stay blocked until an account callback resets
        // it.
        loginStatus = LoginStatus.Google;
    }

    @Override
    public void loginFacebook() {
        if(isLoggingIn())
            return;
        progressDialog.show();
        loginStatus = LoginStatus.Facebook;
        // The returned int is used as the delay in milliseconds before the Facebook login call
        // runs.
        int delay = socialLoginFragment.setBtFBPressed(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(getString(R.string.fb_login));
                Log.d(TAG, "loginFacebookCall");
                facebookLogin.login(fbCallback);
            }
        }, delay);
    }

    @Override
    public void loginTwitter() {
        if(isLoggingIn())
            return;
        progressDialog.show();
        loginStatus = LoginStatus.Twitter;
        int delay = socialLoginFragment.setBtTwitterPressed(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(getString(R.string.twitter_login));
                // The Twitter login starts only when the fragment in chatFragmentHolder is an
                // AccountFragment; otherwise nothing starts and the progress dialog stays up.
                Fragment f = getFragmentManager().findFragmentById(R.id.chatFragmentHolder);
                if (f instanceof AccountFragment) {
                    twitterLogin.login(f);
                }
            }
        }, delay);
    }

    @Override
    public void skipLogin() {
    }

    @Override
    public void loginWithEmail() {
        // Added only when no fragment with this tag exists, so repeated taps do not stack copies,
        // and the back stack entry lets Back return to the social screen.
        Fragment emailFragment = getChildFragmentManager().findFragmentByTag(loginEmailTAG);
        if (emailFragment == null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                            R.anim.slide_in_right, R.anim.slide_out_right)
                    .add(R.id.fragmentHolder, emailLoginFragment, loginEmailTAG)
                    .addToBackStack("login")
                    .commit();
        }
    }

    @Override
    public void registerWithEmail() {
        Fragment emailFragment = getChildFragmentManager().findFragmentByTag(registerEmailTAG);
        if (emailFragment == null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                            R.anim.slide_in_right, R.anim.slide_out_right)
                    .add(R.id.fragmentHolder, emailRegisterFragment, registerEmailTAG)
                    .addToBackStack("register")
                    .commit();
        }
    }

    @Override
    public GoogleSignInOptions getSignInOptions() {
        return mGSO;
    }

    @Override
    public void loginEmail(String email, String password) {
        if (isLoggingIn()) {
            return;
        }
        loginStatus = LoginStatus.Email;
        progressDialog.setMessage(getString(R.string.connecting_email));
        progressDialog.show();
        KES.shared().getAccountManager().loginEmail(email, password);
    }

    @Override
    public void registerEmail(String email, String password, String firstName, String lastName, String userName) {
        progressDialog.setMessage(getString(R.string.signingup));
        progressDialog.show();
        KES.shared().getAccountManager().registerEmail(email, password, firstName, lastName, userName);
    }
}
