/*
 * Pages forward and backward through a transaction list for display, a few transactions per call,
 * over a sliding window of cached transactions kept in a TransactionsResult. The window is filled
 * from a TransactionInput cursor by updateTransactionsResult. That method skips transactions
 * rejected by the query's selected, status or time filters. On first use it also stores fixed
 * caches of the first and last transactions, so paging near either end can splice them in instead
 * of rereading. The public paging calls track startIndex and endIndex in the result:
 * getNextTransactions continues after the last endIndex, and getPrevTransactions continues before
 * the last startIndex. A shared cancel flag and a JobStatus let another caller stop long reads and
 * show progress.
 */
package zalmerio.logic.ui;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.log.data.transactions.TransactionDataReference;
import zalmerio.logic.ui.log.data.transactions.TransactionInput;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;
import zalmerio.logic.util.LogicMediaManager;

public class TransResultBuilder {

    /**
     * Window size, read from configuration with a default of 200; it seeds resultCacheSize.
     */
    public static final int TRANS_RESULT_SIZE = Configuration.
            getInstance().getPropertiesManager().
            getPropertyAsInt("zalmerio.logic.ui.TransResultBuilder.transResultSize", 200);

    /**
     * Cache size given to the cursor built by the model constructor; reset uses resultCacheSize
     * instead.
     */
    public static final int TRANS_INPUT_SIZE = Configuration.
            getInstance().getPropertiesManager().
            getPropertyAsInt("zalmerio.logic.ui.TransResultBuilder.transInputSize", 200);

    TransactionInput input;
    TransactionQuery tranQuery;
    /**
     * Number of accepted transactions one refill aims to load; the paging calls raise it to any
     * larger leap and nothing lowers it, so one page fits in a window.
     */
    int resultCacheSize = TRANS_RESULT_SIZE;
    int inputCacheSize = TRANS_INPUT_SIZE;

    /**
     * Id of the last transaction handed out by a paging call; a sliding refill repositions the
     * cursor at it to continue from there.
     */
    private String currentTranId;
    private TransactionTypeViewModel model;

    private int totalNumberOfTransactions;
    private TransactionsResult result;

    private int inputOffset = 0;
    /**
     * Upper bound for forward paging, fetched from the model on the first refill and kept across
     * reset.
     */
    private String lastTransactionId = null;

    /**
     * Set once the end cache scan has run; until then getNextTransactions ignores the end cache's
     * last transaction and getPrevTransactions does not fall back to the start cache.
     */
    boolean endTransCacheUpdated = false;


    protected TransactionDetailsResult detailsResult;
    protected TransactionTypeViewModel tranTypeViewModel;

    /**
     * Ordering taken from the model; it is applied to Transaction objects and, in
     * getNextTransactions, to id strings.
     */
    protected Comparator comp = null;

    /**
     * Polled by the loops that read from the cursor or filter an array; a true value stops the
     * loop and keeps what was read so far.
     */
    boolean cancel = false;
    protected JobStatus status = new JobStatus();

    /**
     * Leaves model, input and comp null; the paging methods use all three, so only the model
     * constructor yields a builder that can page.
     */
    public TransResultBuilder() {

        result = new TransactionsResult();

    }

    public TransResultBuilder(TransactionTypeViewModel model) {

        this();

        this.model = model;

        input = new TransactionInput(model);
        // The cursor reads the model's transactions and caches TRANS_INPUT_SIZE of them.
        input.setCacheSize(inputCacheSize);

        comp = model.getTransactionIdComparator();

    }

    public Transaction[] getPrevTransactions(TransactionQuery tranQuery,
                                             int leap) {

        return getPrevTransactions(tranQuery, leap, false);

    }

