package uk.co.talsatra.util.queue;

/**
 * Handles the entries that SingleThreadedPersistentQueue takes from its queue, one at a time.
 */
public interface QueueProcessor<T> {

	public void processEntry(T entry);
}
