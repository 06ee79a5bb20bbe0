package uk.co.talsatra.session;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;
import com.sleepycat.persist.StoreConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.domain.EnvExceptionListener;
import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.TimeCalculator;

/**
 * Record store on a Berkeley DB entity store, keyed by string, with an expiry time per record.
 * Each store has its own environment directory at dbPath + dbName. syncType 0 syncs only on
 * syncRecords() and shutdown(), 1 after every add, update and remove, and 2 from a background
 * thread every syncIntervalInSecs.
 */
public class BerkeleyDatabaseDPL<T> implements BerkeleyDatabaseDPLMBean<T> {

  private static Logger log = LoggerFactory.getLogger(BerkeleyDatabaseDPL.class);

  private final String dbPath;
  private final String dbName;
  private final File envDir;
  private final boolean readOnly;
  private final boolean allowCreate;
  private final boolean deferredWrite;
  private final int syncType;
  private final int syncIntervalInSecs;
  private final String objectName;

  private Environment dbEnv;
  private EntityStore store;
  private PrimaryIndex<String, BerkeleyDatabaseEntryDPL> recordByKey;
  private SecondaryIndex<Date, String, BerkeleyDatabaseEntryDPL> recordByExpiry;
  private Thread syncThread;
  private volatile boolean shutdown = false;

  private AtomicLong addCount = new AtomicLong();
  private AtomicLong fetchCount = new AtomicLong();
  private AtomicLong deleteCount = new AtomicLong();
  private AtomicLong updateCount = new AtomicLong();
  private AtomicLong expiredRecordsCount = new AtomicLong();
  private AtomicLong syncCount = new AtomicLong();
  private TimeCalculator addTimeCalculator = new TimeCalculator();
  private TimeCalculator fetchTimeCalculator = new TimeCalculator();
  private TimeCalculator deleteTimeCalculator = new TimeCalculator();
  private TimeCalculator updateTimeCalculator = new TimeCalculator();
  private TimeCalculator expiredRecordsTimeCalculator = new TimeCalculator();
  private TimeCalculator syncTimeCalculator = new TimeCalculator();

  /**
   * Opens the store for reading and writing.
   */
  public BerkeleyDatabaseDPL(String dbPath, String dbName, boolean allowCreate,
      boolean deferredWrite, int syncType, int syncIntervalInSecs) {
    this(dbPath, dbName, false, allowCreate, deferredWrite, syncType, syncIntervalInSecs);
  }

  /**
   * Opens an existing store read-only, beside another process that may write it. What the writer
   * syncs later is seen after reopenEnvironment().
   */
  public BerkeleyDatabaseDPL(String dbPath, String dbName) {
    this(dbPath, dbName, true, false, false, 0, 0);
  }

  private BerkeleyDatabaseDPL(String dbPath, String dbName, boolean readOnly,
      boolean allowCreate, boolean deferredWrite, int syncType, int syncIntervalInSecs) {
    this.dbPath = dbPath;
    this.dbName = dbName;
    this.readOnly = readOnly;
    this.allowCreate = allowCreate;
    this.deferredWrite = deferredWrite;
    this.syncType = syncType;
    this.syncIntervalInSecs = syncIntervalInSecs;
    envDir = new File(StringUtil.normalizePath(dbPath) + dbName);
    if (allowCreate) {
      envDir.mkdirs();
    }
    openEnvironment();

    if (syncType == 2) {
      syncThread = new Thread(new Runnable() {
        public void run() {
          while (!shutdown) {
            try {
              Thread.sleep(syncIntervalInSecs * 1000L);
            } catch (InterruptedException e) {
              return;
            }
            try {
              syncRecords();
            } catch (Exception e) {
              log.error(e.toString(), e);
            }
          }
        }
      }, dbName + "-BDB-SyncThread");
      syncThread.start();
    }

    objectName = "uk.co.talsatra.session:type=BerkeleyDatabaseDPL-" + dbName;
    SystemUtil.registerJmxBean(objectName, this);
    log.info("Database initialization complete: {}, read-only: {}", envDir, readOnly);
  }

  private void openEnvironment() {
    EnvironmentConfig dbEnvConfig = new EnvironmentConfig();
    dbEnvConfig.setTransactional(false);
    dbEnvConfig.setSharedCache(true);
    dbEnvConfig.setReadOnly(readOnly);
    dbEnvConfig.setAllowCreate(allowCreate);
    dbEnvConfig.setExceptionListener(new EnvExceptionListener());
    dbEnv = new Environment(envDir, dbEnvConfig);

    StoreConfig storeConfig = new StoreConfig();
    storeConfig.setReadOnly(readOnly);
    storeConfig.setAllowCreate(allowCreate);
    storeConfig.setTransactional(false);
    storeConfig.setDeferredWrite(deferredWrite);
    store = new EntityStore(dbEnv, dbName, storeConfig);
    openIndexes();
  }

  private void openIndexes() {
    recordByKey = store.getPrimaryIndex(String.class, BerkeleyDatabaseEntryDPL.class);
    recordByExpiry = store.getSecondaryIndex(recordByKey, Date.class, "expiryTimestamp");
  }

  private void closeEnvironment() {
    store.close();
    dbEnv.close();
  }

  /**
   * Closes and opens the environment and store again, so that a read-only store sees what the
   * writer has synced since it was opened.
   */
  public synchronized void reopenEnvironment() {
    closeEnvironment();
    openEnvironment();
  }