    /**
     * Returns up to leap transactions that precede the current window start, in ascending order.
     * It walks the cached array backward from endIndex and asks updateTransactionsResult for an
     * earlier window whenever the index falls below zero. It stops at the first transaction of the
     * list as the result reports it. With doLast it pages back from the end of the list, starting
     * from the end cache.
     */
    public Transaction[] getPrevTransactions(TransactionQuery tranQuery,
                                             int leap, boolean doLast) {

        if (leap > resultCacheSize)
            resultCacheSize = leap;

        status.reset();

        List list = new LinkedList();

        Transaction t = null;

        // Lower bound reported by the result; the walk stops before any transaction ordered
        // earlier.
        Transaction firstTransaction = result.getFirstTransaction();

        if (doLast) {

            // Jumping to the end: show the end cache and move the cursor to its end, so that a
            // refill reads backward from the last transaction.
            result.setTransactions(result.getEndTransactions());

            // When the whole list fit in the start cache the end cache is built empty, so the
            // start cache is shown instead.
            if (endTransCacheUpdated &&
                    (
                            result.getTransactions() == null ||
                                    result.getTransactions().length == 0
                    )
                    ) {

                result.setTransactions(result.getStartTransactions());

            }

            result.setEndIndex(result.getTransactions().length - 1);
            input.goToEnd();

        } else {

            // Continue just before the first transaction returned by the previous call.
            result.setEndIndex(result.getStartIndex() - 1);

        }

        Transaction[] trarr = result.getTransactions();

        int count = 0;
        int i = result.getEndIndex();

        while (count < leap) {

            // A refill is needed when nothing is cached yet or the walk has passed index 0.
            boolean updateCache = trarr == null || i == -1;

            if (updateCache) {

                // If the window already begins at or before the list's first transaction, there is
                // nothing earlier to load.
                if (trarr != null && trarr.length > 0 && comp.compare(trarr[0], firstTransaction) <= 0) {

                    break;

                }

                updateTransactionsResult(tranQuery, false, doLast, null);

                trarr = result.getTransactions();

                // A backward refill puts endIndex on the last newly loaded transaction, so the
                // walk resumes just before the old window.
                i = result.getEndIndex();

            }

            if (i > -1) {

                t = trarr[i];

                status.addStatus("Fetching transactions " + t.getId());

            } else {

                break;

            }

            if (comp.compare(t, firstTransaction) < 0) {

                break;

            }

            list.add(t);

            currentTranId = trarr[i].getId();
            count++;
            i--;

        }

        // For a jump to the end, the window's absolute offset is the count of transactions up to
        // its first one, and the start and end indexes are set around the returned page.
        if (doLast) {

            Transaction firstTran = result.getFirstTransactionInCurrentWindow();

            if (firstTran != null) {

                tranQuery.setTranId(firstTran.getId());

                int offset = model.getTransactionsCount(tranQuery, false);

                result.setOffset(offset);

                int startIndex = result.getTransactionIdIndex(t.getId());

                result.setStartIndex(startIndex);
                result.setEndIndex(startIndex + list.size());

            }

        } else {

            // After the last step i is one before the earliest returned transaction, so startIndex
            // points at that transaction; if the walk ran out at -1, startIndex becomes 0.
            result.setStartIndex(i + 1);

        }

        // The walk collected the newest first; reversing gives ascending order.
        Collections.reverse(list);
        return (Transaction[]) list.toArray(new Transaction[list.size()]);

    }

    public Transaction[] getNextTransactions(TransactionQuery tranQuery,
                                             int leap) {

        return getNextTransactions(tranQuery, leap, false);

    }

    /**
     * Returns up to leap transactions following the current window end, in ascending order,
     * refilling forward when the index passes the end of the array. It stops at lastTransactionId,
     * or at the end cache's last transaction once that cache exists. doFirst restarts from the
     * start cache at offset 0.
     */
    public Transaction[] getNextTransactions(TransactionQuery tranQuery,
                                             int leap, boolean doFirst) {

        if (leap > resultCacheSize)
            resultCacheSize = leap;

        status.reset();

        List list = new LinkedList();

        Transaction lastTransaction = null;
        if (endTransCacheUpdated)
            lastTransaction = result.getLastTransaction();

        if (doFirst) {

            result.setTransactions(result.getStartTransactions());
            result.setStartIndex(0);
            result.setOffset(0);

        } else {

            result.setStartIndex(result.getEndIndex() + 1);

        }

        Transaction[] trarr = result.getTransactions();

        int count = 0;
        int i = result.getStartIndex();

        while (count < leap) {

            // count < leap holds inside the loop, so the refill fires when the array is missing or
            // empty, or when the index ran past it.
            boolean updateCache =trarr == null || trarr.length == 0 ||
                            (count < leap && i >= trarr.length);

            if (updateCache) {

                // No refill when the cached array already reaches the last transaction of the
                // list; the first test compares ids and the second compares whole transactions.
                if (trarr != null && trarr.length > 0
                        && (
                        comp.compare(trarr[trarr.length - 1].getId(), lastTransactionId) >= 0 ||
                                comp.compare(trarr[trarr.length - 1], lastTransaction) >= 0
                )
                        ) {

                    break;

                }

                updateTransactionsResult(tranQuery, true, doFirst, null);

                trarr = result.getTransactions();

                // A forward refill sets startIndex to the first newly loaded transaction.
                i = result.getStartIndex();

            }

            if (trarr != null && i < trarr.length) {

                Transaction t = trarr[i];

                // A null transaction or one past lastTransactionId ends the page; the empty branch
                // means the transaction is taken.
                if (t != null && comp.compare(t.getId(), lastTransactionId) <= 0) {

                } else {

                    break;

                }


            } else {

                break;

            }

            list.add(trarr[i]);
            currentTranId = trarr[i].getId();
            count++;
            i++;


        }

        // endIndex marks the last returned transaction, which the next call continues after.
        result.setEndIndex(i - 1);

        return (Transaction[]) list.toArray(new Transaction[list.size()]);

    }

