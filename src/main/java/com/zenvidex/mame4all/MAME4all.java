/*
 * Creates its input handler and custom-key helper in onCreate and sends each key press to the
 * handler first, falling back to the default handling when the handler declines it.
 */
package com.zenvidex.mame4all;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenvidex.mame4all.input.InputHandler;

public class MAME4all extends Activity {

	/** The standard buttons; MyCustomKey adds one for each saved custom move. */
	public static int NUM_BUTTONS = 6;

	private InputHandler inputHandler;
	private MyCustomKey myCustomKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputHandler = new InputHandler(this);
		myCustomKey = new MyCustomKey(this);
	}

	public InputHandler getInputHandler() {
		return inputHandler;
	}

	public MyCustomKey getMyCustomKey() {
		return myCustomKey;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The short-circuit lets super see only keys for which the handler returns false.
		return inputHandler.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
