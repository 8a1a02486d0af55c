package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Motorola handset's full-screen Canvas library, which no registry serves. It
 * hands every key press and release on to KEYPRESSED / KEYRELEASED with the Motorola key codes
 * (up -1, down -6, left -2, right -5, fire -20, left soft -21, right soft -22); the emulator's own
 * codes for those keys (up -1, down -2, left -3, right -4, select -5, left soft -6, right soft -7)
 * are turned into them, and every other code, such as the digits, goes on as it comes.
 */
public abstract class FullCn extends Canvas {
	private static final int[] EMULATOR_CODES = {-1, -2, -3, -4, -5, -6, -7};
	private static final int[] MOTOROLA_CODES = {-1, -6, -2, -5, -20, -21, -22};

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);

	protected void keyPressed(int keyCode) {
		KEYPRESSED(motorolaCode(keyCode));
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(motorolaCode(keyCode));
	}

	private static int motorolaCode(int keyCode) {
		for (int i = 0; i < EMULATOR_CODES.length; i++) {
			if (EMULATOR_CODES[i] == keyCode) {
				return MOTOROLA_CODES[i];
			}
		}
		return keyCode;
	}
}