    /**
     * Returns a page of about leap transactions with tranId near the middle: up to leap/2 before
     * it, and the rest from tranId on. Example with leap 50 and only 10 earlier transactions:
     * begin holds 10, so end asks for 40, and the page holds 50 if enough transactions follow.
     */
    public Transaction[] getTransactionsFromId(TransactionQuery tranQuery, int leap, String tranId) {

        // Pages from the list start first, which on a fresh builder loads the start and end caches
        // and lastTransactionId before the window is moved around tranId.
        getNextTransactions(tranQuery, leap, true);

        status.reset();

        int len = leap / 2;
        int rest = leap - len;

        // Loads a window centred on tranId into the result.
        updateTransactionsResult(tranQuery, true, false, tranId);

        this.result.setStartIndexFromTransactionId(tranId);

        this.result.getStartIndex();

        Transaction[] begin = getPrevTransactions(tranQuery, len);

        // Puts startIndex back on tranId and endIndex just before it, so getNextTransactions
        // begins with tranId itself.
        this.result.setStartIndexFromTransactionId(tranId);
        this.result.setEndIndex(this.result.getStartIndex() - 1);

        rest = leap - begin.length;
        Transaction[] end = getNextTransactions(tranQuery, rest);
        Transaction[] result = new Transaction[begin.length + end.length];

        System.arraycopy(begin, 0, result, 0, begin.length);
        System.arraycopy(end, 0, result, begin.length, end.length);

        return result;

    }

    /**
     * Rereads up to leap transactions from the current startIndex to redraw the same page,
     * stopping past the last transaction of the list.
     */
    public Transaction[] getCurrentTransactions(TransactionQuery tranQuery,
                                                int leap) {

        if (leap > resultCacheSize)
            resultCacheSize = leap;

        status.reset();

        if (result == null)
            result = new TransactionsResult();

        List list = new LinkedList();

        Transaction lastTransaction = result.getLastTransaction();

        Transaction[] trarr = result.getTransactions();

        int count = 0;

        int i = result.getStartIndex();

        while (count < leap) {

            // A window is refilled only when the index has reached exactly resultCacheSize; a
            // shorter window simply ends the page.
            boolean updateCache = trarr == null ||
                    trarr.length == 0 ||
                    (count < leap && i >= trarr.length && i == resultCacheSize);

            if (updateCache) {

                if (trarr != null && trarr.length > 0 &&
                        comp.compare(trarr[0], lastTransaction) >= 0) {

                    break;

                }

                updateTransactionsResult(tranQuery, true, true, null);

                trarr = result.getTransactions();

                i = result.getStartIndex();

            }

            if (trarr != null && i < trarr.length) {

                Transaction t = trarr[i];

                if (lastTransaction != null &&
                        comp.compare(t, lastTransaction) > 0) {

                    break;

                }

            } else {

                break;

            }

            list.add(trarr[i]);
            currentTranId = trarr[i].getId();
            count++;
            i++;

        }

        result.setEndIndex(i - 1);

        return (Transaction[]) list.toArray(new Transaction[list.size()]);

    }

