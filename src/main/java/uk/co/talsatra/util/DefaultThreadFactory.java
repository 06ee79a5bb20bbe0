/*
 * Creates threads for a pool, naming each with the given prefix and a counter that starts at 1 for
 * each factory.
 */
package uk.co.talsatra.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after its pool: name-1, name-2, ...
 */
public class DefaultThreadFactory implements ThreadFactory {

	private final String name;
	/**
	 * Atomic, so concurrent calls get distinct numbers.
	 */
	private final AtomicInteger threadCount = new AtomicInteger();

	public DefaultThreadFactory(final String name) {
		this.name = name;
	}

	public Thread newThread(final Runnable runnable) {
		return new Thread(runnable, name + "-" + threadCount.incrementAndGet());
	}
}
