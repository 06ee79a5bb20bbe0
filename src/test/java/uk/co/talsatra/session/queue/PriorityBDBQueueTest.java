/*
 * Checks the priority queue: higher levels poll first, order is FIFO within a level, out-of-range
 * levels are clamped, counts are given per level, and invalid level settings are refused.
 */
package uk.co.talsatra.session.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PriorityBDBQueueTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void higherLevelFirstFifoWithinALevelAndClamped() throws Exception {
    PriorityBDBQueue<String> queue =
        new PriorityBDBQueue<String>(folder.getRoot().getPath(), "prio", 100);
    queue.push("default");
    queue.push("two-a", 2);
    queue.push("high", 9);
    queue.push("two-b", 2);
    queue.push("low", 0);
    queue.push("two-c", 2);
    // Levels run 1 to 5: 9 is clamped to 5, 0 is clamped to 1, and a push without a level lands on
    // 3.
    assertEquals("1=1, 2=3, 3=1, 4=0, 5=1", queue.sizeByPriority());
    assertEquals(6, queue.size());
    // Order follows level, highest first, then push order within level 2.
    assertEquals("high", queue.poll());
    assertEquals("default", queue.poll());
    assertEquals("two-a", queue.poll(10));
    assertEquals("two-b", queue.pollNoWait());
    assertEquals("two-c", queue.pollNoWait());
    assertEquals("low", queue.pollNoWait());
    assertNull(queue.poll(10));
    queue.close();
    // After close even isEmpty throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> queue.isEmpty());
  }

  @Test
  public void sizeByPriorityListsEveryLevel() throws Exception {
    PriorityBDBQueue<String> queue =
        new PriorityBDBQueue<String>(folder.getRoot().getPath(), "levels", 100, 3, 1, 2);
    for (int i = 0; i < 4; i++) {
      queue.push("a");
    }
    queue.push("b", 3);
    // With these settings the levels run 1 to 3, and a push without a level goes to 2.
    assertEquals("1=0, 2=4, 3=1", queue.sizeByPriority());
    queue.close();
  }

  @Test
  public void badLevelsAreRefused() {
    String path = folder.getRoot().getPath();
    // Refused in turn: the first number below the second, then the third above the first, then the
    // third below the second.
    assertThrows(IllegalArgumentException.class,
        () -> new PriorityBDBQueue<String>(path, "bad", 100, 1, 5, 3));
    assertThrows(IllegalArgumentException.class,
        () -> new PriorityBDBQueue<String>(path, "bad", 100, 5, 1, 6));
    assertThrows(IllegalArgumentException.class,
        () -> new PriorityBDBQueue<String>(path, "bad", 100, 5, 2, 1));
  }
}
