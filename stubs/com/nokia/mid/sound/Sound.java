// Stand-in for the Nokia UI API's Sound, which no registry serves: it makes no noise and keeps the
// state the game reads, 1 (stopped) after the constructor, init or stop, and 0 (playing) after play.
package com.nokia.mid.sound;

public class Sound {

	private int state;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = 1;
	}

	/**
	 * State stays 0 for good, unlike Nokia's Sound, which stops when playback ends.
	 */
	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
