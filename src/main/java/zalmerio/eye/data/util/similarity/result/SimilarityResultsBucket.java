/*
 * Groups the result objects that SimilarityResults places under one similarity key, counting how
 * many were added and optionally keeping them. When SimilarityResults merges buckets it builds a
 * new bucket through the empty constructor and setters, adds the old buckets' keys and sizes, then
 * calls updateFilters. That last step rebuilds the filter list from the similarity object's filter
 * strings, so the object must be set before it is called. Name, description, type, levels and
 * shortKey are plain labels carried alongside.
 */
package zalmerio.eye.data.util.similarity.result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityTextResultFilter;

/**
 * A bucket collection for similarity results
 * 
 *
 */
public class SimilarityResultsBucket {
    protected SimilarityResultObject similarityObject;
    protected String similarityKey;

    /**
     * Counts every addToBucket call, whether or not the object is stored; a merge sets it to the
     * sum of both buckets, so buckets of sizes 3 and 2 give 5.
     */
    protected int size;

    /**
     * List of String-keys of similarity results
     */
    protected HashSet resultsKeys = new HashSet();

    /**
     * Filled only when saving is on; as a HashSet it holds equal objects once, so adding an object
     * with representation "A" twice gives size 2 but one stored entry.
     */
    protected HashSet objects = new HashSet();

    /**
     * Either this field or the per-call flag passed to addToBucket makes the object be stored.
     */
    protected boolean saveObjects = false;

    protected String type;

    protected String name;

    protected String description;

    protected String restDescription;

    /**
     * Stays -1 until a caller sets it; nothing in this class reads it.
     */
    protected int riskLevel = -1;

    protected int confidenceLevel = -1;

    /**
     * Null until the first filter is added; getFilters and getFiltersAsStr turn null into an empty
     * array or an empty string.
     */
    protected List filters = null;

    protected String shortKey;

    public SimilarityResultsBucket(SimilarityResultObject similarityObject, String similarityKey) {
        // The key also serves as the description.
        this(similarityObject, similarityKey, similarityKey);
    }

    public SimilarityResultsBucket(SimilarityResultObject similarityObject, String similarityKey, String description) {
        this.similarityObject = similarityObject;
        this.similarityKey = similarityKey;
        this.name = similarityKey;
        this.description = description;
    }

    /**
     * Leaves the key and similarity object null until the setters are called, which
     * SimilarityResults does during a merge.
     */
    public SimilarityResultsBucket() {
    }

    /**
     * Add given object to collection
     * @param obj
     * @param saveObject
     */
    public void addToBucket(Object obj, boolean saveObject) {
        // The size grows even when the object is not stored.
        if (saveObjects || saveObject)
            objects.add(obj);
        size++;
    }

    public String getSimilarityKey() {
        return similarityKey;
    }

    public void setSimilarityKey(String similarityKey) {
        this.similarityKey = similarityKey;
    }

    public SimilarityResultObject getSimilarityObject() {
        return similarityObject;
    }

    public void setSimilarityObject(SimilarityResultObject similarityObject) {
        this.similarityObject = similarityObject;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Appends new result with the key flag to the collection
     * @param key
     */
    public void addResultKey(String key) {
        resultsKeys.add(key);
    }

    /**
     * Copies the given set's elements into this bucket's own set, so later changes to the source
     * set do not reach this bucket.
     */
    public void addResultKeys(HashSet keys) {
        resultsKeys.addAll(keys);
    }

    /**
     * Checks the string key within the similarity results keys
     * @param key
     * @return true, if the key is found
     */
    public boolean containsKey(String key) {
        return resultsKeys.contains(key);
    }

    /**
     * Returns the live set, so changes made by callers alter this bucket's keys.
     */
    public HashSet getResultsKeys() {
        return resultsKeys;
    }

    public void setResultsKeys(HashSet resultsKeys) {
        this.resultsKeys = resultsKeys;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getConfidenceLevel() {
        return confidenceLevel;
    }

    public void setConfidenceLevel(int confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getShortKey() {
        return shortKey;
    }

    public void setShortKey(String shortKey) {
        this.shortKey = shortKey;
    }

    public List getFiltersList() {
        return filters;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    /**
     * Adds the filter to the summary filter
     * @param filter
     * @param checkIfExists
     */
    public void addFilter(SimilarityResultsBucketFilter filter, boolean checkIfExists) {
        // Creates the list lazily, on the first filter.
        if (filters == null)
            filters = new ArrayList();
        filters.add(filter);
    }

    /**
     * Adds new collection of filters to the summary top-level filter
     * @param filters
     * @param checkIfExists
     */
    public void addFilters(List filters, boolean checkIfExists) {
        // A null list adds nothing.
        if (filters == null)
            return;
        for (int i = 0; i < filters.size(); i++) {
            SimilarityResultsBucketFilter filter = (SimilarityResultsBucketFilter) filters.get(i);
            addFilter(filter, checkIfExists);
        }
    }

    public SimilarityResultsBucketFilter[] getFilters() {
        return filters == null ? new SimilarityResultsBucketFilter[0] : (SimilarityResultsBucketFilter[]) filters
                .toArray(new SimilarityResultsBucketFilter[filters.size()]);
    }

    public String getFiltersAsStr(String sep) {
        if (filters == null || filters.size() == 0)
            return "";
        // A null separator falls back to a newline; filters "a" and "b" with ", " give "a, b".
        if (sep == null)
            sep = "\n";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < filters.size(); i++) {
            SimilarityResultsBucketFilter filter = (SimilarityResultsBucketFilter) filters.get(i);
            // Separators go only between entries, never before the first.
            if (buffer.length() > 0)
                buffer.append(sep);
            buffer.append(filter.toString());
        }
        return buffer.toString();
    }

    /**
     * Rebuilds the filters from the filter strings of the similarity object
     */
    public void updateFilters() {
        // Without a similarity object the current filters are left as they are.
        if (similarityObject != null) {
            String[] stringFilters = similarityObject.getFilterStrings();
            // The list is cleared before rebuilding, because SimilarityResults calls this on every
            // addResult and the filters would otherwise pile up; the default getFilterStrings
            // returns null, which leaves filters null.
            filters = null;
            if (stringFilters != null) {
                for (int i = 0; i < stringFilters.length; i++) {
                    String f = stringFilters[i];
                    boolean isRegExp = false;
                    // Empty filter strings are skipped, so they produce no filter.
                    if (f.length() > 0) {
                        SimilarityTextResultFilter filter = new SimilarityTextResultFilter(f, isRegExp);
                        addFilter(filter, false);
                    }
                }
            }
        }
    }

    public void updateSimilarityResultInfo() {
        if (similarityObject != null)
            similarityObject.updateSimilarityResultInfo();
    }

    /**
     * Updates given {@link zalmerio.eye.data.util.similarity.result.SimilarityResultInfo}
     * 
     * @param info
     */
    public void updateSimilarityResultInfo(SimilarityResultInfo info) {
        if (similarityObject != null)
            similarityObject.updateSimilarityResultInfo(info);
    }

    /**
     * Returns null when no similarity object is set; otherwise the object decides the text from
     * the given info.
     */
    public String getDescriptionFromObject(SimilarityResultInfo info) {
        if (similarityObject != null)
            return similarityObject.getDescription(info);
        else
            return null;
    }

    public String getRestDescription() {
        return restDescription;
    }

    public void setRestDescription(String restDescription) {
        this.restDescription = restDescription;
    }
}
