/*
 * Runs one PumpingTask on a single background thread, either once or in a loop with a fixed sleep
 * before each run. registerTask replaces any thread already held, and terminate clears the
 * thread's running flag and interrupts it, so it leaves its loop at the next check.
 */
package zalmerio.eye.data.log.external;

import org.apache.log4j.Logger;

public class PumpingScheduler {
    protected PumpingThread pumpingThread;
    protected Logger log = Logger.getLogger(PumpingScheduler.class);

    /**
     * A null task is ignored and leaves any current thread running.
     */
    public synchronized void registerTask(PumpingTask task, long delay) {
        if (task == null)
            return;
        if (pumpingThread != null) {
            // terminate sets the field to null, so a fresh thread is always built below; a Thread
            // cannot be started twice.
            terminate();
        }
        if (pumpingThread == null) {
            pumpingThread = new PumpingThread(task, delay);
        }
        pumpingThread.start();
    }

    public synchronized void terminate() {
        if (pumpingThread == null)
            return;
        pumpingThread.setIsRunning(false);
        try {
            pumpingThread.interrupt();
        }
        catch (Exception e) {
            // ignore
        }
        pumpingThread = null;
    }

    class PumpingThread extends Thread {
        static final long TIMEOUT = 60 * 1000L;
        long timeout;
        boolean isRunning = true;

        PumpingTask task;

        public PumpingThread(PumpingTask task, long timeout) {
            this.task = task;
            this.timeout = timeout;
        }

        public void run() {
            // With a positive timeout the sleep comes first, so the first run starts one interval
            // after start, e.g. 30000 ms later; an interrupt during the sleep skips that run and
            // goes back to the isRunning check.
            while (isRunning) {
                try {
                    if (timeout > 0) {
                        Thread.sleep(timeout);
                        task.run();
                    }
                    else {
                        task.run();
                        return;
                    }
                }
                catch (InterruptedException e) {

                }
                catch (Exception e) {
                    // A failing run is logged; with a positive timeout the loop continues with the next cycle.
                    log.error("Failed to pump data");
                    // With no interval a failed run ends the thread, just as a successful run
                    // does.
                    if (timeout <= 0)
                        return;
                }
            }
        }

        public void setIsRunning(boolean state) {
            this.isRunning = state;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }
    }
}
