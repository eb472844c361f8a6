/*
 * Offers buttons to show Play Games leaderboards, share the game, and rate it; the back button is
 * hidden. The show button reads four stored values through verifyData, which checks each one
 * against a stored hash. showRankInternal then submits them to four leaderboards and opens the
 * all-leaderboards screen. onResume builds and connects the API client and onStop disconnects it.
 * If the user is not signed in, the activity connects and sets mDoShowRankAfterConnect so that
 * onConnected repeats the submission. onConnectionFailed tries one resolution through
 * BaseGameUtils, and onActivityResult reconnects when that succeeds.
 */
package com.tortarex.gameutil;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.tortarex.http.SHA1Helper;
import com.wuzhong.helicopter.R;

import org.cocos2dx.cpp.BaseGameUtils;

public class GooglePlayRank extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = "GooglePlayRank";
	
	static final String GP_ID_BEST = "YOUR_LEADERBOARD_ID_BEST";
	static final String GP_ID_CUMULATIVE = "YOUR_LEADERBOARD_ID_CUMULATIVE";
	static final String GP_ID_CRYSTAL_NUM = "YOUR_LEADERBOARD_ID_CRYSTAL_NUM";
	static final String GP_ID_LEVEL = "YOUR_LEADERBOARD_ID_LEVEL";
	
	/**
	 * Static result of the availability check. onResume sets it only while the client is null, and
	 * showRankInternal does nothing unless it equals SUCCESS.
	 */
	static int mIsGooglePlayOK;
	
	
	// Request code to use when launching the resolution activity
	static int RC_SIGN_IN = 111;

	// Google API client object -- the main entry point for Google Play
	// Services integration.
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Limits failure resolution to one attempt. showRankInternal resets it when it starts a new
	 * connect.
	 */
	boolean mTryiedFixLoginFailed = false;
	/**
	 * Tells onConnected to run showRankInternal again once a connect started by the show button
	 * completes.
	 */
	boolean mDoShowRankAfterConnect = false;
	/**
	 * True while the resolution screen is pending. It is cleared in onActivityResult, or right
	 * away if the resolution could not be started.
	 */
	boolean mResolvingConnectionFailure = false;
	
	/**
	 * Static so that onConnected can resubmit the values read by the last click.
	 */
	static int mBest;
	static int mCumulative;
	static int mCrystalNum;
	static int mLevel;
	/**
	 * Returns the int stored under spName, with 0 when it is absent. A nonzero value is checked by
	 * comparing the string stored under spKeyName with SHA1Helper.getRecordKey of its decimal
	 * text; for example, 350 is checked against getRecordKey("350"). On a mismatch the stored
	 * value is overwritten with 0 and 0 is returned. A value of 0 is never checked.
	 */
	int verifyData(String spName,String spKeyName) {
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		int value = sp.getInt(spName, 0);
		if ( value != 0 ) {
			String saved_hash = sp.getString(spKeyName, "");
			String real_hash = SHA1Helper.getRecordKey(value+"");
			if ( !saved_hash.equals(real_hash) ) {
				editor.putInt(spName,0);
				editor.commit();
				value = 0;
			}
		}
		return value;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window format, fullscreen flag and no-title feature are all set before
		// setContentView, which is when the no-title request must come.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		//全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.googleplayrank);
		super.onCreate(savedInstanceState);
		
		
		TextView btn = (TextView) findViewById(R.id.btn_show_google_play_rank);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All four values are checked again on every click, so edits made since the last
				// click are seen.
				mBest = verifyData("SPN_BEST_RECORD","SPN_BEST_RECORD_KEY");
				mCumulative = verifyData("SPN_CUMU","SPN_CUMU_KEY");
				mCrystalNum = verifyData("SPN_WEALTH","SPN_WEALTH_KEY");
				mLevel = verifyData("SPN_LEVEL","SPN_LEVEL_KEY");
				showRankInternal(mBest,mCumulative,mCrystalNum,mLevel);
			}
		});
		
		btn = (TextView) findViewById(R.id.btn_share);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = "I am playing Helicopter Battle, it's really fascinating, hope you will like it too.\nDownload:\nhttps://play.google.com/store/apps/details?id=com.tortarex.helicopter\n";
				// Hands plain text to whichever app the user picks to share with.
				Intent intent=new Intent(Intent.ACTION_SEND); 
				intent.putExtra(Intent.EXTRA_TEXT, content);
				intent.setType("text/plain"); 
				startActivity(intent); 
			}
		});
		
		btn = (TextView) findViewById(R.id.btn_rate);
		btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.e(TAG,"rategame");
				Intent intent=new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("market://details?id=com.tortarex.helicopter");
				intent.setData(uri);
				// Devices with no store app cannot handle the store URI; startActivity then
				// throws, and a toast is shown instead.
				try
				{
					startActivity(intent);
				}
				catch(Exception e)
				{
					Toast.makeText(GooglePlayRank.this, "No market found.", Toast.LENGTH_SHORT).show();
				}			
			}
		});


		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_back.setVisibility(View.INVISIBLE);
	}	

	@Override
	protected void onResume() {
		super.onResume();			
		Log.e(TAG,"GOOGLE PLAY OK:"+mIsGooglePlayOK);
		// The client is built once per activity instance. Later resumes only reconnect it, for
		// example after onStop has disconnected it.
		if(mGoogleApiClient==null)
		{
			//google play
			mIsGooglePlayOK = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			
			if(mIsGooglePlayOK==ConnectionResult.SUCCESS)
			{
				Log.e(TAG,"GOOGLE PLAY OK:"+mIsGooglePlayOK);
		        mGoogleApiClient = new GoogleApiClient.Builder(this)
		            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
		            .addConnectionCallbacks(this)
		            .addOnConnectionFailedListener(this).build();			
				
				// connect to Google Play Services
				Log.e(TAG, "onStart(): connecting");
				if(mGoogleApiClient!=null)
				{
					mGoogleApiClient.connect();
				} else {
					Log.e(TAG,"mGoogleApiClient null");
				}	
			}
			else
			{
				Log.e(TAG,"GOOGLE PLAY N OK:"+mIsGooglePlayOK);
				// When the error is recoverable, the show-rank button is hidden and the title
				// switches to the rating text.
				if (GooglePlayServicesUtil.isUserRecoverableError(mIsGooglePlayOK)) {
					GooglePlayServicesUtil.getErrorString(mIsGooglePlayOK);
					TextView btn = (TextView) findViewById(R.id.btn_show_google_play_rank);
					btn.setVisibility(View.GONE);
					TextView tv_title = (TextView) findViewById(R.id.tv_title);
					tv_title.setText(R.string.str_rate);
				}
			}
		} else {
			if(mGoogleApiClient.isConnected() == false)
			{
				mGoogleApiClient.connect();
			}
		}
		
	}
	
	private boolean isSignedIn() {
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	}	

	@Override
	protected void onStop() {
		super.onStop();
		Log.e(TAG, "onStop(): disconnecting");
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	public void showRankInternal(int best,int cumulative,int crystal_num,int level) {
		Log.e(TAG,"best---"+best);
		Log.e(TAG,"cumulative---"+cumulative);
		Log.e(TAG,"crystal_num---"+crystal_num);
		Log.e(TAG,"level---"+level);
		if(mIsGooglePlayOK==ConnectionResult.SUCCESS)
		{			
			// The connect is asynchronous. The flag makes onConnected call this method again, and
			// clearing mTryiedFixLoginFailed allows onConnectionFailed one more resolution
			// attempt.
			if (!isSignedIn()) {
				Log.e(TAG,"GOOGLE PLAY  NOT SIGNED IN");
				if(mGoogleApiClient!=null)
				{
					mGoogleApiClient.connect();
					mDoShowRankAfterConnect = true;
					mTryiedFixLoginFailed = false;
				}
			}
			else
			{
				mDoShowRankAfterConnect = false;
				Log.e(TAG,"GOOGLE PLAY  OK");
				// The four scores go to four separate leaderboards. The leaderboard screen is
				// started with request code 1, not RC_SIGN_IN, so onActivityResult ignores its
				// result.
				Games.Leaderboards.submitScore(mGoogleApiClient, GP_ID_BEST, best);
				Games.Leaderboards.submitScore(mGoogleApiClient, GP_ID_CUMULATIVE, cumulative);
				Games.Leaderboards.submitScore(mGoogleApiClient, GP_ID_CRYSTAL_NUM, crystal_num);	
				Games.Leaderboards.submitScore(mGoogleApiClient, GP_ID_LEVEL, level);
				
				Intent leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
				startActivityForResult(leaderboardIntent, 1);
			}
		}
		else
		{
			Log.e(TAG,"GOOGLE PLAY NOT OK");
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {		
		Log.e(TAG, "onConnected(): connected to Google APIs");
		// The flag is cleared after the call, so each click triggers at most one automatic
		// resubmission here.
		if(mDoShowRankAfterConnect)
		{
			showRankInternal(mBest,mCumulative,mCrystalNum,mLevel);
			mDoShowRankAfterConnect = false;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Attempt to reconnect
		Log.e(TAG, "onConnectionSuspended(): attempting to connect");
		mGoogleApiClient.connect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only results from the sign-in resolution screen are handled; a successful result starts
		// a new connect.
		if (requestCode == RC_SIGN_IN) {
			mResolvingConnectionFailure = false;
			// Proceed with sign-in.
			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				BaseGameUtils.showActivityResultError(this, requestCode,
						resultCode,0);
			}
		}
	}

	


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "onConnectionFailed(): attempting to resolve");

		// Stops further attempts while a resolution screen is open or after one attempt has
		// already been made.
		if (mResolvingConnectionFailure) {
			Log.d(TAG, "onConnectionFailed(): already resolving");
			return;
		}
		if(mTryiedFixLoginFailed)
		{
			Log.d(TAG, "onConnectionFailed(): already try resolv, abort google play");
			return;
		}
		// Set before resolving, so failure callbacks that arrive while the resolution screen is
		// open return early. It is cleared at once if resolveConnectionFailure returns false,
		// while mTryiedFixLoginFailed is set in either case.
		mResolvingConnectionFailure = true;
		if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
				connectionResult, RC_SIGN_IN, "signin_other_error")) {
			Log.d(TAG, "resolved connection failed");
			mResolvingConnectionFailure = false;
		}
		mTryiedFixLoginFailed = true;		
		Log.d(TAG, "resolved connection done");

	}
}
