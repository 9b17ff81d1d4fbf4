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
}
