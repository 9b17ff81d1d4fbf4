// Stand-in for the content engine's periodic single-thread service base.
package neo.xredsys.api.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * A service that runs {@link #singleExecute()} on one thread, again and again with
 * {@link #setInterval(long) interval} milliseconds between runs, from {@link #startService()} until
 * {@link #stopService()}.
 */
public abstract class SingleThreadedExecutor {
    /** The service's logger. */
    protected final Logger mLogger = Logger.getLogger(getClass());

    private volatile boolean mServiceRunning;
    private long mInterval = 5000;
    private ScheduledExecutorService mExecutor;

    protected SingleThreadedExecutor() {
    }

    /**
     * @param pInterval milliseconds between runs (default 5000); used from the next start
     */
    public void setInterval(long pInterval) {
        Validate.isTrue(pInterval > 0, "Interval must be positive");
        mInterval = pInterval;
    }

    /**
     * Runs {@link #startExecutor()} and schedules the runs; a failure is logged and leaves the
     * service not running.
     */
    public synchronized void startService() {
        if (mServiceRunning) {
            return;
        }
        try {
            startExecutor();
        } catch (Exception e) {
            mLogger.error("Could not start " + getClass().getName() + ": " + e.getMessage(), e);
            return;
        }
        mExecutor = Executors.newSingleThreadScheduledExecutor(pRunnable -> {
            Thread thread = new Thread(pRunnable, getClass().getName());
            thread.setDaemon(true);
            return thread;
        });
        mServiceRunning = true;
        mExecutor.scheduleWithFixedDelay(this::run, mInterval, mInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops scheduling, waits for a run in progress, then runs {@link #stopExecutor()}.
     */
    public void stopService() {
        ScheduledExecutorService executor;
        // The run is waited for outside the service's monitor, which the run may need itself.
        synchronized (this) {
            if (!mServiceRunning) {
                return;
            }
            mServiceRunning = false;
            executor = mExecutor;
            mExecutor = null;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                mLogger.warn(getClass().getName() + " did not finish its run in time");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            stopExecutor();
        } catch (Exception e) {
            mLogger.error("Could not stop " + getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    private void run() {
        try {
            checkServiceRunning();
            singleExecute();
        } catch (RuntimeException e) {
            mLogger.error(getClass().getName() + " run failed: " + e.getMessage(), e);
        }
    }

    /**
     * @return whether the service started and has not stopped
     */
    public boolean isServiceRunning() {
        return mServiceRunning;
    }

    /**
     * @return whether the service started and has not stopped
     */
    public boolean isServiceStarted() {
        return isServiceRunning();
    }

    /**
     * @throws IllegalStateException when the service is not running
     */
    protected void assertServiceRunning() {
        if (!mServiceRunning) {
            throw new IllegalStateException(getClass().getName() + " is not running");
        }
    }

    /**
     * Checked before every run; by default {@link #assertServiceRunning()}.
     */
    protected void checkServiceRunning() {
        assertServiceRunning();
    }

    /**
     * Hook run by {@link #startService()} before the first run.
     *
     * @throws Exception when the service can't start
     */
    protected abstract void startExecutor() throws Exception;

    /**
     * Hook run by {@link #stopService()} after the last run.
     *
     * @throws Exception when the service can't stop cleanly
     */
    protected abstract void stopExecutor() throws Exception;

    /**
     * One run of the service's work.
     */
    protected abstract void singleExecute();
}
