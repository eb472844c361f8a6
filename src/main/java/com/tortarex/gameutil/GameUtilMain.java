/*
 * Hosts a bottom tab bar of four tabs, each showing another activity launched by an intent.
 * onCreate calls buildTab, which adds the tabs in a fixed id order (0 to 3) through addTab and
 * then installs a tab-change listener. addTab and that listener share mCurrentTabId and the two
 * icon arrays to decide which tab indicator shows its selected icon. The back key must be pressed
 * twice within two seconds to close the activity.
 */
package com.tortarex.gameutil;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.wuzhong.helicopter.R;

public class GameUtilMain extends TabActivity {
	private TabHost mTabHost;
	private HorizontalScrollView mTabScrollView;
	private TabWidget mTabWidget;
	/**
	 * Id of the tab whose indicator shows its selected icon. addTab reads it to pick the first
	 * icon, and the listener updates it. Starting at 0 makes the rank tab the selected one.
	 */
	int mCurrentTabId = 0;
	/**
	 * Indexed by tab id. mDrawableSelArr holds selected icons and mDrawableArr plain ones, so both
	 * must follow the tab order of buildTab.
	 */
	int[] mDrawableSelArr={R.drawable.rank_sel,R.drawable.mypoems_sel,R.drawable.room_sel,R.drawable.poem_list_sel};
	int[] mDrawableArr={R.drawable.rank,R.drawable.mypoems,R.drawable.room,R.drawable.poem_list};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds content, or the
		// platform refuses it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);	
		mTabHost = getTabHost();
	
		buildTab();
		
	}
	
	/**
	 * Set by the first back press and cleared by a delayed task two seconds later; see onKeyDown.
	 */
	boolean mUserPressBackKey = false;
	

	/**
	 * Builds one tab whose tag is tabId as text. The listener parses that tag back into an index
	 * for the icon arrays, so tabId must match the tab's position in both arrays.
	 */
	void addTab(int tabId,String name, int drawable,int drawable_sel, Class<?> c) {
		DisplayMetrics dm = new DisplayMetrics();		
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		int screenWidth = dm.widthPixels;
		
		
		Intent tabIntent = new Intent(this, c);
		tabIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.my_tab_indicator_new, null);
		ImageView iv = (ImageView) tabIndicator.findViewById(R.id.iv_tab);		
		if(mCurrentTabId == tabId)
			iv.setImageResource(drawable_sel);
		else
			iv.setImageResource(drawable);
		TextView tv = (TextView) tabIndicator.findViewById(R.id.tv_tab);
		tv.setText(name);
		// Each label gets an equal share of the screen width, for example 1080 px / 4 tabs = 270
		// px.
		tv.setWidth(screenWidth/mDrawableArr.length);
		tv.setMaxLines(2);
		
		
		TabSpec spec = mTabHost.newTabSpec(tabId + "").setIndicator(tabIndicator).setContent(tabIntent);
		if(spec != null)
			mTabHost.addTab(spec);
		else			
			Log.d("", "Error null spec");		
	}

	void buildTab(){
		addTab(0,getString(R.string.str_bottom_bar_rank),R.drawable.rank,R.drawable.rank_sel, GameRank.class);		
		// Only the label of tab 1 depends on whether Play Services are available; in both cases
		// the tab opens GooglePlayRank.
		int isOK = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(isOK == com.google.android.gms.common.ConnectionResult.SUCCESS) {
			addTab(1,"Google Play",R.drawable.mypoems,R.drawable.mypoems_sel, GooglePlayRank.class);
		}
		else {			
			addTab(1,getString(R.string.str_bottom_bar_rate),R.drawable.mypoems,R.drawable.mypoems_sel, GooglePlayRank.class);
		}
		addTab(2,getString(R.string.str_chat_room),R.drawable.room,R.drawable.room_sel, MessageBoard.class);
		addTab(3,getString(R.string.str_bottom_bar_promote),R.drawable.poem_list,R.drawable.poem_list, More.class);
		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setOrientation(LinearLayout.HORIZONTAL);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{			
				Log.d("tabId", "mCurrentTabId: " + mCurrentTabId);
				Log.d("tabId", "tabId        : " + tabId);
				// Resets the old tab to its plain icon, using the id still held in mCurrentTabId.
				// The new tab then gets its selected icon, and only after that is the id
				// overwritten. Swapping these steps would leave the old tab highlighted.
				View tabIndicator = mTabWidget.getChildTabViewAt(mCurrentTabId);
				ImageView iv = (ImageView) tabIndicator.findViewById(R.id.iv_tab);
				iv.setImageResource(mDrawableArr[mCurrentTabId]);
				
				tabIndicator = mTabHost.getCurrentTabView();
				iv = (ImageView) tabIndicator.findViewById(R.id.iv_tab);
				// A tag of "2", for example, selects mDrawableSelArr[2], the room icon.
				iv.setImageResource(mDrawableSelArr[Integer.valueOf(tabId)]);
				mCurrentTabId = Integer.valueOf(tabId);

			}
			
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		// The first back press shows a hint and arms the flag for 2000 ms; a second press inside
		// that window finishes the activity. A back press is always consumed, and any other key
		// returns false.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if ( !mUserPressBackKey ) {
				Toast.makeText(this, R.string.str_quit_hint, Toast.LENGTH_SHORT).show();
				mUserPressBackKey = true;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						mUserPressBackKey = false;
					}
				}, 2000);
			} else{
				finish();
			}
			ret = true;
		}
		
		return ret;
		
	}
}
