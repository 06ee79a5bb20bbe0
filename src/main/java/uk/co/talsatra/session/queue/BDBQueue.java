package uk.co.talsatra.session.queue;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.TimeCalculator;

/**
 * Persistent FIFO queue on a Berkeley DB entity store. Records are keyed by consecutive BigInteger
 * positions: head is the next key to read and tail the next key to write, so the size is tail
 * minus head. Push and poll synchronize on this instance and use wait/notify to block readers.
 */
public class BDBQueue<T extends Serializable> implements BDBQueueMBean<T>,
		PersistentQueue<T> {

	/**
	 * Handle to the storage root
	 */
	private final Environment dbEnv;
	private int cacheSize;
	private final String queueName;
	private AtomicInteger opsCounter;

	/**
	 * Instance that represents the database
	 */
	private EntityStore mainDB;
	private PrimaryIndex<BigInteger, BDBQueueObject> objectByKey;

	private BigInteger head;
	private BigInteger tail;
	private final String fullPath;
	private boolean shutdown = false;
	private DateTime lastSyncTimestamp = DateTime.now();
	private int syncIntervalInSecs = 300;
	private AtomicLong syncCounts = new AtomicLong();
	private AtomicLong pushCounts = new AtomicLong();
	private AtomicLong pollCounts = new AtomicLong();
	private TimeCalculator syncTimeCalculator = new TimeCalculator();
	private TimeCalculator pollTimeCalculator = new TimeCalculator();
	private TimeCalculator pushTimeCalculator = new TimeCalculator();
	private String objectName;

	private static Logger log = LoggerFactory.getLogger(BDBQueue.class);

	/**
	 * @param queueEnvPath
	 * @param queueName
	 * @param cacheSize
	 */
	public BDBQueue(final String queueEnvPath, String queueName, int cacheSize) {

		// Each queue has its own environment directory, which mkdirs creates if it is missing.
		fullPath = StringUtil.normalizePath(queueEnvPath) + queueName;
		File path = new File(fullPath);
		path.mkdirs();

		EnvironmentConfig dbEnvConfig = new EnvironmentConfig();
		dbEnvConfig.setTransactional(false);
		// The cache is shared with other environments in this JVM that also enable a shared cache.
		dbEnvConfig.setSharedCache(true);
		dbEnvConfig.setAllowCreate(true);
		dbEnv = new Environment(path, dbEnvConfig);

		this.queueName = queueName;
		this.cacheSize = cacheSize;
		this.opsCounter = new AtomicInteger(0);

		// Head and tail must be restored from stored keys before size() is logged or the bean is
		// exposed over JMX.
		this.openMainDb(queueName);

		objectName = "uk.co.talsatra.session:type=BDBQueue-" + queueName;
		SystemUtil.registerJmxBean(objectName, this);

		log.info("Queue initialization complete: {}, Current size of the queue: {}",
				queueName, this.size());

	}

	/**
	 * @param queueName
	 */
	private void openMainDb(String queueName) {
		// init entity store
		StoreConfig storeConfig = new StoreConfig();
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(false);
		// With deferred writes, records reach disk only when sync runs, in syncIfRequired or
		// close.
		storeConfig.setDeferredWrite(true);
		mainDB = new EntityStore(this.dbEnv, queueName, storeConfig);

		objectByKey = mainDB.getPrimaryIndex(BigInteger.class, BDBQueueObject.class);

		// initialize head and tail of the queue
		this.initializeHead();
		this.initializeTail();
	}

	/**
	 * To be used to initialize the tail
	 */
	private synchronized void initializeTail() {
		EntityCursor<BigInteger> keyCursor = null;
		try {
			// get the tail
			keyCursor = objectByKey.keys();
			// After a restart the tail continues past the largest stored key. An empty store gives
			// -1 + 1 = 0, which matches the empty head.
			BigInteger lastKey = keyCursor.last();
			BigInteger prevKeyValue;
			if (lastKey == null) {
				prevKeyValue = BigInteger.valueOf(-1);
			} else {
				prevKeyValue = lastKey;
			}
			tail = prevKeyValue.add(BigInteger.ONE);
			log.info("Tail of the queue '{}' initailized to {}", queueName, tail);

		} finally {
			keyCursor.close();
		}
	}

	/**
	 * To be used to initialize the head
	 */
	private synchronized void initializeHead() {
		EntityCursor<BigInteger> keyCursor = null;
		try {
			// get the head
			keyCursor = objectByKey.keys();
			BigInteger firstKey = keyCursor.first();
			// With no records the head is 0, so head == tail and the size is 0.
			if (firstKey == null) {
				head = BigInteger.ZERO;
			} else {
				head = firstKey;
			}
			log.info("Head of the queue '{}' initailized to {}", queueName, head);

		} finally {
			keyCursor.close();
		}
	}

	/**
	 * Removes head of the queue, waiting while the queue is empty
	 * @return
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public synchronized T poll() throws IOException, InterruptedException {
		// Loop instead of a single check, because another poller may take the element between the
		// notify and the wakeup.
		while (this.isEmpty()) {
			this.wait();
		}
		return this.pollNoWait();
	}

	public synchronized T poll(final long waitTimeoutInMillies) throws IOException,
			InterruptedException {
		// Waits only once; a timeout of 0 waits until notified. The method returns null if the
		// queue is still empty after the wait, whether it timed out or was woken.
		if (this.isEmpty()) {
			this.wait(waitTimeoutInMillies);
			if (this.isEmpty()) {
				return null;
			}
		}
		return this.pollNoWait();
	}

	public synchronized T pollNoWait() {
		// Counted on every call, including calls that find the queue empty.
		pollCounts.incrementAndGet();
		if (this.isEmpty()) {
			return null;
		}
		try {
			pollTimeCalculator.startCounter();
			BDBQueueObject<T> first = objectByKey.get(head);
			// When no record exists at head, it returns null without advancing head, so the next
			// poll tries the same key again.
			if (first == null) {
				return null;
			}

			// delete the record and increase the head and counter
			this.removeHead();
			return first.getObject();
		} finally {
			pollTimeCalculator.stopCounter();
		}
	}

	private void removeHead() {
		// delete the record and increase the head and counter
		objectByKey.delete(head);
		// Head advances only after the delete, so a restart resumes at the next stored key.
		head = head.add(BigInteger.ONE);
		this.syncIfRequired();
	}

	/**
	 * @param element
	 */
	public synchronized void push(final T element) throws IOException {
		// Pushes are refused once close has run, because the store and environment are closed by
		// then.
		if (shutdown) {
			throw new IllegalStateException(
					"Unable to write data. Shutdown process has been initiated for: "
							+ fullPath);
		}
		try {
			pushCounts.incrementAndGet();
			pushTimeCalculator.startCounter();
			objectByKey.put(new BDBQueueObject<T>(tail, element));
		} finally {
			pushTimeCalculator.stopCounter();
		}
		// Tail advances only after put returns; if put throws, the next push reuses the same key.
		tail = tail.add(BigInteger.ONE);
		// Each push wakes one waiting poller. close uses notifyAll to release all of them.
		this.syncIfRequired();
		// wake up any waiting threads
		this.notify();
	}

	/**
	 * Syncs the store to disk once the operation count reaches the cache size
	 * or the sync interval has elapsed.
	 */
	private void syncIfRequired() {
		// Counts pushes and polls since the last sync. A sync runs when the count equals cacheSize
		// exactly, or when syncIntervalInSecs has passed since the last sync. Both are checked
		// only during an operation. Example: cacheSize 5000 syncs on every 5000th operation. If
		// the setter lowers cacheSize below the current count, only the interval triggers the next
		// sync.
		int ops = opsCounter.incrementAndGet();
		if (ops == this.cacheSize
				|| lastSyncTimestamp.plusSeconds(syncIntervalInSecs).isBeforeNow()) {
			log.trace("Syncing BDB: {}", queueName);
			// The timestamp resets before the sync runs, but opsCounter resets only after
			// mainDB.sync returns.
			lastSyncTimestamp = DateTime.now();
			try {
				syncCounts.incrementAndGet();
				syncTimeCalculator.startCounter();
				mainDB.sync();
				opsCounter.set(0);
			} finally {
				syncTimeCalculator.stopCounter();
			}
		}
	}

	/**
	 * @return approximate number of records in the queue
	 */
	public long size() {
		// Not synchronized, so a read during push or poll can combine head and tail from different
		// moments.
		if (shutdown) {
			throw new IllegalStateException(
					"Unable to get size of the queue. Shutdown process has been initiated for: "
							+ fullPath);
		}
		// result will be approximate size in the queue
		return tail.subtract(head).longValue();
	}

	/**
	 * @return approximate number of records in the queue
	 */
	public long getSize() {
		return this.size();
	}

	/**
	 * @return true if empty
	 */
	public boolean isEmpty() {
		if (shutdown) {
			throw new IllegalStateException(
					"Unable to get size of the queue. Shutdown process has been initiated for: "
							+ fullPath);
		}
		return this.size() == 0;
	}

	/**
	 * @return queue name
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * Close the queue
	 */
	public synchronized void close() {
		// Later calls return immediately.
		if (shutdown) {
			return;
		}
		shutdown = true;
		// flush everything first then close
		mainDB.sync();
		// The store is closed before the environment that owns it.
		mainDB.close();
		dbEnv.close();
		// wake up all the waiting threads, if no other thread is putting in data then all of them terminate in this case
		this.notifyAll();
		// Unregisters under the same name used at construction.
		SystemUtil.unregisterJmxBean(objectName);
	}

	/**
	 * @param args
	 * @throws Throwable
	 */
	public static void main(final String[] args) throws Throwable {
		// Load test: 30 senders each push 500000 / 30 = 16666 elements (499980 in total), and 30
		// receivers each poll the same number.
		final BDBQueue<String> queue =
				new BDBQueue<String>("/home/queueuser//temp", "test-queue5555", 5000);

		final int elementCount = 500000;
		final int senderThreads = 30;
		final int receiverThreads = 30;
		ExecutorService senders = Executors.newFixedThreadPool(senderThreads);
		final ExecutorService receivers = Executors.newFixedThreadPool(receiverThreads);

		try {
			final int elementsPerThread = elementCount / senderThreads;

			// Each worker holds one permit until it finishes, so acquiring every permit later
			// waits for all of them.
			final Semaphore receiverLocks = new Semaphore(receiverThreads);
			for (int i = 0; i < receiverThreads; i++) {
				receiverLocks.acquire();
				receivers.execute(new Runnable() {
					public void run() {
						for (int i = 0; i < elementsPerThread; i++) {
							try {
								String val = queue.poll();
								if (val == null) {
									System.out.println("null");
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
								break;
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						receiverLocks.release();
					}
				});
			}
			System.out.println("receivers started..starting senders");
			long pushStart = System.currentTimeMillis();
			// push
			Semaphore senderLocks = new Semaphore(senderThreads);
			for (int i = 0; i < senderThreads; i++) {
				senderLocks.acquire();
				senders.execute(new Runnable() {
					public void run() {
						for (int i = 0; i < elementsPerThread; i++) {
							try {
								queue.push(Integer.toString(i));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						senderLocks.release();
					}
				});
			}

			// Blocks until all senders and then all receivers are done, so the reported time
			// includes draining the queue.
			senderLocks.acquire(senderThreads);
			receiverLocks.acquire(receiverThreads);
			long pushEnd = System.currentTimeMillis();
			System.out.println("Time to push " + elementCount + " records: "
					+ (pushEnd - pushStart) + " ms");
			System.out.println("Head=" + queue.getHead() + ", Tail="
					+ queue.getTail());
			System.out.println("Size=" + queue.size());
			senders.shutdown();
			receivers.shutdown();
			queue.close();
		} catch (Throwable e1) {
			throw e1;

		}
	}

	/**
	 * @return the head
	 */
	public String getHead() {
		return head.toString();
	}

	/**
	 * @return the tail
	 */
	public String getTail() {
		return tail.toString();
	}

	/**
	 * @return the syncIntervalInSecs
	 */
	public int getSyncIntervalInSecs() {
		return syncIntervalInSecs;
	}

	/**
	 * @param syncIntervalInSecs
	 *          the syncIntervalInSecs to set
	 */
	public void setSyncIntervalInSecs(int syncIntervalInSecs) {
		this.syncIntervalInSecs = syncIntervalInSecs;
	}

	/**
	 * @return the cacheSize
	 */
	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * @param cacheSize
	 *          the cacheSize to set
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * @return the opsCounter
	 */
	public AtomicInteger getOpsCounter() {
		return opsCounter;
	}

	/**
	 * @return the fullPath
	 */
	public String getFullPath() {
		return fullPath;
	}

	/**
	 * @return the shutdown
	 */
	public boolean isShutdown() {
		return shutdown;
	}

	/**
	 * @return the syncTimestamp
	 */
	public DateTime getLastSyncTimestamp() {
		return lastSyncTimestamp;
	}

	/**
	 * @return the syncTimestamp
	 */
	public String getLastSyncTimestampString() {
		return lastSyncTimestamp.toString();
	}

	/**
	 * @return the syncCounts
	 */
	public long getSyncCounts() {
		return syncCounts.get();
	}

	/**
	 * @return the pushCounts
	 */
	public long getPushCounts() {
		return pushCounts.get();
	}

	/**
	 * @return the pollCounts
	 */
	public long getPollCounts() {
		return pollCounts.get();
	}

	/**
	 * @return the syncTimeCalculator
	 */
	public float getSyncTimeCalculator() {
		return syncTimeCalculator.getAverageTimeTaken();
	}

	/**
	 * @return the pollTimeCalculator
	 */
	public float getPollTimeCalculator() {
		return pollTimeCalculator.getAverageTimeTaken();
	}

	/**
	 * @return the pushTimeCalculator
	 */
	public float getPushTimeCalculator() {
		return pushTimeCalculator.getAverageTimeTaken();
	}

	/**
	 * Deletes all items in the queue and reopens the store.
	 */
	public synchronized void purge() {
		log.warn("Going to purge BDB '{}' at '{}' ", queueName, fullPath);
		try {
			// Removes every BDBQueueObject record. Closing and reopening the store then resets head
			// and tail from the empty index to 0. A failure is logged, not thrown.
			mainDB.truncateClass(BDBQueueObject.class);
			mainDB.close();
			openMainDb(queueName);
		} catch (Exception e) {
			log.warn("Exception while truncating BDB: " + queueName, e);
		}
		log.warn("Purge process for '{}' completed at '{}' ", queueName, fullPath);
	}

	@Override
	public void push(T element, Integer priority) throws IOException {
		push(element);
	}

	@Override
	public String sizeByPriority() {
		// Plain total, since there is only one priority.
		return String.valueOf(size());
	}

	/**
	 * @return queue environment path
	 */
	public String getQueueEnvPath() {
		return fullPath;
	}
}