    /**
     * Loads a new window into the result from the cursor. With no window and no tranId it loads
     * the first window and, the first time, builds the start and end caches. With tranId it loads
     * a window around that id. Otherwise it slides the window forward or backward by about half
     * its size and keeps the other half; gotoEndOrStart then moves the cursor to the list start
     * (forward) or end (backward) first.
     */
    private void updateTransactionsResult(TransactionQuery tranQuery,
                                          boolean forward,
                                          boolean gotoEndOrStart,
                                          String tranId) {
        input.setTranQuery(tranQuery);

        status.reset();

        Transaction[] transCache = result.getTransactions();

        FilterCollection fc = tranQuery.getSelectedFilterCollection();
        FilterCollection statusFilter = tranQuery.getStatusFilter();
        FilterCollection timeFilter = tranQuery.getDbTimeFilter();

        // Filtering runs only if the query has at least one of the three collections.
        boolean usingFilter = fc != null || statusFilter != null || timeFilter != null;

        // transactionAccepted reads the query from this field, so the field must be set before any
        // filtering below.
        setTranQuery(tranQuery);

        if (lastTransactionId == null)
            lastTransactionId = model.getLastTransactionId(tranQuery);

        DBMedia db = null;

        try {

            // With a selected filter collection, the shared database media is closed and a fresh
            // one is opened for this thread. It uses the online account when there is no data
            // session or the session id is "0", and the data account otherwise; the finally block
            // closes it.
            if (fc != null) {
                db = LogicMediaManager.getInstance().getDBMedia();

                if (db != null)
                    db.close();

                DBAccount account;

                if (model.getDataSession() == null || model.getDataSession().getId().equals("0")) {

                    account = BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();

                } else {

                    account = BrainConfigurationRepository.getRepository().getDbDataAccount();

                }

                db = LogicMediaManager.getInstance().createNewMedia(account, Thread.currentThread());

            }

            int n = 0;

            List list = new LinkedList();
            Transaction t = null;

            // The window is split in two, e.g. 200 gives len 100 backward and rest 100 forward,
            // while 201 gives 100 and 101.
            int len = resultCacheSize / 2;
            int rest = resultCacheSize - len;

            // First load: read forward up to a full window of accepted transactions.
            if (transCache == null && tranId == null) {

                if (gotoEndOrStart) {

                    input.goToStart();

                }

                while (!cancel && n < resultCacheSize) {

                    t = input.nextTrans();
                    if (t == null)
                        break;

                    // Records every transaction the cursor returns, accepted or not.
                    result.setLastInspectedTransaction(t);

                    if (usingFilter) {

                        boolean accepted = transactionAccepted(db, t, model, true);

                        if (!accepted)
                            continue;

                    }

                    status.addStatus("Processing transactions<br>found: " + n);

                    list.add(t);
                    n++;

                }

                transCache = (Transaction[]) list.toArray(new Transaction[list.size()]);

                // The start cache comes only from the first load; later loads through this branch
                // leave both caches alone.
                if (result.getStartTransactions() == null) {

                    result.setStartTransactions((Transaction[]) list.toArray(new Transaction[list.size()]));

                    if (!cancel) {

                        updateEndTransactionCache(tranQuery, db);

                    } else {

                        // A cancelled load stores an empty end cache instead of scanning from the
                        // end.
                        result.setEndTransactions(new Transaction[0]);

                    }

                }

                result.setCurrentPos(0);
                result.setOffset(0);

                result.setTransactions(transCache);

                result.setStartIndex(result.currentPos);

                setTotalNumberOfTransactionFromDb(tranQuery);

                return;

            } else if (tranId != null) {

                List beginList = new LinkedList();
                List endList = new LinkedList();

                input.goToTransId(tranId);

                boolean prevTranFound = false;

                while (!cancel && n < len) {

                    t = input.prevTrans();

                    if (t == null)
                        break;

                    if (usingFilter) {

                        boolean accepted = transactionAccepted(db, t, model, true);

                        if (!accepted)
                            continue;

                    }

                    // If the backward read returned tranId itself, it is already in beginList, so
                    // the forward read below must skip it.
                    if (t.getId().equals(tranId))
                        prevTranFound = true;

                    status.addStatus("Processing transactions<br>found: " + n);

                    beginList.add(t);
                    n++;

                }

                setInputOffset(input.getOffset());

                Collections.reverse(beginList);

                TransactionQuery countQuery;
                int count = 0;
                try {

                    // The window's absolute offset is the count of transactions up to its first
                    // one; any failure, including an empty beginList, keeps the earlier offset.
                    countQuery = (TransactionQuery) tranQuery.clone();
                    countQuery.setTranId(((Transaction) beginList.get(0)).getId());
                    count = model.getTransactionsCount(countQuery, false);

                    result.setOffset(count);

                } catch (Exception e) {
                }

                input.goToTransId(tranId);

                // Step over tranId so that it is not loaded twice.
                if (prevTranFound)
                    input.nextTrans();

                // The forward half gets what the backward half left, e.g. with 200 and only 30
                // found before tranId, 170 are read forward.
                rest = resultCacheSize - n;

                int n1 = 0;

                while (!cancel && n1 < rest) {

                    t = input.nextTrans();

                    if (t == null)
                        break;

                    if (usingFilter) {

                        boolean accepted = transactionAccepted(db, t, model, true);

                        if (!accepted)
                            continue;

                    }

                    result.setLastInspectedTransaction(t);

                    status.addStatus("Processing transactions<br>found: " + (n + n1));

                    endList.add(t);
                    n1++;

                }

                beginList.addAll(endList);

                Transaction[] newTransCache = (Transaction[]) beginList.toArray(new Transaction[beginList.size()]);

                result.setStartIndex(0);
                result.setTransactions(newTransCache);

                setTotalNumberOfTransactionFromDb(tranQuery);

                return;

            } else {

                boolean updateFromEndCaches = false;

                if (forward) {

                    // Reaching this transaction means the rest of the list already sits in the end
                    // cache.
                    Transaction firstTransactionInEndCache =
                            result.getFirstTransactionInEndCache();

                    if (gotoEndOrStart) {

                        input.goToStart();

                    } else {

                        // currentTranId was returned last; the extra nextTrans steps over it so it
                        // is not loaded again.
                        if (transCache != null && transCache.length > 0) {

                            input.goToTransId(currentTranId);
                            input.nextTrans();

                        }

                    }

                    List endList = new LinkedList();

                    while (!cancel && n < rest) {

                        t = input.nextTrans();

                        if (t == null)
                            break;

                        if (usingFilter) {

                            boolean accepted = transactionAccepted(db, t, model, true);

                            if (!accepted)
                                continue;

                        }

                        // Keeps the largest transaction seen, since the comparison is below 1 when
                        // t orders at or after the previous one.
                        if (comp.compare(result.getLastInspectedTransaction(), t) < 1)
                            result.setLastInspectedTransaction(t);

                        // From here the end cache supplies the following transactions, so reading
                        // stops.
                        if (comp.compare(t, firstTransactionInEndCache) >= 0) {

                            updateFromEndCaches = true;
                            break;

                        }

                        status.addStatus("Processing transactions<br>found: " + n);

                        endList.add(t);

                        // The cursor offset is recorded at the first new transaction of the
                        // window.
                        if (n == 0)
                            setInputOffset(input.getOffset());

                        n++;

                    }

                    Transaction[] end = (Transaction[]) endList.toArray(new Transaction[endList.size()]);

                    if (updateFromEndCaches) {

                        // t is the end-cache transaction that stopped the read; the end cache from
                        // t on is appended, up to rest entries in total.
                        end = addTransactionsToTransactionArray(end, forward, rest, t.getId());

                    }

                    // Keeps the newest part of the old window so that old plus new fill
                    // resultCacheSize. Example: with 200 cached and 100 new, len is 100, so the
                    // 100 oldest are dropped, offset grows by 100, and startIndex 100 points at
                    // the first new transaction.
                    len = Math.min(resultCacheSize - end.length, transCache.length);
                    Transaction[] newTransCache = new Transaction[len + end.length];
                    System.arraycopy(transCache, transCache.length - len, newTransCache, 0, len);

                    result.offset += transCache.length - len;
                    result.currentPos = len;
                    result.setStartIndex(result.currentPos);

                    System.arraycopy(end, 0, newTransCache, len, end.length);

                    result.setTransactions(newTransCache);

                    return;

                } else {

                    Transaction lastTransactionInStartCache =
                            result.getLastTransactionInStartCache();

                    List beginList = new LinkedList();

                    if (gotoEndOrStart) {

                        input.goToEnd();

                    } else {

                        if (transCache != null && transCache.length > 0) {

                            input.goToTransId(currentTranId);

                        }

                    }

                    while (!cancel && n < len) {

                        t = input.prevTrans();

                        if (t == null)
                            break;

                        if (usingFilter) {

                            boolean accepted = transactionAccepted(db, t, model, true);

                            if (!accepted)
                                continue;

                        }

                        // Stops once the read reaches the start cache's last transaction; from
                        // there the start cache supplies the earlier ones.
                        if (comp.compare(lastTransactionInStartCache, t) >= 0) {

                            updateFromEndCaches = true;
                            break;

                        }

                        status.addStatus("Processing transactions<br>found: " + n);

                        beginList.add(t);
                        n++;

                    }

                    setInputOffset(input.getOffset());

                    // Read newest first, so reversing gives ascending order.
                    Collections.reverse(beginList);

                    Transaction[] begin = (Transaction[]) beginList.toArray(new Transaction[beginList.size()]);

                    if (updateFromEndCaches) {

                        // Prepends the start cache up to the transaction that stopped the read.
                        begin = addTransactionsToTransactionArray(begin, forward, resultCacheSize - begin.length, t.getId());

                    }

                    rest = Math.min(resultCacheSize - begin.length, transCache.length);

                    // The offset moves back by the number of earlier transactions loaded, and
                    // endIndex lands on the last of them, just before the kept old window, where
                    // getPrevTransactions resumes.
                    result.offset -= begin.length;
                    result.currentPos = begin.length - 1;
                    result.setEndIndex(result.currentPos);

                    // Keeps at most the first len old transactions after the new ones, e.g. with
                    // 200 and len 100 the oldest 100 of the old window stay.
                    Transaction[] end = new Transaction[Math.min(len, transCache.length)];

                    System.arraycopy(transCache, 0, end, 0,
                            Math.min(end.length, transCache.length));

                    transCache = new Transaction[begin.length + end.length];

                    System.arraycopy(begin, 0, transCache, 0, begin.length);
                    System.arraycopy(end, 0, transCache, begin.length, end.length);

                    result.setTransactions(transCache);

                    return;

                }

            }

        } finally {

            if (db != null) {

                LogicMediaManager.getInstance().closeMedia(db);

            }

        }

    }

