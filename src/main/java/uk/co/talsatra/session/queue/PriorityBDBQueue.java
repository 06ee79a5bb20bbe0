/*
 * Spreads one logical queue over a set of BDBQueue stores, one per whole priority from lowest to
 * highest inclusive. A push clamps the priority into range, appends to that store and wakes one
 * thread waiting on this object. Polls scan the stores from highest priority down and return the
 * first element found. Blocking polls wait on this object's monitor; close sets the shutdown flag,
 * closes every store and wakes all waiters, whose next emptiness check then throws.
 */
package uk.co.talsatra.session.queue;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import uk.co.talsatra.util.StringUtil;

public class PriorityBDBQueue<T extends Serializable> implements PersistentQueue<T> {

  /**
   * Once close sets this, isEmpty throws IllegalStateException, which ends any poll blocked in its
   * wait loop.
   */
  private boolean shutdown = false;
  /**
   * Priorities in ascending order; pollNoWait walks it from the end to try the highest first.
   */
  private ArrayList<Integer> priorities = null;
  private HashMap<Integer, BDBQueue<T>> queueByPriority = null;
  private int highestPriority = 5;
  private int lowestPriority = 1;
  private int defaultPriority = 3;
  private final int cacheSize;
  private final String queueName;
  private final String queueEnvPath;
  private final String fullPath;

  /**
   * Null bounds keep the field defaults: priorities 1 to 5, default 3, so five stores are opened.
   */
  public PriorityBDBQueue(String queueEnvPath, String queueName, int cacheSize) {
    this(queueEnvPath, queueName, cacheSize, null, null, null);
  }

  public PriorityBDBQueue(String queueEnvPath, String queueName, int cacheSize,
      Integer highestPriority, Integer lowestPriority, Integer defaultPriority) {
    if (highestPriority != null) {
      this.highestPriority = highestPriority;
    }
    if (lowestPriority != null) {
      this.lowestPriority = lowestPriority;
    }
    if (defaultPriority != null) {
      this.defaultPriority = defaultPriority;
    }

    // Requires lowest <= default <= highest; for example highest 2 with lowest 4 throws. Equal
    // highest and lowest is allowed and gives a single store.
    if (this.highestPriority < this.lowestPriority
        || this.defaultPriority < this.lowestPriority || this.defaultPriority > this.highestPriority) {
      throw new IllegalArgumentException(
          "Invalid values for creating a priority BDB queue. Highest=" + this.highestPriority
              + " , Lowest=" + this.lowestPriority + " , Default=" + this.defaultPriority);
    }
    this.queueName = queueName;
    this.queueEnvPath = queueEnvPath;
    this.cacheSize = cacheSize;
    // The stores themselves sit under the same prefix followed by each store's own name, such as
    // priority_queue_3.
    this.fullPath = StringUtil.normalizePath(queueEnvPath) + queueName;
    initializeQueues();
  }

  /**
   * With the defaults this opens stores name_1 to name_5, each with its own environment directory
   * and management registration.
   */
  private void initializeQueues() {
    priorities = new ArrayList<Integer>();
    queueByPriority = new HashMap<Integer, BDBQueue<T>>();
    for (int i = lowestPriority; i <= highestPriority; i++) {
      priorities.add(i);
      String priorityQueueName = queueName + "_" + i;
      queueByPriority.put(i, new BDBQueue<T>(queueEnvPath, priorityQueueName, cacheSize));
    }
  }

  /**
   * The loop re-checks after each wake-up, because another poller may already have taken the
   * pushed element.
   */
  public synchronized T poll() throws IOException, InterruptedException {
    while (isEmpty()) {
      this.wait();
    }
    return pollNoWait();
  }

  /**
   * Waits at most once. A wake-up whose element another thread takes returns null before the
   * timeout ends, and a timeout of 0 waits until notified.
   */
  public synchronized T poll(long waitTimeoutInMillies) throws IOException, InterruptedException {
    if (this.isEmpty()) {
      this.wait(waitTimeoutInMillies);
      if (this.isEmpty()) {
        return null;
      }
    }
    return this.pollNoWait();
  }

  /**
   * With the defaults this tries priorities 5, 4, 3, 2, 1 and returns null if all are empty. Each
   * store counts a poll even when it is empty, so an empty scan adds one poll to each of the five
   * stores.
   */
  public synchronized T pollNoWait() {
    T obj = null;
    int priority;

    // highest priority queue first
    for (int i = priorities.size() - 1; i >= 0; i--) {
      priority = priorities.get(i);
      obj = queueByPriority.get(priority).pollNoWait();
      if (obj != null) {
        break;
      }
    }
    return obj;
  }

  @Override
  public synchronized void push(T element) throws IOException {
    this.push(element, defaultPriority);
  }

  @Override
  public synchronized void push(T element, Integer priority) throws IOException {
    // With the defaults, 9 becomes 5, 0 becomes 1 and null becomes 3.
    if (priority == null) {
      priority = defaultPriority;
    } else if (priority > highestPriority) {
      priority = highestPriority;
    } else if (priority < lowestPriority) {
      priority = lowestPriority;
    }
    // After close, the store's own push throws IllegalStateException.
    getQueueByPriority(priority).push(element);
    // One element was added, so waking one waiting poller is enough.
    this.notify();
  }

