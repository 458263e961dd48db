/*
 * Sends requests to change or reset an e-mail account's password as intents for NetworkService,
 * performs the matching network call, and passes the result to the session's account manager. The
 * two static helpers put the action type's ordinal and the account details into intent extras.
 * onExecute reads the ordinal back to choose the call and records the action in the result
 * wrapper. run posts that wrapper through postPasswordResult.
 */
package com.fenvevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevel.net.DataFetcher;

import java.io.IOException;

/**
 * A {@link NetworkExecutable} that changes or resets the password
 * of an e-mail account.
 * 
 */
class TaskEmailPassword extends NetworkExecutable<AccountManager.UserWrapper> {
	
	public static final String ACTION = TaskEmailPassword.class.getName();
	
	private static final String TAG_ACTIONTYPE = "action_type";
	
	protected static final String TAG_EMAIL = "email";
	protected static final String TAG_PASSWORD = "password";
	protected static final String TAG_NEWPASSWORD = "newpassword";
	protected static final String TAG_API_ID = "api_id";
	
	
	@Override
	protected AccountManager.UserWrapper getResultWrapper() {
		return new AccountManager.UserWrapper();
	}
	
	public static void changeEmailPassword(Context context, String api_id, String email, String oldpassword, String newpassword){
		Intent intent = new Intent(ACTION);
		
		// The action type is stored as its ordinal, and onExecute maps it back through values(),
		// so reordering the ActionType constants while a request is queued would pick a different
		// action.
		intent.putExtra( TAG_ACTIONTYPE, ResultWrapper.ActionType.ChangePassword.ordinal() );
		intent.putExtra( TAG_API_ID, api_id );
		intent.putExtra( TAG_EMAIL, email );
		intent.putExtra( TAG_PASSWORD, oldpassword );
		intent.putExtra( TAG_NEWPASSWORD, newpassword );
		
		NetworkService.execute(context, intent);
	}
	
	public static void resetEmailPassword(Context context, String api_id, String email){
		Intent intent = new Intent(ACTION);
		
		// No password extras are set here, so only the api id and email reach the reset call.
		intent.putExtra( TAG_ACTIONTYPE, ResultWrapper.ActionType.ResetPassword.ordinal() );
		intent.putExtra( TAG_API_ID, api_id );
		intent.putExtra( TAG_EMAIL, email );
		
		NetworkService.execute(context, intent);
	}
	
	@Override
	protected void onExecute(Context context, Intent intent,
			AccountManager.UserWrapper resultWrapper) throws DataFetcher.KESNetworkException, IOException,
			InterruptedException {
		
		Bundle extras = intent.getExtras();
		// If the intent has no action type extra, getInt returns 0 and the first ActionType
		// constant is chosen.
		resultWrapper.actionType = ResultWrapper.ActionType.values()[ extras.getInt( TAG_ACTIONTYPE ) ];
		// Any other action type makes no network call but still leaves actionType set in the
		// wrapper.
		if (resultWrapper.actionType == ResultWrapper.ActionType.ChangePassword){
			NetworkAPI.changeEmailPassword(extras.getString( TAG_API_ID ), extras.getString( TAG_EMAIL ), extras.getString( TAG_PASSWORD ), extras.getString( TAG_NEWPASSWORD ));
		} else if (resultWrapper.actionType == ResultWrapper.ActionType.ResetPassword){
			NetworkAPI.resetEmailPassword(extras.getString( TAG_API_ID ), extras.getString( TAG_EMAIL ));
		}
	}
	@Override
	protected void run(Context context, KES session,
			AccountManager.UserWrapper resultWrapper) {
		// The wrapper posted here carries the actionType set in onExecute.
		session.getAccountManager().postPasswordResult(resultWrapper);
	}
}
