/*
 * Wraps Facebook SDK sessions so that one task runs at a time: a login that fetches the current
 * user's profile, or a paged read of a user's feed. openSession stores the task in mTask and
 * either reuses an open active session or builds one on the shared-preferences token cache. It
 * opens that session from a cached token or through a read-permission login. The task is the
 * session's status callback and sends its Graph request once the state is OPENED. Callers hear
 * results only while mTask is still set, so after closeSession or release late responses are
 * dropped.
 */
package com.altadex.bantz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.altadex.bantz.R;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookUtil {
	/**
	 * SessionOpen is reported when the me request cannot be started on an opened session; Login is
	 * reported when the session closes or errors, or no profile is delivered.
	 */
	public enum Fail {SessionOpen, Login}
	public static class UserInfo {
		public String uid;
		public String firstName;
		public String lastName;
		public String gender;
		public String token;
	}
	
	public interface LoginCallback {
		void onUserInfo(UserInfo ui);
		void onFail(Fail msg, String explanation);
	}
	
	public interface FeedCallback {
		void onFeed(boolean isSuccess, JSONObject data);
	}
	
	/**
	 * Each task is registered as the session's status callback, so it can send its own request as
	 * soon as the session reaches OPENED.
	 */
	abstract class FBTask implements Session.StatusCallback {
		protected abstract void doRequest(Session session);
	}
	
	class LoginTask extends FBTask implements Request.GraphUserCallback {
		private LoginCallback callback;
		/**
		 * Set once a profile has been handed to the caller, so the session closing afterwards is
		 * not reported as a failure.
		 */
		private boolean userInfoCalled;
		
		/**
		 * Only FacebookException messages reach the caller; null or any other exception gives an
		 * empty explanation.
		 */
		private String getErrorMessage(Exception exception) {
			if (exception == null) {
				return "";
			} else if (exception instanceof FacebookException) {
				return exception.getMessage();
			} else {
				return "";
			}
		}
		
		public LoginTask(LoginCallback callback) {
			super();
			if (callback == null) {
				throw new IllegalStateException("callback can't be null");
			}
			this.callback = callback;
		}
		
		@Override
		public void doRequest(Session session) {
			userInfoCalled = false;
			try {
				Request request = Request.newMeRequest(session, this);
				request.executeAsync();
			} catch (FacebookException | NullPointerException e) {
				// A null mTask means the helper was released or closed meanwhile, so nothing is
				// reported.
				if (mTask != null) {
					callback.onFail(Fail.SessionOpen, getErrorMessage(e));
					closeSession();
				}
			}
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// OPENED happens both after a cached-token open and after the login UI completes;
			// either way the profile request follows.
			if (state == SessionState.OPENED) {
				doRequest(session);
			} else if (exception != null || state.isClosed()) {
				if (!userInfoCalled && mTask != null) {
					callback.onFail(Fail.Login, getErrorMessage(exception));
				}
				closeSession();
			}
		}

		@Override
		public void onCompleted(GraphUser user, Response response) {
			Session session = response.getRequest().getSession();
			String token = session.getAccessToken();
			// An empty session token counts as failure even if a user object came back.
			if (token != null && token.length() > 0) {
				if (user != null) {
					UserInfo result = new UserInfo();
					result.uid = user.getId();
					result.firstName = user.getFirstName();
					result.lastName = user.getLastName();
					result.token = token;
					
					// Gender is read from the raw map; when it is absent the NullPointerException
					// leaves gender null.
					try {
						result.gender = user.asMap().get("gender").toString();
					} catch (NullPointerException e) {
						//no matter
					}
					if (mTask != null) {
						callback.onUserInfo(result);
					}
					userInfoCalled = true;
				}
			}
			// closeSession clears mTask before the CLOSED callback, so the failure is reported here.
			if (!userInfoCalled && mTask != null) {
				callback.onFail(Fail.Login, getErrorMessage(response.getError() != null ? response.getError().getException() : null));
			}
			// The session is closed after every login attempt; a later task reopens it from the
			// cached token.
			closeSession();
		}
	}
	
	class GetFeedTask extends FBTask implements Request.Callback {
		private boolean postsLoaded = false;
		private String until = "";
		private Map<String, String> params;
		private FeedCallback callback;
		
		public GetFeedTask(Map<String, String> params, String until, FeedCallback callback) {
			super();
			
			if (callback == null) {
				throw new IllegalStateException("callback can't be null");
			}
			
			this.params = params;
			this.until = until;
			this.callback = callback;
		}
		
		@Override
		public void doRequest(Session session) {
			// The feed path uses the user ID given to the constructor, not the logged-in user.
			Request request = new Request(
		        	session,
		            "/" + mUserID + "/feed",
		            null,
		            HttpMethod.GET,
		            this);
			
			 Bundle bundle = new Bundle();
			 // At most nine posts per page, older than until; caller params are put after these,
			 // so a same-named key such as limit replaces the default.
			 bundle.putString("fields", "id,message,full_picture, created_time,from,link");
			 bundle.putString("limit", "9");
			 bundle.putString("until", until);
			 
			 if (params != null) {
			 	for (Map.Entry<String, String> entry : params.entrySet()) {
			 		bundle.putString(entry.getKey(), entry.getValue());
			 	}
			 }
			 request.setParameters(bundle);
			 request.executeAsync();
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// A feed task started on a closed session reaches here after login or cached-token
			// open completes.
			if (state == SessionState.OPENED) {
				doRequest(session);
			} else if (exception != null || state.isClosed()) {
				// postsLoaded stops a close that follows a delivered feed from being reported as a
				// failure. The failure is reported before closeSession clears mTask.
				if (!postsLoaded) {
					onLoadResult(false, null);
				}
				closeSession();
			}
		}
		
		@Override
		public void onCompleted(Response response) {
			if (response.getError() != null) {
				// A Graph error is reported as failure with null data.
				onLoadResult(false, null);
			} else {
				// Set before the callback so a close triggered from within the callback is not
				// reported as a second, failed result.
				postsLoaded = true;
				onLoadResult(true, response.getGraphObject().getInnerJSONObject());
			}
		}
		
		private void onLoadResult(boolean isSuccess, JSONObject data) {
			if (mTask != null) {
				callback.onFeed(isSuccess, data);
			}
			// Clearing mTask without closing the session leaves it open, so the next getFeed skips
			// straight to doRequest.
			mTask = null;
		}
	}
	
	private Fragment mFragment;
	private List<String> mPermissions;
	private String mUserID;
	private SharedPreferencesTokenCachingStrategy tokenCache;
	/**
	 * Non-null while a task runs; openSession refuses a second task until this is cleared.
	 */
	private FBTask mTask;//Current task
	private boolean released = false; // signal that session was released 
											// and no additional open session is allowed
	public FacebookUtil(Fragment fragment, String userID) {
		mFragment = fragment;
		// Tokens are cached in shared preferences so later sessions can open without the login UI.
		tokenCache = new SharedPreferencesTokenCachingStrategy(mFragment.getActivity(), "com.altadex.emojiapp.fb_feed_cache");
		mUserID = userID;
		
		// These permissions are only requested when no cached token exists.
		mPermissions = new ArrayList<String>();
		mPermissions.add("public_profile");
		mPermissions.add("user_about_me");
		mPermissions.add("user_birthday");
	}
	
	
	public void login(LoginCallback callback) {
		openSession(new LoginTask(callback));
	}
	
	public void getFeed(Map<String, String> params, String until, FeedCallback callback) {
		openSession(new GetFeedTask(params, until, callback));
	}
	
	//Closes the session and clears the cached token information
	public void logout(Context context) {
		try {
			// Uses the active session if any, else one built on the same cache so the stored token
			// is cleared too.
			Session activeSession = Session.getActiveSession();
			if (activeSession == null) {
				// Built on tokenCache, so the token that login saved there is cleared.
				activeSession = new Session.Builder(context).setApplicationId(context.getString(R.string.fb_app_id))
						.setTokenCachingStrategy(tokenCache).build();
			}
			
			activeSession.closeAndClearTokenInformation();
		} catch (FacebookException | NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Runs even if closing failed, so no stale active session remains.
			Session.setActiveSession(null);
		}
	}
	
	private void closeSession() {
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			activeSession.close();
		}
		Session.setActiveSession(null);
		// Clearing the task means callbacks still in flight stay silent.
		mTask = null;
	}
	
	public void release() {
		// Set before closing so any later login or getFeed throws.
		released = true;
		closeSession();
	}
	
	private void openSession(FBTask task) {
		if (released) {
			throw new IllegalStateException("cant' open session after being released");
		}
		
		if (mTask != null) {
			throw new IllegalStateException(mTask.getClass().getSimpleName() + " task is already running");
		}
		
		mTask = task;
		
		Session session = Session.getActiveSession();
    	// An already opened active session runs the task at once, without reopening.
    	if (session != null && session.isOpened()) {    		
    		mTask.doRequest(session);
    	} else {
    		Session.Builder builder = new Session.Builder(mFragment.getActivity());
    		builder.setApplicationId(mFragment.getString(R.string.fb_app_id));
    		session = builder.setTokenCachingStrategy(tokenCache).build();
    		Session.setActiveSession(session);
			// The builder loads any token saved by an earlier login from tokenCache.
			String cachedToken = session.getAccessToken();
			if (!TextUtils.isEmpty(cachedToken)) {
				// Opening with the cached token and its expiration skips the login UI; the
				// permission and source arguments are left null.
				AccessToken accessToken = AccessToken.createFromExistingAccessToken(session.getAccessToken(), 
						session.getExpirationDate(), null, null, null);
				session.open(accessToken, mTask);
			} else {
				// With no cached token the login flow is started from the fragment; its result
				// arrives through onActivityResult.
				session.openForRead(new Session.OpenRequest(mFragment).setPermissions(mPermissions)
	    				.setCallback(mTask));
			}
    	}
	}
	
	/**
	 * Returns true only when an active session handled the result; with no active session it
	 * returns false.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			return activeSession.onActivityResult(activity, requestCode, resultCode, data);
		} else {
			return false;
		}
	}
}
