/*
 * Manual driver that loads queries into a QueryOptimizer and prints which filters accept sample
 * records. basicTest and updateWithLbmTest build records in memory. The performance path pulls
 * records from a LogBrowsingManager found by id through SiteManagment. It times matching either
 * through the optimizer or by testing every filter in turn. Record fetching shares the
 * isFirstTimeGettingRecords flag: reset sets it, and the next getLogRecords rewinds the data
 * source once before reading.
 */
package zalmerio.eye.shredder.impl.optimize.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.impl.optimize.GetQueryOptimizerForLbmRequest;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizer;
import zalmerio.eye.shredder.impl.optimize.impl.MultiQueryOptimizer;
import zalmerio.eye.shredder.impl.optimize.impl.PrefixTreeQueryOptimizer;
import zalmerio.eye.shredder.impl.optimize.tree.TreeUtil;

public class QueryOptimizerTest {
    /**
     * Log browsing manager id used by the no-argument getLbm and as one of the two ids in
     * updateWithLbmTest.
     */
    private String zalmerioLbmId = "xpologlog_1591612383990";
    /**
     * True until the data source has been rewound to its start; only getLogRecords clears it and
     * only reset sets it again.
     */
    private boolean isFirstTimeGettingRecords = true;

    /**
     * Optimizer under test, shared by every test method here.
     */
    private QueryOptimizer qo = null;

    public QueryOptimizerTest(QueryOptimizer queryOptimizer) {
        this.qo = queryOptimizer;
    }

    public static void main(String[] args) {
        QueryOptimizer queryOptimizer = new MultiQueryOptimizer();
        QueryOptimizerTest test = new QueryOptimizerTest(queryOptimizer);
        test.basicTest();
        System.exit(1);
    }

    public void testShredder() {
        // Called only for the loading it triggers; the returned instance is discarded.
        ShredderManager.getInstance();
        System.out.println("Finished shredder config loading");
    }

    public void updateWithLbmTest() {
        String aaLbmId = "aa_1594121000083";
        List<String> queries = Arrays.asList("priority=error");
        // One query is added, then each record is matched by qo and by the optimizers it hands out
        // for two lbm ids, and the three results are printed side by side.
        qo.addQueries(queries);
        List<Record> logRecords = new ArrayList<>();
        // Splitting on single spaces gives seven fields.
        Object[] fields = "aa a error aba xax ccc def@g".split(" ");
        Record rec = new Record(fields);
        logRecords.add(rec);
        int logRecordsSize = logRecords.size();
        for (int i = 0; i < logRecordsSize; i++) {
            Record logRecord = logRecords.get(i);
            Collection<QueryFilter> acceptingFilters = qo.getAcceptingFilters(logRecord);

            QueryOptimizer zalmerioQueryOptimizer = qo.getQueryOptimizerForLbm(new GetQueryOptimizerForLbmRequest(zalmerioLbmId));
            Collection<QueryFilter> zalmerioAcceptingFilters = zalmerioQueryOptimizer.getAcceptingFilters(logRecord);

            QueryOptimizer aaQueryOptimizer = qo.getQueryOptimizerForLbm(new GetQueryOptimizerForLbmRequest(aaLbmId));
            Collection<QueryFilter> aaAcceptingFilters = aaQueryOptimizer.getAcceptingFilters(logRecord);

            System.out.println("qo.equals(zalmerioQueryOptimizer): " + qo.equals(zalmerioQueryOptimizer));
            System.out.println("qo.equals(aaQueryOptimizer): " + qo.equals(aaQueryOptimizer));
            System.out.println("zalmerioQueryOptimizer.equals(aaQueryOptimizer): " + zalmerioQueryOptimizer.equals(aaQueryOptimizer));

            System.out.println("\n" + Arrays.toString(logRecord.getAllFields()));
            System.out.println("qo:");
            printFilters(acceptingFilters);
            System.out.println("zalmerioQueryOptimizer:");
            printFilters(zalmerioAcceptingFilters);
            System.out.println("aaQueryOptimizer:");
            printFilters(aaAcceptingFilters);
        }
    }

