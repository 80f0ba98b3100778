/*
 * Checks that MAME4all reads saved one-key moves from the default SharedPreferences at startup,
 * adds one button per move and replays a move through Emulator.setPadData when its button is
 * pressed. Moves are saved as label:keys entries joined by '@', each key a number. The class
 * implements IController only to use its button and direction bit constants.
 */
package com.zenvidex.mame4all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zenvidex.mame4all.input.IController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyCustomKeyTest implements IController {

	@Before
	public void setUp() {
		// padData is a static list that outlives activities, so each test must start with it
		// empty.
		Emulator.padData.clear();
	}

	private MAME4all start(boolean open, String keys) {
		// commit() writes synchronously, so the values are stored before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("OPEN_MY_CUSTOM_KEY", open).putString("PREF_GLOBAL_MY_CUSTOM_KEYS", keys).commit();
		return Robolectric.buildActivity(MAME4all.class).setup().get();
	}

	/**
	 * Keeps the data of every update, asserts that each was for player 0, then clears the list for
	 * the next press.
	 */
	private int[] sent() {
		int[] data = new int[Emulator.padData.size()];
		for (int i = 0; i < data.length; i++) {
			assertEquals(0, Emulator.padData.get(i)[0]);
			data[i] = Emulator.padData.get(i)[1];
		}
		Emulator.padData.clear();
		return data;
	}

	@Test
	public void savedMovesAreSentByTheirKeys() {
		int buttons = MAME4all.NUM_BUTTONS;
		// This string holds four entries: a move of four keys, an empty entry from '@@', a move of
		// five keys and a label with no keys.
		MAME4all activity = start(true, "波动拳:4,3,2,8@@升龙拳:2,4,3,9,10@铁山靠:");
		// NUM_BUTTONS is static and grows by one per entry, so it is compared with the value read
		// before start.
		assertEquals(buttons + 4, MAME4all.NUM_BUTTONS);
		assertEquals("波动拳", MyCustomKey.playerLabels[0]);
		// The empty entry gets a numbered default label and an empty move.
		assertEquals("自定义一键出招 2", MyCustomKey.playerLabels[1]);
		assertEquals("", MyCustomKey.playerLabelsValue[1]);
		assertEquals("升龙拳", MyCustomKey.playerLabels[2]);
		// A label saved with no keys keeps an empty move.
		assertEquals("铁山靠", MyCustomKey.playerLabels[3]);
		assertEquals("", MyCustomKey.playerLabelsValue[3]);

		// BUTTON_1 plays the first saved move, BUTTON_3 the third and BUTTON_2 the second.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
		// Keys 4, 3 and 2 send DOWN, DOWN|RIGHT and RIGHT, and key 8 sends A ORed with the last
		// direction, RIGHT.
		assertArrayEquals(new int[] { DOWN_VALUE, DOWN_VALUE | RIGHT_VALUE, RIGHT_VALUE, A_VALUE | RIGHT_VALUE }, sent());
		// Only the first button takes the last direction.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_3));
		assertArrayEquals(new int[] { RIGHT_VALUE, DOWN_VALUE, DOWN_VALUE | RIGHT_VALUE,
				B_VALUE | C_VALUE | DOWN_VALUE | RIGHT_VALUE }, sent());
		// An empty move sends one empty mask.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
		assertArrayEquals(new int[] { 0 }, sent());
	}

	@Test
	public void closedOptionReadsNoMoves() {
		int buttons = MAME4all.NUM_BUTTONS;
		start(false, "铁山靠:0,8@飞踢:1,9");
		// With the option off, the saved string is ignored: no buttons are added and the first
		// labels are not the saved ones.
		assertEquals(buttons, MAME4all.NUM_BUTTONS);
		assertNotEquals("铁山靠", MyCustomKey.playerLabels[0]);
		assertNotEquals("飞踢", MyCustomKey.playerLabels[1]);
	}
}
