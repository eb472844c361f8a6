/*
 * Drives GameRank, taken as tab 0 of a launched GameUtilMain, against a RankServer started fresh
 * before each test and stopped after it. Tests seed the "SP" preferences as the game writes them,
 * launch, and then wait through Idle.until for the background HTTP answers. Only then do they
 * check views, preferences and the top-list adapter. Clearing the preferences between launches,
 * while the server keeps its users, makes the next launch register another player, which sets up
 * rankings and name clashes.
 */
package com.tortarex.gameutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tortarex.http.SHA1Helper;
import com.wuzhong.helicopter.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rankserver.RankServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameRankTest {
	RankServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = RankServer.start();
	}

	@After
	public void stopServer() throws Exception {
		mServer.stop();
	}

	static SharedPreferences sp() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE);
	}

	/** Stores a value and its key as the game does. */
	static void store(String name, int value) {
		// The key is the record key of the value's decimal text, stored under name + "_KEY";
		// commit writes at once, so the activity reads both on launch.
		sp().edit().putInt(name, value).putString(name + "_KEY", SHA1Helper.getRecordKey("" + value)).commit();
	}

	/** Launches the app and waits until the rank tab has loaded its top list. */
	static GameRank launch() throws Exception {
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		GameRank rank = (GameRank) main.getLocalActivityManager().getActivity("0");
		// The hidden loading hint marks the top list's answer as handled; Idle.until keeps running
		// the main looper so the HttpGetter message can arrive.
		Idle.until(() -> rank.mTvLoadingTop1000Hint.getVisibility() == View.GONE);
		return rank;
	}

	/** Row i of the top list (0 is its title row) as name / record / rank. */
	static String row(GameRank rank, int i) {
		// Position i + 1 skips adapter item 0, so row 0 is the title row; each item is a map read
		// under username, record and rank.
		Map<?, ?> m = (Map<?, ?>) rank.mList.getAdapter().getItem(i + 1);
		return m.get("username") + " / " + m.get("record") + " / " + m.get("rank");
	}

	static void rename(GameRank rank, String name) {
		rank.headerView.findViewById(R.id.layout_name).performClick();
		rank.mEtUsername.setText(name);
		rank.mBtnUsername.performClick();
	}

	@Test
	public void firstStartCreatesAndShowsUser() throws Exception {
		GameRank rank = launch();
		assertEquals("Player1", sp().getString(GameRank.SPN_USERNAME, ""));
		assertNotEquals("", sp().getString(GameRank.SPN_USERID, ""));
		assertNotEquals("", sp().getString(GameRank.SPN_USERPASSWORD, ""));
		assertEquals("Player1", rank.mTvUsername.getText().toString());
	}

	@Test
	public void serverDownToasts() throws Exception {
		// Points the https proxy at port 1 instead of the server's tunnel, so https requests fail
		// while plain http still reaches the server; startServer sets it again before each test.
		System.setProperty("https.proxyPort", "1");
		Robolectric.setupActivity(GameUtilMain.class);
		Idle.until(() -> "Connect server failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", sp().getString(GameRank.SPN_USERNAME, ""));
	}

	@Test
	public void submitsRecordAndShowsRankAndTopList() throws Exception {
		store("SPN_BEST_RECORD", 500);
		launch();
		// The server still holds Player1 with 500, so the next launch registers Player2 with 900.
		sp().edit().clear().commit();
		store("SPN_BEST_RECORD", 900);
		GameRank rank = launch();
		// The server reports 0 players above 900, and the screen shows rank 1.
		assertEquals("1", rank.mTvRank.getText().toString());
		assertEquals("900", rank.mTvbest.getText().toString());
		assertEquals("Name / Score / Rank", row(rank, 0));
		assertEquals("Player2 / 900 / 1", row(rank, 1));
		assertEquals("Player1 / 500 / 2", row(rank, 2));
		assertEquals(4, rank.mList.getAdapter().getCount());

		// Next start, the cached list shows before the server answers.
		rank = (GameRank) Robolectric.buildActivity(GameRank.class).setup().get();
		// There is no Idle here, so these rows come from what the previous launch cached, not from
		// a new server answer.
		assertEquals("Player1 / 500 / 2", row(rank, 2));
	}

	@Test
	public void wrongKeyCountsAsZeroAndIsReset() throws Exception {
		sp().edit().putInt("SPN_BEST_RECORD", 700).putString("SPN_BEST_RECORD_KEY", "forged").commit();
		GameRank rank = launch();
		// "forged" is not the record key of 700, so the value is read as 0, written back as 0 and
		// submitted as 0.
		assertEquals("0", rank.mTvbest.getText().toString());
		assertEquals(0, sp().getInt("SPN_BEST_RECORD", -1));
		assertEquals("Player1 / 0 / 1", row(rank, 1));
	}

	@Test
	public void categoryButtonsSwitchRecordAndList() throws Exception {
		store("SPN_BEST_RECORD", 10);
		store("SPN_CUMU", 20);
		store("SPN_WEALTH", 30);
		store("SPN_LEVEL", 4);
		GameRank rank = launch();
		View gold = rank.findViewById(R.id.iv_icon);
		assertEquals(View.GONE, gold.getVisibility());
		TextView[] buttons = {rank.mBtn_best_score, rank.mBtn_total_score, rank.mBtn_wealth, rank.mBtn_level};
		String[] labels = {"Your best", "Your total", "Your wealth", "Your level"};
		String[] titles = {"Score", "Score", "Number", "Level"};
		String[] records = {"10", "20", "30", "4"};
		// Going from level down to best makes every click change the category, so a click that did
		// nothing would fail its checks.
		for (int i = 3; i >= 0; i--) {
			buttons[i].performClick();
			Idle.until(() -> rank.mTvLoadingTop1000Hint.getVisibility() == View.GONE);
			for (int b = 0; b < 4; b++)
				assertEquals(b == i ? R.drawable.rank_button_main_bg_selected : R.drawable.rank_button_main_bg,
						shadowOf(buttons[b].getBackground()).getCreatedFromResId());
			assertEquals(labels[i], rank.mLabel_rank_name.getText().toString());
			assertEquals(records[i], rank.mTvbest.getText().toString());
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, gold.getVisibility());
			assertEquals("Name / " + titles[i] + " / Rank", row(rank, 0));
			assertEquals("Player1 / " + records[i] + " / 1", row(rank, 1));
		}
	}

	@Test
	public void renameFreeTakenAndEmptyName() throws Exception {
		GameRank rank = launch();
		// An empty name is refused with no request, so the toast is checked without waiting.
		rename(rank, "");
		assertEquals("Name can not be empty.", ShadowToast.getTextOfLatestToast());
		rename(rank, "Bob");
		Idle.until(() -> "Modify username success.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Bob", sp().getString(GameRank.SPN_USERNAME, ""));
		assertEquals("Bob", rank.mTvUsername.getText().toString());

		// The server still holds Bob, so the new player's rename comes back as Bob1 from the
		// server's free-name search.
		sp().edit().clear().commit();
		GameRank other = launch();
		rename(other, "Bob");
		Idle.until(() -> "Bob1".equals(sp().getString(GameRank.SPN_USERNAME, "")));
		assertEquals("Bob is taken, renamed to Bob1", ShadowToast.getTextOfLatestToast());
		assertEquals("Bob1", other.mTvUsername.getText().toString());
	}

	@Test
	public void passwordAndUserIdTravelOnlyOverTls() throws Exception {
		GameRank rank = launch();
		rename(rank, "Bob");
		Idle.until(() -> "Modify username success.".equals(ShadowToast.getTextOfLatestToast()));
		// Only show_top.php may arrive over plain http; user creation, records and renames, which
		// carry the user id and password, must go through the TLS tunnel.
		assertNotEquals(0, mServer.mPlainPaths.size());
		for (String path : mServer.mPlainPaths)
			assertEquals("/gamerank/rank/show_top.php", path);
	}

	@Test
	public void refusedRenameRestoresOldName() throws Exception {
		// Id 1 with password wrong matches no server user, since the server numbers ids from
		// 10001, so the rename is refused.
		sp().edit().putString(GameRank.SPN_USERNAME, "Old").putString(GameRank.SPN_USERID, "1")
				.putString(GameRank.SPN_USERPASSWORD, "wrong").commit();
		GameRank rank = launch();
		rename(rank, "New");
		Idle.until(() -> "Modify username failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Old", rank.mTvUsername.getText().toString());
		assertEquals("Old", sp().getString(GameRank.SPN_USERNAME, ""));
	}
}
