package com.tortarex.gameutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import com.wuzhong.helicopter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUtilMainTest {
	@Test
	public void launchShowsFourTabs() {
		GameUtilMain main = Robolectric.setupActivity(GameUtilMain.class);
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(4, tabs.getTabCount());
		String[] labels = {"Rank", "Rate", "Chat room", "More"};
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tv_tab)).getText().toString());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof GameRank);
	}
}
