package uk.co.talsatra.session.queue;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.math.BigInteger;

/**
 * One stored queue element, keyed by its position in the queue.
 */
@Entity
public class BDBQueueObject<T> {

	@PrimaryKey
	private BigInteger key;
	private T object;

	/**
	 * The persistence layer needs a no-argument constructor to rebuild stored entities.
	 */
	public BDBQueueObject() {
	}

	public BDBQueueObject(final BigInteger key, final T object) {
		this.key = key;
		this.object = object;
	}

	public T getObject() {
		return object;
	}
}
