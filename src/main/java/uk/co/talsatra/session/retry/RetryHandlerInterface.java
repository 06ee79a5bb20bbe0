package uk.co.talsatra.session.retry;

import java.io.Serializable;

import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

/**
 * RetryManager treats any return value other than RETRY_SUCCESS or RETRY_FAILED as an error: it
 * logs it and neither updates nor removes the record.
 */
public interface RetryHandlerInterface<T> extends Serializable {
	// constants for response codes of retry() method
	public static final int RETRY_SUCCESS = 1;
	public static final int RETRY_FAILED = 2;

	/**
	 * Process the object and return response. If RETRY_SUCCESS is returned, 
	 * RetryManager removes the object from the retry database. If 
	 * RETRY_FAILED is returned, then RetryManager increments the retry 
	 * counter in the object and saves it back into the database. RetryManager 
	 * will automatically re-attempt the object at specified intervals. The 
	 * developer does not need to make any special changes to the object during 
	 * this call, as the RetryManager will handle all that automatically.
	 * 
	 * 
	 * @param retryObject
	 * 		The object that needs reprocessing.
	 * @return
	 * 		RetryHandlerInterface.RETRY_SUCCESS or 
	 * 		RetryHandlerInterface.RETRY_FAILED
	 */
	public int retry(BerkeleyDatabaseEntryDPL<T> retryObject);
}
