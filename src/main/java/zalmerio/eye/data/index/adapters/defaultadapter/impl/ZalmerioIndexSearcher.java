/*
 * Replaces IndexSearcher's search loop over leaves, so that a ZalmerioRecordWeight receives the
 * DefaultHitCollector's date search results and both time zones before its scorer is built for
 * each leaf. Such weights also receive the collector itself when they create the scorer; other
 * weights use Lucene's standard scorer call. The segment ID is only stored and returned.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;

public class ZalmerioIndexSearcher extends IndexSearcher {

    protected String segmentId;

    public ZalmerioIndexSearcher(IndexReader r, ExecutorService executor, String segmentId) {
        super(r, executor);
        this.segmentId = segmentId;
    }

    public ZalmerioIndexSearcher(IndexReader r, String segmentId) {
        super(r);
        this.segmentId = segmentId;
    }

    public ZalmerioIndexSearcher(IndexReaderContext context, ExecutorService executor, String segmentId) {
        super(context, executor);
        this.segmentId = segmentId;
    }

    public ZalmerioIndexSearcher(IndexReaderContext context, String segmentId) {
        super(context);
        this.segmentId = segmentId;
    }
    
    @Override
    protected void search(List<AtomicReaderContext> leaves, Weight weight, Collector collector)
            throws IOException {

        // For each leaf, the steps run in order: position the collector with setNextReader,
        // configure the weight, build the scorer, then score. The weight is set again for every
        // leaf, so each leaf's scorer sees the collector's current date results.
        for (AtomicReaderContext ctx : leaves) { // search each subreader
            collector.setNextReader(ctx);
            if (weight instanceof ZalmerioRecordWeight && collector instanceof DefaultSearcher.DefaultHitCollector) {
                ZalmerioRecordWeight zalmerioRecordWeight = (ZalmerioRecordWeight) weight;
                DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) collector;
                zalmerioRecordWeight.setDateSearchResults(dhc.getDateSearchResults());
                zalmerioRecordWeight.setStoredTimeZone(dhc.getStoredTimeZone());
                zalmerioRecordWeight.setRuntimeTimeZone(dhc.getLbmTimeZone());
            }
            Scorer scorer = null;
            if (weight instanceof ZalmerioRecordWeight) {
                // Documents are requested in order unless the collector accepts them out of order.
                // The scorer is built as the top scorer and limited to the leaf's live documents.
                scorer = ((ZalmerioRecordWeight) weight).scorer(ctx, !collector.acceptsDocsOutOfOrder(), true, ctx.reader().getLiveDocs(), collector);
            } else {
                scorer = weight.scorer(ctx, !collector.acceptsDocsOutOfOrder(), true, ctx.reader().getLiveDocs());
            }
            // A null scorer means the leaf has no matches, so it is skipped.
            if (scorer != null) {
                scorer.score(collector);
            }
        }
    }
    
    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }
}
