package zalmerio.eye.data.util.similarity.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * This class stores results of whole similarity analysis.
 * 
 * During the analysis it is determined which object has to be considered as more enrich than the other (using the
 * threshold setting). Threshold determines the enrich object for the following pair: obj1, obj2.
 * 
 *
 */
public class SimilarityResults {
    /** This field stores results of similarity analysis for individual similarity results. */
    protected HashMap results = new HashMap();
    /**
     * This holds bucket keys, kept sorted by bucketComp after every insert through
     * addToResultsList.
     */
    protected List resultsList = new LinkedList();
    protected HashMap maxResults = new HashMap();
    /**
     * Mapping of <code>SimilarityResultObject</code> to the set of values which were checked for similarity.
     */
    protected HashMap resultObjectsToValues = new HashMap();
    protected HashMap matchedObjects = new HashMap();
    /**
     * This filed stores the threshold over which two objects are considered as similar.
     */
    protected double threshold = -1;
    /** Type of result. */
    protected String type;

    protected boolean saveResultObjects = false;

    protected SimilarityResultsBucketsComparator bucketComp = new SimilarityResultsBucketsComparator();

    /**
     * Comparator used for sorting the result keys.
     */
    public static final SimilarityResultKeysComparator comp = new SimilarityResultKeysComparator();

    public SimilarityResults() {
        // This repeats the field initializer and has no further effect.
        results = new HashMap();
    }

    /**
     * Adds result for given similarity result object
     *
     * @param result similarity
     * @param addObj1 whether to add similarity result object initial
     * @param addObj2 whether to add similarity result object final
     * @return result objects finally stored
     */

    public SimilarityResultsBucket[] addResult(SimilarityResult result, boolean addObj1, boolean addObj2) {
        SimilarityResultsBucket resultBucket = null;

        // If the pair joined or merged into existing buckets, the same bucket is returned for both
        // sides.
        if ((resultBucket = mergeBuckets(result)) != null)
            return new SimilarityResultsBucket[] {resultBucket, resultBucket};

        double similarity = result.getSimilarity();

        SimilarityResultObject obj = null;

        SimilarityResultsBucket buckets[] = new SimilarityResultsBucket[2];

        // Below the threshold each side goes into its own bucket. At or above it, both sides go
        // into the similarity object's bucket.
        if (similarity >= getThreshold())
            obj = result.getSimilarityObject();
        else
            obj = result.getObj1();

        // This overwrites the similarity on an object that may be shared, so a later result writes
        // over an earlier one.
        obj.setSimilarity(result.getSimilarity());

        // If the two are similar the similarity object is used, otherwise obj1.
        String key = obj.getKey();
        String description = obj.getDescription();

        SimilarityResultsBucket bucket = (SimilarityResultsBucket) results.get(key);
        if (bucket == null) {
            bucket = new SimilarityResultsBucket(obj, key, description);
            // The bucket is stored under its own key, which equals key here because the
            // constructor receives key.
            results.put(bucket.getSimilarityKey(), bucket);
            addToResultsList(bucket);
        }

        bucket.updateFilters();

        buckets[0] = bucket;

        // Without addObj1, the bucket is still created and listed, but its size does not grow.
        if (addObj1)
            bucket.addToBucket(obj, saveResultObjects);

        if (similarity >= getThreshold())
            obj = result.getSimilarityObject();
        else
            obj = result.getObj2();

        // If the two are similar the similarity object is used, otherwise obj2.
        obj.setSimilarity(result.getSimilarity());

        key = obj.getKey();
        description = obj.getDescription();

        // At or above the threshold this finds the bucket just used above, so with both flags set
        // one result adds 2 to that bucket.
        bucket = (SimilarityResultsBucket) results.get(key);
        if (bucket == null) {
            bucket = new SimilarityResultsBucket(obj, key, description);
            results.put(bucket.getSimilarityKey(), bucket);

            addToResultsList(bucket);
        }

        bucket.updateFilters();

        buckets[1] = bucket;

        if (addObj2)
            bucket.addToBucket(obj, saveResultObjects);

        return buckets;
    }

