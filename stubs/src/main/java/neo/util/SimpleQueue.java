// Stand-in for the engine maker's blocking FIFO queue utility.
package neo.util;

import java.util.LinkedList;

/**
 * A small unbounded first-in-first-out queue whose {@link #dequeue()} blocks while the queue is
 * empty. All methods are thread safe; the queue itself is the monitor.
 */
public class SimpleQueue {
  /**
   * The queued items, oldest first.
   */
  private final LinkedList<Object> mItems = new LinkedList<Object>();

  /**
   * The number of threads currently blocked in {@link #dequeue()}.
   */
  private int mWaitingThreads;

  /**
   * Creates an empty queue.
   */
  public SimpleQueue() {
    super();
  }

  /**
   * Appends an item to the end of the queue and wakes one waiting thread.
   *
   * @param pItem the item to add; may be null.
   */
  public synchronized void enqueue(final Object pItem) {
    mItems.addLast(pItem);
    notify();
  }

  /**
   * Removes and returns the oldest item, waiting as long as the queue is empty.
   *
   * @return the oldest item.
   * @throws InterruptedException if the thread is interrupted while waiting.
   */
  public synchronized Object dequeue() throws InterruptedException {
    mWaitingThreads++;
    try {
      while (mItems.isEmpty()) {
        wait();
      }
    } finally {
      mWaitingThreads--;
    }

    return mItems.removeFirst();
  }

  /**
   * Returns the number of items in the queue.
   *
   * @return the number of queued items.
   */
  public synchronized int getSize() {
    return mItems.size();
  }

  /**
   * Returns the number of threads blocked in {@link #dequeue()}, waiting for an item.
   *
   * @return the number of waiting threads.
   */
  public synchronized int getWaitingThreads() {
    return mWaitingThreads;
  }
}
