package zalmerio.eye.util;

/**
 * Simple watcher to check if some execution takes too long, and to close it if needed.
 */
public abstract class ExecutionWatcher implements Runnable {

    /**
     * Timeout in milliseconds. It is used both as the wait slice and as the limit.
     */
    protected long time = -1;
    protected String title = "";

    protected boolean doClose = false;
    protected boolean run = true;
    /**
     * -1 means no timing is active, so run() never force-closes.
     */
    protected long startTime = -1;

    protected Object monitor = new Object();

    /**
     * Constructor
     *
     * @param time  Long specifying number of milliseconds to wait
     * @param title For the process being watched
     */
    public ExecutionWatcher(long time, String title) {
        this.time = time;
        this.title = title;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Abstract method to be fired if execution takes too long
     */
    protected abstract void forceClose();

    /**
     * Method to check the execution period then force new thread exit
     */
    public void run() {
        try {
            // Each round waits up to the timeout or until notified, then closes once timing is
            // active and the elapsed time has reached the limit. An interrupt ends the watcher
            // silently.
            while (run) {
                synchronized (this) {
                    // The flag is rechecked under the lock, so no new wait starts after stop() has
                    // cleared it.
                    if (run)
                        this.wait(time);

                    // doClose is set before forceClose(), so isForceClosed() reports true from
                    // then on.
                    if (startTime != -1 && System.currentTimeMillis() - startTime >= time) {
                        doClose = true;
                        forceClose();
                        return;
                    }
                }

            }
        } catch (InterruptedException e) {
        }

    }

    /**
     * Synchronized method to reset check period
     *
     * @return Boolean indcating if execution forced to close
     */
    public synchronized boolean reset() {
        // Only suspends timing. No close happens until setStartTime gives a new start.
        setStartTime(-1);
        return isForceClosed();
    }

    /**
     * Synchronized method to allow execution to pass without further monitoring
     *
     * @return Boolean indcating if execution forced to close
     */
    public synchronized boolean stop() {
        // Ends the loop after at most one more wait period.
        setStartTime(-1);
        this.run = false;
        return isForceClosed();
    }

    /**
     * Accessor for checking if execution is forced to terminate
     *
     * @return Boolean indcating if execution forced to close
     */
    public boolean isForceClosed() {
        return this.doClose;
    }

    // Accessors and Mutators

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDoClose() {
        return doClose;
    }

    public void setDoClose(boolean doClose) {
        this.doClose = doClose;
    }

    public Object getMonitor() {
        return monitor;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
