package com.zenvidex.mame4all.input;

import android.view.KeyEvent;

import com.zenvidex.mame4all.MAME4all;

public class InputHandler implements IController {

	/** Stick directions 1 to 8, clockwise: up, up-right, right, down-right, down, down-left, left, up-left. */
	private static final int[] stickValues = { UP_VALUE, UP_VALUE | RIGHT_VALUE, RIGHT_VALUE,
			DOWN_VALUE | RIGHT_VALUE, DOWN_VALUE, DOWN_VALUE | LEFT_VALUE, LEFT_VALUE, UP_VALUE | LEFT_VALUE };
	/** The standard buttons, by index. */
	private static final int[] buttonValues = { A_VALUE, B_VALUE, C_VALUE, D_VALUE, E_VALUE, F_VALUE };

	protected MAME4all mm = null;

	public InputHandler(MAME4all mm) {
		this.mm = mm;
	}

	/**
	 * d runs 1 to 8; d = 2 gives UP | RIGHT = 1 | 8 = 9. Any other d throws.
	 */
	public int getMyStickValue(int d) {
		return stickValues[d - 1];
	}

	/**
	 * Index 0 to 5 for A to F; a release gives 0 for any index.
	 */
	public int getMyButtonValue(int index, boolean pressed) {
		return pressed ? buttonValues[index] : 0;
	}

	/**
	 * KEYCODE_BUTTON_1 to KEYCODE_BUTTON_8 send custom moves 1 to 8.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The button key codes are consecutive, so BUTTON_3 gives CUSTOM_1_VALUE << 2 =
		// CUSTOM_3_VALUE. Returning true consumes the key.
		if (keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_8) {
			mm.getMyCustomKey().putSendEmulator_setPadData(CUSTOM_1_VALUE << (keyCode - KeyEvent.KEYCODE_BUTTON_1));
			return true;
		}
		return false;
	}
}
