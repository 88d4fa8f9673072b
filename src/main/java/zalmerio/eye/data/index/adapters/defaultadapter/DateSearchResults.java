package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;

/**
 * Date search results.
 * Used in scoreing docs by timestamp.
 */

public class DateSearchResults {
    /**
     * Read once, when the class is loaded; it defaults to true.
     */
    public static final boolean USE_DATE_SEARCH_RESULTS_IN_SCORERS =
        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.useDateSearchResultsInScorers", true);
	protected long queryStartTime = -1;
	protected long queryEndTime = -1;
	protected long steps = -1;
    protected String segmentId;
    /**
     * Ordered by document id, holding disjoint DateSearchResult runs; addResultDocument merges a
     * document into an adjacent run or inserts a new run in order.
     */
    protected List results = new ArrayList();
	/**
	 * Counts calls to addResultDocument, not distinct documents.
	 */
	protected int totalNumberOfDocs = 0;
	protected DateSearchResults marginalDateSearchResults = null;
    protected boolean useForMarginal = true;
    protected String minRefKey;
    protected String maxRefKey;
    protected ScorerTimeRangeFilter scorerTimeRangeFilter;

    /**
     * Adds result document.
     * @param docId document identifier
     */
    public void addResultDocument(int docId) {
    	addResultDocument(docId, 0);
    }

    /**
     * Adds result document.
     * @param docId document identifier
     * @param docBase document base
     * @return DateSearchResult
     */
    public DateSearchResult addResultDocument(int docId, int docBase) {
        // Returns the run the document went into. If docId already lies inside a run, nothing
        // changes and the last run examined is returned.
        DateSearchResult dsr = null;
        boolean addNewResult = false;
    	boolean addLast = false;
        int lastMaxDocId = -1;
        int i = 0;
        // With no runs, the loop is skipped and the new run is inserted at index 0.
        if (results.size() == 0) {
            addNewResult = true;
        }
    	// Fast path for appending after the last run. It applies only with two or more runs; a
    	// single run is handled by the loop below.
    	if (results.size() > 1) {
    		dsr = (DateSearchResult)results.get(results.size() - 1);
    		if (docId == dsr.getMaxDocument() + 1) {
                //Increase last result
    			dsr.setMaxDocument(docId);
                dsr.setMaxDocumentDocBase(docBase);
                dsr.updateDocBaseMinDoc(docId, docBase);
                // Setting i to size() skips the loop, because the last run was already extended.
                i = results.size();
    		}
    		else if (docId > dsr.getMaxDocument()) {
    			//Should be added
                addNewResult = true;
    			addLast = true;
                i = results.size();
    		}
            else {
                //Should be handled in the following cycle
                dsr = null;
            }
    	}
        for (; i < results.size(); i++) {
            dsr = (DateSearchResult)results.get(i);
            if (docId == dsr.getMinDocument() - 1) {
                //Increase first result
                dsr.setMinDocument(docId);
                dsr.setMinDocumentDocBase(docBase);
                dsr.updateDocBaseMinDoc(docId, docBase);
                break;
            }
            else if (docId == dsr.getMaxDocument() + 1) {
                //Increase current result
                dsr.setMaxDocument(docId);
                dsr.setMaxDocumentDocBase(docBase);
                dsr.updateDocBaseMinDoc(docId, docBase);
                break;
            }
            else if (docId < dsr.getMinDocument() - 1 &&
                                docId > lastMaxDocId) {
                //Add new result
                addNewResult = true;
                break;
            }
            else if (i == results.size() - 1 &&
                                docId > dsr.getMaxDocument()) {
                //Add new result
                addNewResult = true;
                addLast = true;
                break;
            }
            // Remembers the end of the run just passed, for the gap check on the next run.
            lastMaxDocId = dsr.getMaxDocument();
        }
        if (addNewResult) {
            dsr = new DateSearchResult(docId, docBase);
        	if (addLast) {
    			results.add(dsr);
        	}
        	else {
        		results.add(i, dsr);
        	}
        }
    	// Incremented on every call, including duplicates and documents already covered by a run.
    	totalNumberOfDocs++;
        return dsr;
    }

