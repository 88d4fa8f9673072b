/*
 * Holds the settings for one performance run, read field by field by the test runner; the shorter
 * constructor keeps the defaults of 1000 records per fetch and no tree printing.
 */
package zalmerio.eye.shredder.impl.optimize.test;

import java.util.List;

import zalmerio.eye.data.log.LogRecord;

public class PerformanceRequest {
    public int maxNumOfRecordsToProcess = 100;
    public int numOfRecordsToFetchForIteration = 1000;
    public boolean useTree = true;
    /**
     * When null, the runner fetches records itself in batches until a fetch comes back empty;
     * otherwise it reuses this list.
     */
    public List<LogRecord> logRecords = null;
    public boolean printTree = false;

    public PerformanceRequest(int maxNumOfRecordsToProcess, boolean useTree, List<LogRecord> logRecords) {
        this.maxNumOfRecordsToProcess = maxNumOfRecordsToProcess;
        this.useTree = useTree;
        this.logRecords = logRecords;
    }

    public PerformanceRequest(int maxNumOfRecordsToProcess, int numOfRecordsToFetchForIteration, boolean useTree, List<LogRecord> logRecords, boolean printTree) {
        this.maxNumOfRecordsToProcess = maxNumOfRecordsToProcess;
        this.numOfRecordsToFetchForIteration = numOfRecordsToFetchForIteration;
        this.useTree = useTree;
        this.logRecords = logRecords;
        this.printTree = printTree;
    }
}
