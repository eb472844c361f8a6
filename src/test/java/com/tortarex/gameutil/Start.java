/*
 * Runs the app once against the in-memory rank server, waits for the top list to load, then prints
 * the visible screen's text. Every shown TextView with text is printed, walked depth-first in
 * child order.
 */
package com.tortarex.gameutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rankserver.RankServer;

/** The start (mvn -q test -Dtest=Start): the app launched as a phone would, its screen printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		RankServer server = RankServer.start();
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		GameRank rank = (GameRank) main.getLocalActivityManager().getActivity("0");
		Idle.until(() -> rank.mTvLoadingTop1000Hint.getVisibility() == View.GONE);
		// A further 100 ms of looper time lets work posted after the list load run before
		// printing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		print(main.getWindow().getDecorView());
		server.stop();
	}

	static void print(View v) {
		// A view that is not shown is skipped along with everything under it.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
