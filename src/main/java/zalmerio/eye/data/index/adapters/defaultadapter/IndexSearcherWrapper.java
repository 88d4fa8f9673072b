/*
 * Abstract contract for the searchers that a MultiSegmentIndexSearcher holds: run a Query into a
 * Collector and return a SearchState, expose the IndexReader, and pause.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;

import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;

public abstract class IndexSearcherWrapper {
	
	

	public abstract SearchState search(Query query, Collector cacher, boolean useIndexSearcherCache) throws IOException;

	public abstract IndexReader getIndexReader();
	
	public abstract void pause();
}
