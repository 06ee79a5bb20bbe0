package uk.co.talsatra.session.queue;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JMX view registered by BDBQueue as type=BDBQueue-<queueName>. The setters change sync behaviour
 * at runtime: cacheSize is the operation count that forces a sync, and syncIntervalInSecs is the
 * longest gap before a timed sync.
 */
public interface BDBQueueMBean<T extends Serializable> {

	public long getSize();

	public boolean isEmpty();

	/**
	 * @return queue name
	 */
	public String getQueueName();

	/**
	 * @return the head
	 */
	public String getHead();

	/**
	 * @return the tail
	 */
	public String getTail();

	/**
	 * @return the syncIntervalInSecs
	 */
	public int getSyncIntervalInSecs();

	/**
	 * @param syncIntervalInSecs
	 *          the syncIntervalInSecs to set
	 */
	public void setSyncIntervalInSecs(int syncIntervalInSecs);

	/**
	 * @return the cacheSize
	 */
	public int getCacheSize();

	/**
	 * @param cacheSize
	 *          the cacheSize to set
	 */
	public void setCacheSize(int cacheSize);

	/**
	 * @return the opsCounter
	 */
	public AtomicInteger getOpsCounter();

	/**
	 * @return the fullPath
	 */
	public String getFullPath();

	/**
	 * @return the shutdown
	 */
	public boolean isShutdown();

	/**
	 * @return the syncTimestamp
	 */
	public String getLastSyncTimestampString();

	/**
	 * @return the syncCounts
	 */
	public long getSyncCounts();

	/**
	 * @return the pushCounts
	 */
	public long getPushCounts();

	/**
	 * @return the pollCounts
	 */
	public long getPollCounts();

	/**
	 * @return the syncTimeCalculator
	 */
	public float getSyncTimeCalculator();

	/**
	 * @return the pollTimeCalculator
	 */
	public float getPollTimeCalculator();

	/**
	 * @return the pushTimeCalculator
	 */
	public float getPushTimeCalculator();

	/**
	 * Deletes every queued item; pollers that are already waiting are not woken.
	 */
	public void purge();


}
