/*
 * An activity whose only work is to show the message_board layout when created.
 */
package com.tortarex.gameutil;

import android.app.Activity;
import android.os.Bundle;

import com.wuzhong.helicopter.R;

public class MessageBoard extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_board);
	}
}
