package uk.co.talsatra.session.retry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.ThreadUtil;

/**
 * Stores failed objects in a BDB database with a retry count and an expiry time. A thread started
 * in the constructor hands expired objects to the RetryHandlerInterface.
 */
public class RetryManager<T extends Serializable> implements Runnable {

	/**
	 * The BDBObject named 'retryDB' stores all the objects that need 
	 * to be reprocessed. This object contains the original object 
	 * that needs to be reprocessed, the number of retries it has had 
	 * and the next time to be checked.
	 * 
	 */
	protected BerkeleyDatabaseDPL<T> retryDB;

	/**
	 * Used to indicate if the shutdown has been initiated
	 */
	protected boolean isShutdown = false;

	/**
	 * Logger instance for this class
	 */
	protected static Logger log = LoggerFactory.getLogger(RetryManager.class);

	/**
	 * Thread responsible for executing retries
	 */
	protected Thread retryThread;

	/**
	 * Interval at which the retry thread wakes up to process objects that 
	 * are ready for re-processing.
	 * 
	 * The actual time *gap* between retries is specified using 
	 * 'gapBetweenRetriesInSecs'.
	 */
	protected int retryIntervalInSecs;

	/**
	 * Maximum number of retries allowed for any object.
	 */
	protected int maxNumberOfRetries;

	/**
	 * The actual time *gap* between retries for an object.
	 */
	protected int gapBetweenRetriesInSecs = 60; // 1 min

	/**
	 * Name to identify specific instance of RetryManager
	 */
	private String threadName;

	/**
	 * Number of expired records to process in each retry check/cycle
	 */
	private int maxExpiredRecordToProcessPerCycle = 3000;

	/**
	 * An interface to be implemented that performs the actual reprocessing 
	 * of failed objects.
	 */
	protected RetryHandlerInterface<T> retryHandler;

	/**
	 * Constructor of the class
	 * @param retryBdbPath
	 * @param retryBdbName
	 * @param retryIntervalInSecs
	 * @param maxNumberOfRetries
	 * @param syncType
	 * @param syncIntervalInSecs
	 * @param retryHandler
	 */
	public RetryManager(String retryBdbPath, String retryBdbName,
			int retryIntervalInSecs, int maxNumberOfRetries, int syncType,
			int syncIntervalInSecs, RetryHandlerInterface<T> retryHandler) {
		// setup the retry database
		retryDB = new BerkeleyDatabaseDPL<T>(retryBdbPath, retryBdbName,
				true, false, syncType, syncIntervalInSecs);
		this.retryIntervalInSecs = retryIntervalInSecs;

		// setup the handler
		this.retryHandler = retryHandler;

		this.maxNumberOfRetries = maxNumberOfRetries;

		// start retries for objects if any are available
		threadName = retryBdbName + "-BDB-RetryThread";
		// Every field read by run() is assigned above. Starting the thread earlier would let its
		// first cycle see a null handler or zero limits.
		retryThread = new Thread(this, threadName);
		retryThread.start();

	}

	/**
	 * When an object is first identified as a candidate for reprocessing 
	 * and requires storing in BDB, this method is called.
	 * 
	 * @param request
	 * 		The object to be reprocessed.
	 * 
	 * @throws Exception
	 */
	public void addRecord(T request) throws Exception {

		// create a new object that will store the reprocess entry in BDB
		BerkeleyDatabaseEntryDPL<T> obj = new BerkeleyDatabaseEntryDPL<T>(
				StringUtil.generateRandomString(12), request);

		// calculate the next time to reprocess.
		// next check time = number of retries x gapBetweenRetriesInSecs + 
		// gapBetweenRetriesInSecs
		GregorianCalendar cal = new GregorianCalendar();
		// The delay grows linearly: (retries + 1) x gap. With the default gap of 60 s and a count
		// of 2, the record expires 180 s from now.
		cal.add(GregorianCalendar.SECOND, (obj.getNumberOfRetries()
				* gapBetweenRetriesInSecs + gapBetweenRetriesInSecs));
		obj.setExpiryTimestamp(cal.getTime());
		retryDB.addRecord(obj);
	}

