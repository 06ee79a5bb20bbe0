package uk.co.talsatra.session.queue;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.queue.QueueProcessor;

/**
 * Runs one consumer thread that takes entries from a persistent BDBQueue and passes them to the
 * QueueProcessor one at a time, in the order poll returns them.
 */
public class SingleThreadedPersistentQueue<T extends Serializable> extends Thread {
    private Logger log = LoggerFactory.getLogger(SingleThreadedPersistentQueue.class);

    private volatile boolean shutdown = false;

    private BDBQueue<T> queue;

    private boolean isStarted;
    private String threadName;

    private QueueProcessor<T> queueProcessor;

    /**
     * Constructor of the class
     * 
     * @param bdbPath
     * @param queueName
     * @param cacheSize
     * @param threadName
     * @param queueProcessor
     */
    public SingleThreadedPersistentQueue(String bdbPath, String queueName, int cacheSize,
                                         String threadName, QueueProcessor<T> queueProcessor) {
        this.threadName = threadName;
        this.queueProcessor = queueProcessor;
        queue = new BDBQueue<T>(bdbPath, queueName, cacheSize);
    }

    public void init() {
        // Set before start() so the check at the top of run() passes. Starting the thread any
        // other way makes run() log an error and return at once.
        isStarted = true;
        start(); // start the thread
        log.info("Queue processor '{}' has been started. Make sure that shutdown() is called whenever the thread needs to be stopped.",
            threadName);
    }

    @Override
    public void run() {
        if (!isStarted) {
            log.error(
                "Please start queue processor '{}' using the init() method instead of calling start() or run() directly...",
                threadName);
            return;
        }
        while (!shutdown) {
            try {
                // This is a bounded wait, so the loop rechecks the shutdown flag even while the
                // queue stays empty.
                T queueEntry = queue.poll(2000);
                if (queueEntry != null) {
                    queueProcessor.processEntry(queueEntry);
                }
            } catch (InterruptedException e) {
                // ignore interrupted exception
                log.warn(e.toString(), e);
                // Clears the interrupt flag so the next poll is not cut short again. The loop only
                // ends through the shutdown flag.
                Thread.interrupted(); // cleared interrupted flag
            } catch (Throwable e) {
                // ignore all errors to prevent the thread from dying..
                log.error(e.toString(), e);
                // An entry whose processing threw is not put back here. The pause stops a failure
                // that repeats on every pass from spinning the thread.
                sleepThread(1000); // sleep for a second when an unexpected error occurs..
            }
        }
        log.info("Queue processor '{}' has been stopped.", threadName);
    }

    private void sleepThread(int intervalInMillies) {
        try {
            Thread.sleep(intervalInMillies);
        } catch (InterruptedException e) {
            log.error(e.toString(), e);
        }
    }

    /**
     * Adds an entry to the persistent queue.
     * @param entry
     * @throws InterruptedException
     * @throws IOException 
     */
    public void put(T entry) throws InterruptedException, IOException {
        // Entries accepted before init() are still stored, and they wait in the queue until the
        // thread runs.
        if (!isStarted) {
            log.warn("Queue processor '{}' has not been started yet. Please call init() to start the thread...", threadName);
        }
        // This is checked before the null test, so once shutdown has begun even a null entry
        // throws.
        if (shutdown) {
            throw new IllegalStateException("Shutdown process has been initiated for '" + threadName + "'. Entry will not be processed: " + entry);
        }
        if (entry == null) {
            log.warn("NULL entry passed to {}. It will not be processed", threadName);
            return; // exit if object is null
        }
        queue.push(entry);
    }

    /**
     * Stop the queue
     */
    public void shutdown() {
        // The flag is set first, then the interrupt wakes a blocked poll or sleep, and the queue
        // is closed once the consumer thread has ended its current poll or entry.
        shutdown = true;
        interrupt(); // wake up sleeping thread
        if (Thread.currentThread() != this) {
            try {
                ThreadUtil.waitForThreadToDie(this);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        queue.close();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public BDBQueue<T> getQueue() {
        return queue;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public String getThreadName() {
        return threadName;
    }

    public QueueProcessor<T> getQueueProcessor() {
        return queueProcessor;
    }
}
