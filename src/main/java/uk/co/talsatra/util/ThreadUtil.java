package uk.co.talsatra.util;

/**
 * Thread helpers.
 */
public class ThreadUtil {

	/**
	 * Blocks until the thread has ended.
	 */
	public static void waitForThreadToDie(final Thread thread) throws InterruptedException {
		thread.join();
	}
}
