/*
 * Stand-in for the Nokia UI API's Sound, the phone's tune player: a device that these machines do
 * not have. It takes the tune and makes no noise, so the game's code around it runs.
 */
package com.nokia.mid.sound;

/**
 * The constructor never checks data or type, unlike Nokia's Sound, which rejects unsupported
 * formats.
 */
public class Sound {

	public Sound(byte[] data, int type) {
	}

	/** Plays the tune loop times on a phone; here it does nothing. */
	public void play(int loop) {
	}
}