    public void basicTest() {
        List<String> queries = Arrays.asList(
                "g",
                "*a",
                "eye",
                "a or c",
                "\"c and d\"",
                "\"c and d\" and bla",
                "not fdfd", "c and d"
        );
        qo.addQueries(queries);
        // Only these two optimizer types expose a prefix tree to print; any other type skips
        // printing.
        if (qo instanceof PrefixTreeQueryOptimizer) {
            TreeUtil.prettyPrint(((PrefixTreeQueryOptimizer) qo).getPrefixTree());
        } else if (qo instanceof MultiQueryOptimizer) {
            TreeUtil.prettyPrint(((MultiQueryOptimizer) qo).getPrefixTreeQueryOptimizer().getPrefixTree());
        }
        List<Record> logRecords = new ArrayList<>();
        // A single record of eight fields, one of which holds the phrase "c and d" inside other
        // text.
        Object[] fields = Arrays.asList("aa", "a", "error", "aba", "xax", "ccc", "bla c and d bla", "def@g").toArray();
        Record rec = new Record(fields);
        logRecords.add(rec);
        int logRecordsSize = logRecords.size();
        for (int i = 0; i < logRecordsSize; i++) {
            Record logRecord = logRecords.get(i);
            Collection<QueryFilter> acceptingFilters = qo.getAcceptingFilters(logRecord);
            System.out.println("\n" + Arrays.toString(logRecord.getAllFields()));
            printFilters(acceptingFilters);
        }
    }

    /**
     * Compares the two matching strategies on one list loaded up front, so neither run fetches on
     * its own. Batches of 100 are added until at least 1000 records are held.
     */
    private void runPerformance() {
        int maxNumOfRecordsToProcess = 1000;
        List<LogRecord> logRecords = new ArrayList<>(maxNumOfRecordsToProcess);
        while (logRecords.size() < maxNumOfRecordsToProcess) {
            logRecords.addAll(getLogRecords(getLbm(), 100));
        }

        PerformanceRequest treeRequest = new PerformanceRequest(maxNumOfRecordsToProcess, true, logRecords);
        PerformanceRequest applyAllRequest = new PerformanceRequest(maxNumOfRecordsToProcess, false, logRecords);

        PerformanceResponse applyAllResponse = executePerformanceTest(applyAllRequest);
        PerformanceResponse treeResponse = executePerformanceTest(treeRequest);
        // Prints true when both runs processed the same count and matched the same filter set;
        // timings take no part in equals.
        System.out.println(applyAllResponse.equals(treeResponse));
    }

