/*
 * Polls a Berkeley DB store every five seconds, printing whether the entries under keys "1" to "4"
 * exist and the total record count.
 */
package uk.co.talsatra.session.test;

import java.util.HashMap;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

public class ReadOnlyDatabaseTest {
	public static void main(String args[]) {
		try {
			// Opened with the two-argument constructor on a fixed path and name; this class only
			// calls reopenEnvironment, getRecord and countAll on it.
			BerkeleyDatabaseDPL<HashMap<String, String>> readOnlyDb = 
				new BerkeleyDatabaseDPL<HashMap<String, String>>("/home/appuser/temp/", "test4");
			
			// The loop has no exit condition; only an exception ends it, printing the stack trace
			// and returning from main.
			while (true) {
				// close and open environment to reload information from cache
				readOnlyDb.reopenEnvironment();
				
				// record variables
				BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj2 = null;
				BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj3 = null;
				BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj4 = null;
				BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj = 
					readOnlyDb.getRecord("1");
						
				// A null from getRecord prints the same message for every key, so the lines are
				// told apart only by their order.
				if (obj == null)
					System.out.println("Entry has been deleted from BDB");
				else
					System.out.println("Entry found: " + obj);
				
				obj2 = readOnlyDb.getRecord("2");
						
				if (obj2 == null)
					System.out.println("Entry has been deleted from BDB");
				else
					System.out.println("Entry found: " + obj2);
				
				obj3 = readOnlyDb.getRecord("3");
				
				if (obj3 == null)
					System.out.println("Entry has been deleted from BDB");
				else
					System.out.println("Entry found: " + obj3);
				
				obj4 = readOnlyDb.getRecord("4");
				
				if (obj4 == null)
					System.out.println("Entry has been deleted from BDB");
				else
					System.out.println("Entry found: " + obj4);
				
				System.out.println("Total Entries in readonly: "
						+ readOnlyDb.countAll());
				
				Thread.sleep(5000);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
