// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: it drives no backlight
// or vibration motor, and keeps the last light level and vibration request where they can be read.
package com.nokia.mid.ui;

public class DeviceControl {

	public static int lightLevel = -1;

	public static int vibraFrequency;

	public static long vibraDuration;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}

	public static void startVibra(int freq, long duration) {
		vibraFrequency = freq;
		vibraDuration = duration;
	}
}
