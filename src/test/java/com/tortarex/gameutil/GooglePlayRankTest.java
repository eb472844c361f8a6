/*
 * Exercises GooglePlayRank, tab 1 of GameUtilMain, with Play services that count as present when a
 * package named com.google.android.gms is installed. Its client connects only when a com.google
 * account exists. With both, the rank button submits the four stored records and starts the
 * all-leaderboards Intent, whose extras hold each leaderboard's best score. Without an account the
 * tab first starts a sign-in resolution, and without the package the tab turns into a plain Rate
 * tab.
 */
package com.tortarex.gameutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.wuzhong.helicopter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayRankTest {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	static void addGoogleAccount() {
		shadowOf(AccountManager.get(app())).addAccount(new Account("player@example.com", "com.google"));
	}

	/** Launches the app, opens tab 1 and lets its connection settle. */
	static GooglePlayRank openTab(GameUtilMain main) {
		main.getTabHost().setCurrentTab(1);
		// Idling runs the connect result the client posted, so the tab has settled as connected or
		// failed before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (GooglePlayRank) main.getLocalActivityManager().getActivity("1");
	}

	static String label(GameUtilMain main) {
		return ((TextView) main.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tv_tab)).getText().toString();
	}

	static void assertLeaderboards(long best, long cumulative, long crystals, long level) {
		Intent shown = shadowOf(app()).getNextStartedActivity();
		assertEquals(Games.Leaderboards.ACTION_SHOW_ALL, shown.getAction());
		Bundle scores = shown.getExtras();
		assertEquals(best, scores.getLong(GooglePlayRank.GP_ID_BEST));
		assertEquals(cumulative, scores.getLong(GooglePlayRank.GP_ID_CUMULATIVE));
		assertEquals(crystals, scores.getLong(GooglePlayRank.GP_ID_CRYSTAL_NUM));
		assertEquals(level, scores.getLong(GooglePlayRank.GP_ID_LEVEL));
	}

	@Test
	public void rankButtonSubmitsStoredValuesAndShowsLeaderboards() {
		installPlayServices();
		addGoogleAccount();
		GameRankTest.store("SPN_BEST_RECORD", 120);
		GameRankTest.store("SPN_CUMU", 3400);
		GameRankTest.store("SPN_WEALTH", 56);
		// The forged key makes the level count as 0: it is submitted as 0 and written back as 0 in
		// the preferences.
		GameRankTest.sp().edit().putInt("SPN_LEVEL", 7).putString("SPN_LEVEL_KEY", "forged").commit();
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		assertEquals("Google Play", label(main));
		GooglePlayRank gp = openTab(main);
		gp.findViewById(R.id.btn_show_google_play_rank).performClick();
		assertLeaderboards(120, 3400, 56, 0);
		assertEquals(0, GameRankTest.sp().getInt("SPN_LEVEL", -1));
	}

	@Test
	public void rankButtonSignsInFirstThenSubmits() {
		installPlayServices();
		GameRankTest.store("SPN_BEST_RECORD", 42);
		GooglePlayRank gp = openTab(Robolectric.setupActivity(GameUtilMain.class));
		// With no account, connecting fails with a resolution that is started for RC_SIGN_IN and
		// opens the add-account screen.
		assertEquals(GooglePlayRank.RC_SIGN_IN, shadowOf(gp).getLastIntentSenderRequest().requestCode);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(app()).getNextStartedActivity().getAction());
		gp.findViewById(R.id.btn_show_google_play_rank).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Before sign-in the button starts nothing.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());

		addGoogleAccount();
		// A successful sign-in result with an account now present lets the tab connect and submit;
		// only the best record was stored, so the others are 0.
		gp.onActivityResult(GooglePlayRank.RC_SIGN_IN, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertLeaderboards(42, 0, 0, 0);
	}

	@Test
	public void cancelledSignInShowsError() {
		installPlayServices();
		GooglePlayRank gp = openTab(Robolectric.setupActivity(GameUtilMain.class));
		gp.onActivityResult(GooglePlayRank.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sign-in failed"));
	}

	@Test
	public void withoutPlayServicesOnlyRateAndShare() {
		// No Play services package is installed, so the tab is labelled Rate and hides its Google
		// Play button.
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		assertEquals("Rate", label(main));
		GooglePlayRank gp = openTab(main);
		assertEquals(View.GONE, gp.findViewById(R.id.btn_show_google_play_rank).getVisibility());
		assertEquals("Rate this game", ((TextView) gp.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void shareAndRate() {
		GooglePlayRank gp = openTab(Robolectric.setupActivity(GameUtilMain.class));
		gp.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The shared text carries the game's store link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.tortarex.helicopter"));

		gp.findViewById(R.id.btn_rate).performClick();
		Intent rate = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.tortarex.helicopter", rate.getDataString());

		// checkActivities(true) makes starting an activity that nothing handles fail, as on a
		// device without a market app, which the tab turns into a toast.
		shadowOf(app()).checkActivities(true);
		gp.findViewById(R.id.btn_rate).performClick();
		assertEquals("No market found.", ShadowToast.getTextOfLatestToast());
	}
}
