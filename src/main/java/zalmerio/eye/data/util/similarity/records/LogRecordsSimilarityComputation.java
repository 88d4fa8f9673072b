/*
 * Compares log records field by field and groups a stream of records into buckets of similar ones.
 * compareLogRecords is the core: it runs a string similarity on each selected column, builds each
 * record's word set and per-column dictionary-word counts, and wraps them in a
 * LogRecordsSimilarityResult. compareAllLogRecords and addToSimilarityResults place records into
 * SimilarityResults, and the first record seeds a bucket by being compared with itself. Later
 * records are matched against existing buckets: addToSimilarityResults first tries an exact key of
 * formatted fields and then word-set overlap, while compareAllLogRecords goes straight to word-set
 * overlap. checkColumn decides which columns take part in every path.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;
import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.data.util.similarity.strings.LanguageDictionary;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityQuery;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;

public class LogRecordsSimilarityComputation extends SimilarityComputation {

    protected static Logger log = Logger.getLogger(LogRecordsSimilarityComputation.class);

    /**
     * One dictionary serves this object's whole lifetime: it is passed to the per-column string
     * computation, attached to every result and used to count dictionary words when word sets are
     * built.
     */
    protected LanguageDictionary dictionary = new LanguageDictionary();

    public LogRecordsSimilarityComputation() {
        super();
    }

    /**
     * Returns null unless both records exist, their field arrays have equal length and the query
     * carries a record mask; only then does compareLogRecords run.
     */
    @Override
    public SimilarityResult computeSimilarity(SimilarityQuery query) {

        LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery) query;
        LogRecord record1 = q.getLogRecord1();
        LogRecord record2 = q.getLogRecord2();
        if (record1 == null || record2 == null) {
            return null;
        }

        Object[] fields1 = record1.getAllFields();
        Object[] fields2 = record2.getAllFields();
        if (fields1 == null || fields2 == null || fields1.length != fields2.length) {
            return null;
        }

        RecordMask recordMask = q.getRecordMask();
        if (recordMask == null) {
            return null;
        }

        return compareLogRecords(q);
    }


    /**
     * The column loop runs to the mask's column count while indexing field arrays sized by the
     * records, so the mask must not have more columns than the records have fields. An unselected
     * column leaves a null entry, a null field on either side leaves an empty
     * StringsSimilarityResult, and otherwise the two formatted strings are compared.
     */
    protected LogRecordsSimilarityResult compareLogRecords(LogRecordsSimilarityQuery query) {
        LogRecord r1 = query.getLogRecord1();
        LogRecord r2 = query.getLogRecord2();
        RecordMask mask = query.getRecordMask();
        Set includeColumns = query.getIncludeColumns();
        Set excludeColumns = query.getExcludeColumns();

        LogRecordsSimilarityResult logRecordsSimResult = new LogRecordsSimilarityResult();
        logRecordsSimResult.setDictionary(dictionary);

        // One info object collects counts for both records; since getLogRecordWordsSet replaces
        // per-column entries, r2's counts overwrite r1's for every column both fill.
        LogRecordSimilarityResultInfo info = new LogRecordSimilarityResultInfo(); 
        Object[] fields1 = r1.getAllFields();
        Object[] fields2 = r2.getAllFields();

        StringsSimilarityResult[] stringsResult = new StringsSimilarityResult[fields1.length];
        int cols = mask.getCulomnsNumber();
        StringsSimilarityQuery q = new StringsSimilarityQuery();
        q.setCompareAll(false);
        q.setCheckTokensMatch(false);
        StringsSimilarityComputation computation = new StringsSimilarityComputation(dictionary);
        for (int i = 0; i < cols; i++) {
            MaskColumn col = mask.getMaskColumn(i);
            if (!checkColumn(col, i, includeColumns, excludeColumns)) {
                stringsResult[i] = null;
                continue;
            }
            if (fields1[i] == null || fields2[i] == null) {
                stringsResult[i] = new StringsSimilarityResult();
                continue;
            }

            String s1 = (String)col.format(fields1[i]);
            String s2 = (String)col.format(fields2[i]);

            q.setObj1(s1);
            q.setObj2(s2);
            // Reset before each column, as the same computation object and query serve every
            // column.
            computation.reset();
            stringsResult[i] = 
                (StringsSimilarityResult) computation.computeSimilarity(q);
        }
        HashSet words1 = getLogRecordWordsSet(r1, mask, includeColumns, excludeColumns, info);
        HashSet words2 = getLogRecordWordsSet(r2, mask, includeColumns, excludeColumns, info);

        logRecordsSimResult.setQuery(query);
        logRecordsSimResult.setObj1(
        	new LogRecordsSimilarityResultObject(r1, mask, includeColumns, excludeColumns, null, words1, info));
        logRecordsSimResult.setObj2(
        	new LogRecordsSimilarityResultObject(r2, mask, includeColumns, excludeColumns, null, words2, info));
        logRecordsSimResult.setFieldsResults(stringsResult);
        // This is the last step, after both objects and the field results are attached.
        logRecordsSimResult.updateSimilarity();
        
        return logRecordsSimResult;
    }
    
    @Override
    public SimilarityResults computeSimilarities(SimilarityQuery query) {
        return compareAllLogRecords(query);        
    }
    
    /**
     * Pulls records from the query until getNextRecord returns null. Buckets are read again each
     * round, so a bucket made for one record is a candidate for the next.
     */
    public SimilarityResults compareAllLogRecords(SimilarityQuery query) {
		SimilarityResults logRecordsSimResults = new SimilarityResults();
		logRecordsSimResults.setThreshold(query.getThreshold());
		LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery)query;
		SimilarityResult bestResult = null;
		LogRecordsSimilarityQuery tmpQuery = null;
		LogRecord r1 = null;
		while ((r1 = q.getNextRecord()) != null) {
			SimilarityResultsBucket[] buckets = logRecordsSimResults.getBuckets();
			bestResult = null;
			// When buckets exist, the best match among them is added without forcing a bucket.
			if (buckets.length > 0) {                
                bestResult = getBestResult(r1, logRecordsSimResults, 
                				q.getLogRecordsSimilarityQueryInfo());

		        boolean forceAddToBucket = false;
		        logRecordsSimResults.addResult(bestResult, true, forceAddToBucket);
			} else {//buckets is empty
				// For the first record only, a clone of the query compares the record with itself,
				// and that self-result seeds the first bucket.
				tmpQuery = (LogRecordsSimilarityQuery)q.clone(); 
				tmpQuery.setObj1(r1);
				tmpQuery.setObj2(r1);
				tmpQuery.setCompareAll(false);
			    SimilarityResult result = compareLogRecords(tmpQuery);
			    if (result != null) {
	                boolean forceAddToBucket = true; // if there is no 
	                // such bucket, it will be created
			        logRecordsSimResults.addResult(result, true, forceAddToBucket);
			    }			    
			}
		}
		
		return logRecordsSimResults;
	}

    /**
     * bestResult is the result with the max similarity among the buckets
     * 	whose words overlap the record's words
     */
    protected SimilarityResult getBestResult(
    		LogRecord r1, 
    		SimilarityResults results, 
    		LogRecordsSimilarityQueryInfo queryInfo) {

        // One fresh query is reused for every candidate comparison.
        LogRecordsSimilarityQuery query = new LogRecordsSimilarityQuery();
        query.setQueryInfo(queryInfo);
        
        RecordMask recordMask = queryInfo.getLbm().getRecordMask();
        Set includeColumns = queryInfo.getIncludeColumns();
        Set excludeColumns = queryInfo.getExcludeColumns();

        LogRecordSimilarityResultInfo info = new LogRecordSimilarityResultInfo();
        // Here the info object only receives counts as a by-product; the word set decides which
        // buckets are compared.
        HashSet wordsSet = getLogRecordWordsSet(r1, recordMask, includeColumns, excludeColumns, info);

        // Null when no bucket's word set overlaps enough; see getBuckets.
        SimilarityResultsBucket[] buckets = getBuckets(wordsSet, results);
        SimilarityResult bestResult = null;
        if (buckets != null && buckets.length > 0) {
            for (int i = 0; i < buckets.length; i++) {
                SimilarityResultsBucket bucket = buckets[i];
                // Each bucket is represented by the LogRecord held in its similarity object.
                LogRecord r2 = (LogRecord)bucket.getSimilarityObject().getValue();
                query.setObj1(r1);
                query.setObj2(r2);
                query.setCompareAll(false);
			    SimilarityResult result = compareLogRecords(query);
                
                // The comparison is strict, so on equal similarity the earlier bucket is kept.
                if (result != null && 
                        (bestResult == null || 
                                result.getSimilarity() > bestResult.getSimilarity())){
                    bestResult = result;
                }
            }
        }
        else {
            // With no candidate bucket, r1 is compared with itself.
            query.setQueryInfo(queryInfo);
            query.setObj1(r1);
            query.setObj2(r1);
            query.setCompareAll(false);
            bestResult = compareLogRecords(query);
        }
        return bestResult;
    }

    /**
     * if a bucket already exists for the record's formatted fields,
     * 	returns the result of comparing the record with itself, otherwise null
     */
    protected SimilarityResult getBestResult(LogRecord r, LogRecordsSimilarityQueryInfo info,
            SimilarityResults results) {
        // Key example: with every non-date, non-number column selected, fields [date, "host1", 42,
        // "disk full"] give "host1 disk full". An empty key, or a key with no bucket, yields null,
        // which lets addToSimilarityResults fall back to word-set matching.
        if (r == null) {
            return null;
        }
        RecordMask recordMask = info.getLbm().getRecordMask();
        Set includeColumns = info.getIncludeColumns();
        Set excludeColumns = info.getExcludeColumns();
        boolean getAllColumns = false;
        String key = getFormattedRecordFields(r, recordMask, includeColumns, excludeColumns, getAllColumns);
        if (key == null || key.length() == 0) {
            return null;
        }
        SimilarityResultsBucket bucket = results.getBucketByKey(key);
        if (bucket == null) {
            return null;
        }
        LogRecordsSimilarityQuery query = new LogRecordsSimilarityQuery();
        query.setQueryInfo(info);
        query.setObj1(r);
        query.setObj2(r);
        query.setCompareAll(false);
        return compareLogRecords(query);
    }

	@Override
	public String getType() {
		// Ties this computation to the type name that the factory publishes.
		return LogRecordsSimilarityFactory.LOG_RECORDS_SIMILARITY_TYPE;
	}

	protected String getStringFromRecord(LogRecord r) {
        if (r == null) {
            return null;
        }
		return null;
	}

	/**
	 * Builds a result that pairs the record with itself at similarity 1, with no field results or
	 * word sets.
	 */
	protected LogRecordsSimilarityResult createResultFromRecord(
		LogRecord r, LogRecordsSimilarityQueryInfo info) {

        RecordMask mask = info.getLbm().getRecordMask();
        Set includeColumns = info.getIncludeColumns();
        Set excludeColumns = info.getExcludeColumns();

		LogRecordsSimilarityResult logRecordsSimResult = new LogRecordsSimilarityResult();
		
        logRecordsSimResult.setDictionary(dictionary);
        logRecordsSimResult.setObj1(
                new LogRecordsSimilarityResultObject(r, mask, includeColumns, excludeColumns));
        logRecordsSimResult.setObj2(
                new LogRecordsSimilarityResultObject(r, mask, includeColumns, excludeColumns));
        logRecordsSimResult.setSimilarity(1);

		return logRecordsSimResult;
	}
	
	protected HashSet getLogRecordWordsSet(
			LogRecord record, 
			RecordMask recordMask, 
			Set includeColumns, Set excludeColumns, 
			LogRecordSimilarityResultInfo info){

        // The loop is bounded by the mask's column count; null fields and unselected columns add
        // nothing and get no info entry.
        Object[] fields = record.getAllFields();
        int cols = recordMask.getCulomnsNumber();
        HashSet wordsSet = new HashSet();
        for (int i = 0; i < cols; i++) {
            int fieldLanguageTokens = 0;
            MaskColumn col = recordMask.getMaskColumn(i);
            if (fields[i] == null){
                continue;
            }
            if (!checkColumn(col, i, includeColumns, excludeColumns)) {
                continue;
            }
            String s = (String)col.format(fields[i]);
            s = StringsSimilarityComputation.replaceDigitsInString(s);
            if (s == null){
                continue;
            }
            String[] w = s.split(" ");
            for (int j = 0; j < w.length; j++){
                // Tokens equal to <TEXT> or <NUMBER> are left out of both the set and the count.
                if (w[j].equals("<TEXT>")){
                    continue;
                }
                if (w[j].equals("<NUMBER>")){
                    continue;
                }
                // Counts every token occurrence found in the dictionary, while the set keeps each
                // word once: "disk full disk" with both words known gives a count of 3 and the set
                // {disk, full}.
                if (dictionary != null && dictionary.checkWord(w[j])){
                    fieldLanguageTokens++;
                }
                wordsSet.add(w[j]);
            }
            // Replaces any earlier entry for this column in info.
            info.setFieldSimilarityInfo(i, fieldLanguageTokens);
        }

        return wordsSet;
    }

    /**
     * looking for buckets giving results for given LogRecord
     * by checking their section with wordsSet
     * 
     * @param wordsSet - set of word from given LogRecord
     * @param results - All results.
     * @return - array of buckets for given LogRecord, or null if none matches.
     */
    protected SimilarityResultsBucket[] getBuckets(HashSet wordsSet, SimilarityResults results){
        // With a null word set or no keys, every bucket is returned unfiltered.
        String[] keys = results.getSortedBucketKeys();
        SimilarityResultsBucket[] buckets = results.getBuckets();
        if (wordsSet == null || keys.length == 0){
            return buckets;
        }
        LinkedList list = new LinkedList();

        // The ratios use doubles. Example with a 10-word record: a bucket of 8 words is skipped
        // (0.8 < 0.9), one of 12 ends the scan (10/12 ≈ 0.83), and one of 11 passes both ratios
        // but needs more than 9 shared words, so all 10. An empty record set never matches: any
        // non-empty bucket ends the scan, and an empty bucket gives NaN ratios that fail the
        // overlap test.
        double size = wordsSet.size();
        for (int i = 0; i < keys.length; i++){
            SimilarityResultsBucket bucket = results.getBucketByKey(keys[i]);
            if (bucket == null){
                continue;
            }
            LogRecordsSimilarityResultObject o = 
                (LogRecordsSimilarityResultObject)bucket.getSimilarityObject();
            if (o == null){
                continue;
            }
            Set set = o.getWordsSet();
            if (set == null){
                continue;
            }
            double setSize = set.size();
            if (setSize / size < 0.9){
                continue;
            }
            // Break, not continue: every key after this one is left unchecked.
            if (size / setSize < 0.9){
                break;
            }
            HashSet tmp = new HashSet(wordsSet);
            tmp.retainAll(set);
            double tmpSize = tmp.size();
            if ((tmpSize / size) > 0.9){
                list.add(bucket);
            }
        }
        // Returns null rather than an empty array, which getBestResult treats as having no
        // candidates.
        if (list.isEmpty()){
            return null;
        } 
        return (SimilarityResultsBucket[])list.toArray(new SimilarityResultsBucket[list.size()]);
    }

    protected String getFormattedRecordFields(LogRecord r, RecordMask recordMask,
            Set includeColumns, Set excludeColumns, boolean getAllColumns) {
        
        StringBuffer sb = new StringBuffer();
        // getAllColumns true takes every column; false drops date and number columns and those
        // that checkColumn rejects. Null formatted values are skipped without adding a separator.
        for (int i = 0; i < recordMask.getCulomnsNumber(); i++) {
            MaskColumn col = recordMask.getMaskColumn(i);
            if (!getAllColumns) {
                if (col.getType().equals("date") || col.getType().equals("number"))
                    continue;
                if (!checkColumn(col, i, includeColumns, excludeColumns))
                    continue;
            }
            String s = (String)col.format(r.getFieldAt(i));
            if (s != null) {
                if (sb.length() > 0) {
                    sb.append(" "); 
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }
    
    @Override
    public SimilarityResultsBucket[] addToSimilarityResults
		(Object obj, SimilarityResults results, SimilarityQueryInfo queryInfo){
	
    	// The cast of obj runs before the queryInfo type check, and a query info of another type
    	// returns null.
    	LogRecord r1 = (LogRecord)obj;
		if (!(queryInfo instanceof LogRecordsSimilarityQueryInfo)){
			return null;
		}
		
	    LogRecordsSimilarityQueryInfo info = 
		    (LogRecordsSimilarityQueryInfo)queryInfo;
	    SimilarityResultsBucket[] buckets = results.getBuckets();
	    SimilarityResult result = null;
	    // With no buckets yet, the record is compared with itself to seed one.
	    if (buckets == null || buckets.length == 0) {
            LogRecordsSimilarityQuery query = new LogRecordsSimilarityQuery();
            query.setQueryInfo(info);
            query.setObj1(r1);
            query.setObj2(r1);
            query.setCompareAll(false);
            result = compareLogRecords(query);
	    }
	    else {
	        // The exact key lookup comes first; the word-overlap search runs only when it yields
	        // null.
	        result = getBestResult(r1, info, results);
	        if (result == null){
	            result = getBestResult(r1, results, info);
	        }
	    }
	    // The result is added without forcing a bucket, and the buckets returned by addResult are
	    // passed back.
	    return results.addResult(result, true, false);
	}

    //============= for comparing columns ============== //
    public static boolean checkColumn(MaskColumn col, int index, Set includeColumns,
            Set excludeColumns) {
    	// A non-empty include set decides alone, even over the exclude set; next a non-empty
    	// exclude set decides. Only when both sets are empty is the column's own flag read, so col
    	// may be null when either set is non-empty. Example: include {2} with exclude {2} still
    	// accepts column 2.
    	Integer ind = new Integer(index);
        if (includeColumns != null && includeColumns.size() > 0) {
            return includeColumns.contains(ind);
        } 
        if (excludeColumns != null && excludeColumns.size() > 0) {
            return !excludeColumns.contains(ind);
        }
        return col.isUseInSimilarity();
    }

}
