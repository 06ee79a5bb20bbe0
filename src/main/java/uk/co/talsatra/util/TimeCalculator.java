package uk.co.talsatra.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Mean time of timed operations. Each thread's start time is kept apart, so several threads can
 * time their own operations at once.
 */
public class TimeCalculator {

	private final ThreadLocal<Long> startTime = new ThreadLocal<Long>();
	private final AtomicLong totalNanos = new AtomicLong();
	private final AtomicLong count = new AtomicLong();

	public void startCounter() {
		startTime.set(System.nanoTime());
	}

	/**
	 * Adds the time since this thread's startCounter to the total. Without a start it does
	 * nothing.
	 */
	public void stopCounter() {
		Long start = startTime.get();
		if (start == null) {
			return;
		}
		startTime.remove();
		totalNanos.addAndGet(System.nanoTime() - start);
		count.incrementAndGet();
	}

	/**
	 * @return mean time of the timed operations in ms, 0 before any
	 */
	public float getAverageTimeTaken() {
		long operations = count.get();
		return operations == 0 ? 0 : totalNanos.get() / 1000000f / operations;
	}
}
