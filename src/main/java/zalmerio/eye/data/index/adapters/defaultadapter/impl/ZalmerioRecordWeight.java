/*
 * Contract for weights that carry date search results and both stored and runtime time zones,
 * which ZalmerioIndexSearcher sets for each leaf from the collector before it builds a scorer.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public interface ZalmerioRecordWeight {
    DateSearchResults getDateSearchResults();
    void setDateSearchResults(DateSearchResults dateSearchResults);
    /**
     * Receives the collector in addition to Lucene's usual scorer arguments.
     */
    Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer,
            Bits acceptDocs, Collector collector) throws IOException;
    void setStoredTimeZone(TimeZone storedTimeZone);
    TimeZone getStoredTimeZone();
    void setRuntimeTimeZone(TimeZone runtimeTimeZone);
    TimeZone getRuntimeTimeZone();
}
