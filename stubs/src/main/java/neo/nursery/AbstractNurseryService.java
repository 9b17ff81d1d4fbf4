// Stand-in for the content engine's container service base.
package neo.nursery;

import org.apache.log4j.Logger;

/**
 * A container service: the container sets its properties, then calls {@link #start()}, which runs
 * the {@link #startService()} hook; a hook that throws leaves the service not running.
 */
public abstract class AbstractNurseryService {
    /** The service's logger. */
    protected final Logger mLogger = Logger.getLogger(getClass());

    private volatile boolean mServiceRunning;

    /**
     * Starts the service; a failure is logged and leaves it not running.
     */
    public synchronized void start() {
        if (mServiceRunning) {
            return;
        }
        try {
            startService();
            mServiceRunning = true;
        } catch (Exception e) {
            mLogger.error("Could not start " + getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stops a running service; a failure is logged.
     */
    public synchronized void stop() {
        if (!mServiceRunning) {
            return;
        }
        mServiceRunning = false;
        try {
            stopService();
        } catch (Exception e) {
            mLogger.error("Could not stop " + getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Hook run by {@link #start()}.
     *
     * @throws Exception when the service can't start
     */
    protected void startService() throws Exception {
    }

    /**
     * Hook run by {@link #stop()}.
     *
     * @throws Exception when the service can't stop cleanly
     */
    protected void stopService() throws Exception {
    }

    /**
     * @return whether the service started and has not stopped
     */
    public boolean isServiceRunning() {
        return mServiceRunning;
    }

    /**
     * @return whether the service is usable: here, whether it is running
     */
    public boolean isSane() {
        return isServiceRunning();
    }
}
