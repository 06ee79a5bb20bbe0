package uk.co.talsatra.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures operations per second since the first counted operation.
 */
public class ThroughputCalculator {

	private final AtomicLong count = new AtomicLong();
	private volatile long startMillis;

	public void incrementThroughputPerSec() {
		if (count.getAndIncrement() == 0) {
			startMillis = System.currentTimeMillis();
		}
	}

	/**
	 * @return operations per second, averaged over the time since the first one
	 */
	public long getAverageThroughputs() {
		long elapsed = Math.max(1, System.currentTimeMillis() - startMillis);
		return count.get() * 1000 / elapsed;
	}
}