    /**
     * Add date search result.
     * @param dsr date search result
     * @param maxNumberOfDocs maximum number of documents in results
     * @return rest of the result that did not fit, or null
     */
    public DateSearchResult addDateSearchResult(DateSearchResult dsr,
            int maxNumberOfDocs) {
        if (dsr != null) {
            int minDoc = dsr.getMinDocument();
            int minDocBase = dsr.getMinDocumentDocBase();
            // Only the first document goes through addResultDocument; the rest of the run is added
            // by moving the max below.
            DateSearchResult updatedDsr = addResultDocument(minDoc, minDocBase);
            if (updatedDsr != null) {
                //Update docs bases - min docs
                updatedDsr.setDocBaseMinDoc(dsr.getDocBaseMinDoc());
                int numberOfDocsToAdd = dsr.getNumberOfDocuments();
                //Subtract first document listing
                numberOfDocsToAdd--;
                // maxNumberOfDocs of -1 means no limit.
                if (maxNumberOfDocs != -1 &&
                        totalNumberOfDocs + numberOfDocsToAdd >= maxNumberOfDocs) {
                    // Example: the run is 10..20 and totalNumberOfDocs is 40 after the first
                    // document, with a limit of 45. Then 40 + 9 >= 45, so 5 documents are kept
                    // (10..15) and 16..20 is returned as the rest.
                    numberOfDocsToAdd = maxNumberOfDocs - totalNumberOfDocs;
                    //Create lists/maps etc
                    dsr.updateDocsBasesMinDocsList();
                    int newMaxDoc = minDoc + numberOfDocsToAdd;
                    int newMaxDocBase = dsr.getDocBaseForDocument(newMaxDoc);
                    updatedDsr.setMaxDocument(newMaxDoc);
                    updatedDsr.setMaxDocumentDocBase(newMaxDocBase);
                    int newMinDoc = newMaxDoc + 1;
                    int newMinDocBase = dsr.getDocBaseForDocument(newMinDoc);
                    DateSearchResult result = new DateSearchResult(newMinDoc,
                                                                   newMinDocBase);
                    //Use main max doc
                    result.setMaxDocument(dsr.getMaxDocument());
                    result.setMaxDocumentDocBase(dsr.getMaxDocumentDocBase());
                    //Update docs bases - min docs for result
                    result.setDocBaseMinDoc(dsr.getDocBaseMinDoc());
                	// In this branch totalNumberOfDocs only counts the first document, because the
                	// line below is skipped.
                	return result;
                }
                totalNumberOfDocs += numberOfDocsToAdd;
                //Use input max doc - all documents has been added
                updatedDsr.setMaxDocument(dsr.getMaxDocument());
                updatedDsr.setMaxDocumentDocBase(dsr.getMaxDocumentDocBase());
                return null;
            }
        }
        return null;
    }

    /**
     * Indicates that results contains specified document.
     * @param docId document identifier
     * @return true if document is in date search results, otherwize false
     */
    public boolean contains(int docId) {
        // By default the document just before each run's min also counts as contained.
        return contains(docId, true);
    }

