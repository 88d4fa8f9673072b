/*
 * Serializable bag of read limits that is read and written only through plain getters and setters.
 * No setter validates a value or relates it to another field, so min may exceed max and any field
 * may hold a negative number.
 */
package zalmerio.eye.shredder.impl.repository;

import java.io.Serializable;

public class LogShredderReadLimitation implements Serializable {

    private static final long serialVersionUID = -8457001630528649710L;

    /**
     * Every numeric field starts at -1, so a getter returns -1 until its setter runs, and callers
     * must tell that starting value from a real bound themselves.
     */
    protected int min = -1;

    protected int max = -1;


    /**
     * The time, stop-time, print and memory fields are long while min, max and minBlocks are int,
     * so a caller holding a long must cast it explicitly before passing it to an int setter.
     */
    protected long minTime = -1;

    protected long maxTime = -1;


    /**
     * Both boolean fields default to false, so whatever they permit stays off unless a setter
     * turns it on.
     */
    protected boolean allowTimeStoppedLimit = false;

    protected long maxLogReadStopTime = -1;

    protected long maxLogQueryReadStopTime = -1;

    protected int minBlocks = -1;

    protected long minPrintTime = -1;

    protected long minPrintQueryTime = -1;

    protected long logMaxMemory = -1;

    /**
     * This class does not tie this flag to the keep-top-index flag in LogShredderReadInfo; setting
     * one leaves the other unchanged.
     */
    protected boolean allowKeepIndexTopResultsOnly = false;


    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public boolean isAllowTimeStoppedLimit() {
        return allowTimeStoppedLimit;
    }

    public void setAllowTimeStoppedLimit(boolean allowTimeStoppedLimit) {
        this.allowTimeStoppedLimit = allowTimeStoppedLimit;
    }

    public long getMaxLogReadStopTime() {
        return maxLogReadStopTime;
    }

    public void setMaxLogReadStopTime(long maxLogReadStopTime) {
        this.maxLogReadStopTime = maxLogReadStopTime;
    }

    public long getMaxLogQueryReadStopTime() {
        return maxLogQueryReadStopTime;
    }

    public void setMaxLogQueryReadStopTime(long maxLogQueryReadStopTime) {
        this.maxLogQueryReadStopTime = maxLogQueryReadStopTime;
    }

    public int getMinBlocks() {
        return minBlocks;
    }

    public void setMinBlocks(int minBlocks) {
        this.minBlocks = minBlocks;
    }

    public long getMinPrintTime() {
        return minPrintTime;
    }

    public void setMinPrintTime(long minPrintTime) {
        this.minPrintTime = minPrintTime;
    }

    public long getMinPrintQueryTime() {
        return minPrintQueryTime;
    }

    public void setMinPrintQueryTime(long minPrintQueryTime) {
        this.minPrintQueryTime = minPrintQueryTime;
    }

    public long getLogMaxMemory() {
        return logMaxMemory;
    }

    public void setLogMaxMemory(long logMaxMemory) {
        this.logMaxMemory = logMaxMemory;
    }

    public boolean isAllowKeepIndexTopResultsOnly() {
        return allowKeepIndexTopResultsOnly;
    }

    public void setAllowKeepIndexTopResultsOnly(boolean allowKeepIndexTopResultsOnly) {
        this.allowKeepIndexTopResultsOnly = allowKeepIndexTopResultsOnly;
    }
}
