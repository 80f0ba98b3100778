package com.zenvidex.mame4all;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the native emulator core, which can't be had here. It keeps every pad update it
 * receives, in order, as {player, data}, where a run can read them, and logs each.
 */
public class Emulator {

	public static final List<int[]> padData = Collections.synchronizedList(new ArrayList<int[]>());

	public static void setPadData(int player, int data) {
		padData.add(new int[] { player, data });
		Log.i("Emulator", "setPadData player " + player + " data " + data);
	}
}
