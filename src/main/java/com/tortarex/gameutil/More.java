/*
 * An activity that does nothing but show the more layout when it is created.
 */
package com.tortarex.gameutil;

import android.app.Activity;
import android.os.Bundle;

import com.wuzhong.helicopter.R;

public class More extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
	}
}
