package com.zenvidex.mame4all.input;

/*
 * Pad bit values: the stick directions and the standard buttons lie below bit 18, the eight custom
 * one-key moves at bits 18 to 25.
 */
public interface IController {

	int UP_VALUE = 1;
	int DOWN_VALUE = 1 << 1;
	int LEFT_VALUE = 1 << 2;
	int RIGHT_VALUE = 1 << 3;

	int A_VALUE = 1 << 4;
	int B_VALUE = 1 << 5;
	int C_VALUE = 1 << 6;
	int D_VALUE = 1 << 7;
	int E_VALUE = 1 << 8;
	int F_VALUE = 1 << 9;

	/**
	 * Custom move n is CUSTOM_1_VALUE << (n - 1); bits 10 to 17 are unused.
	 */
	int CUSTOM_1_VALUE = 1 << 18;
	int CUSTOM_2_VALUE = 1 << 19;
	int CUSTOM_3_VALUE = 1 << 20;
	int CUSTOM_4_VALUE = 1 << 21;
	int CUSTOM_5_VALUE = 1 << 22;
	int CUSTOM_6_VALUE = 1 << 23;
	int CUSTOM_7_VALUE = 1 << 24;
	int CUSTOM_8_VALUE = 1 << 25;
}