    /**
     * Joins a freshly read array with one of the fixed caches, splicing at tranId. Forward, arr is
     * followed by the end cache from tranId on. Backward, the start cache up to and including
     * tranId is placed before arr. The result is cut to size entries, and -1 means
     * resultCacheSize.
     */
    private Transaction[] addTransactionsToTransactionArray(Transaction[] arr,
                                                            boolean forward,
                                                            int size,
                                                            String tranId) {
        if (arr == null)
            return null;

        if (size == -1)
            size = resultCacheSize;

        Transaction[] startArr = result.getStartTransactions();
        Transaction[] endArr = result.getEndTransactions();

        int len = arr.length;

        int lenStart = startArr != null ? startArr.length : 0;
        int lenEnd = endArr != null ? endArr.length : 0;

        Transaction[] trans = null;

        if (forward) {

            // Example: arr of 30, end cache of 200 with tranId at 50, size 100 gives size min(30 +
            // 150, 100) = 100, so the 30 read transactions are followed by end cache entries 50 to
            // 119.
            int offset = findIndexOfTransactionInArray(endArr, tranId);

            if (offset == -1)
                lenEnd = 0;

            size = Math.min(len + (lenEnd - offset), size);

            trans = new Transaction[size];

            System.arraycopy(arr, 0, trans, 0, len);

            lenEnd = size - len;

            if (lenEnd > 0)
                System.arraycopy(endArr, offset, trans, len, size - len);

        } else {

            int offset = findIndexOfTransactionInArray(startArr, tranId);

            // lenStart counts the start cache entries up to and including tranId.
            if (offset != -1)
                lenStart = offset + 1;

            size = Math.min(len + lenStart, size);
            // Example: arr of 20, tranId at 149 of the start cache, size 100 gives lenStart 150,
            // size min(170, 100) = 100 and lenStartEnd 80, so start cache entries 70 to 149
            // precede the 20 read ones.
            int lenStartEnd = Math.min(size - len, lenStart);

            trans = new Transaction[size];

            // copy the end of the beginning of the start array
            if (offset != -1)
                System.arraycopy(startArr, lenStart - lenStartEnd, trans, 0, lenStartEnd);

            // copy the cutted array
            len = size - lenStartEnd;

            System.arraycopy(arr, 0, trans, lenStartEnd, len);

        }

        return trans;

    }

