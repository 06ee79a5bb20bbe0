/*
 * Checks that the single-threaded queue hands entries to its processor in order, including one put
 * before init. It also checks that processing goes on after the processor throws and that puts are
 * refused after shutdown.
 */
package uk.co.talsatra.session.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.talsatra.util.queue.QueueProcessor;

public class SingleThreadedPersistentQueueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entriesReachTheProcessorInOrderPastAFailure() throws Exception {
        final List<String> processed = new CopyOnWriteArrayList<String>();
        // Counts four entries; the null put never reaches the processor, as the expected list
        // shows.
        final CountDownLatch done = new CountDownLatch(4);
        SingleThreadedPersistentQueue<String> queue = new SingleThreadedPersistentQueue<String>(
            folder.getRoot().getPath(), "single", 100, "single-thread", new QueueProcessor<String>() {
                public void processEntry(String entry) {
                    processed.add(entry);
                    done.countDown();
                    if (entry.equals("fail")) {
                        throw new RuntimeException("processing failed");
                    }
                }
            });
        // A put made before init is still processed, and it comes first.
        queue.put("before-init");
        queue.init();
        queue.put(null);
        // The processor throws on this entry, yet the two after it are still processed.
        queue.put("fail");
        queue.put("second");
        queue.put("third");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("before-init", "fail", "second", "third"), processed);

        queue.shutdown();
        // A put after shutdown throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> queue.put("late"));
    }
}
