/*
 * Pumps data on a timer. It builds a PumpingTask from the source directories, file patterns and
 * control files, and runs it once, on a schedule, or both. startPumpingData and init each create a
 * fresh PumpingScheduler and task. stopPumpingData interrupts the immediate-run thread, cancels a
 * running task or writes the stop file, and then terminates the scheduler, with taskLock guarding
 * taskThread between start and stop. Progress is judged from the task's running flag and a lock
 * file in the target directory, and failure from the failed control file.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.FilterCollection;

public class TimedPumperManager extends PumperManager {
    protected PumpingScheduler pscheduler = null;
    protected PumpingTask task = null;
    public static final String SOURCE_ATT = "sourcePath";
    public static final String INTERVAL_ATT = "interval";
    public static final String SEPARATOR = ";";
    protected String sourceDirLocation = null;
    protected ArrayList sourceDirLocationList = new ArrayList();
    /**
     * Milliseconds between scheduled runs; zero or less means nothing is scheduled.
     */
    protected long interval = -1;
    /**
     * Multiplier that turns the interval into the timeout period.
     */
    protected long relationRate = 2;

    protected Thread taskThread;
    protected Object taskLock = new Object();

    protected FilterCollection filterCol = null;

    /**
     * Record limit handed to each new task.
     */
    protected long dataToFetch = -1;
    protected boolean isDuringAdministration = false;

    public TimedPumperManager() {
    }

    public void setSourceDirLocation(String dirLocation) {
        // An empty list gets the value as its only entry.
        if (sourceDirLocationList.size() == 0) {
            sourceDirLocationList.add(0, dirLocation);
        }
        else // the list is not empty: every entry is set to the new value
        {
            for (int i = 0; i < sourceDirLocationList.size(); i++) {
                sourceDirLocationList.set(i, dirLocation);
            }
        }
    }

    public String getSourceDirLocation() {
        if (sourceDirLocationList.size() > 0)
            return (String)(sourceDirLocationList.get(0));
        else {
            return "";
        }
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long inter) {
        this.interval = inter;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        String sourceListStr = elem.getAttribute(SOURCE_ATT);
        if (sourceListStr != null && sourceListStr.length() > 0) {
            String[] sourceArray = sourceListStr.split(SEPARATOR);
            for (int i = 0; sourceArray != null && i < sourceArray.length; i++) {
                // Entries are appended to the current list, so each call adds more sources.
                sourceDirLocationList.add(sourceArray[i].trim());
            }
        }
        setSourceDirLocationList(sourceDirLocationList);

        // An absent or non-numeric interval attribute makes Long.parseLong throw
        // NumberFormatException.
        long lo = Long.parseLong(elem.getAttribute(INTERVAL_ATT));
        setInterval(lo);
    }

    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);

        String sourcePathList = "";
        for (int i = 0; i < sourceDirLocationList.size(); i++) {
            String sourcePath = (String)sourceDirLocationList.get(i);
            // Empty entries are written as a space so they survive the round trip: ["/logs", ""]
            // becomes "/logs; ;", which split turns back into "/logs" and " ", and trimming makes
            // that "". Written as "/logs;;", the trailing empty piece would be dropped by split.
            if ((sourcePath == null) || (sourcePath.length() == 0))
                sourcePath = " ";
            sourcePathList += sourcePath + SEPARATOR;
        }
        elem.setAttribute(SOURCE_ATT, sourcePathList);

        elem.setAttribute(INTERVAL_ATT, String.valueOf(getInterval()));
        return elem;
    }

    public long getTimeOutPeriod() {
        // e.g. an interval of 30000 ms gives a timeout period of 60000 ms.
        return relationRate * getInterval();
    }

    public long getLastAccessTime() {
        return lastAccess;
    }

    public boolean isValidTimeOut() {
        // Without a positive interval the pumper never times out.
        if (getInterval() <= 0)
            return true;
        long time = System.currentTimeMillis();
        long last = getLastAccessTime();
        long sum = last + getTimeOutPeriod();
        // The pumper stays valid while the last access is within two intervals: a last access of
        // 1000 and an interval of 500 give a limit of 2000, so it is still valid at time 2000 and
        // not at 2001.
        if (sum >= time)
            return true;
        return false;
    }

    public void startPumpingData() {
        pscheduler = new PumpingScheduler();

        updateLastAccess();
        task = createPumpingTask();
        task.SetFilter(filterCol);
        task.updateFilesFromLocalDir();

        // In the background, the task runs once at once on its own thread and, with a positive
        // interval, again on each interval; otherwise it runs once on the caller's thread and this
        // method returns when it ends.
        if ((!isDuringAdministration()) && isWorkOnBackground()) {
            synchronized (taskLock) {
                taskThread = new Thread(new Runnable() {
                    public void run() {
                        task.run();
                    }
                });
                taskThread.start();
            }
            if (getInterval() > 0)
                pscheduler.registerTask(task, getInterval());
        }
        else {
            task.run();
        }
    }

    public void init() {
        pscheduler = new PumpingScheduler();

        updateLastAccess();
        task = createPumpingTask();
        task.SetFilter(filterCol);
        task.updateFilesFromLocalDir();

        // Unlike startPumpingData, nothing runs at once; without a positive interval the task is
        // prepared but never run from here.
        if (getInterval() > 0) {
            pscheduler.registerTask(task, getInterval());
        }
    }

    protected PumpingTask createPumpingTask() {
        PumpingTask task = createPumpingTask0();
        task.SetFilter(filterCol);
        task.setNumRecordsToFetch(dataToFetch);
        task.setDuringAdminstration(isDuringAdministration);

        // The control file paths come from rootLocation, so the target location must be set before
        // a task is built.
        task.setInProcessFile(getInProcessFile());
        task.setStatusFile(getStatusFile());
        task.setStopFile(getStopFile());
        task.setFailedFile(getFailedFile());
        task.setFileFilter( getFileFilter() );
        return task;
    }

    /**
     * Overridable factory; createPumpingTask applies the shared settings to whatever this returns.
     */
    protected PumpingTask createPumpingTask0() {
        return new PumpingTask(getMedia(), getAccount(), getSourceDirLocationList(),
                getTargetLocationList(), getSourceFilePatternList(), getNameExprList(),
                rootLocation, this);
    }

    public void stopPumpingData() {
        synchronized (taskLock) {
            if (taskThread != null) {
                taskThread.interrupt();
                taskThread = null;
            }
        }
        // A running task is cancelled directly; otherwise the stop file is the signal, except
        // during administration.
        if (task != null && task.isRunning()) {
            task.cancel();
        }
        else if (!isDuringAdministration()) {
            writeStopFile();
        }
        cleanPumper();
    }

    public void cleanPumper() {
        if (pscheduler != null)
            pscheduler.terminate();
    }

    public String getSourceLocation() {
        String dir = getSourceDirLocation();
        String filepat = getSourceFilePattern();
        if (dir == null)
            dir = "";
        if (filepat == null)
            filepat = "";
        // The two parts are joined with no separator, so the directory needs its own trailing
        // slash, e.g. "/logs/" + "*.log".
        return dir + filepat;
    }

    public void setSourceLocationList(ArrayList sourceList) {
        for (int i = 0; sourceList != null && i < sourceList.size(); i++) {
            URL url = null;
            try {
                url = new URL((String)sourceList.get(i));
            }
            catch (MalformedURLException e) {}
            if (url == null) { // not a URL: a local path
                File e = new File((String)sourceList.get(i));
                if (e.isDirectory()) {
                    // A directory replaces the entry at the same index, which must already exist;
                    // a file is split and inserted instead.
                    getSourceDirLocationList().set(i, (String)sourceList.get(i));
                }
                else {
                    String name = e.getName();
                    // e.g. "/var/log/app.log" gives the directory "/var/log/" and the pattern
                    // "app.log".
                    int j = ((String)sourceList.get(i)).lastIndexOf(name);
                    String dir = ((String)sourceList.get(i)).substring(0, j);
                    getSourceDirLocationList().add(i, dir);
                    getSourceFilePatternList().add(i, name);
                }
            }
            else // a URL
            {
                // For a URL, the path from getFile becomes the pattern and the text before it
                // (scheme and host) becomes the directory.
                String fname = url.getFile();
                if (fname != null) {
                    getSourceFilePatternList().add(i, fname);

                }
                String s = url.toString();
                int k = s.lastIndexOf(url.getFile());
                String dir = s.substring(0, k);
                if (dir != null) {
                    getSourceDirLocationList().add(i, dir);
                }
            }
        }// for
    }

    public boolean isFinished() {
        return !isRunning();
    }

    public boolean isRunning() {
        return inProcess();
    }

    public boolean isFailed() {
        getFailedFile();
        // A null failed file, which is what happens when no target location was ever set, counts
        // as failed.
        return (failedFile == null || failedFile.exists());
    }

    public boolean inProcess() {
        if (task != null && task.isRunning())
            return true;
        // With no running task, a lock file in the target directory decides.
        String lockFile = rootLocation + "/pump.lck";
        File lock = new File(lockFile);
        if (!lock.exists())
            return false;
        boolean result = false;
        try {
            // A lock file that can be deleted is taken as stale and gives false; one that cannot
            // be deleted, or whose deletion throws, is taken as held, so the pump counts as still
            // in process.
            result = !lock.delete();
        }
        catch (Exception e) {
            result = true;
        }
        return result;
    }

    public boolean isDuringAdministration() {
        return isDuringAdministration;
    }

    public void setDuringAdministration(boolean b) {
        isDuringAdministration = b;
    }

    public void filterDataSource(FilterCollection col) {
        // Kept for tasks built later and also passed to the current task.
        filterCol = col;
        if (task != null) {
            task.SetFilter(col);
        }
    }

    public long getDataToFetch() {
        return dataToFetch;
    }

    public void setNumRecordsToFetch(long dataToFetch) {
        this.dataToFetch = dataToFetch;
    }

    public ArrayList getSourceDirLocationList() {
        return sourceDirLocationList;
    }

    public void setSourceDirLocationList(ArrayList sourceDirLocationList) {
        this.sourceDirLocationList = sourceDirLocationList;
    }
}