	/**
	 * Adds the object to the retry manager database with its own timeout. 
	 * Whenever the method without timeoutInSecs as an argument is called, 
	 * the configuration of the RetryManager object is used. However, if 
	 * this one is called, the timeoutInSecs argument indicates how long 
	 * to wait until retrying the current object.
	 * 
	 * @param request
	 * 		The request to be entered
	 * @param timeoutInSecs
	 * 		How long should the retry system wait before resending the given 
	 * 		object to the retry handler.
	 * 
	 * @throws Exception
	 */
	public void addRecord(T request, int timeoutInSecs) throws Exception {

		// create a new object that will store the reprocess entry in BDB
		BerkeleyDatabaseEntryDPL<T> obj = new BerkeleyDatabaseEntryDPL<T>(
				StringUtil.generateRandomString(12), request);

		// calculate the next time to reprocess. Use timeoutInSecs irrespective 
		// of the numberOfRetries.
		GregorianCalendar cal = new GregorianCalendar();
		// The delay is fixed and the retry count does not change it. A value of 0 or less puts the
		// expiry at or before now.
		cal.add(GregorianCalendar.SECOND, timeoutInSecs);
		obj.setExpiryTimestamp(cal.getTime());
		retryDB.addRecord(obj);
	}

	/**
	 * The RetryManager deletes the record from BDB when the object was 
	 * successfully processed during a retry operation.
	 * 
	 * @param key
	 * 		The unique key used to identify this object needing reprocessing.
	 * 
	 * @throws Exception
	 */
	public void removeRecord(String key) throws Exception {
		retryDB.removeRecord(key);
	}

	/**
	 * When an object is a candidate for reprocessing, its entry is entered into 
	 * the BDB database using addRecord(). Each object from the BDB requires an 
	 * update when its expiry time is up. It has to be updated with information 
	 * indicating another retry is scheduled. This method updates that information 
	 * in the database.
	 * 
	 * @param obj
	 * 		The object to be updated with new expiry timestamp.
	 * 
	 * @throws Exception
	 */
	public void updateRecord(BerkeleyDatabaseEntryDPL<T> obj) throws Exception {
		// calculate the next time to reprocess.
		GregorianCalendar cal = new GregorianCalendar();
		// Uses the count before the increment below. With the default gap, a record failing at
		// count 0 is retried after 60 s and stored with count 1. At count 1 it is retried after
		// 120 s.
		cal.add(GregorianCalendar.SECOND, (obj.getNumberOfRetries()
				* gapBetweenRetriesInSecs + gapBetweenRetriesInSecs));

		// to see if we have exhausted all retries, if so delete the object
		// and log this occurence
		if (obj.getNumberOfRetries() + 1 < maxNumberOfRetries) {
			// The count includes this failure, so with a maximum of 3 the handler is called three
			// times and the third failure removes the record.
			obj.setNumberOfRetries(obj.getNumberOfRetries() + 1);
			obj.setExpiryTimestamp(cal.getTime());
			retryDB.updateRecord(obj);
		} else {
			// Removal is permanent, and this log line is the only trace kept here.
			log
					.warn("Maximum number of retries reached for object. Removing from database: "
							+ obj.getKey() + "|" + obj.getObject().toString());
			removeRecord(obj.getKey());
		}
	}

	/**
	 * The retry thread that starts automatically when an instance of 
	 * RetryManager is instantiated. This periodically wakes up and 
	 * processes objects that need to be reprocessed.
	 * 
	 */
	@Override
	public void run() {
		// isShutdown is checked once per cycle. An interrupt that arrives during processing stays
		// pending and makes the next sleep throw, so the thread ends before another cycle, unless
		// handler code clears the flag.
		while (!isShutdown) {
			try {
				// run at the pre-configured intervals to identify objects 
				// that need to be reprocessed which have already expired..
				Thread.sleep(retryIntervalInSecs * 1000);
			} catch (InterruptedException e) {
				// stop the thread if interrupted..
				Thread.interrupted();
				log.debug("Shutting down " + Thread.currentThread().getName());
				return;
			}

			// An error ends only the current cycle. It is logged, the thread keeps running, and
			// records not yet reached in that batch are left as they are.
			try {
				processRetryDatabase();
			} catch (Exception e) {
				log.error(e.toString(), e);
			}
		}
	}

