/*
 * Scores similarity between records held as Object arrays, field by field, and groups records into
 * result buckets. compareData runs a string comparison on each aligned pair of fields, collects
 * both records' word sets and hands everything to a DataSimilarityResult, which updates its score.
 * The bulk paths feed one record at a time into a SimilarityResults: the first record seeds a
 * bucket by comparing with itself, and later ones are compared against buckets pre-filtered by
 * word overlap, keeping the best match. One LanguageDictionary counts dictionary words per field
 * and is shared with the string computation and each result.
 */
package zalmerio.eye.data.util.similarity.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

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

public class DataSimilarityComputation extends SimilarityComputation {
    protected static Logger log = Logger.getLogger(DataSimilarityComputation.class);
    /**
     * One dictionary per computation instance, shared with the string computation and every result
     * this instance builds.
     */
    protected LanguageDictionary dictionary = new LanguageDictionary();
    
    
    @Override
    public SimilarityResult computeSimilarity(SimilarityQuery query) {
        // Throws ClassCastException for any query that is not a DataSimilarityQuery.
        DataSimilarityQuery q = (DataSimilarityQuery) query;
        Object[] fields1 = q.getData1();
        Object[] fields2 = q.getData2();
        // Both records must be present and have the same number of fields, since compareData
        // indexes both arrays by the same column; otherwise null is returned.
        if (fields1 == null || fields2 == null || fields1.length != fields2.length)
            return null;
        return compareData(q);
    }
    
    protected DataSimilarityResult compareData(DataSimilarityQuery query) { 
        Object[] r1 = query.getData1();
        Object[] r2 = query.getData2();
        Set includeColumns = query.getIncludeColumns();
        Set excludeColumns = query.getExcludeColumns();
        DataSimilarityResult dataSimResult  = new DataSimilarityResult();
        dataSimResult.setDictionary(dictionary);
        // One info object is shared by both records' word scans and both result objects.
        DataSimilarityResultInfo info  = new DataSimilarityResultInfo();
        Object[] fields1 = r1;
        Object[] fields2 = r2;
        StringsSimilarityResult[] stringsResult  = new StringsSimilarityResult[fields1.length];
        int cols = fields1.length;
        
        // One query and one string computation are reused for every column; compareAll and
        // token-match checking are turned off so each call scores only the single pair set on it.
        StringsSimilarityQuery q =  new StringsSimilarityQuery();
        q.setCompareAll(false);
        q.setCheckTokensMatch(false);
        StringsSimilarityComputation computation = new StringsSimilarityComputation(dictionary);

        for (int i=0;i<cols;i++)
        {
            // Every field must be non-null, because toString is called without a check.
            String s1 = fields1[i].toString();
            String s2 = fields2[i].toString();

            q.setObj1(s1);
            q.setObj2(s2);
            // Called before each column because the same computation object scores every pair.
            computation.reset();
            stringsResult[i] = (StringsSimilarityResult) computation.computeSimilarity(q);
        }
        HashSet words1 = getDataWordsSet(r1, includeColumns, excludeColumns, info);
        HashSet words2 = getDataWordsSet(r2, includeColumns, excludeColumns, info);
        dataSimResult.setQuery(query);
        dataSimResult.setObj1(new DataSimilarityResultObject(r1, includeColumns, excludeColumns, null, words1, info));
        dataSimResult.setObj2(new DataSimilarityResultObject(r2, includeColumns, excludeColumns, null, words2, info));
        dataSimResult.setFieldsResults(stringsResult);
        // Called only after the field results and both record objects are attached.
        dataSimResult.updateSimilarity();
        return dataSimResult;
    }
    
    
    @Override
    public SimilarityResults computeSimilarities(SimilarityQuery query) {
        
        return compareAllData(query);
    }
    
    /**
     * Drains getNextObject until it returns null, feeding each record through
     * computeNewSimiliraty0 into one result set that carries the query's threshold.
     */
    public SimilarityResults compareAllData(SimilarityQuery query) {
        SimilarityResults dataSimResults = new SimilarityResults();
        dataSimResults.setThreshold(query.getThreshold());
        
        DataSimilarityQuery q = (DataSimilarityQuery) query;
        Object[] data;
        // The original query supplies the query info for each record.
        while ((data = ((Object[])q.getNextObject())) != null) {   
            computeNewSimiliraty0(dataSimResults, data, q);
        }
        return dataSimResults;
    }
    
    /**
     * Adds the single record held in data1 to the given results, creating a result set when none
     * is passed, and returns the set it updated.
     */
    public SimilarityResults computeNewSimiliraty(SimilarityResults dataSimResults, DataSimilarityQuery q) 
    {
        if (dataSimResults == null)
            dataSimResults = new SimilarityResults();
        computeNewSimiliraty0(dataSimResults, q.getData1(), q);
        return dataSimResults;
    }
    