    /**
     * Linear search by id equality; returns -1 when arr is null or holds no match.
     */
    private int findIndexOfTransactionInArray(Transaction[] arr, String id) {

        int result = -1;
        if (arr != null) {

            for (int i = 0; i < arr.length; i++)
                if (arr[i].getId().equals(id))
                    return i;

        }

        return result;

    }

    /**
     * Refers to the transaction by id and to the cursor's current line number.
     */
    protected DataReference createDataReference(String transId)
            throws Exception {

        TransactionDataReference ref = new TransactionDataReference();

        ref.setTransId(transId);
        ref.setPosition(input.getLineNumber());

        return ref;

    }

    /**
     * Builds the end cache. A separate cursor over a copy of the query, with its tranId cleared,
     * is moved to the list end and read backward. It keeps up to resultCacheSize accepted
     * transactions that order after the start cache's last one. Stopping at that boundary keeps
     * the two caches from overlapping, so a list that fits in the start cache yields an empty end
     * cache. Errors such as a failed clone are printed and leave the end cache unchanged.
     */
    private void updateEndTransactionCache(TransactionQuery tranQuery, DBMedia db) {

        try {

            status.reset();

            FilterCollection fc = tranQuery.getSelectedFilterCollection();
            FilterCollection statusFilter = tranQuery.getStatusFilter();
            FilterCollection timeFilter = tranQuery.getDbTimeFilter();

            Transaction lastTransactionInStartCache =
                    result.getLastTransactionInStartCache();

            int n = 0;
            List list = new LinkedList();

            TransactionInput inputForEndTransactions = new TransactionInput(model);
            inputForEndTransactions.setCacheSize(resultCacheSize);

            // A clone, so clearing tranId does not change the caller's query.
            TransactionQuery queryForEndTransactions = (TransactionQuery) tranQuery.clone();

            queryForEndTransactions.setTranId(null);

            inputForEndTransactions.setTranQuery(queryForEndTransactions);
            inputForEndTransactions.goToEnd();

            status.addStatus("Please wait<br>preparing data for display");

            while (!cancel && n < resultCacheSize) {

                Transaction t = inputForEndTransactions.prevTrans();
                // At or before the start cache's last transaction the two caches would overlap, so
                // the scan ends.
                if (t == null || comp.compare(t, lastTransactionInStartCache) < 1) {

                    endTransCacheUpdated = true;
                    break;

                }

                if (fc != null || statusFilter != null || timeFilter != null) {

                    boolean accepted = transactionAccepted(db, t, model, true);

                    if (!accepted)
                        continue;

                }

                list.add(t);
                n++;

                endTransCacheUpdated = true;

            }


            // endTransCacheUpdated stays false only when cancel stopped the scan before it added a
            // transaction or met the start cache.
            if (!cancel)
                endTransCacheUpdated = true;

            // Read newest first; reversing stores the end cache in ascending order.
            Collections.reverse(list);

            Transaction[] transactions = (Transaction[]) list.toArray(new Transaction[list.size()]);

            result.setEndTransactions(transactions);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Decides whether tran passes the filters of the query held in the tranQuery field, not of a
     * parameter. The selected collection is checked first. The status and time filters are then
     * ANDed in when allFilters is true and ORed in otherwise, and a missing filter counts as
     * accepting. Example with allFilters false: a rejection by the selected collection is
     * overridden when the status filter is absent, because that call returns true.
     */
    public boolean transactionAccepted(DBMedia db,
                                       Transaction tran,
                                       TransactionTypeViewModel model,
                                       boolean allFilters) {

        if (tranQuery == null)
            return true;

        boolean result = true;

        FilterCollection fc = tranQuery.getSelectedFilterCollection();
        FilterCollection statusFilter = tranQuery.getStatusFilter();
        FilterCollection timeFilter = tranQuery.getDbTimeFilter();


        if (fc != null) {

            result = transactionAccepted(db, tran, model, fc);

        }

        if (statusFilter != null || timeFilter != null) {

            if (allFilters) {

                result = result && transactionAccepted(db, tran, model, statusFilter);
                result = result && transactionAccepted(db, tran, model, timeFilter);

            } else {

                result = result || transactionAccepted(db, tran, model, statusFilter);
                result = result || transactionAccepted(db, tran, model, timeFilter);

            }

        }

        return result;

    }

    /**
     * A null collection accepts everything; otherwise the transaction is wrapped with the model's
     * data session and the collection decides.
     */
    public boolean transactionAccepted(DBMedia db,
                                       Transaction tran,
                                       TransactionTypeViewModel model,
                                       FilterCollection fc) {

        if (fc == null)
            return true;

        boolean result = false;

        TransactionWrapper tw = new TransactionWrapper(tran, model.getDataSession());
        result = fc.accept(tw);

        return result;

    }

    /**
     * Filters an already loaded array instead of reading the cursor. The transactions the
     * collection accepts, or all of them when it is null, become the result's transactions in
     * their original order, and the collection is stored in the result. Progress is reported for
     * each element, and cancel ends the loop early.
     */
    public void getTransArrByDataFilter(
            TransactionTypeViewModel model,
            Transaction[] trarr,
            FilterCollection fc,
            String routineParadigmId,
            String appName) {

        if (result == null)
            return;

        status.reset();

        List list = new LinkedList();

        DBMedia db = null;

        try {

            result.setFilterCollection(fc);

            int n = 0;

            if (fc != null) {
                db = LogicMediaManager.getInstance().createNewMedia(
                        BrainConfigurationRepository.getRepository().getDbDataAccount(), Thread.currentThread()
                );
            }

            for (int i = 0; !cancel && i < trarr.length; i++) {

                if (fc != null) {

                    TransactionWrapper tw = new TransactionWrapper(trarr[i], model.getDataSession());
                    if (fc.accept(tw)) {

                        list.add(trarr[i]);
                        n++;

                    }

                } else {

                    list.add(trarr[i]);
                    n++;

                }


                // The percentage counts the elements before the current one, e.g. 4 elements
                // report 0, 25, 50 and 75.
                double percent = (i * 100.0) / trarr.length;

                // One decimal place at most, e.g. 33.333 shows as 33.3.
                DecimalFormat df = new DecimalFormat("##.#");

                String p = df.format(percent);

                status.addStatus("Processing (" + p + " %)<br>found: " + n);

            }

            Transaction[] trans = (Transaction[]) list.toArray(new Transaction[list.size()]);

            result.setTransactions(trans);

            // job done
            setCancel(false);

        } finally {

            if (db != null) {

                LogicMediaManager.getInstance().closeMedia(db);

            }

        }

    }

    /**
     * Matches with equals on the transaction itself, unlike the id search above, and returns -1
     * for null input or no match.
     */
    public int getTransactionIndex(Transaction[] trarr, Transaction tran) {

        if (trarr != null && tran != null) {

            for (int i = 0; i < trarr.length; i++)
                if (trarr[i].equals(tran))
                    return i;

        }

        return -1;

    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public JobStatus getJobStatus() {
        return status;
    }

    public TransactionsResult getLastResult() {
        return result;
    }

    public void setLastResult(TransactionsResult result) {
        this.result = result;
    }

    /**
     * Starts over with a fresh cursor and an empty result. The cursor uses the current
     * resultCacheSize, which may have grown, while lastTransactionId and endTransCacheUpdated keep
     * their values.
     */
    public void reset() {

        input = new TransactionInput(model);
        input.setCacheSize(resultCacheSize);

        result = new TransactionsResult();

        totalNumberOfTransactions = 0;

        currentTranId = "";

    }

    /**
     * Tells whether a paging request in the given direction needs a refill. Null and "gotoById"
     * always do. "next" does when the window cannot hold leapSize more after endIndex, and any
     * other direction does when fewer than leapSize lie before startIndex. Example for next:
     * length 200 with endIndex 179 and leap 20 gives 199, so no refill; leap 25 gives 204, so a
     * refill.
     */
    public boolean needToUpdateResultCache(String direction, int leapSize) {

        if (direction == null)
            return true;

        if (direction.equals("gotoById"))
            return true;

        if (direction.equals("next"))
            return result.getTransactions() == null ||
                    result.getTransactions().length == 0 ||
                    result.getTransactions().length < result.getEndIndex() + leapSize;

        return result.getTransactions() == null ||
                result.getTransactions().length == 0 ||
                result.getStartIndex() < leapSize;

    }

    /**
     * Counts every transaction matching the query by clearing tranId on a clone, so the caller's
     * query keeps its id; a failed clone is printed and the earlier total stays.
     */
    public void setTotalNumberOfTransactionFromDb(TransactionQuery tranQuery) {
        try {
            TransactionQuery countQuery = (TransactionQuery) tranQuery.clone();
            countQuery.setTranId(null);
            totalNumberOfTransactions = model.getTransactionsCount(countQuery, true);
        } catch (CloneNotSupportedException cloneException) {

            cloneException.printStackTrace();

        }
    }

    public int getTotalNumberOfTransactions() {
        return totalNumberOfTransactions;
    }

    public TransactionQuery getTranQuery() {
        return tranQuery;
    }

    public void setTranQuery(TransactionQuery tranQuery) {
        this.tranQuery = tranQuery;
    }

    public int getInputOffset() {
        return inputOffset;
    }

    public void setInputOffset(int inputOffset) {
        this.inputOffset = inputOffset;
    }

    public TransactionDetailsResult getDetailsResult() {
        return detailsResult;
    }

    public void setDetailsResult(TransactionDetailsResult detailsResult) {
        this.detailsResult = detailsResult;
    }

    public TransactionTypeViewModel getTranTypeViewModel() {
        return tranTypeViewModel;
    }

    public void setTranTypeViewModel(TransactionTypeViewModel tranTypeViewModel) {
        this.tranTypeViewModel = tranTypeViewModel;
    }

}
