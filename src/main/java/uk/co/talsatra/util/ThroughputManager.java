package uk.co.talsatra.util;

import java.util.concurrent.TimeUnit;

/**
 * Throttles its callers together to at most maxPerSec calls a second, by giving each call its own
 * time slot.
 */
public class ThroughputManager {

	private final long nanosPerCall;
	private long nextSlot = System.nanoTime();

	public ThroughputManager(final int maxPerSec) {
		this.nanosPerCall = TimeUnit.SECONDS.toNanos(1) / maxPerSec;
	}

	/**
	 * Blocks until this call's slot comes. Slots not used while nobody called are not saved up.
	 */
	public void sleepToMatchThroughput() throws InterruptedException {
		long wait;
		synchronized (this) {
			long now = System.nanoTime();
			nextSlot = Math.max(nextSlot, now);
			wait = nextSlot - now;
			nextSlot += nanosPerCall;
		}
		TimeUnit.NANOSECONDS.sleep(wait);
	}
}
