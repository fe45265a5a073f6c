// Stand-in for the ad service's request class: the ad service can't be had here, so a
// request carries nothing and is never sent anywhere.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * This does nothing here. The ad library's request records the device so that it is served
	 * test ads.
	 */
	public void addTestDevice(String device) {
	}
}
