// Stand-in for the content engine's asynchronous event listener service base.
package neo.xredsys.api.services;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventListener;
import neo.xredsys.api.Repository;
import neo.xredsys.api.StagedEventListener;

/**
 * A service listening to the engine's events. {@link #start()} runs {@link #startEventListener()}
 * and registers the service with its collector (the engine); each event is queued and, on the
 * service's own thread, offered to {@link #accept(IOEvent)} and, when accepted, given to
 * {@link #handle(IOEvent)}. Events about staged article variants reach only services that are a
 * {@link StagedEventListener}.
 */
public abstract class AsyncEventListenerService implements IOEventListener {
    /** The service's logger. */
    protected final Logger mLogger = Logger.getLogger(getClass());

    private final BlockingQueue<IOEvent> mEvents = new LinkedBlockingQueue<IOEvent>();
    private volatile boolean mServiceEnabled;
    private volatile boolean mServiceRunning;
    private Repository mCollector;
    private Thread mDispatcher;

    /**
     * @param pServiceEnabled whether the service is enabled until {@link #setServiceEnabled} says
     *            otherwise; a disabled service does not start
     */
    protected AsyncEventListenerService(boolean pServiceEnabled) {
        mServiceEnabled = pServiceEnabled;
    }

    /**
     * @return whether the service is enabled
     */
    public boolean isServiceEnabled() {
        return mServiceEnabled;
    }

    /**
     * @param pEnabled whether the service is enabled; events are dropped while it is not
     */
    public void setServiceEnabled(boolean pEnabled) {
        mServiceEnabled = pEnabled;
    }

    /**
     * @return the engine the service listens to
     */
    public Repository getCollector() {
        return mCollector == null ? Repository.getInstance() : mCollector;
    }

    /**
     * Starts an enabled service; a failure is logged and leaves it not running.
     */
    public synchronized void start() {
        if (mServiceRunning) {
            return;
        }
        if (!mServiceEnabled) {
            mLogger.info(getClass().getName() + " is not enabled and will not listen to events");
            return;
        }
        try {
            startEventListener();
        } catch (Exception e) {
            mLogger.error("Could not start " + getClass().getName() + ": " + e.getMessage(), e);
            return;
        }
        mEvents.clear();
        mDispatcher = new Thread(this::dispatch, getClass().getName() + "-events");
        mDispatcher.setDaemon(true);
        mServiceRunning = true;
        mDispatcher.start();
        mCollector = getCollector();
        mCollector.addEventListener(this);
    }

    /**
     * Stops listening, then runs {@link #stopEventListener()}.
     */
    public synchronized void stop() {
        if (!mServiceRunning) {
            return;
        }
        mServiceRunning = false;
        mCollector.removeEventListener(this);
        mCollector = null;
        mDispatcher.interrupt();
        try {
            mDispatcher.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            stopEventListener();
        } catch (Exception e) {
            mLogger.error("Could not stop " + getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Queues an event of the engine.
     *
     * @param pEvent the event
     */
    @Override
    public void eventOccurred(IOEvent pEvent) {
        boolean staged = IOEvent.STAGED.equals(pEvent.getParameter(IOEvent.EVENT_TYPE_PARAMETER));
        if (mServiceRunning && mServiceEnabled && (!staged || this instanceof StagedEventListener)) {
            mEvents.offer(pEvent);
        }
    }

    private void dispatch() {
        while (mServiceRunning) {
            IOEvent event;
            try {
                event = mEvents.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (accept(event)) {
                    handle(event);
                }
            } catch (RuntimeException e) {
                mLogger.error("Failed on " + event, e);
            }
        }
    }

    /**
     * Hook run by {@link #start()} before the service listens.
     *
     * @throws Exception when the service can't start
     */
    protected abstract void startEventListener() throws Exception;

    /**
     * Hook run by {@link #stop()} after the service stopped listening.
     *
     * @throws Exception when the service can't stop cleanly
     */
    protected abstract void stopEventListener() throws Exception;

    /**
     * @param pEvent an event
     * @return whether the service wants it
     */
    protected abstract boolean accept(IOEvent pEvent);

    /**
     * @param pEvent an accepted event
     */
    protected abstract void handle(IOEvent pEvent);
}
