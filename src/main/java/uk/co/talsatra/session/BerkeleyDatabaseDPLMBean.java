/*
 * Declares a management view of a record store: manual sync and purge, the store's path, name and
 * auto-sync interval, per-operation counts and float timings, and record count.
 */
package uk.co.talsatra.session;

public interface BerkeleyDatabaseDPLMBean<T> {

  public void syncRecords();

  public String getDbPath();

  public String getDbName();

  public int getAutoSyncIntervalInSecs();

  public long getAddCount();

  public long getFetchCount();

  public long getDeleteCount();

  public long getUpdateCount();

  public long getExpiredRecordsCount();

  public long getSyncCount();

  public float getAddTime();

  public float getFetchTime();

  public float getDeleteTime();

  public float getUpdateTime();

  public float getExpiredRecordsTime();

  public float getSyncTime();

  public long getSize();

  public void purge();
}
