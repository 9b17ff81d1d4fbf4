// Stand-in for the engine maker's executor helper.
package com.drasatia.common.util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Static helpers for executor services.
 */
public final class ExecutorUtil {

  private ExecutorUtil() {
  }

  /**
   * Stops an executor: running tasks are interrupted ({@link ExecutorService#shutdownNow()}),
   * queued tasks are dropped, and the call waits up to the timeout for the workers to end.
   * A null executor is ignored. An interrupt while waiting ends the wait and is kept on the
   * thread.
   *
   * @param pExecutor the executor to stop; may be null.
   * @param pTimeoutSeconds how long to wait for the workers, in seconds.
   * @param pLogger the logger for the outcome; may be null.
   * @param pOwner the class owning the executor, named in the log; may be null.
   */
  public static void shutdown(final ExecutorService pExecutor, final int pTimeoutSeconds,
                              final Logger pLogger, final Class<?> pOwner) {
    if (pExecutor == null) {
      return;
    }

    Logger logger = pLogger != null ? pLogger : Logger.getLogger(ExecutorUtil.class);
    String owner = pOwner != null ? pOwner.getSimpleName() : "executor";

    List<Runnable> dropped = pExecutor.shutdownNow();
    if (!dropped.isEmpty() && logger.isDebugEnabled()) {
      logger.debug(owner + ": " + dropped.size() + " queued task(s) dropped at shutdown.");
    }

    try {
      if (pExecutor.awaitTermination(Math.max(0, pTimeoutSeconds), TimeUnit.SECONDS)) {
        if (logger.isDebugEnabled()) {
          logger.debug(owner + ": executor stopped.");
        }
      } else {
        logger.warn(owner + ": executor did not stop within " + pTimeoutSeconds + " seconds.");
      }
    } catch (InterruptedException e) {
      logger.warn(owner + ": interrupted while waiting for the executor to stop.");
      Thread.currentThread().interrupt();
    }
  }
}