    private PerformanceResponse executePerformanceTest(PerformanceRequest request) {
        // Sets the rewind flag so a run that fetches its own records starts from the beginning of
        // the log.
        reset();
        List<String> queries = Arrays.asList("a*", "aba", "*", "ab", "g", "*a", "arnona", "error or fatal", "error", "fatal", "java.lang.Exception", "java.lang.IOException", "java.lang.FileNotFoundException", "retry", "error1", "info", "exception", "memory", "zalmerio", "eye", "a or c");
        qo.addQueries(queries);

        // printTree assumes qo is a PrefixTreeQueryOptimizer; the cast throws ClassCastException
        // for any other optimizer.
        if (request.printTree) {
            TreeUtil.prettyPrint(((PrefixTreeQueryOptimizer) qo).getPrefixTree());
        }

        int maxNumOfRecordsToProcess = request.maxNumOfRecordsToProcess;
        int numOfRecordsToFetchForIteration = request.numOfRecordsToFetchForIteration;
        boolean useTree = request.useTree;
        long totalTime = 0;
        int numOfRecordsProcessed = 0;
        Collection<QueryFilter> allQueryFiltersForLog = new HashSet<>();

        LogBrowsingManager lbm = getLbm();
        List<LogRecord> logRecords = null;
        boolean shouldGetRecords = request.logRecords == null;
        if (shouldGetRecords) {
            logRecords = getLogRecords(lbm, numOfRecordsToFetchForIteration);
        } else {
            logRecords = request.logRecords;
        }

        // Fetched once before the loop; in apply-all mode every record is tested against each of
        // these filters.
        Collection<QueryFilter> allFilters = null;
        if (!useTree) {
            allFilters = qo.getAllFilters();
        }
        // The counter drops once per record and the inner loop breaks when it goes below zero, so
        // one record more than the limit is processed. With a 1000-record list and a limit of
        // 1000, the first pass ends at 0, the check 0 >= 0 starts a second pass, and that pass
        // stops after one record at -1, giving 1001.
        for (int i = 0; !logRecords.isEmpty() && maxNumOfRecordsToProcess >= 0; i++) {

            for (Record logRecord : logRecords) {
                numOfRecordsProcessed++;
                // Only filter evaluation is timed; fetching and collecting the union fall outside
                // the measured span.
                long s = System.nanoTime();
                Collection<QueryFilter> acceptingFilters;
                if (useTree) {
                    acceptingFilters = qo.getAcceptingFilters(logRecord);
                } else {
                    acceptingFilters = allFilters.stream().filter(filter -> filter.isRecordAccepted(logRecord)).collect(Collectors.toSet());
                }
                totalTime += System.nanoTime() - s;

                // The HashSet keeps each accepting filter once, as judged by QueryFilter equality,
                // however many records it accepted.
                allQueryFiltersForLog.addAll(acceptingFilters);
                if (--maxNumOfRecordsToProcess < 0) {
                    break;
                }
            }
            // Progress goes out on iterations 0, 50, 100 and so on.
            if (i % 50 == 0) {
                System.out.println("finished iteration number " + i);
            }
            // With a supplied list nothing is refetched, so the outer loop goes round the same
            // list until the budget runs out.
            if (shouldGetRecords) {
                logRecords = getLogRecords(lbm, numOfRecordsToFetchForIteration);
            }
        }

        PerformanceResponse performanceResponse = new PerformanceResponse(totalTime, numOfRecordsProcessed, allQueryFiltersForLog);
        System.out.println("is using tree = " + request.useTree + "\n" + performanceResponse + "\n");
        return performanceResponse;
    }

    private void reset() {
        isFirstTimeGettingRecords = true;
    }

    public static String stringifyFilters(Collection<QueryFilter> acceptingFilters) {
        // Joins each filter's query text with newlines; an empty collection yields an empty
        // string.
        return acceptingFilters.stream().map(QueryFilter::getQuery).collect(Collectors.joining("\n"));
    }

    private static void printFilters(Collection<QueryFilter> filters) {
        System.out.println("num of filters (" + filters.size() + "):");
        System.out.println(stringifyFilters(filters));
        System.out.println();
    }

    public LogBrowsingManager getLbm() {
        return getLbm(zalmerioLbmId);
    }

    public LogBrowsingManager getLbm(String lbmId) {
        // Any failure is printed and turned into null, which the caller receives as the manager.
        try {
            return SiteManagment.getInstance().getLogBrowserManager(lbmId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<LogRecord> getLogRecords(LogBrowsingManager lbm, int numOfRecords) {
        // The flag is cleared only after goStart succeeds, so a failed rewind is tried again on
        // the next call; the fetch below runs either way.
        if (isFirstTimeGettingRecords) {
            try {
                LinearDataSource linearDataSource = lbm.getLinearDataBuilder().getLinearDataSource();
                linearDataSource.goStart();
                isFirstTimeGettingRecords = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reads the next numOfRecords entries from the manager's current position; an empty result
        // ends the fetching loop in executePerformanceTest.
        RecordsMaskTableModel newEntries = lbm.getNextEntries(numOfRecords);
        return newEntries.getRecords();
    }
}
