/*
 * Declares a durable queue with blocking, timed and non-blocking polls, pushes with an optional
 * priority, size reports, close with a shutdown state, and the store's cache size, name and paths.
 */
package uk.co.talsatra.session.queue;

import java.io.IOException;
import java.io.Serializable;

public interface PersistentQueue<T extends Serializable> {
	public T poll() throws IOException, InterruptedException;
	
	public T poll(final long waitTimeoutInMillies) throws IOException,
			InterruptedException;
	
	public T pollNoWait();
	
	public void push(final T element) throws IOException;
	
	public void push(final T element, Integer priority) throws IOException;
	
	public long size();
	
	public String sizeByPriority();
	
	public boolean isEmpty();
	
	public void close();
	
	public boolean isShutdown();
	
	public int getCacheSize();
	
	public String getQueueName();
	
	public String getQueueEnvPath();

	public String getFullPath();
}
