/*
 * Checks GameUtilMain's tab shell: four tabs with their labels and icons, the icon swap and shown
 * activity as tabs change, the double-back quit and the titles of the two simplest tabs. icon()
 * reads an ImageView's drawable back to the resource id it was created from, which is how selected
 * and plain icons are told apart.
 */
package com.tortarex.gameutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.wuzhong.helicopter.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameUtilMainTest {
	static int icon(GameUtilMain main, int tab) {
		ImageView iv = (ImageView) main.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.iv_tab);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchShowsFourTabs() {
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		String[] labels = {"Rank", "Rate", "Chat room", "More"};
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tv_tab)).getText().toString());
		// Only tab 0 starts with its selected icon, since it is the current tab at launch.
		int[] icons = {R.drawable.rank_sel, R.drawable.mypoems, R.drawable.room, R.drawable.poem_list};
		for (int i = 0; i < 4; i++)
			assertEquals(icons[i], icon(main, i));
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof GameRank);
	}

	@Test
	public void switchingTabsSwapsIconsAndShowsTheirActivity() {
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		Class<?>[] activities = {GameRank.class, GooglePlayRank.class, MessageBoard.class, More.class};
		int[] plain = {R.drawable.rank, R.drawable.mypoems, R.drawable.room, R.drawable.poem_list};
		int[] selected = {R.drawable.rank_sel, R.drawable.mypoems_sel, R.drawable.room_sel, R.drawable.poem_list_sel};
		// Visiting 1, 2, 3 and then 0 again checks that leaving a tab restores its plain icon, tab
		// 0's included.
		for (int tab : new int[] {1, 2, 3, 0}) {
			main.getTabHost().setCurrentTab(tab);
			for (int i = 0; i < 4; i++)
				assertEquals(i == tab ? selected[i] : plain[i], icon(main, i));
			assertEquals(activities[tab], main.getLocalActivityManager().getCurrentActivity().getClass());
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsQuits() {
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A key other than back is not consumed, so onKeyDown returns false.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// Waiting just past two seconds makes the next back count as a first press again, so it
		// toasts instead of quitting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		// Clears the earlier toast so the next assertion sees a new one.
		ShadowToast.reset();
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// A second back within the two seconds finishes the activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(main.isFinishing());
	}

	@Test
	public void chatRoomAndMoreShowTheirTitles() {
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		String[] titles = {"Chat room", "More"};
		for (int tab = 2; tab <= 3; tab++) {
			main.getTabHost().setCurrentTab(tab);
			Activity a = main.getLocalActivityManager().getCurrentActivity();
			// The title is taken as the first child of the activity's content view.
			TextView title = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(titles[tab - 2], title.getText().toString());
		}
	}
}