    protected void computeNewSimiliraty0(SimilarityResults dataSimResults, Object[] data, DataSimilarityQuery q) 
    {
        SimilarityResultsBucket[] buckets = dataSimResults.getBuckets();
        SimilarityResult bestResult = null;
        SimilarityResult result;
        // With existing buckets the record is matched against them; with none it seeds the first
        // bucket by being compared with itself.
        if (buckets.length > 0) {
            bestResult = getBestResult(data, dataSimResults, q.getDataSimilarityQueryInfo()); 
           
            dataSimResults.addResult(bestResult, true, false);
        } else {
            // The clone keeps the original's query info and threshold while both sides point at
            // the new record, so the caller's query is left unchanged.
            DataSimilarityQuery tmpQuery = (DataSimilarityQuery) q.clone();
            tmpQuery.setObj1(data);
            tmpQuery.setObj2(data);
            tmpQuery.setCompareAll(false);
            result = this.compareData(tmpQuery);
            if (result != null)
                dataSimResults.addResult(result, true, true);
        }
    }
    
    /**
     * Narrows the buckets to those whose word sets overlap the record's (see getBuckets), compares
     * the record with each bucket's representative record and keeps the highest score. Ties keep
     * the earlier bucket because the test is strictly greater. With no candidates the record is
     * compared with itself, so a result is returned rather than null.
     */
    public SimilarityResult getBestResult(Object[] r1, SimilarityResults results, DataSimilarityQueryInfo queryInfo)
    {
        // One query object is reused for every candidate comparison; its query info comes from the
        // caller.
        DataSimilarityQuery query = new DataSimilarityQuery();
        query.setQueryInfo(queryInfo);
        Set includeColumns =  null;
        Set excludeColumns =  null;
        DataSimilarityResultInfo info = new DataSimilarityResultInfo();
        HashSet wordsSet = getDataWordsSet(r1, includeColumns, excludeColumns, info);
        SimilarityResultsBucket[] buckets = getBuckets(wordsSet, results);
        SimilarityResult bestResult = null;
        if (buckets != null && buckets.length > 0) {
            int len = buckets.length;
             for (int i=0;i<len;i++) {
                SimilarityResultsBucket bucket = buckets[i];
                // A bucket's similarity object holds its representative record as an Object array.
                Object[] r2 = (Object[]) bucket.getSimilarityObject().getValue();
                query.setObj1(r1);
                query.setObj2(r2);
                query.setCompareAll(false);
                SimilarityResult result = compareData(query);
               if (result != null && (bestResult == null || result.getSimilarity() > bestResult.getSimilarity())) {
                    bestResult = result;
                }
            }
        } else {
            query.setQueryInfo(queryInfo);
            query.setObj1(r1);
            query.setObj2(r1);
            query.setCompareAll(false);
            
            bestResult = compareData(query);
        }
        return bestResult;
    }
    
    /**
     * Looks up a bucket whose key equals the record's fields joined by spaces; on an exact key hit
     * it returns the record compared with itself, otherwise null.
     */
    protected SimilarityResult getBestResult(Object[] data, DataSimilarityQueryInfo info, SimilarityResults results)
    {
        if (data == null)
            return null;
        Set includeColumns = null;
        Set excludeColumns = null;
        boolean getAllColumns = false;
        String key = getFormattedDataFields(data, includeColumns, excludeColumns, getAllColumns);
        // An empty array gives an empty key and so null.
        if (key == null || key.length() == 0)
            return null;
        SimilarityResultsBucket bucket = results.getBucketByKey(key);
        if (bucket != null) {
            DataSimilarityQuery query = new DataSimilarityQuery();
            query.setQueryInfo(info);
            query.setObj1(data);
            query.setObj2(data);
            query.setCompareAll(false);
            return this.compareData(query);
        } else {
            return null;
        }  
    }
    
    /**
     * Joins each field's toString with single spaces: {"x", "y z"} becomes "x y z".
     */
    protected String getFormattedDataFields(Object[] data, Set includeColumns, Set excludeColumns, boolean getAllColumns)
    {
        StringBuffer sb  = new StringBuffer();
        for (int i=0;i<data.length;i++) {
            String s = data[i].toString();
            if (s == null)
                continue;
            if (sb.length()>0)
                sb.append(" ");
            sb.append(s);
        }
        return sb.toString();
    }
    
    /**
     * Adds one record to existing results. Only DataSimilarityQueryInfo is accepted; any other
     * info, null included, returns null without touching the results. An empty result set is
     * seeded with the record compared to itself; otherwise the best bucket match is added, and the
     * buckets that addResult returns are handed back.
     */
    public SimilarityResultsBucket[] addToSimilarityResults(Object objToAdd, SimilarityResults similarityResults, SimilarityQueryInfo queryInfo) 
    {
        Object[] r1 = (Object[]) objToAdd;
        if (queryInfo instanceof DataSimilarityQueryInfo) {
            DataSimilarityQueryInfo info = (DataSimilarityQueryInfo) queryInfo;
            SimilarityResultsBucket[] buckets = similarityResults.getBuckets();
            SimilarityResult result = null;
            if (buckets ==  null || buckets.length == 0) {
                DataSimilarityQuery query = new DataSimilarityQuery();
                query.setQueryInfo(info);
                query.setObj1(r1);
                query.setObj2(r1);
                query.setCompareAll(false);
                result = compareData(query);
            } else {
                result = getBestResult(r1, similarityResults, info);   
                if (result == null)  
                    result = getBestResult(r1, similarityResults, info);   
            }
            return similarityResults.addResult(result, true, false);
        } else {
            return null;
        }
    }
    
   
    public String getType() {
        return DataSimilarityFactory.DATA_SIMILARITY_TYPE;
    }
    