    /**
     * Merges similarity result with existing if possible, if not - create own collection
     * @param result
     * @return the modified result
     */
    protected SimilarityResultsBucket mergeBuckets(SimilarityResult result) {
        double similarity = result.getSimilarity();

        // Merging happens only for similar pairs. Below the threshold the caller builds separate
        // buckets.
        if (similarity >= getThreshold()) {
            SimilarityResultObject similarityObject = result.getSimilarityObject();
            String similarityKey = similarityObject.getKey();

            SimilarityResultObject obj1 = result.getObj1();
            String key1 = obj1.getKey();

            SimilarityResultObject obj2 = result.getObj2();
            String key2 = obj2.getKey();

            SimilarityResultsBucket bucket1 = (SimilarityResultsBucket) results.get(key1);
            SimilarityResultsBucket bucket2 = (SimilarityResultsBucket) results.get(key2);
            SimilarityResultsBucket bucket = null;

            // If neither side has a bucket yet, null makes addResult create one for the similarity
            // key.
            if (bucket1 == null && bucket2 == null)
                return null;

            // only bucket2 exists
            if (bucket1 == null) {
                // If the bucket found is already the similarity bucket, it just gains obj1 and
                // keeps its filters.
                if (bucket2.getSimilarityKey().equals(similarityKey)) {
                    bucket2.addToBucket(obj1, saveResultObjects);
                    return bucket2;
                }

                results.remove(key2);
                // This removes the String key from the list of keys, so the old bucket leaves the
                // sorted order.
                resultsList.remove(key2);

                bucket = new SimilarityResultsBucket();
                bucket.setSimilarityObject(similarityObject);
                bucket.setSimilarityKey(similarityKey);
                bucket.setName(similarityKey);

                String desc = similarityObject.getDescription();

                bucket.setDescription(desc);

                // The new bucket takes over the old count and adds 1 for obj1. For example, size 4
                // becomes 5. The old bucket's key is recorded as a contained key.
                bucket.setSize(bucket2.getSize());
                bucket.addResultKeys(bucket2.getResultsKeys());
                bucket.addResultKey(bucket2.getSimilarityKey());
                bucket.addToBucket(obj1, saveResultObjects);
                bucket.updateFilters();

                // This put overwrites any bucket already stored under similarityKey, and that
                // bucket's contents are lost.
                results.put(similarityKey, bucket);
                addToResultsList(bucket);
            } else if (bucket2 == null) {
                // only bucket1 exists
                if (bucket1.getSimilarityKey().equals(similarityKey)) {
                    bucket1.addToBucket(obj2, saveResultObjects);
                    return bucket1;
                }

                results.remove(key1);
                resultsList.remove(key1);

                bucket = new SimilarityResultsBucket();
                bucket.setSimilarityObject(similarityObject);
                bucket.setSimilarityKey(similarityKey);
                bucket.setName(similarityKey);
                bucket.setDescription(similarityObject.getDescription());
                bucket.setSize(bucket1.getSize());
                bucket.addResultKeys(bucket1.getResultsKeys());
                bucket.addResultKey(bucket1.getSimilarityKey());
                bucket.addToBucket(obj2, saveResultObjects);
                bucket.updateFilters();

                results.put(similarityKey, bucket);
                addToResultsList(bucket);
            } else {
                // both buckets exists
                bucket = mergeBuckets(bucket1, bucket2, similarityKey, similarityObject);
                // The old keys are removed before the put, so if one of them equals similarityKey
                // the merged bucket still survives.
                results.remove(key1);
                results.remove(key2);
                results.put(similarityKey, bucket);
                resultsList.remove(key1);
                resultsList.remove(key2);
                addToResultsList(bucket);
            }

            return bucket;
        }

        return null;
    }

    /**
     * This is debug output sorted by key. maxLength is fixed at -1, so keys are never truncated.
     */
    public void printResults() {
        ArrayList list = new ArrayList(results.keySet());
        Collections.sort(list, comp);
        for (int i = 0; i < list.size(); i++) {
            String key = (String) list.get(i);
            SimilarityResultsBucket bucket = (SimilarityResultsBucket) results.get(key);
            int maxLength = -1;
            String objStr = key;
            if (maxLength != -1 && objStr.length() > maxLength)
                objStr = objStr.substring(0, maxLength);
            if (objStr.indexOf("\n") != -1)
                objStr = objStr.substring(0, objStr.indexOf("\n") - 1);
            System.out.println(objStr + "; matches: " + bucket.getSize() + ", contained keys size: "
                    + bucket.getResultsKeys().size());
        }
    }

    protected void addResultObjectValue(SimilarityResultObject obj) {
        addResultObjectValue(obj, obj.getValue());
    }