    /**
     * Indicates that results contains specified document.
     * @param docId document identifier
     * @param searchPrevDocument indicates that previous document should also be taken into account
     * @return true if document is in date search results, otherwize false
     */
    public boolean contains(int docId, boolean searchPrevDocument) {
        for (int i = 0; i < results.size(); i++) {
            DateSearchResult dsr = (DateSearchResult)results.get(i);
            int minDoc = dsr.getMinDocument();
            if (searchPrevDocument) {
                //Search previous doc
                minDoc--;
            }
            if (docId >= minDoc && docId <= dsr.getMaxDocument()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds date search results.
     * @param segmentId segment identifier
     * @param dateSearchResults date search results
     */
    public void addDateSearchResults(String segmentId, DateSearchResults dateSearchResults) {

    }

    /**
     * Gets min document.
     * @return document
     */
    public int getMinDateSearchResultDoc() {
        return getMinDateSearchResultDoc(false);
    }

    /**
     * Gets min document.
     * @param subtractDocBase subtract doc base from result
     * @return document
     */
    public int getMinDateSearchResultDoc(boolean subtractDocBase) {
        // Returns -1 when empty, so callers cannot tell an empty result from a run whose min is
        // -1.
        if (results == null || results.size() == 0) {
            return -1;
        }
        DateSearchResult dsr = (DateSearchResult)results.get(0);
        if (dsr != null) {
            int minDoc = dsr.getMinDocument();
            if (subtractDocBase) {
                // Subtracting the base turns the id into one relative to its doc base.
                minDoc -= dsr.getMinDocumentDocBase();    
            }
            return minDoc;
        }
        return -1;
    }

    /**
     * Gets min document base.
     * @return document base
     */
    public int getMinDateSearchResultDocBase() {
        if (results == null || results.size() == 0) {
            return -1;
        }
        DateSearchResult dsr = (DateSearchResult)results.get(0);
        if (dsr != null) {
            return dsr.getMinDocumentDocBase();
        }
        return -1;
    }

    /**
     * Gets max document.
     * @return document
     */
    public int getMaxDateSearchResultDoc() {
        return getMaxDateSearchResultDoc(false);
    }

    /**
     * Gets max document.
     * @param subtractDocBase subtract doc base from result
     * @return document
     */
    public int getMaxDateSearchResultDoc(boolean subtractDocBase) {
        if (results == null || results.size() == 0) {
            return -1;
        }
        DateSearchResult dsr = (DateSearchResult)results.get(results.size() - 1);
        if (dsr != null) {
            int maxDoc = dsr.getMaxDocument();
            if (subtractDocBase) {
                maxDoc -= dsr.getMaxDocumentDocBase();
            }
            return maxDoc;
        }
        return -1;
    }

    /**
     * Gets max lower result document.
     * @return document
     */
    public int getMaxLowerDateSearchResultDoc() {
        // Note this is the max of the first run, not of the whole range.
        if (results == null || results.size() == 0) {
            return -1;
        }
        DateSearchResult dsr = (DateSearchResult)results.get(0);
        if (dsr != null) {
            return dsr.getMaxDocument();
        }
        return -1;
    }


    /**
     * Gets min upper result document.
     * @return document
     */
    public int getMinUpperDateSearchResultDoc() {
        // Note this is the min of the last run.
        if (results == null || results.size() == 0) {
            return -1;
        }
        DateSearchResult dsr = (DateSearchResult)results.get(results.size() - 1);
        if (dsr != null) {
            return dsr.getMinDocument();
        }
        return -1;
    }

    /**
     * Gets max document.
     * @return document base
     */
    public int getMaxDateSearchResultDocBase() {
        if (results == null || results.size() == 0) {
            return -1;
        }
        DateSearchResult dsr = (DateSearchResult)results.get(results.size() - 1);
        if (dsr != null) {
            return dsr.getMaxDocumentDocBase();
        }
        return -1;
    }

    /**
     * Splits date search results for number of threads.
     * @param dateSearchResults date search results
     * @param numberOfThreads number of threads
     * @param minNumberOfDocs min number of documents
     * @return date search results splitted for threads
     */
    public static DateSearchResults[] splitDateSearchResults(DateSearchResults dateSearchResults,
                                                      int numberOfThreads,
                                                      int minNumberOfDocs) {
        if (dateSearchResults == null) {
            return null;
        }
        int totalDocs = dateSearchResults.totalNumberOfDocs;
        // numberOfThreads must be greater than 0, otherwise this int division throws
        // ArithmeticException.
        int avgNumOfDocs = totalDocs / numberOfThreads;
        // Each slice gets at least minNumberOfDocs. If both values are 0, everything stays in one
        // slice.
        avgNumOfDocs = Math.max(avgNumOfDocs, minNumberOfDocs);
        if (avgNumOfDocs == 0) {
            return new DateSearchResults[]{dateSearchResults};
        }
        // The thread count is recomputed from the raised average. Example: 100 docs, 8 threads and
        // a minimum of 20 give 12, raised to 20, so 5 threads of 20.
        numberOfThreads = totalDocs / avgNumOfDocs;
        if (numberOfThreads == 0) {
            return new DateSearchResults[]{dateSearchResults};
        }
        avgNumOfDocs = totalDocs / numberOfThreads;
        if (numberOfThreads == 1) {
            //All documents to single the same thread
            return new DateSearchResults[]{dateSearchResults};
        }
        ArrayList resultsList = new ArrayList();
        List list = dateSearchResults.results;
        if (list == null || list.size() == 0) {
            return
                new DateSearchResults[]{dateSearchResults};
        }
        // Copied to an array so that replacing an entry with its rest does not modify the input's
        // list.
        DateSearchResult[] results = (DateSearchResult[])list.
            toArray(new DateSearchResult[list.size()]);
        DateSearchResults currDateSearchResults = null;
        int j = 0;
        for (int i = 0; i < numberOfThreads; i++) {
            currDateSearchResults = new DateSearchResults();
            resultsList.add(currDateSearchResults);
            for (; j < results.length; j++) {
                DateSearchResult result = results[j];
                int maxNumberOfDocs =
                    (i == numberOfThreads - 1) ? -1 : avgNumOfDocs;
                DateSearchResult rest =
                      currDateSearchResults.addDateSearchResult(result,
                        maxNumberOfDocs);
                if (rest != null) {
                    if (rest.getMinDocument() > rest.getMaxDocument()) {
                        //Whole result has been added, next result goes to next thread
                        j++;
                        break;
                    }
                    //Rest of the result should be added to next result
                    results[j] = rest;
                    break;
                }
            }
        }
        return (DateSearchResults[])resultsList.
            toArray(new DateSearchResults[resultsList.size()]);
    }

    /**
     * Clear date searh results.
     */
    public void clear() {
        results.clear();
    }

    /**
     * Indicates that date search results are empty.
     */
    public boolean isEmpty() {
        return results == null || results.isEmpty();
    }

    /**
     * Gets date search results for split search.
     * @return array of date search results
     */
    public DateSearchResults[] getDateSearchResultsForSplitSearch() {
        DateSearchResults minRefResults = null;
        DateSearchResults intermediateResults = null;
        DateSearchResults maxRefResults = null;
        // Each run goes to exactly one group; a run flagged as both min and max ref goes to the
        // min group.
        for (int i = 0; i < results.size(); i++) {
            DateSearchResult dsr =
                    (DateSearchResult)results.get(i);
            if (dsr.isMinRefResult()) {
                //Min ref result
                if (minRefResults == null) {
                    minRefResults = new DateSearchResults();
                }
                // -1 means no size limit, so the whole run is copied.
                minRefResults.addDateSearchResult(dsr, -1);
            }
            else if (dsr.isMaxRefResult()) {
                //Max ref result
                if (maxRefResults == null) {
                    maxRefResults = new DateSearchResults();
                }
                maxRefResults.addDateSearchResult(dsr, -1);
            }
            else {
                //Intermediate result
                if (intermediateResults == null) {
                    intermediateResults = new DateSearchResults();
                }
                intermediateResults.addDateSearchResult(dsr, -1);
            }
        }
        // Always three entries in the order min, intermediate, max; an entry is null when no run
        // fell in that group.
        return new DateSearchResults[]{minRefResults, intermediateResults,
                maxRefResults};
    }

    /**
     * String representation.
     * @return string representation
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Result documents: ");
        StringBuffer docsSb = new StringBuffer();
        for (int i = 0; i < results.size(); i++) {
            DateSearchResult dsr = (DateSearchResult)results.get(i);
            if (docsSb.length() > 0) {
                docsSb.append(", ");
            }
            docsSb.append(dsr.toString());
        }
        sb.append(docsSb);
        return sb.toString();
    }

	public long getQueryStartTime() {
		return queryStartTime;
	}

	public void setQueryStartTime(long queryStartTime) {
		this.queryStartTime = queryStartTime;
	}

	public long getQueryEndTime() {
		return queryEndTime;
	}

	public void setQueryEndTime(long queryEndTime) {
		this.queryEndTime = queryEndTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public DateSearchResults getMarginalDateSearchResults() {
		return marginalDateSearchResults;
	}

	public void setMarginalDateSearchResults(
			DateSearchResults marginalDateSearchResults) {
		this.marginalDateSearchResults = marginalDateSearchResults;
	}

    public boolean isUseForMarginal() {
        return useForMarginal;
    }

    public void setUseForMarginal(boolean useForMarginal) {
        this.useForMarginal = useForMarginal;
    }

    public String getMinRefKey() {
        return minRefKey;
    }

    public void setMinRefKey(String minRefKey) {
        this.minRefKey = minRefKey;
    }

    public String getMaxRefKey() {
        return maxRefKey;
    }

    public void setMaxRefKey(String maxRefKey) {
        this.maxRefKey = maxRefKey;
    }

    public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
        return scorerTimeRangeFilter;
    }

    public void setScorerTimeRangeFilter(
            ScorerTimeRangeFilter scorerTimeRangeFilter) {
        this.scorerTimeRangeFilter = scorerTimeRangeFilter;
    }
}
