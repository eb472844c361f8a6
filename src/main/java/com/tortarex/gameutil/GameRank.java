/*
 * Shows the player's leaderboard standing for four categories (best score, cumulative score,
 * wealth, level) and lets the player rename their online account. onResume either asks the server
 * to generate an account, whose reply is stored in SharedPreferences, or goes straight to
 * initAfterGetUsername, which wires the header views and calls updateUI. updateUI uploads the
 * locally stored record for the selected category and repaints the cached top list. The upload
 * reply reaches MyHandler, which shows the rank and then always fetches the fresh top list. All
 * network replies come back as MyHandler messages, so view updates run on the thread that built
 * the handler. The shared mEditor and mSp hold the account, the last rank and one cached top-list
 * reply per category.
 */
package com.tortarex.gameutil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.http.HttpGetter;
import com.tortarex.http.HttpPoster;
import com.tortarex.http.SHA1Helper;
import com.tortarex.xml.MyXml;
import com.wuzhong.helicopter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GameRank extends Activity {
	static String TAG = "GameRank";
	/**
	 * GET target used only by onResume when no username is stored yet; its reply is parsed by
	 * handle_generate_account_response.
	 */
	String URL_GENERATE_USER = "https://rankserver.example/gamerank/rank/generate_user.php";
	private InputMethodManager mIMEmanager = null;
	
	MyHandler mHandler;
	TextView mTvLoadingTop1000Hint;
	TextView mTvRankLoadingHint;
	TextView mTvRank;
	TextView mTvUsername;
	TextView mTvbest;
	TextView mLabel_rank_name;
	TextView mBtn_best_score;
	TextView mBtn_total_score;
	TextView mBtn_wealth;
	TextView mBtn_level;
	Button mBtnUsername;
	EditText mEtUsername;
	View headerView;
	ListView mList;
	static final int SHOW_BEST = 1;
	static final int SHOW_CUMULATIVE = 2;
	static final int SHOW_WEALTH = 3;
	static final int SHOW_LEVEL = 4;
	/**
	 * Selected category; it drives the label, the stored record read, the game_id sent to the
	 * server and the cache key. It starts on best score.
	 */
	int mShowType = SHOW_BEST;
	/**
	 * Server-side game ids, one per category; get_top_1000 and updateUI map mShowType onto them.
	 */
	static final int GID_BEST = 3001; // Game ID - best score
	static final int GID_CUMU = 3002; // Game ID - cumulative score
	static final int GID_WEALTH = 3003;
	static final int GID_LEVEL = 3004;
	
	//SharedPreference
	SharedPreferences.Editor mEditor;
	/**
	 * Both come from the private "SP" file opened in onCreate; every method here writes through
	 * the single mEditor and commits right away.
	 */
	SharedPreferences mSp;
	/**
	 * One rank key, though only SPN_RANK is written; each category has its own top-list cache key,
	 * so switching tabs can paint the last reply for that category before the network answers.
	 */
	static final String SPN_RANK = "GameRank.SPN_RANK";
	static final String SPN_TOP_1000 = "GameRank.SPN_TOP_1000";
	static final String SPN_RANK_CUMU = "GameRank.SPN_RANK_CUMU";
	static final String SPN_TOP_1000_CUMU = "GameRank.SPN_TOP_1000_CUMU";
	static final String SPN_RANK_WEALTH = "GameRank.SPN_RANK_WEALTH";
	static final String SPN_TOP_1000_WEALTH = "GameRank.SPN_TOP_1000_WEALTH";
	static final String SPN_RANK_LEVEL = "GameRank.SPN_RANK_LEVEL";
	static final String SPN_TOP_1000_LEVEL = "GameRank.SPN_TOP_1000_LEVEL";
	
	static final String SPN_USERNAME = "GameRank.SPN_USERNAME";
	static final String SPN_USERPASSWORD = "GameRank.SPN_USERPASSWD";
	static final String SPN_USERID = "GameRank.SPN_USERID";
	String mUsername;
	String mPassword;
	String mUid;
	
	//Hander exchange message define --- start
	static final int HMSG_GET_RANK_SUCCESS = 1;
	static final int HMSG_GET_RANK_FAIL = 2;
	static final int HMSG_GET_TOP_1000_SUCCESS = 3;
	static final int HMSG_GET_TOP_1000_FAIL = 4;
	
	static final int HMSG_CHANGE_USERNAME_SUCCESS = 5;
	static final int HMSG_CHANGE_USERNAME_FAIL = 6;
	
	public static final String HMSG_KEY_FOR_RESPONSE_GENERATE_USER = "HMSG_KEY_FOR_RESPONSE_GENERATE_USER";
	/**
	 * These values are far from 1-6 so they cannot collide with the other codes in the same
	 * switch.
	 */
	static final int HMSG_GENERATE_USER_SUCCESS = 1230;
	static final int HMSG_GENERATE_USER_FAIL = 2320;
	
	static final String HMSG_KEY_GET_RANK = "GameRank.HMSG_KEY_GET_RANK";
	static final String HMSG_KEY_GET_TOP_1000 = "GameRank.HMSG_KEY_GET_TOP_1000";
	static final String HMSG_KEY_CHANGE_USERNAME = "GameRank.HMSG_KEY_CHANGE_USERNAME";
	//Hander exchange message define --- end
	
	class MyHandler extends Handler {
		/**
		 * Receives every network result. The reply text is read from the message bundle under the
		 * key passed to the HttpGetter or HttpPoster that made the request.
		 */
		@Override
		public void handleMessage(Message msg) {
		    Bundle data;            
			Log.d(TAG, "handleMessage, msg.what: " + msg.what); 
			switch (msg.what) {
			case HMSG_GET_RANK_SUCCESS:
				data = msg.getData();
				// Runs the rank and top-list requests in sequence: the top list is fetched only
				// after the rank upload answers, on success or failure alike.
				show_and_save_rank(data.getString(HMSG_KEY_GET_RANK));
				mTvRankLoadingHint.setVisibility(View.GONE);
				get_top_1000();
				break;
				
			case HMSG_GET_RANK_FAIL:
				mTvRankLoadingHint.setText(R.string.str_loading_rank_fail);
				get_top_1000();
				break;
			case HMSG_GET_TOP_1000_SUCCESS:
				data = msg.getData();
				mTvLoadingTop1000Hint.setVisibility(View.GONE);
				show_and_save_top_1000(data.getString(HMSG_KEY_GET_TOP_1000));
				break;
				
			case HMSG_GET_TOP_1000_FAIL:
				mTvLoadingTop1000Hint.setText(R.string.str_loading_rank_fail);
				break;
				
			case HMSG_CHANGE_USERNAME_SUCCESS:
			{
				Log.d(TAG, "HMSG_CHANGE_USERNAME_SUCCESS ");
			    data = msg.getData();
			    String result = data.getString(HMSG_KEY_CHANGE_USERNAME);
			    Log.d(TAG, "result:" + result);
			    
			    // The rename reply is judged by substring: any text containing "success" counts,
			    // and a "<newname>" element means the server picked a different name than the one
			    // typed.
			    if (result.contains("success")){
			    	if (result.contains("<newname>")){
			    		String newusername = MyXml.getValue(result, "newname");
			    		String old = mUsername;
			    		mUsername = newusername;
			    		SharedPreferences.Editor se = mSp.edit();
			    		se.putString(SPN_USERNAME, mUsername);
			    		se.commit();
			    		mTvUsername.setText(newusername);
			    		Toast.makeText(GameRank.this, old+getString(R.string.str_auto_rename)+newusername, Toast.LENGTH_LONG).show();
			    	} else {
			    	    mTvUsername.setText(mUsername);
			    		SharedPreferences.Editor se = mSp.edit();
			    		se.putString(SPN_USERNAME, mUsername);
			    		se.commit();
				    	Toast.makeText(GameRank.this, "Modify username success.", Toast.LENGTH_LONG).show();
			    	}
			    	mTvLoadingTop1000Hint.setVisibility(View.VISIBLE);
			    	get_top_1000();
			    } else {
			    	// mUsername was set to the typed name before the request went out, so a
			    	// failure restores the last committed name from preferences.
			    	mUsername = mSp.getString(SPN_USERNAME, "");
			    	mTvUsername.setText(mUsername);
			    	Toast.makeText(GameRank.this, "Modify username failed", Toast.LENGTH_LONG).show();
			    }
			}
			break;
			
			case HMSG_CHANGE_USERNAME_FAIL:
			{
				Log.d(TAG, "HMSG_CHANGE_USERNAME_FAIL ");
				mUsername = mSp.getString(SPN_USERNAME, "");
				mTvUsername.setText(mUsername);
				Toast.makeText(GameRank.this, "Modify username failed", Toast.LENGTH_LONG).show();
			}
			break;
			
			case HMSG_GENERATE_USER_SUCCESS:
				data = msg.getData();
				// Only a reply with error_code 200 and a non-empty name and id counts as success;
				// then the account fields are already committed and the screen can be built.
				boolean success = handle_generate_account_response(data.getString(HMSG_KEY_FOR_RESPONSE_GENERATE_USER));
				if (success == true) {
					initAfterGetUsername();
				} else {
					Toast.makeText(GameRank.this, "Connect server failed.", Toast.LENGTH_LONG).show();
				}
				break;
				
			case HMSG_GENERATE_USER_FAIL:
				Toast.makeText(GameRank.this, "Connect server failed.", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}//End class MyHandler
	
	/**
	 * Pulls the text between the first open and close tag of error_code, username, user_id and
	 * password with indexOf, no XML parser. Returns true only after committing the account to
	 * preferences.
	 */
	boolean handle_generate_account_response(String response){
		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		// When a tag is absent indexOf gives -1, so pos_start becomes -1 + 12 = 11 for error_code
		// while pos_end stays -1. The pos_end > pos_start test then rejects it.
		int pos_start = response.indexOf(tag_start);
		pos_start += tag_start.length();
		int pos_end = response.indexOf(tag_end);
		if (pos_end > pos_start) {
			String error_code = response.substring(pos_start, pos_end);
			if (error_code.equals("200")) {
				String username = null;
				String user_id = null;
				String passwd = null;
				tag_start = "<username>";
				tag_end = "</username>";
				pos_start = response.indexOf(tag_start);
				pos_start += tag_start.length();
				pos_end = response.indexOf(tag_end);
				if (pos_end > pos_start) {
					username = response.substring(pos_start, pos_end);
				}
				
				tag_start = "<user_id>";
				tag_end = "</user_id>";
				pos_start = response.indexOf(tag_start);
				pos_start += tag_start.length();
				pos_end = response.indexOf(tag_end);
				if (pos_end > pos_start) {
					user_id = response.substring(pos_start, pos_end);
				}
				
				tag_start = "<password>";
				tag_end = "</password>";
				pos_start = response.indexOf(tag_start);
				pos_start += tag_start.length();
				pos_end = response.indexOf(tag_end);
				if (pos_end > pos_start) {
					passwd = response.substring(pos_start, pos_end);
				}
				
				// The password is stored even when its tags were not found, in which case the null
				// is written.
				if (username.length() > 0 && user_id.length() > 0) {
					mEditor.putString(SPN_USERNAME, username);
					mEditor.putString(SPN_USERID, user_id);
					mEditor.putString(SPN_USERPASSWORD, passwd);
					mEditor.commit();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Requests the top list for the current mShowType; any unmatched value falls back to the
	 * best-score game id. The reply goes to HMSG_GET_TOP_1000_SUCCESS.
	 */
	void get_top_1000() {
		int game_id = GID_BEST;
		if (mShowType == SHOW_BEST) {
			game_id = GID_BEST;
		} else if (mShowType == SHOW_CUMULATIVE) {
			game_id = GID_CUMU;
		} else if (mShowType == SHOW_WEALTH){
			game_id = GID_WEALTH;
		} else if (mShowType == SHOW_LEVEL){
			game_id = GID_LEVEL;
		}
		HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_GET_TOP_1000, HMSG_GET_TOP_1000_SUCCESS, HMSG_GET_TOP_1000_FAIL, 
				"http://www.rankserver.example/gamerank/rank/show_top.php?game_id=" + game_id);
		getter.get();
	}

	/**
	 * Reads the number inside <rank> and shows it one higher, so a server value of 0 is displayed
	 * and saved as "1".
	 */
	void show_and_save_rank(String answer) {
		int rank = 0;
		int pos_start = answer.indexOf("<rank>");
		int pos_end = answer.indexOf("</rank>");
		if (pos_start >= 0 && pos_end > 0) {
			// 6 is the length of "<rank>", so the substring starts right after the opening tag.
			rank = Integer.valueOf(answer.substring(pos_start + 6, pos_end)).intValue();
			rank++;
			mTvRank.setText(""+rank);
			mEditor.putString(SPN_RANK, ""+rank);
			mEditor.commit();
		} else {
			mTvRankLoadingHint.setText(R.string.str_loading_rank_fail);
		}
	}

	/**
	 * Caches the raw reply under the current category's key, then rebuilds the list adapter from
	 * it. The first row is a title row and each further row is one
	 * "<tr><td>name</td><td>value</td>" entry.
	 */
	void show_and_save_top_1000(String answer) {
		if (mShowType == SHOW_BEST) {
			mEditor.putString(SPN_TOP_1000, ""+answer);
		} else if (mShowType == SHOW_CUMULATIVE) {
			mEditor.putString(SPN_TOP_1000_CUMU, ""+answer);
		} else if (mShowType == SHOW_WEALTH) {
			mEditor.putString(SPN_TOP_1000_WEALTH, ""+answer);
		} else if (mShowType == SHOW_LEVEL) {
			mEditor.putString(SPN_TOP_1000_LEVEL, ""+answer);
		}
		mEditor.commit();

		String username_label = getString(R.string.str_username);
		String record_label = getString(R.string.str_score);
		String rank_label = getString(R.string.str_rank_short);
		// Best and cumulative keep the default score heading; only wealth and level relabel the
		// value column.
		if (mShowType == SHOW_BEST || mShowType == SHOW_CUMULATIVE) {
		} else if (mShowType == SHOW_WEALTH) {
			record_label = getString(R.string.str_label_number);
		} else if (mShowType == SHOW_LEVEL) {
			record_label = getString(R.string.str_label_level);
		}
		
		List<Map<String, String>> topList = new ArrayList<Map<String, String>>();
		int pos = answer.indexOf("<table>");
		// The test is pos > 0, so a reply that begins with "<table>" adds no rows, not even the
		// title. This includes the "<table></table>" placeholder from updateUI, so the list comes
		// out empty.
		if (pos > 0) {
			String username = null;
			String score = null;
			int rank = 1;
			String tmp = answer.substring(pos);
			Map<String,String> row;
			row = new HashMap<String,String>();
			
			// 第一行为标题，显示一下
			row.put("username", username_label);
			row.put("record", record_label);
			row.put("rank", rank_label);
			topList.add(row);
			// 循环显示
			while (true) {
				// Example: tmp "<table><tr><td>Ann</td><td>42</td></tr>" finds "<tr><td>" at 7 and
				// "</td><td>" at 18, so the name is substring(15, 18) = "Ann". tmp then becomes
				// "42</td></tr>", the score is "42" and tmp is left as "</tr>". The next search
				// returns -1 and the loop ends.
				pos = tmp.indexOf("<tr><td>");
				if (pos <= 0) {
					break;
				}
				int name_pos = pos;
				row = new HashMap<String,String>();
				pos = tmp.indexOf("</td><td>");
				if (pos > 0) {
					// 8, 9 and 5 are the lengths of "<tr><td>", "</td><td>" and "</td>". Each cut
					// drops the consumed text, so the next search starts past this row.
					username = tmp.substring(name_pos + 8, pos);
					row.put("username", username);
					tmp = tmp.substring(pos + 9);
					pos = tmp.indexOf("</td>");
					if (pos > 0) {
						score = tmp.substring(0, pos);
						row.put("record", score);
						tmp = tmp.substring(pos + 5);
					} else {
						Log.d(TAG, "break2 ");
						break;
					}
				} else {
					Log.d(TAG, "break1 ");
					break;
				}
				// Ranks are numbered by the order of rows in the reply, starting at 1, not read
				// from the server.
				row.put("rank", ""+rank);
				rank++;
				topList.add(row);
			}
		}
		
		// The keys must match the "username", "record" and "rank" used in each row map, or the
		// cells stay blank.
		SimpleAdapter adapter;
		adapter = new SimpleAdapter(this, topList, R.layout.rank_sub, 
				new String[] {"username", "record", "rank"}, 
				new int[] {R.id.tv_name, R.id.tv_record, R.id.tv_rank});
		mList.setVisibility(View.VISIBLE);
		mList.setAdapter(adapter);
	}

	String randomUsername() {
		Random r = new Random();
		return "Player" + r.nextInt(1000000);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The window flags and no-title feature are set before setContentView, since Android
    	// rejects requestWindowFeature once content has been added.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank);
        mIMEmanager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // The header is inflated by hand and added to the ListView, so its widgets are found
        // through headerView, not findViewById. It must be added before any adapter is set.
        headerView = getLayoutInflater().inflate(R.layout.rank_header, null);
        mHandler = new MyHandler();
        mTvLoadingTop1000Hint = (TextView)headerView.findViewById(R.id.tv_top_1000_loding_hint);
        mList = (ListView)findViewById(R.id.list);
        mList.addHeaderView(headerView);
        
        mSp = getSharedPreferences("SP", MODE_PRIVATE);
        mEditor = mSp.edit();
        mTvbest = (TextView)headerView.findViewById(R.id.tv_best);
    }

    /**
     * Builds the header only when a username is stored; otherwise it just logs and leaves the
     * screen unwired. It must finish assigning mTvRankLoadingHint, mTvUsername and
     * mLabel_rank_name before its closing updateUI call, which uses them.
     */
    void initAfterGetUsername() {
        mUsername = mSp.getString(SPN_USERNAME, "");
        mPassword = mSp.getString(SPN_USERPASSWORD, "");
        mUid = mSp.getString(SPN_USERID, "");

        if (mUsername.length() == 0) {
        	Log.d(TAG, "user not generated.");
        } else {
	        mBtnUsername = (Button) headerView.findViewById(R.id.btn_username);
	        mEtUsername = (EditText) headerView.findViewById(R.id.et_username);
	        // The listener refers to mTvUsername, assigned a few lines below; that works because
	        // it only runs on a later click.
	        mBtnUsername.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					mIMEmanager.hideSoftInputFromWindow(mEtUsername.getWindowToken(), 0);
					String name = mEtUsername.getText().toString();
					if (name.length() == 0) {
						Toast.makeText(GameRank.this, R.string.str_error_name_can_not_empty, Toast.LENGTH_LONG).show();
					} else {
	                    String oldname = mUsername;
					    // mUsername takes the typed name at once, and the handler either confirms
					    // it, replaces it with the server's name or restores it from preferences.
					    // If the name is unchanged, no request is sent and only the editor is
					    // hidden.
					    mUsername = name;
					    if (!oldname.equals(name)) {
					    	HttpPoster poster = new HttpPoster(mHandler, HMSG_KEY_CHANGE_USERNAME, HMSG_CHANGE_USERNAME_SUCCESS, HMSG_CHANGE_USERNAME_FAIL, 
					    			"https://www.rankserver.example/gamerank/rank/change_username.php");
					    	// The upload key is the new name run through getRecordKey and then
					    	// getHash, and it goes with the old name, password and uid.
					    	String hash = SHA1Helper.getRecordKey(mUsername);
					    	hash = SHA1Helper.getHash(hash);
					    	List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					    	postParameters.add(new BasicNameValuePair("username", oldname)); // 老的用户名
					    	postParameters.add(new BasicNameValuePair("password", mPassword));
					    	postParameters.add(new BasicNameValuePair("uid", mUid));
					    	postParameters.add(new BasicNameValuePair("new_username", mUsername));
					    	postParameters.add(new BasicNameValuePair("upload_key", hash));
					    	poster.post(postParameters);
					    	mTvUsername.setText("modifying...");
					    }
					}
					// The editor closes whether or not a request was sent, including on the
					// empty-name error.
					mEtUsername.setVisibility(View.GONE);
					mBtnUsername.setVisibility(View.GONE);
					mTvUsername.setVisibility(View.VISIBLE);
		        }  		
			});
	        mEtUsername.setVisibility(View.GONE);
	        mBtnUsername.setVisibility(View.GONE);
	        
	        mTvUsername = (TextView) headerView.findViewById(R.id.tv_username);
	        mTvUsername.setText(mUsername);
	        
		    //修改用户名的部分
	        LinearLayout layout = (LinearLayout)headerView.findViewById(R.id.layout_name);
	        // Tapping the name row swaps the label for the editor, prefilled with the current
	        // name.
	        layout.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mEtUsername.setText(mUsername);
					mEtUsername.setVisibility(View.VISIBLE);
					mBtnUsername.setVisibility(View.VISIBLE);
					mTvUsername.setVisibility(View.GONE);
	        	}
	        });
	
	        mTvRankLoadingHint = (TextView) headerView.findViewById(R.id.tv_rank_loading);
			mTvRank = (TextView) headerView.findViewById(R.id.tv_rank);
			String rank = mSp.getString(SPN_RANK, "");
			if (rank.length() == 0) {
				mTvRank.setText("");
			} else {
				mTvRank.setText(""+rank);
			}
			findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			// The back button gets a listener but is hidden, so it takes no taps while invisible.
			findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
	        
	        mList.setVisibility(View.VISIBLE);
	        
	        //分类列表
	        mBtn_best_score = (TextView)headerView.findViewById(R.id.btn_best_score);
	        // Each of the four tabs marks itself selected, resets the other three, sets mShowType
	        // and calls updateUI. That call re-uploads the record and starts a new
	        // rank-then-top-list chain.
	        mBtn_best_score.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mBtn_best_score.setBackgroundResource(R.drawable.rank_button_main_bg_selected);
	        		mBtn_total_score.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_wealth.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_level.setBackgroundResource(R.drawable.rank_button_main_bg);
	    			mShowType = SHOW_BEST;
	    			updateUI();
	        	}
	        });
	        
	        mBtn_total_score = (TextView)headerView.findViewById(R.id.btn_total_score);
	        mBtn_total_score.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mBtn_best_score.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_total_score.setBackgroundResource(R.drawable.rank_button_main_bg_selected);
	        		mBtn_wealth.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_level.setBackgroundResource(R.drawable.rank_button_main_bg);
	    			mShowType = SHOW_CUMULATIVE;
	    			updateUI();
	        	}
	        });
	        mBtn_wealth = (TextView)headerView.findViewById(R.id.btn_wealth);
	        mBtn_wealth.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mBtn_best_score.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_total_score.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_wealth.setBackgroundResource(R.drawable.rank_button_main_bg_selected);
	        		mBtn_level.setBackgroundResource(R.drawable.rank_button_main_bg);
	    			mShowType = SHOW_WEALTH;
	    			updateUI();
	        	}
	        });
	        
	        mBtn_level = (TextView)headerView.findViewById(R.id.btn_level);
	        mBtn_level.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mBtn_best_score.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_total_score.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_wealth.setBackgroundResource(R.drawable.rank_button_main_bg);
	        		mBtn_level.setBackgroundResource(R.drawable.rank_button_main_bg_selected);
	    			mShowType = SHOW_LEVEL;
	    			updateUI();
	        	}
	        });
	        
	        mLabel_rank_name = (TextView)headerView.findViewById(R.id.label_rank_name);
	        // Builds the first view for the default best-score tab and starts the network chain.
	        updateUI();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
	    // Re-read on every resume, so an account created by a previous generate reply is picked up
	    // without another request.
	    mUsername = mSp.getString(SPN_USERNAME, "");
	    if (mUsername.equals("")) {
	    	HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_GENERATE_USER, HMSG_GENERATE_USER_SUCCESS, HMSG_GENERATE_USER_FAIL, URL_GENERATE_USER);
	    	getter.get();
	    } else {
	    	initAfterGetUsername();
        }
    }

	/**
	 * Returns the stored int under name, or 0. A nonzero value counts only if the string under
	 * keyName equals SHA1Helper.getRecordKey of its decimal text. On a mismatch the int is
	 * overwritten with 0 and committed, so later reads also give 0.
	 */
	int verifyData(String name, String keyName) {
		int i = mSp.getInt(name, 0);
		if (i != 0) {
			String hash = mSp.getString(keyName, "");
			String realhash = SHA1Helper.getRecordKey(""+i);
			if (!hash.equals(realhash)) {
                mEditor.putInt(name, 0);
				mEditor.commit();
				i = 0;
			}
		}
		return i;
	}
	
	/**
	 * Loads the verified local record and cached top list for mShowType, posts the record to the
	 * server and paints the cache at once. It also shows the record in the header.
	 */
	void updateUI() {
		int record = 0;
		String top_1000 = "";
		int game_id = GID_BEST;
		// The gold icon is shown only for the wealth tab.
		ImageView ivGold = (ImageView)findViewById(R.id.iv_icon);
		if (mShowType == SHOW_BEST) {
			mLabel_rank_name.setText(R.string.str_your_best);
			record = verifyData("SPN_BEST_RECORD","SPN_BEST_RECORD_KEY");
			
			Log.d(TAG, "best:" + record);
			top_1000 = mSp.getString(SPN_TOP_1000, "");
			game_id = GID_BEST;
			ivGold.setVisibility(View.GONE);
		} else if (mShowType == SHOW_CUMULATIVE) {
			mLabel_rank_name.setText(R.string.str_your_cumulative);
			record = verifyData("SPN_CUMU","SPN_CUMU_KEY");
			top_1000 = mSp.getString(SPN_TOP_1000_CUMU, "");
			game_id = GID_CUMU;
			Log.d(TAG, "cumu:" + record);
			ivGold.setVisibility(View.GONE);
		} else if (mShowType == SHOW_WEALTH) {
			mLabel_rank_name.setText(R.string.str_your_wealth);
			record = verifyData("SPN_WEALTH","SPN_WEALTH_KEY");
			top_1000 = mSp.getString(SPN_TOP_1000_WEALTH, "");
			game_id = GID_WEALTH;
			Log.d(TAG, "wealth:" + record);
			ivGold.setVisibility(View.VISIBLE);
		} else if (mShowType == SHOW_LEVEL) {
			mLabel_rank_name.setText(R.string.str_your_level);
			record = verifyData("SPN_LEVEL","SPN_LEVEL_KEY");
			top_1000 = mSp.getString(SPN_TOP_1000_LEVEL, "");
			game_id = GID_LEVEL;
			Log.d(TAG, "level:" + record);
			ivGold.setVisibility(View.GONE);
		}
		// Both hints show until the handler hides them on success or replaces their text on
		// failure.
		mTvRankLoadingHint.setVisibility(View.VISIBLE);
		mTvLoadingTop1000Hint.setVisibility(View.VISIBLE);
		//Post data to server
		HttpPoster poster = new HttpPoster(mHandler, HMSG_KEY_GET_RANK, HMSG_GET_RANK_SUCCESS, HMSG_GET_RANK_FAIL, 
				"https://www.rankserver.example/gamerank/rank/add_record.php");
    	// The record travels with a key from the same getRecordKey-then-getHash chain used for
    	// renames, plus the category's game_id.
    	String hash = SHA1Helper.getRecordKey(""+record);
    	hash = SHA1Helper.getHash(hash);
    	List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    	postParameters.add(new BasicNameValuePair("username", mUsername));
    	postParameters.add(new BasicNameValuePair("password", mPassword));
    	postParameters.add(new BasicNameValuePair("uid", mUid));
    	postParameters.add(new BasicNameValuePair("record", ""+record));
    	postParameters.add(new BasicNameValuePair("upload_key", hash));
    	postParameters.add(new BasicNameValuePair("version", "5"));
    	postParameters.add(new BasicNameValuePair("game_id", ""+game_id));
    	poster.post(postParameters);
		
		// With no cache the placeholder is passed, which leaves the list empty and is itself
		// written to the cache key.
		if (top_1000.length() != 0) {
			show_and_save_top_1000(top_1000);
		} else {
			show_and_save_top_1000("<table></table>");
		}
		mTvbest.setText(""+record);
	}
}
