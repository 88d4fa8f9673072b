/*
 * Walks the postings of one term in one index leaf and passes each matching document to a
 * collector, with a count capped by the document's stored numRecords field. When the collector is
 * a DefaultHitCollector, score takes its doc base and date search results and limits the walk to
 * the document range they allow. Global document numbers become leaf-local ones by subtracting
 * docBase. score, nextDoc and advance share the doc and freq fields, and every positioning step
 * caps freq again through updateFreq.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

public class SimpleTermDocScorer extends MatchedRecordsScorer {
    private DocsEnum docsEnum;
    private IndexReader reader;
    /**
     * Holds -1 until the first advance or nextDoc, and Integer.MAX_VALUE once the postings are
     * exhausted or the walk passes the date range.
     */
    private int doc = -1;
    private int freq = -1;
    /**
     * Only numRecords is loaded from each stored document, which keeps the read per hit small.
     */
    protected HashSet<String> fieldsToLoad;
    protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger
            .getLogger(SimpleTermDocScorer.class);

    public SimpleTermDocScorer(Weight weight, DocsEnum docsEnum, IndexReader reader, DateSearchResults dateSearchResults) {
        super(weight);
        this.docsEnum = docsEnum;
        this.reader = reader;
        fieldsToLoad = new HashSet<String>();
        fieldsToLoad.add("numRecords");
    }

    public void score(Collector collector) throws IOException {
        collector.setScorer(this);
        if (collector instanceof DefaultSearcher.DefaultHitCollector) {
            DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) collector;
            setDocBase(dhc.getDocBase());
            setDateSearchResults(dhc.getDateSearchResults());
        }
        // Date limits apply only when the doc base is known, date results are present and the
        // global flag is on.
        if (docBase >= 0 && dateSearchResults != null) {
            if (DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
                dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
                dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
                // A leaf whose doc base lies outside the min and max doc bases of the date results
                // is skipped entirely.
                if (dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase) {
                    doc = Integer.MAX_VALUE;
                    return;
                }
                if (fetchRecordTimeDiff && innerScorer != null) {
                    if (dateSearchResults.isUseForMarginal()) {
                        innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMaxLowerDateSearchResultDoc()
                                - docBase;
                        innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMinUpperDateSearchResultDoc()
                                - docBase;
                    } else if (dateSearchResults.getMarginalDateSearchResults() != null) {
                        innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults()
                                .getMaxLowerDateSearchResultDoc() - docBase;
                        innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults()
                                .getMinUpperDateSearchResultDoc() - docBase;
                    }
                }
                // Global bounds become leaf-local: with docBase 1000 and a minimum doc of 1250,
                // advance starts at local doc 250.
                minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
                maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
                if (minDateSearchResultDoc > 0) {
                    doc = advance(minDateSearchResultDoc);
                    // The upper bound is checked here only on the leaf that holds the maximum doc
                    // base.
                    if (docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
                        doc = Integer.MAX_VALUE;
                        return;
                    }
                }
            }
        }
        // On the first pass doc may still be -1 with freq -1, so nothing is collected before the
        // first nextDoc. A maxDateSearchResultDoc of -1 lets the loop run to the end of the
        // postings.
        while (maxDateSearchResultDoc == -1 || doc <= maxDateSearchResultDoc) {
            if (collector instanceof DefaultSearcher.DefaultHitCollector) {
                // Documents whose capped count is zero are not passed to a DefaultHitCollector,
                // and cancellation is checked before each collect.
                if (freq > 0) {
                    DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) collector;
                    if (dhc.isCanceled()) {
                        break;
                    }
                    dhc.collect(doc, freq);
                }
            } else if (doc >= 0) {
                collector.collect(doc);
            }
            doc = docsEnum.nextDoc();
            if (doc == Integer.MAX_VALUE) {
                return;
            }
            freq = docsEnum.freq();
            updateFreq();
        }
    }

    public boolean next() throws IOException {
        return (nextDoc() != Integer.MAX_VALUE);
    }

    @Override
    public int nextDoc() throws IOException {
        doc = docsEnum.nextDoc();
        if (doc == Integer.MAX_VALUE) {
            doc = Integer.MAX_VALUE;
            return Integer.MAX_VALUE;
        }
        // Applies the same upper bound as score, again only on the leaf that holds the maximum doc
        // base.
        if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
            doc = Integer.MAX_VALUE;
            return doc;
        }
        freq = docsEnum.freq();
        updateFreq();
        return doc;
    }

    /**
     * Every document scores 0.
     */
    public float score() {
        return 0;
    }

    @Override
    public int advance(int target) throws IOException {
        doc = docsEnum.advance(target);
        if (doc != Integer.MAX_VALUE) {
            freq = docsEnum.freq();
            updateFreq();
        }
        return doc;
    }

    protected void updateFreq() {
        try {
            // Caps freq at the document's numRecords value: a term seen 5 times in a document with
            // numRecords "3" gives 3. A missing or empty field leaves freq as it is, and read or
            // parse errors are only logged.
            Document document = reader.document(doc, fieldsToLoad);
            if (document != null) {
                String numRecordsStr = document.get("numRecords");
                if (numRecordsStr != null && numRecordsStr.length() > 0) {
                    int numRecords = Integer.parseInt(numRecordsStr);
                    if (freq > numRecords) {
                        freq = numRecords;
                    }
                }
            }
        } catch (Exception t) {
            log.error("Faild update frequency for document " + doc, t);
        }
    }

    @Override
    public int docID() {
        return doc;
    }

    @Override
    public float freq() throws IOException {
        // Lucene always sees a frequency of 1; the capped count reaches the collector only through
        // collect(doc, freq).
        return 1;
    }
}