    /**
     * Add value to result object;<br>
     * Mapping of <code>SimilarityResultObject</code> to the value which was checked for similarity.
     *
     */
    protected void addResultObjectValue(SimilarityResultObject obj, Object value) {
        // The map is keyed by result objects, so values group by string representation through
        // equals and hashCode.
        HashSet set = (HashSet) resultObjectsToValues.get(obj);
        if (set == null) {
            set = new HashSet();
            resultObjectsToValues.put(obj, set);
        }
        set.add(value);
    }

    /**
     * Get the threshold over which two objects are considered as similar
     *
     * @return return the threshold
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * During the analysis it is determined which object has to be considered as more enrich than the other (using the
     * threshold setting). The most enriched one is returned by {@link SimilarityResult#getSimilarityObjectForObj1
     * }and
     * {@link SimilarityResult#getSimilarityObjectForObj2}.
     *
     * @param threshold set the threshold over which two objects are considered as similar
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * This comparator compares result keys as strings.
     *
     */
    private static class SimilarityResultKeysComparator implements Comparator, Serializable {
        private static final long serialVersionUID = -8151691206503357140L;

        public int compare(Object o1, Object o2) {
            String key1 = (String) o1;
            String key2 = (String) o2;
            return key1.compareTo(key2);
        }
    }

    /**
     * This comparator compares bucket keys by the similarity objects of their buckets.
     *
     */
    public class SimilarityResultsBucketsComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 == o2)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;

            String key0 = (String) o1;
            String key1 = (String) o2;

            // The comparator looks up live buckets, so keys removed from results sort as if they
            // were null buckets.
            SimilarityResultsBucket b0 = (SimilarityResultsBucket) results.get(key0);
            SimilarityResultsBucket b1 = (SimilarityResultsBucket) results.get(key1);

            SimilarityResultObject sro0 = b0 != null ? b0.getSimilarityObject() : null;
            SimilarityResultObject sro1 = b1 != null ? b1.getSimilarityObject() : null;

            // If b1 is missing, sro1 is null and compareToResultObject throws
            // NullPointerException.
            if (b0 != null)
                return sro0.compareToResultObject(sro1);
            else {
                if (b1 == null)
                    return 0;
                else
                    return -1;
            }
        }
    }

    /**
     * Creates a merged copy of two buckets
     * @param bucket1
     * @param bucket2
     * @param similarityKey
     * @param similarityObject
     * @return the merged bucket
     */
    public SimilarityResultsBucket mergeBuckets(SimilarityResultsBucket bucket1, SimilarityResultsBucket bucket2,
            String similarityKey, SimilarityResultObject similarityObject) {
        SimilarityResultsBucket result = new SimilarityResultsBucket();

        result.setSimilarityKey(similarityKey);
        result.setName(similarityKey);
        result.setSimilarityObject(similarityObject);

        String description = similarityObject.getDescription();

        result.setDescription(description);
        // The merged bucket starts with no stored objects and no shortKey, type or levels. Only
        // the counts and keys carry over.
        result.setSize(bucket1.getSize() + bucket2.getSize());

        result.addResultKeys(bucket1.getResultsKeys());
        result.addResultKey(bucket1.getSimilarityKey());
        result.addResultKeys(bucket2.getResultsKeys());
        result.addResultKey(bucket2.getSimilarityKey());
        result.updateFilters();

        return result;
    }

    protected void addToResultsList(SimilarityResultsBucket bucket) {
        resultsList.add(bucket.getSimilarityKey());
        // The whole list is re-sorted on every insert, which costs n log n per added bucket.
        Collections.sort(resultsList, bucketComp);
    }

    /**
     * @return type of the results, as set by {@link #setType(String)}
     */
    public String getType() {
        return type;
    }

    /**
     * @param type set type of the results
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return whether similar objects are saved in the results
     */
    public boolean isSaveResultObjects() {
        return saveResultObjects;
    }

    /**
     * @param saveResultObjects set whether similar objects are saved in the results
     */
    public void setSaveResultObjects(boolean saveResultObjects) {
        this.saveResultObjects = saveResultObjects;
    }

	public SimilarityResultsBucket[] getBuckets()
	{
		// The array is in hash-map order. Use getSortedBucketKeys for the sorted order.
		return (SimilarityResultsBucket[]) results.values().toArray(new SimilarityResultsBucket[results.size()]);
	}

	public String[] getSortedBucketKeys()
	{
		return (String[]) resultsList.toArray(new String[resultsList.size()]);
	}

	public SimilarityResultsBucket getBucketByKey(String key)
	{
		return (SimilarityResultsBucket) results.get(key);
	}
}