  private void syncIfRequired() {
    if (syncType == 1) {
      syncRecords();
    }
  }

  public void addRecord(BerkeleyDatabaseEntryDPL<T> entry) {
    addCount.incrementAndGet();
    try {
      addTimeCalculator.startCounter();
      recordByKey.put(entry);
    } finally {
      addTimeCalculator.stopCounter();
    }
    syncIfRequired();
  }

  /**
   * @return the record with that key, or null when there is none
   */
  @SuppressWarnings("unchecked")
  public BerkeleyDatabaseEntryDPL<T> getRecord(String key) {
    fetchCount.incrementAndGet();
    try {
      fetchTimeCalculator.startCounter();
      return recordByKey.get(key);
    } finally {
      fetchTimeCalculator.stopCounter();
    }
  }

  public void updateRecord(BerkeleyDatabaseEntryDPL<T> entry) {
    updateCount.incrementAndGet();
    try {
      updateTimeCalculator.startCounter();
      recordByKey.put(entry);
    } finally {
      updateTimeCalculator.stopCounter();
    }
    syncIfRequired();
  }

  public void removeRecord(String key) {
    deleteCount.incrementAndGet();
    try {
      deleteTimeCalculator.startCounter();
      recordByKey.delete(key);
    } finally {
      deleteTimeCalculator.stopCounter();
    }
    syncIfRequired();
  }

  public long countAll() {
    return recordByKey.count();
  }

  /**
   * Reads, through the expiry index, at most maxRecords records whose expiry time is at or before
   * now. Records without an expiry time are not in that index and never expire.
   * 
   * @param deleteRecords
   *          also removes the returned records
   * @param oldestFirst
   *          earliest expiry first, else latest first
   */
  @SuppressWarnings("unchecked")
  public ArrayList<BerkeleyDatabaseEntryDPL<T>> queryExpiredRecords(boolean deleteRecords,
      boolean oldestFirst, int maxRecords) {
    expiredRecordsCount.incrementAndGet();
    ArrayList<BerkeleyDatabaseEntryDPL<T>> records = new ArrayList<BerkeleyDatabaseEntryDPL<T>>();
    EntityCursor<BerkeleyDatabaseEntryDPL> cursor = null;
    try {
      expiredRecordsTimeCalculator.startCounter();
      cursor = recordByExpiry.entities(null, false, new Date(), true);
      BerkeleyDatabaseEntryDPL<T> record = oldestFirst ? cursor.first() : cursor.last();
      while (record != null && records.size() < maxRecords) {
        records.add(record);
        if (deleteRecords) {
          cursor.delete();
        }
        record = oldestFirst ? cursor.next() : cursor.prev();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      expiredRecordsTimeCalculator.stopCounter();
    }
    if (deleteRecords && !records.isEmpty()) {
      syncIfRequired();
    }
    return records;
  }

  /**
   * Writes what is cached to the log and the log to disk.
   */
  public void syncRecords() {
    syncCount.incrementAndGet();
    try {
      syncTimeCalculator.startCounter();
      store.sync();
      dbEnv.flushLog(true);
    } finally {
      syncTimeCalculator.stopCounter();
    }
  }

  /**
   * Stops the sync thread, syncs a writable store, and closes it. If the wait for the sync thread
   * is interrupted, the store stays open and a later call closes it.
   */
  public synchronized void shutdown() {
    shutdown = true;
    if (syncThread != null) {
      syncThread.interrupt();
      try {
        ThreadUtil.waitForThreadToDie(syncThread);
      } catch (InterruptedException e) {
        log.error(e.toString(), e);
        Thread.currentThread().interrupt();
        return;
      }
    }
    if (!readOnly) {
      syncRecords();
    }
    closeEnvironment();
    SystemUtil.unregisterJmxBean(objectName);
    log.info("Database shut down: {}", envDir);
  }

  /**
   * Removes every record.
   */
  public synchronized void purge() {
    log.warn("Going to purge BDB '{}' at '{}'", dbName, envDir);
    store.truncateClass(BerkeleyDatabaseEntryDPL.class);
    openIndexes();
  }

  public String getDbPath() {
    return dbPath;
  }

  public String getDbName() {
    return dbName;
  }

  public int getAutoSyncIntervalInSecs() {
    return syncIntervalInSecs;
  }

  public long getAddCount() {
    return addCount.get();
  }

  public long getFetchCount() {
    return fetchCount.get();
  }

  public long getDeleteCount() {
    return deleteCount.get();
  }

  public long getUpdateCount() {
    return updateCount.get();
  }

  public long getExpiredRecordsCount() {
    return expiredRecordsCount.get();
  }

  public long getSyncCount() {
    return syncCount.get();
  }

  public float getAddTime() {
    return addTimeCalculator.getAverageTimeTaken();
  }

  public float getFetchTime() {
    return fetchTimeCalculator.getAverageTimeTaken();
  }

  public float getDeleteTime() {
    return deleteTimeCalculator.getAverageTimeTaken();
  }

  public float getUpdateTime() {
    return updateTimeCalculator.getAverageTimeTaken();
  }

  public float getExpiredRecordsTime() {
    return expiredRecordsTimeCalculator.getAverageTimeTaken();
  }

  public float getSyncTime() {
    return syncTimeCalculator.getAverageTimeTaken();
  }

  public long getSize() {
    return countAll();
  }
}
