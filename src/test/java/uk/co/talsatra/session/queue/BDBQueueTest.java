/*
 * Exercises the persistent queue in a temporary folder: FIFO order and persistence across close,
 * polls that block or time out, purge, refusal after close, and the JMX view with its writable
 * settings.
 */
package uk.co.talsatra.session.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BDBQueueTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BDBQueue<String> open(String name) {
		// The path ends in a doubled separator, which the queue accepts.
		return new BDBQueue<String>(folder.getRoot().getPath() + "//", name, 5000);
	}

	@Test
	public void pushAndPollInOrderAndKeepItemsAcrossClose() throws Exception {
		BDBQueue<String> queue = open("fifo");
		assertTrue(queue.isEmpty());
		queue.push("a");
		queue.push("b");
		queue.push("c");
		assertEquals(3, queue.size());
		assertEquals("a", queue.poll());
		queue.close();

		queue = open("fifo");
		// Two items are left after reopening, because the pushes and the earlier poll were both
		// kept.
		assertEquals(2, queue.size());
		assertEquals("b", queue.pollNoWait());
		assertEquals("c", queue.poll(10));
		// pollNoWait returns null on an empty queue instead of waiting.
		assertNull(queue.pollNoWait());
		assertTrue(queue.isEmpty());
		queue.close();
	}

	@Test
	public void pollWaitsForAPushAndTimesOutWithNull() throws Exception {
		final BDBQueue<String> queue = open("blocking");
		// A timed poll on an empty queue returns null once its wait runs out.
		assertNull(queue.poll(50));
		Thread pusher = new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
					queue.push("late");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		pusher.start();
		// The untimed poll blocks until the pusher adds its item about 200 ms later.
		assertEquals("late", queue.poll());
		pusher.join();
		queue.close();
	}

	@Test
	public void purgeEmptiesTheQueueAndPushWorksAfter() throws Exception {
		BDBQueue<String> queue = open("purge");
		queue.push("a");
		queue.push("b");
		queue.purge();
		assertTrue(queue.isEmpty());
		// Pushing after purge still works, and the new item is the head.
		queue.push("c");
		assertEquals("c", queue.pollNoWait());
		queue.close();
	}

	@Test
	public void pushAfterCloseIsRefused() throws Exception {
		BDBQueue<String> queue = open("closed");
		queue.close();
		assertThrows(IllegalStateException.class, () -> queue.push("a"));
	}

	@Test
	public void jmxBeanAnswersWhileOpenAndIsGoneAfterClose() throws Exception {
		BDBQueue<String> queue = open("jmx");
		queue.push("a");
		queue.push("b");
		queue.pollNoWait();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("uk.co.talsatra.session:type=BDBQueue-jmx");
		// Two pushes and one poll give head 1 and tail 2, and the size of 1 matches their
		// difference.
		assertEquals(1L, server.getAttribute(name, "Size"));
		assertEquals("1", server.getAttribute(name, "Head"));
		assertEquals("2", server.getAttribute(name, "Tail"));
		// CacheSize and SyncIntervalInSecs are writable through JMX and read back through the
		// getters.
		server.setAttribute(name, new Attribute("CacheSize", 7));
		server.setAttribute(name, new Attribute("SyncIntervalInSecs", 9));
		assertEquals(7, queue.getCacheSize());
		assertEquals(9, queue.getSyncIntervalInSecs());
		queue.close();
		assertFalse(server.isRegistered(name));
	}
}
