/*
 * Exercises the record store in a temporary folder. One test adds, updates and removes records,
 * checks the JMX counters, then reopens the store to see what survived shutdown, and purges it.
 * Another checks which records the expiry index returns, in what order and how many. The last
 * writes from a separate JVM and checks that a read-only store sees the second write only after
 * reopening.
 */
package uk.co.talsatra.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BerkeleyDatabaseDPLTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private BerkeleyDatabaseDPL<String> open(String name) {
    // Writable, created if absent, with deferred write and sync type 0, so records reach disk only
    // through the sync in shutdown.
    return new BerkeleyDatabaseDPL<String>(folder.getRoot().getPath(), name, true, true, 0, 0);
  }

  /**
   * The expiry is an offset from now, so a negative offset gives a record that is already expired.
   */
  private static BerkeleyDatabaseEntryDPL<String> entry(String key, long expiryOffsetMillis) {
    return new BerkeleyDatabaseEntryDPL<String>(key, "value-" + key,
        new Date(System.currentTimeMillis() + expiryOffsetMillis));
  }

  private static ArrayList<String> keys(ArrayList<BerkeleyDatabaseEntryDPL<String>> records) {
    ArrayList<String> keys = new ArrayList<String>();
    for (BerkeleyDatabaseEntryDPL<String> record : records) {
      keys.add(record.getKey());
    }
    return keys;
  }

  @Test
  public void recordsAreStoredAndKeptAcrossShutdown() throws Exception {
    BerkeleyDatabaseDPL<String> db = open("store");
    db.addRecord(new BerkeleyDatabaseEntryDPL<String>("a", "first"));
    db.addRecord(new BerkeleyDatabaseEntryDPL<String>("b", "second"));
    db.addRecord(new BerkeleyDatabaseEntryDPL<String>("c", "third"));
    BerkeleyDatabaseEntryDPL<String> record = db.getRecord("a");
    record.setObject("changed");
    record.setNumberOfRetries(2);
    db.updateRecord(record);
    db.removeRecord("b");
    assertNull(db.getRecord("b"));
    assertEquals(2, db.countAll());

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("uk.co.talsatra.session:type=BerkeleyDatabaseDPL-store");
    // Size comes from countAll; AddCount is 3 because the update and the removal are counted apart
    // from the three adds.
    assertEquals(2L, server.getAttribute(name, "Size"));
    assertEquals(3L, server.getAttribute(name, "AddCount"));
    assertEquals(1L, server.getAttribute(name, "DeleteCount"));
    db.shutdown();
    // Shutdown unregisters the bean, so the reopened store can register the same name again.
    assertFalse(server.isRegistered(name));

    db = open("store");
    // Both the removal and the update survived because shutdown synced the deferred writes.
    assertEquals(2, db.countAll());
    assertEquals("changed", db.getRecord("a").getObject());
    assertEquals(2, db.getRecord("a").getNumberOfRetries());
    db.purge();
    assertEquals(0, db.getSize());
    db.shutdown();
  }

  @Test
  public void expiredRecordsComeInOrderUpToTheMax() throws Exception {
    BerkeleyDatabaseDPL<String> db = open("expiry");
    // Added out of expiry order, so the results below follow the expiry index rather than
    // insertion order.
    db.addRecord(entry("middle", -2000));
    db.addRecord(entry("oldest", -3000));
    db.addRecord(entry("newest", -1000));
    db.addRecord(entry("future", 60000));
    db.addRecord(new BerkeleyDatabaseEntryDPL<String>("never", "no expiry"));

    // future is not yet due, and never, having no expiry, is not in the index; the limit of 10 is
    // above the three due records.
    assertEquals(java.util.List.of("oldest", "middle", "newest"),
        keys(db.queryExpiredRecords(false, true, 10)));
    // Latest expiry first, cut at two: newest, then middle.
    assertEquals(java.util.List.of("newest", "middle"),
        keys(db.queryExpiredRecords(false, false, 2)));
    assertEquals(5, db.countAll());

    // The deleting query removes exactly the two records it returns, leaving newest, future and
    // never.
    assertEquals(java.util.List.of("oldest", "middle"),
        keys(db.queryExpiredRecords(true, true, 2)));
    assertEquals(3, db.countAll());
    assertNull(db.getRecord("oldest"));
    assertEquals(java.util.List.of("newest"), keys(db.queryExpiredRecords(true, true, 10)));
    assertTrue(db.queryExpiredRecords(false, true, 10).isEmpty());
    db.shutdown();
  }

  /**
   * Writes one record into the store named by its arguments, then exits: a writer in a process
   * of its own, beside the read-only store of the test.
   */
  public static class Writer {
    public static void main(String[] args) {
      BerkeleyDatabaseDPL<HashMap<String, String>> db =
          new BerkeleyDatabaseDPL<HashMap<String, String>>(args[0], "shared", true, false, 1, 0);
      HashMap<String, String> value = new HashMap<String, String>();
      value.put("key", args[1]);
      db.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>(args[1], value));
      db.shutdown();
    }
  }

  private void writeInOtherProcess(String key) throws Exception {
    // Runs the same java binary with this JVM's class path, so the child can load Writer and the
    // store classes.
    Process writer = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
        System.getProperty("java.class.path"), Writer.class.getName(),
        folder.getRoot().getPath(), key).inheritIO().start();
    assertEquals(0, writer.waitFor());
  }

  @Test
  public void readOnlyStoreSeesWhatTheWriterSyncedAfterReopen() throws Exception {
    writeInOtherProcess("1");
    BerkeleyDatabaseDPL<HashMap<String, String>> reader =
        new BerkeleyDatabaseDPL<HashMap<String, String>>(folder.getRoot().getPath(), "shared");
    assertEquals("1", reader.getRecord("1").getObject().get("key"));

    writeInOtherProcess("2");
    // Written after the reader opened, so not yet visible to it.
    assertNull(reader.getRecord("2"));
    reader.reopenEnvironment();
    assertEquals("2", reader.getRecord("2").getObject().get("key"));
    assertEquals(2, reader.countAll());

    // A read-only store rejects writes.
    assertThrows(RuntimeException.class, () -> reader.addRecord(
        new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("3", new HashMap<String, String>())));
    reader.shutdown();
  }
}