    protected String getStringFromData(Object[] data)
    {
        if (data == null)
            return null;
       return null;
    }
    
    
    /**
     * Builds an identity result for one record with similarity fixed at 1, with no field
     * comparison or word scan.
     */
    protected DataSimilarityResult createResultFromRecord(Object[] data, DataSimilarityQueryInfo info)
    {
        Set includeColumns = null;
        Set excludeColumns = null;
        DataSimilarityResult dataSimResult = new DataSimilarityResult();
        dataSimResult.setDictionary(dictionary);
        dataSimResult.setObj1(new DataSimilarityResultObject(data, includeColumns, excludeColumns));
        dataSimResult.setObj2(new DataSimilarityResultObject(data, includeColumns, excludeColumns));
        dataSimResult.setSimilarity(1d);
        return dataSimResult;
    }
    
    /**
     * Collects the distinct words of all fields into one set and records, per column, how many of
     * them the dictionary recognises. Digits are first rewritten by replaceDigitsInString, words
     * are split on single spaces, and the <TEXT> and <NUMBER> placeholders are left out of both
     * the set and the count. Example: fields {"disk full", "disk error"} give the set {disk, full,
     * error}.
     */
    protected HashSet getDataWordsSet(Object[] data, Set includeColumns, Set excludeColumns, DataSimilarityResultInfo info)
    {
        Object[] fields = data;
        int cols = fields.length;
        HashSet wordsSet = new HashSet();
        for (int i=0;i<cols;i++)
        {
            // The count restarts for each field, so each column gets only its own dictionary hits.
            int fieldLanguageTokens = 0;
            String s = fields[i].toString();
            s = StringsSimilarityComputation.replaceDigitsInString(s);
            if (s == null)
                continue;
            String[] w = s.split(" ");
            for (int j=0;j<w.length;j++) {
                // placeholder tokens are not real words
                if (w[j].equals("<TEXT>") ||  w[j].equals("<NUMBER>"))
                    continue;
                if (dictionary != null && dictionary.checkWord(w[j]))
                    fieldLanguageTokens++;
                wordsSet.add(w[j]);
            }
            // A column whose text reduces to null is skipped before this point and gets no entry.
            info.setFieldSimilarityInfo(i, fieldLanguageTokens);
           
        }
         
      return wordsSet;
    }
    
    /**
     * Pre-filters buckets for getBestResult by word-set overlap, visiting keys in the order
     * getSortedBucketKeys gives. A bucket is skipped when its set is under half the record's size,
     * the scan stops at the first bucket more than twice that size, and otherwise the bucket is
     * kept when shared words exceed half of the record's words. Example: 10 record words, a bucket
     * of 8 sharing 6: ratios 0.8 and 1.25 pass, 6/10 = 0.6 > 0.5, so it is kept.
     */
    protected SimilarityResultsBucket[] getBuckets(HashSet wordsSet, SimilarityResults results)
    {
        String[] keys = results.getSortedBucketKeys();
        SimilarityResultsBucket[] buckets = results.getBuckets();
        // With no record words set or no keys, every bucket comes back unfiltered.
        if (wordsSet == null || keys.length == 0)
            return buckets;
        LinkedList list = new LinkedList();
        
        // An empty record word set gives size 0: setSize/size is then infinite and size/setSize is
        // 0, so the scan stops at the first non-empty bucket and null is returned.
        double size = wordsSet.size();
        
        // keep buckets of comparable size that share more than half of the words
        for (int i=0;i<keys.length;i++) {
            SimilarityResultsBucket bucket = results.getBucketByKey(keys[i]);
            if (bucket == null)
                continue;
            DataSimilarityResultObject o = (DataSimilarityResultObject) bucket.getSimilarityObject();
            if (o == null)
                continue;
            Set set = o.getWordsSet();
            if (set == null)
                continue;
            double setSize = set.size();
           // Bucket too small next to the record: left out, and the scan goes on.
           if ((setSize/size) < 0.5) {
            } else if ((size/setSize) < 0.5) {
                // Stopping early is correct only when the keys come in ascending word-set size.
                break;
            } else {
                HashSet tmp = new HashSet(wordsSet);
                tmp.retainAll(set);
                double tmpSize = tmp.size();
                if ((tmpSize/size) > 0.5)
                     list.add(bucket);
            } 
        }
        // A null result sends getBestResult to its self-comparison branch.
        if (list.isEmpty())
            return null;
        return (SimilarityResultsBucket[]) list.toArray(new SimilarityResultsBucket[list.size()]);
    }
   
 }
