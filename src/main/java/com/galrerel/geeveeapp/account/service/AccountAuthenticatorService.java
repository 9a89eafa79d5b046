/*
 * Lets the system account manager create and check the app's account on the app's own terms. The
 * service builds one Authenticator in onCreate and gives its binder to every client. The
 * authenticator answers only from AccountHelper's local check: it adds the system account when
 * registration is already done, and otherwise returns the registration screen. Token, credential
 * and property requests are refused.
 */
package com.galrerel.geeveeapp.account.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.Logger;

/**
 * Authenticator of the "com.galrerel" account type, the account the address book sync runs on.
 * The app keeps its own credentials in its database (AccountHelper); the system account only
 * mirrors that a registered account exists, so it hands out no tokens.
 */
public class AccountAuthenticatorService extends Service {

	private static final String LOG_TAG = AccountAuthenticatorService.class.getSimpleName();

	/** The account GalreRelApplication.sincronizeAccount syncs (type as in res/xml/authenticator.xml). */

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// The system calls onCreate before any onBind, so onBind never sees a null authenticator.
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {

		private final Context mContext;

		Authenticator(Context context) {
			super(context);
			mContext = context;
		}

		/**
		 * With a registered account stored, the system account is added at once. Without one,
		 * the registration screens are returned for the caller to start.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			final Bundle result = new Bundle();
			if (AccountHelper.getHelper(mContext).hasAccount()) {
				Account account = new Account(GalreRelApplication.ACCOUNT_NAME, GalreRelApplication.ACCOUNT_TYPE);
				// addAccountExplicitly returns false when the account already exists; that result
				// is ignored, so a repeated add still reports success with the same name and type.
				AccountManager.get(mContext).addAccountExplicitly(account, null, null);
				Logger.i(LOG_TAG, "Account added");
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			} else {
				Intent intent = new Intent(mContext, RegistrationActivity.class);
				// Passing the response on with the intent lets the registration screen answer the
				// caller that asked.
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				result.putParcelable(AccountManager.KEY_INTENT, intent);
			}
			return result;
		}

		/**
		 * The credentials hold while the app still has its registered account.
		 */
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			final Bundle result = new Bundle();
			// Nothing is prompted or checked against a server, and the account argument is not
			// looked at.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, AccountHelper.getHelper(mContext).hasAccount());
			return result;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			final Bundle result = new Bundle();
			// Returned as an error bundle rather than thrown, so the caller gets
			// ERROR_CODE_UNSUPPORTED_OPERATION through the normal result.
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "No auth tokens for " + account.type);
			return result;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			// Unlike getAuthToken, the unsupported operations from here on throw rather than
			// return an error bundle.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The account offers no optional features, so it has them all only when none are asked.
		 */
		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			final Bundle result = new Bundle();
			// Example: features of null or {} gives true; {"x"} gives false.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
			return result;
		}
	}
}
