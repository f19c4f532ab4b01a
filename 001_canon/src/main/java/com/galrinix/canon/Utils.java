/*
 * Sleeps whole seconds, ignoring interrupts, which can end the wait early.
 */
package com.galrinix.canon;

public class Utils {
	public static void sleepIgnoreInterrupt(long seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
		}
	}
}
