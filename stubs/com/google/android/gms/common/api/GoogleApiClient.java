/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt): connects when the device has
 * a com.google account, else fails with SIGN_IN_REQUIRED, resolved by the add-account screen.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		/**
		 * In this stub the api and scope strings are ignored; the real Builder takes Api and Scope
		 * objects.
		 */
		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	final Context mContext;
	ConnectionCallbacks mCallbacks;
	OnConnectionFailedListener mFailedListener;
	boolean mConnected;
	/** Best score per leaderboard id, kept by Games.Leaderboards. */
	public final Map<String, Long> mScores = new HashMap<String, Long>();

	GoogleApiClient(Context context) {
		mContext = context;
	}

	public void connect() {
		Handler main = new Handler(Looper.getMainLooper());
		if (AccountManager.get(mContext.getApplicationContext()).getAccountsByType("com.google").length > 0) {
			// Here isConnected turns true before onConnected runs; the real client reports
			// connected only once connecting completes.
			mConnected = true;
			main.post(() -> mCallbacks.onConnected(null));
		} else {
			PendingIntent signIn = PendingIntent.getActivity(mContext, 0,
					new Intent(Settings.ACTION_ADD_ACCOUNT), PendingIntent.FLAG_IMMUTABLE);
			main.post(() -> mFailedListener.onConnectionFailed(
					new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn)));
		}
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
