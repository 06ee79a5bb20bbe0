/*
 * Holds one stored value under a string primary key, with a retry count and an optional expiry
 * date indexed as a secondary key. The persistence layer writes and rebuilds it through its
 * fields.
 */
package uk.co.talsatra.session;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Date;

@Entity
public class BerkeleyDatabaseEntryDPL<T> {

  private T object;
  /**
   * MANY_TO_ONE lets many entries share one expiry date; a null date leaves the entry out of that
   * secondary index.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private Date expiryTimestamp;
  @PrimaryKey
  private String key;
  private int numberOfRetries;

	/**
	 * The persistence layer needs this no-argument constructor to rebuild stored entries.
	 */
	public BerkeleyDatabaseEntryDPL(){
	}
	
  public BerkeleyDatabaseEntryDPL(final String key, final T object) {
    // Passes a null expiry, so the entry has no expiry index record; the retry count starts at 0.
    this(key, object, null);
  }

  public BerkeleyDatabaseEntryDPL(final String key, final T object,
      final Date expiryTimestamp) {
    super();
    this.key = key;
    this.object = object;
    this.expiryTimestamp = expiryTimestamp;
  }

  public T getObject() {
    return object;
  }

  public void setObject(T object) {
    this.object = object;
  }

  public Date getExpiryTimestamp() {
    return expiryTimestamp;
  }

  public void setExpiryTimestamp(final Date expiryTimestamp) {
    this.expiryTimestamp = expiryTimestamp;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getNumberOfRetries() {
    return numberOfRetries;
  }

  public void setNumberOfRetries(int numberOfRetries) {
    this.numberOfRetries = numberOfRetries;
  }

  @Override
  public String toString() {
    return "BerkeleyDatabaseEntry [object=" + object + ", expiryTimestamp="
        + expiryTimestamp + ", key=" + key + ", numberOfRetries="
        + numberOfRetries + "]";
  }

}