  /**
   * Callers already hold this lock, so the re-entrant lock costs no wait. The range check happens
   * in push, before the lookup.
   */
  private synchronized BDBQueue<T> getQueueByPriority(int priority) {
    return queueByPriority.get(priority);
  }

  @Override
  public synchronized long size() {
    // Each store reports its size as tail minus head. After close, the stores throw
    // IllegalStateException instead.
    int size = 0;
    for (BDBQueue<T> queue : this.queueByPriority.values()) {
      size += queue.size();
    }
    return size;
  }

  @Override
  public synchronized String sizeByPriority() {
    // Lists the stores in ascending priority, for example "1=0, 2=4, 3=1, 4=0, 5=2".
    StringBuilder builder = new StringBuilder();
    int priority = -1;
    for (int i = 0; i < priorities.size(); i++) {
      priority = priorities.get(i);
      if (i > 0) {
        builder.append(", ");
      }
      builder.append(priority).append("=").append(getQueueByPriority(priority).size());
    }
    return builder.toString();
  }

  @Override
  public synchronized boolean isEmpty() {
    if (shutdown) {
      throw new IllegalStateException(
          "Unable to get size of the queue. Shutdown process has been initiated for: " + fullPath);
    }
    // Stops at the first non-empty store; map order does not change the answer.
    for (BDBQueue<T> queue : this.queueByPriority.values()) {
      if (!queue.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public synchronized void close() {
    // The flag is set before the stores close, so waiters woken below see shutdown. Each store
    // ignores a repeated close.
    shutdown = true;
    for (BDBQueue<T> queue : this.queueByPriority.values()) {
      queue.close();
    }
    // Wakes every waiting poller so each one throws from isEmpty instead of waiting forever.
    this.notifyAll();
  }

  @Override
  public boolean isShutdown() {
    return shutdown;
  }

  /**
   * @return the queueByPriority
   */
  public HashMap<Integer, BDBQueue<T>> getQueueByPriority() {
    // Returns the field itself, so changes through it reach this queue.
    return queueByPriority;
  }

  /**
   * @return the highestPriority
   */
  public int getHighestPriority() {
    return highestPriority;
  }

  /**
   * @return the lowestPriority
   */
  public int getLowestPriority() {
    return lowestPriority;
  }

  /**
   * @return the defaultPriority
   */
  public int getDefaultPriority() {
    return defaultPriority;
  }

  /**
   * @return the cacheSize
   */
  public int getCacheSize() {
    return cacheSize;
  }

  /**
   * @return the queueName
   */
  public String getQueueName() {
    return queueName;
  }

  /**
   * @return the queueEnvPath
   */
  public String getQueueEnvPath() {
    return queueEnvPath;
  }

  /**
   * @return the fullPath
   */
  public String getFullPath() {
    return fullPath;
  }

  /**
   * Load test: 30 receivers and 30 senders each handle 500000 / 30 = 16666 elements, so 499980
   * elements are pushed and polled.
   */
  public static void main(final String[] args) throws Throwable {
    final PriorityBDBQueue<String> queue =
        new PriorityBDBQueue<String>("/home/queueuser/temp", "priority_queue", 5000);

    final int elementCount = 500000;
    final int senderThreads = 30;
    final int receiverThreads = 30;

    ExecutorService senders = Executors.newFixedThreadPool(senderThreads);
    final ExecutorService receivers = Executors.newFixedThreadPool(receiverThreads);

    try {
      final int elementsPerThread = elementCount / senderThreads;

      final Semaphore receiverLocks = new Semaphore(receiverThreads);
      for (int i = 0; i < receiverThreads; i++) {
        // Taking a permit before each task starts means the later acquire of all permits waits
        // until every receiver has released its permit.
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
                // Thrown once the queue is shut down, so this receiver stops.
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
      Semaphore senderLocks = new Semaphore(senderThreads);
      for (int i = 0; i < senderThreads; i++) {
        senderLocks.acquire();
        senders.execute(new Runnable() {
          public void run() {
            for (int i = 0; i < elementsPerThread; i++) {
              try {
                // Cycles priorities 1 to 5; for example i = 7 gives 3.
                queue.push(Integer.toString(i), (i % 5) + 1);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            senderLocks.release();
          }
        });
      }
      senderLocks.acquire(senderThreads);
      receiverLocks.acquire(receiverThreads);
      // Taken after both senders and receivers finish, so the time includes draining the queue.
      long pushEnd = System.currentTimeMillis();
      System.out.println("Time to push " + elementCount + " records: " + (pushEnd - pushStart) + " ms");
      senders.shutdown();
      receivers.shutdown();
      queue.close();

    } catch (Throwable e1) {
      // Rethrows unchanged; the executors and queue are not closed on this path.
      throw e1;

    }
  }

}
