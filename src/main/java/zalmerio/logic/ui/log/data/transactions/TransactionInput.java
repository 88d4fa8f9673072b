/*
 * Walks a query's transactions forward and backward through a sliding window cache of Transaction
 * records, returning either the records or row data built from them by TransactionDataHelper.
 * nextTrans and prevTrans move currentPos inside transCache. When currentPos runs off either end,
 * updateTransCache asks the model for the next or previous batch, anchored on transId, and keeps
 * part of the old window. offset is the database index of transCache[0], so lineNumber, which is
 * offset plus currentPos, is the absolute row. goToStart, goToEnd and goToTransId reset the
 * window, and setParadigmId sets the query paradigm and gives the helper its routine paradigm and
 * lbm maps.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.HashMap;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.DBTransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class TransactionInput {
    TransactionTypeViewModel model = null;
    TransactionDataHelper helper = null;
    private Transaction[] transCache = null;// array of Transactions (cache)
    String transId = "";
    String firstTransId = "";
    /**
     * Number of records a full reload fetches. A refresh with an existing cache splits it into two
     * halves, 100 and 100 for the default 200. A change takes effect at the next fetch.
     */
    int cacheSize = TRANS_CACHE_SIZE;
    public static final int TRANS_CACHE_SIZE = 200;
    int currentPos = 0; //position of current transaction in cache 
    int offset = 0; //offset of current transaction in database
    int lineNumber = 0; //line number of current transaction 
    RoutineParadigm[] routineParadigms = null;
    String helperClass;
    /**
     * Passed unchanged to helper.getTransactionData for every row; it is null until
     * setUsedRoutineParadigms is called.
     */
    private HashMap usedRoutineParadigms;
    private FilterCollection filterCol = null;
    /**
     * Carries the anchor id and paradigm for every model fetch; its tranId is the id the model
     * fetches relative to.
     */
    private TransactionQuery tranQuery = new TransactionQuery();
    private Transaction lastTransaction = null;

    public TransactionInput() {
        // Without a model, a default one is built on a fresh data session runtime with id "0", and
        // the helper is bound to that model's data session.
        DataSessionRuntime dsr = new DataSessionRuntime();
        dsr.setId("0");
        model = TransactionTypeViewModelFactory
                    .createTransactionTypeViewModel(dsr);
        helper = new TransactionDataHelper(model.getDataSession());
    }

    public TransactionInput(TransactionTypeViewModel model) {
        //without a model a default one is created
        if (model == null) {
            DataSessionRuntime dsr = new DataSessionRuntime();
            dsr.setId("0");
            model = TransactionTypeViewModelFactory
                        .createTransactionTypeViewModel(dsr);
        }
        this.model = model;
        helper = new TransactionDataHelper(model.getDataSession());
    }

    public Object[] nextTransaction() {
        Object[] result = null;
        // Advances the cursor; a null transaction or the end of data gives a null result instead
        // of row data.
        Transaction t = nextTrans();
        if (t != null) {
            result = helper.getTransactionData(t, usedRoutineParadigms);
        }
        return result;
    }

    public Transaction nextTrans() {
        // A reload is needed before the first call, after an empty fetch, or once currentPos has
        // passed the last cached record.
        boolean updateCache = (transCache == null || transCache.length == 0 || currentPos >= transCache.length);
        if (updateCache) {
            updateTransCache(true);
        }
        // Still being past the end after a reload means the model returned nothing more.
        if (currentPos >= transCache.length) {
            return null;
        } else {
            Transaction t = transCache[currentPos];
            if (t != null) {
                // Remembering the returned id makes it the anchor for the next forward fetch.
                setTransId(t.getId());
            }
            // Set before the increment, so lineNumber is the absolute row of the record returned
            // while currentPos already points at the next one.
            lineNumber = offset + currentPos;
            currentPos++;
            return t;
        }
    }

    public Object[] prevTransaction() {
        // At the very first row there is nothing earlier, so no fetch is attempted.
        if (currentPos == 0 && offset == 0) {
            return null;
        } else {
            Transaction t = prevTrans();
            Object[] result = null;
            if (t != null) {
                result = helper.getTransactionData(t, usedRoutineParadigms);
            }
            return result;
        }
    }

    public Transaction prevTrans() {
        // Decrement first; reaching -1 means the record wanted lies before the cache, which
        // triggers a backward refresh that repositions currentPos.
        currentPos--;

        boolean updateCache = (transCache == null || currentPos == -1);
        if (updateCache) {
            updateTransCache(false);
        }
        // A backward refresh that returned nothing leaves currentPos at -1, so null is returned.
        if (currentPos >= transCache.length || currentPos < 0) {
            return null;
        } else {
            Transaction t = transCache[currentPos];
            if (t != null) {
                transId = t.getId();
            }
            lineNumber = offset + currentPos;
            return t;
        }
    }

    private void updateTransCache(boolean forward) {
        DBMedia db = null;
        try {
            if (model == null && model instanceof DBTransactionTypeViewModel) {
                db = LogicMediaManager.getInstance().createNewMedia(
                            ((DBTransactionTypeViewModel) model).getAccount(),
                            Thread.currentThread());
            }
            // Default split for cacheSize 200: len 100 is the backward batch size and rest 100 the
            // forward batch size. Each is recomputed below once the real batch length is known.
            int len = cacheSize / 2;
            int rest = cacheSize - len;
            // Every refresh is anchored on the id of the last record returned.
            tranQuery.setTranId(transId);

            if (forward) {
                if (transCache != null) {
                    //A previous cache is present
                    Transaction[] end = model.getNextPrevTransactions(tranQuery, -1,
                                rest, forward);
                    //end may hold fewer records than requested
                    len = Math.min(cacheSize - end.length, transCache.length);
                    // Example with cacheSize 200 and a full old cache: if end has 100 records, len
                    // is 100 and the new cache is old[100..199] followed by end, offset grows by
                    // 100 and currentPos 100 points at end[0]. If end has 40, len is 160, the
                    // cache keeps old[40..199] and offset grows by 40. The total never exceeds
                    // cacheSize.
                    Transaction[] newTransCache = new Transaction[end.length + len];
                    System.arraycopy(transCache, transCache.length - len,
                                newTransCache, 0, len);
                    offset += (transCache.length - len);
                    currentPos = len;
                    System.arraycopy(end, 0, newTransCache, len, end.length);
                    transCache = newTransCache;
                } else {
                    // we are retrieving the first time!
                    transCache = model.getNextPrevTransactions(tranQuery, -1, cacheSize,
                                forward);
                    if (transCache != null && transCache.length > 0) {
                        // Recorded only on the first forward fetch; later moves leave it
                        // unchanged.
                        firstTransId = transCache[0].getId();
                    }
                    currentPos = 0;
                }
            } else {
                if (transCache != null) {
                    //A previous cache is present
                    Transaction[] begin = model.getNextPrevTransactions(tranQuery, -1,
                                len, forward);
                    //begin may hold fewer records than requested
                    rest = Math.min(cacheSize - begin.length, transCache.length);
                    // Example with cacheSize 200 and a full old cache: a begin of 100 records
                    // gives rest 100, so the cache becomes begin followed by old[0..99], offset
                    // drops by 100, and currentPos 99 points at the record just before the old
                    // first one. An empty begin leaves currentPos at -1.
                    offset -= begin.length;
                    currentPos = begin.length - 1;
                    //prepend begin to cache
                    Transaction[] end = new Transaction[rest];
                    System.arraycopy(transCache, 0, end, 0, end.length);
                    transCache = new Transaction[begin.length + end.length];
                    System.arraycopy(begin, 0, transCache, 0, begin.length);
                    System.arraycopy(end, 0, transCache, begin.length, end.length);
                } else {
                    // we are retrieving the first time! !
                    transCache = model.getNextPrevTransactions(tranQuery, -1, cacheSize,
                                forward);
                }
            }
        } finally {
            // Any media opened above is closed even when a fetch throws.
            if (db != null) {
                //close the media opened above
                LogicMediaManager.getInstance().closeMedia(db);
            }
        }
    }

    public void goToStart() {
        // Reloads from the query's current tranId, which this method does not reset, and treats
        // the result as row 0.
        transCache = model.getNextPrevTransactions(tranQuery, -1, cacheSize, true);
        if (transCache == null || transCache.length == 0) {
            transId = "";
        } else {
            transId = transCache[0].getId();
        }
        currentPos = 0;
        offset = 0;
    }

    public void goToEnd() {
        //retrieve last transaction id
        String id = model.getLastTransactionId(tranQuery);

        //give up when the last transaction id is not numeric
        try {
            // The backward fetch is anchored one past the last id; a non-numeric id returns early
            // and leaves all state unchanged.
            id = String.valueOf(Integer.parseInt(id) + 1);
        } catch (Exception e) {
            return;
        }

        tranQuery.setTranId(id);
        transCache = model.getNextPrevTransactions(tranQuery, -1, cacheSize, false);

        if (transCache == null || transCache.length == 0) {
            transId = "";
            currentPos = 0;
            offset = 0;
        } else {
            int transCacheLen = transCache.length;

            transId = transCache[transCacheLen - 1].getId();

            // currentPos sits one past the last record, so the next prevTrans returns the final
            // one. For example, if getTransactionsCount gives 1000 and 200 records are cached,
            // offset is 800 and that record gets line number 999.
            currentPos = transCacheLen;
            offset = model.getTransactionsCount(tranQuery, false) - currentPos;
        }
    }

    //if position>=0 it also specifies the transaction position as offset
    public void goToTransId(String idStr, int position) {
        // An empty id means a jump to one end: position 0 selects the start and any other value
        // selects the end.
        if ((idStr == null) || (idStr.equals(""))) {
            //go to start
            if (position == 0) {
                goToStart();
            } else {
                goToEnd();
            }
        } else {
            int prevPos = currentPos;
            // Looks in the current cache first; a hit also sets transId and keeps the cache as it
            // is.
            currentPos = getTransPosition(idStr);
            tranQuery.setTranId(idStr);
            int id = 0;
            try {
                id = Integer.parseInt(idStr);
            } catch (Exception e) {
                // Non-numeric ids are never fetched; if such an id was not found in the cache, the
                // previous position is restored.
                if (currentPos == -1) {
                    currentPos = prevPos;
                }
                return;
            }

            //go to trans id
            if (currentPos == -1) {
                // On a miss, the cache is reloaded forward from the id and the cursor is placed at
                // the first fetched record. offset is replaced only when a position of zero or
                // more is given.
                transCache = model.getNextPrevTransactions(tranQuery, -1, cacheSize,
                            true);
                currentPos = 0;
                if (position >= 0) {
                    offset = position;
                }
                setTransId(transCache == null || transCache.length <= 0 ? "" : transCache[0].getId());
            }
        }
    }

    public void goToTransId(String idStr) {
        goToTransId(idStr, -1);
    }

    //set transId and returns current cache position
    public int getTransPosition(String transId) {
        // Linear scan of the cache; entries whose lookup throws, such as nulls, are printed and
        // skipped.
        if (transCache == null) {
            return -1;
        } else {
            for (int i = 0; i < transCache.length; i++) {
                try {
                    Transaction t = transCache[i];
                    if (t.getId().equals(transId)) {
                        this.transId = transId;
                        return i;
                    }
                } catch (Exception e) {
                    /*Position or transaction id might not exist*/
                    System.out.println(e);
                }
            }
        }
        return -1;
    }

    public String getTransId() {
        // Refreshes only when no cache exists or a full cache has been read through. currentPos is
        // not advanced, so this reads the id of the record the next nextTrans would return.
        boolean updateCache = (transCache == null || (currentPos >= transCache.length && currentPos == cacheSize));
        if (updateCache) {
            updateTransCache(true);
        }
        if (currentPos >= transCache.length) {
            return null;
        } else {
            return transCache[currentPos].getId();
        }
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getFirstTransId() {
        return firstTransId;
    }

    public String getParadigmId() {
        if (tranQuery != null) {
            return tranQuery.getParadigmId();
        }
        return null;
    }

    public void setParadigmId(String paradigmId) {
        setParadigmId(paradigmId, true);
    }

    /**
     * Always updates the query. With useRoutineParadigms it also looks up the routine paradigms
     * for this transaction paradigm and converts them to lbms. It then hands the paradigms, the
     * lbms map and the routine-paradigm-id-to-lbm map to the helper for later row building.
     */
    public void setParadigmId(String paradigmId, boolean useRoutineParadigms) {
        tranQuery.setParadigmId(paradigmId);
        if (useRoutineParadigms) {
            routineParadigms = BrainConfigurationRepository.getRepository()
                        .getRoutineParadigmsByTransactionParadigmId(paradigmId);
            RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
            conv.createLbmsFromRoutineParadigms(routineParadigms);
            HashMap lbmsMap = conv.getLbmsMap();
            HashMap rpToLbms = conv.getRoutineParadigmIdsToLbms();

            helper.setRoutineParadigms(routineParadigms);
            helper.setLbms(lbmsMap);
            helper.setRoutineParadigmIdsToLbmIds(rpToLbms);
        }
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(int currentPos) {
        // Moves the cursor without fetching; a value at or past the cache length makes the next
        // nextTrans refresh.
        this.currentPos = currentPos;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getHelperClass() {
        return helperClass;
    }

    public void setHelperClass(String helperClass) {
        this.helperClass = helperClass;
    }

    public HashMap getUsedRoutineParadigms() {
        return usedRoutineParadigms;
    }

    public void setUsedRoutineParadigms(HashMap usedRoutineParadigms) {
        this.usedRoutineParadigms = usedRoutineParadigms;
    }

    public FilterCollection getFilterCol() {
        return filterCol;
    }

    public void setFilterCol(FilterCollection filterCol) {
        this.filterCol = filterCol;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public TransactionQuery getTranQuery() {
        return tranQuery;
    }

    public void setTranQuery(TransactionQuery tranQuery) {
        this.tranQuery = tranQuery;
    }

    public int getOffset() {
        return offset;
    }
}
