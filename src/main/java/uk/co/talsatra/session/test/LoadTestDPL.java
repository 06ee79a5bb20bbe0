package uk.co.talsatra.session.test;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.ThroughputManager;

/**
 * Load test that writes numberOfIterations random HttpRequest entries to a BDB store from a fixed
 * thread pool, printing the record count and throughput as it goes.
 */
public class LoadTestDPL implements Serializable {
	
	private static final long serialVersionUID = -5159354074417134051L;
	private static BerkeleyDatabaseDPL<HttpRequest> db = new BerkeleyDatabaseDPL<HttpRequest>(
			"/home/appuser/mounts/storage/temp",
			"loadtest-db-dpl", true, true, 2, 30);
	
	// these values control the number of iterations/threads to release
	final static int numberOfIterations = 9000000;
	final static int numberOfThreads = 100;
	/**
	 * One permit per pool thread. main takes a permit before each submit, so at most
	 * numberOfThreads tasks are queued or running and the unbounded LinkedBlockingQueue stays
	 * short.
	 */
	final static Semaphore SEMAPHORE = new Semaphore(numberOfThreads);
	
	static ThreadPoolExecutor threadPoolExecuter = new ThreadPoolExecutor(
			numberOfThreads, numberOfThreads, 60, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory(
					"HttpClientThreadPool"));
	
	// initialise throughput managers
	ThroughputCalculator tpc = new ThroughputCalculator();
	ThroughputManager tps = new ThroughputManager(5000);
	
	// an instance of this class is created for a thread to know its thread 
	// count number
	public class ThreadTask implements Runnable {
		
		BerkeleyDatabaseEntryDPL<HttpRequest> req;
		int i;
		public ThreadTask(BerkeleyDatabaseEntryDPL<HttpRequest> req, int i) {
			this.req = req;
			this.i = i;
		}
		
		@Override
		public void run() {
			// The permit is released in finally so a failed write still returns it. Without that,
			// the final acquire of all permits in main would block forever.
			try {
				// throttle throughput
				tps.sleepToMatchThroughput();

				// increment throughput by one
				tpc.incrementThroughputPerSec();
				
				// addRecord to BDB
				db.addRecord(req); 
				// i counts submissions, so this prints on the first task (i = 0) and on every
				// 20,000th after it.
				if (i % 20000 == 0) // display to screen every 20k records
					System.out.println("Count: " + db.countAll() + ", TPS: "
							+ tpc.getAverageThroughputs());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// release semaphore
				SEMAPHORE.release();
			}
		}
	} // end of ThreadTask
	
	public static void main(String args[]) {
		try {
			
			// start the loop and simultaneously release a thread for each 
			// permit that is available.
			// if all threads are exhausted it will wait until new semaphores 
			// are available before creating new threads.
			long startTime = System.currentTimeMillis();
			LoadTestDPL loadTest = new LoadTestDPL();
			for (int i = 0; i < numberOfIterations; i++) {
				
				HttpRequest req = new HttpRequest("http://"
						+ StringUtil.generateRandomString(5) + "/"
						+ StringUtil.generateRandomString(5));
				
				BerkeleyDatabaseEntryDPL<HttpRequest> obj = new BerkeleyDatabaseEntryDPL<HttpRequest>(
						StringUtil.generateRandomString(12), req);
				GregorianCalendar cal = new GregorianCalendar();
				// Same delay rule as RetryManager with a 30 s gap. At count 0 the entry expires 30
				// s after creation.
				cal.add(GregorianCalendar.SECOND, (obj.getNumberOfRetries()
						* 30 + 30));
				obj.setExpiryTimestamp(cal.getTime());
				
				SEMAPHORE.acquire(); // wait to acquire a semaphore
				threadPoolExecuter.execute(loadTest.new ThreadTask(obj, i));

			}
		
			System.out.println("Aquiring all semaphores...");
			// Succeeds only once every task has released its permit, so all writes are finished
			// before the pool and the database are shut down.
			SEMAPHORE.acquire(numberOfThreads);
			System.out.println("Iterations completed...");
			
			threadPoolExecuter.shutdown();
			long timeTaken = System.currentTimeMillis() - startTime;
			db.shutdown();
			System.out.println("Time Taken: " + timeTaken / 1000 + "secs");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
}