	/**
	 * Processes retry objects. Chunks of messages are brought in from 
	 * the database that have expired. They are then resent to the retry 
	 * handler which is responsible for processing them.
	 * 
	 * @throws Exception
	 */
	protected void processRetryDatabase() throws Exception {
		// query all records that have expired
		// this package provides an batch query tool called
		// queryExpiredRecords which returns an arraylist of expired objects

		ArrayList<BerkeleyDatabaseEntryDPL<T>> retryObjects = retryDB
				.queryExpiredRecords(false, true,
						maxExpiredRecordToProcessPerCycle);

		// resend to retry handler interface
		// this is an interface to allow each application to implement it's own
		// version of the handler which receives the object and the total
		// number of retries attempted 
		for (BerkeleyDatabaseEntryDPL<T> obj : retryObjects) {
			// The handler runs on the retry thread, so a slow handler delays the rest of the batch
			// and the next wake-up.
			int response = retryHandler.retry(obj);
			if (response == RetryHandlerInterface.RETRY_FAILED) {
				// if failed, increment retries and save to database
				updateRecord(obj);
				continue;
			}
			if (response == RetryHandlerInterface.RETRY_SUCCESS) {
				// if successful, delete the task
				removeRecord(obj.getKey());
				continue;
			}
			// The record is left unchanged: it is neither rescheduled nor removed.
			log
					.error("Invalid response received from retry handler. The response must be "
							+ "either RetryHandlerInterface.RETRY_SUCCESS or "
							+ "RetryHandlerInterface.RETRY_FAILED");
		}
	}

	/**
	 * Getter method
	 * @return
	 * 		gapBetweenRetriesInSecs
	 */
	public int getGapBetweenRetriesInSecs() {
		return gapBetweenRetriesInSecs;
	}

	/**
	 * Setter method
	 * @param gapBetweenRetriesInSecs
	 * 		gapBetweenRetriesInSecs
	 */
	public void setGapBetweenRetriesInSecs(int gapBetweenRetriesInSecs) {
		// Affects only expiry times computed after this call. Records already stored keep the
		// times they have.
		this.gapBetweenRetriesInSecs = gapBetweenRetriesInSecs;
	}

	/**
	 * Getter method
	 * @return
	 * 		maxExpiredRecordToProcessPerCycle
	 */
	public int getMaxExpiredRecordToProcessPerCycle() {
		return maxExpiredRecordToProcessPerCycle;
	}

	/**
	 * Setter method
	 * @param maxExpiredRecordToProcessPerCycle
	 * 		maxExpiredRecordToProcessPerCycle
	 */
	public void setMaxExpiredRecordToProcessPerCycle(
			int maxExpiredRecordToProcessPerCycle) {
		// Read at the start of each cycle, so a change applies from the next wake-up.
		this.maxExpiredRecordToProcessPerCycle = maxExpiredRecordToProcessPerCycle;
	}

	/**
	 * Clean up method to close all underlying objects and threads.
	 */
	public void shutdown() {
		// The retry thread is stopped and waited for before the database is shut down, so no cycle
		// runs against a closed database. If the wait is interrupted the database stays open, and a
		// later call shuts it down.
		isShutdown = true;
		log.warn("Shut down initiated for " + threadName + " (RetryManager)...");
		// stop retry thread only if it is running
		stopRetryThread();
		if (retryThread != null) {
			return;
		}
		retryDB.shutdown();
		log.warn("Shut down complete for " + threadName + " (RetryManager)");
	}

	/**
	 * Stops the retry thread only if running
	 */
  public void stopRetryThread() {
    if (retryThread != null) {
      try {
        log.info("Stopping retry thread for {}...", threadName);
        retryThread.interrupt();
        ThreadUtil.waitForThreadToDie(retryThread);
        // Cleared only after the thread has died, so a repeated call does nothing. If the wait is
        // interrupted, the field stays set and a later call tries again.
        retryThread = null;
        log.info("Retry thread stopped for {}...", threadName);
      } catch (InterruptedException e) {
        log.error(e.toString(), e);
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
	 * Getter method
	 * @return
	 * 		retryDB
	 */
	public BerkeleyDatabaseDPL<T> getRetryDB() {
		return retryDB;
	}

}
