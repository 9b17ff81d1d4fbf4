// Stand-in for the engine maker's statistics collector of timed operations.
package neo.util.stats;

/**
 * Collects timed hits: how many operations were counted and the total time they took. Thread
 * safe; a component the start can create with its no-argument constructor and inject.
 */
public class HitCollector {
  /**
   * The number of hits.
   */
  private long mCount;

  /**
   * The sum of the times of all hits, in milliseconds.
   */
  private long mTotal;

  /**
   * Creates an empty collector.
   */
  public HitCollector() {
    super();
  }

  /**
   * Records one operation.
   *
   * @param pMillis the time the operation took, in milliseconds.
   */
  public synchronized void hit(final long pMillis) {
    mCount++;
    mTotal += pMillis;
  }

  /**
   * Returns the number of recorded hits.
   *
   * @return the hit count.
   */
  public synchronized long getCount() {
    return mCount;
  }

  /**
   * Returns the total time of all recorded hits.
   *
   * @return the total time in milliseconds.
   */
  public synchronized long getTotal() {
    return mTotal;
  }

  /**
   * Returns the average time per hit.
   *
   * @return the average in milliseconds, 0 when there were no hits.
   */
  public synchronized double getAverage() {
    return mCount == 0 ? 0 : (double) mTotal / mCount;
  }

  /**
   * Forgets all recorded hits.
   */
  public synchronized void reset() {
    mCount = 0;
    mTotal = 0;
  }

  @Override
  public synchronized String toString() {
    return "HitCollector[count=" + mCount + ", total=" + mTotal + "ms]";
  }
}
