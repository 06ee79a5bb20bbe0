/*
 * Checks the retry manager against a handler that returns a set answer. One test lets the
 * background thread retry a record and then shuts it down. The other drives processRetryDatabase
 * by hand through failures, an answer of 0 and success.
 */
package uk.co.talsatra.session.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

public class RetryManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Answers with the set response and keeps the keys it was handed. */
	static class Handler implements RetryHandlerInterface<String> {
		/**
		 * Set by the test thread and read by the retry thread.
		 */
		volatile int answer;
		final List<String> keys = new ArrayList<String>();

		/**
		 * Synchronized because the retry thread appends while the test thread reads the list.
		 */
		public synchronized int retry(BerkeleyDatabaseEntryDPL<String> retryObject) {
			keys.add(retryObject.getKey());
			return answer;
		}
	}

	private static void assertExpiresIn(int secs, BerkeleyDatabaseEntryDPL<String> record) {
		long expected = System.currentTimeMillis() + secs * 1000L;
		assertEquals(expected, record.getExpiryTimestamp().getTime(), 2000);
	}

	@Test
	public void retryThreadRemovesASucceededRecordAndStopsOnShutdown() throws Exception {
		Handler handler = new Handler();
		handler.answer = RetryHandlerInterface.RETRY_SUCCESS;
		RetryManager<String> manager = new RetryManager<String>(folder.getRoot().getPath(),
				"retry-thread", 1, 3, 1, 0, handler);
		manager.addRecord("request", 0);
		BerkeleyDatabaseDPL<String> db = manager.getRetryDB();
		// Waits up to 50 × 100 ms for the retry thread to remove the record.
		for (int i = 0; i < 50 && db.countAll() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, db.countAll());
		assertEquals(1, handler.keys.size());

		Thread retryThread = manager.retryThread;
		manager.shutdown();
		// The retry thread has stopped by the time shutdown returns.
		assertFalse(retryThread.isAlive());
	}

	@Test
	public void failedRecordsAreRescheduledUntilTheMaximum() throws Exception {
		Handler handler = new Handler();
		handler.answer = RetryHandlerInterface.RETRY_FAILED;
		RetryManager<String> manager = new RetryManager<String>(folder.getRoot().getPath(),
				"retry-rules", 3600, 3, 0, 0, handler);
		BerkeleyDatabaseDPL<String> db = manager.getRetryDB();
		manager.addRecord("request", 0);
		manager.processRetryDatabase();
		String key = handler.keys.get(0);
		BerkeleyDatabaseEntryDPL<String> record = db.getRecord(key);
		// The first failure counts one retry and moves the expiry 60 s ahead.
		assertEquals(1, record.getNumberOfRetries());
		assertExpiresIn(60, record);
		manager.processRetryDatabase();
		// The record is not yet due, so the handler is not called again.
		assertEquals(1, handler.keys.size());

		// An expiry at the epoch makes the record due at once.
		record.setExpiryTimestamp(new Date(0));
		db.updateRecord(record);
		manager.processRetryDatabase();
		record = db.getRecord(key);
		assertEquals(2, record.getNumberOfRetries());
		// The delay grows with the count: 120 s after the second failure.
		assertExpiresIn(120, record);

		record.setExpiryTimestamp(new Date(0));
		db.updateRecord(record);
		manager.processRetryDatabase();
		// The third failure removes the record.
		assertNull(db.getRecord(key));

		handler.answer = 0;
		manager.addRecord("other answer", -30);
		manager.processRetryDatabase();
		record = db.getRecord(handler.keys.get(3));
		// An answer of 0 leaves the record as it was: no retry counted, and the expiry still 30 s
		// in the past.
		assertEquals(0, record.getNumberOfRetries());
		assertExpiresIn(-30, record);

		handler.answer = RetryHandlerInterface.RETRY_SUCCESS;
		manager.processRetryDatabase();
		assertEquals(0, db.countAll());
		manager.shutdown();
	}
}
