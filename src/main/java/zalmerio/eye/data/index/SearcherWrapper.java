/*
 * Wraps one search object, either a Lucene IndexSearcher or a MultiSegmentIndexSearcher, together
 * with its document counts, index timestamps and a usage counter. useSearcher and releaseSearcher
 * change that counter under the object's lock, updateSearcher refreshes the counts from the open
 * readers, and the shared comparator orders wrappers by total document count.
 */
package zalmerio.eye.data.index;

import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

import zalmerio.eye.data.index.adapters.defaultadapter.IndexSearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;

public class SearcherWrapper
{
	protected String lbmId;
	/**
	 * Typed as Object; only updateSearcher and closeTemporarySearchers inspect its class, and both
	 * ignore any other type.
	 */
	protected Object searcher;
	protected int numDocs = 0;
	protected int numDeletedDocs = 0;
	protected long lastIndexed;
	protected long lastAccessed;
	protected long createdIndex;
	/**
	 * Number of current users, changed only under the lock and never left below zero.
	 */
	protected int usages = 0;
	protected boolean pendingOptimize = false;
	protected boolean removed = false;
	protected boolean cached = false;
	/**
	 * -1 means the count is unknown; getNumOfNonTempSubSearchers passes it through.
	 */
	protected int numOfSubSearchers = -1;
	protected int numOfTemporary = 0;
	public static final SearcherWrapperComparator SEARCHER_WRAPPER_COMP = new SearcherWrapperComparator();
	protected static final Logger log = Logger.getLogger(SearcherWrapper.class);

	public SearcherWrapper(String lbmId, Object searcher, long lastIndexed,long createdIndex,int numOfSubSearchers,int numOfTemporary)
	{
		this.lbmId = lbmId;
		this.searcher = searcher;
		this.lastIndexed = lastIndexed;
		this.createdIndex = createdIndex;
		this.numOfSubSearchers = numOfSubSearchers;
		this.numOfTemporary = numOfTemporary;
	}

	public synchronized void useSearcher()
	{
		// Each use stamps the access time and adds one user; callers pair it with releaseSearcher.
		lastAccessed = System.currentTimeMillis();
		usages++;
	}

	public synchronized void releaseSearcher()
	{
		// A release with no users logs with a stack trace of the caller and resets to zero instead
		// of going negative.
		if(usages <= 0)
		{
			log.error("Wrapper " + lbmId + " has already " + usages + " and cannot be further decremented",new Throwable());
			usages = 0;
		}
		else
		{
			usages--;
		}
	}

	public void updateSearcher()
	{
		Object searcher = getSearcher();
		IndexReader reader = null;
		if(searcher instanceof IndexSearcher)
		{
			IndexSearcher indexSearcher = (IndexSearcher) searcher;
			reader = indexSearcher.getIndexReader();
			if(reader != null)
			{
				setNumDeletedDocs(reader.numDeletedDocs());
				setNumDocs(reader.numDocs());
			}
		}
		else if(searcher instanceof MultiSegmentIndexSearcher)
		{
			MultiSegmentIndexSearcher multiSegmentIndexSearcher = (MultiSegmentIndexSearcher) searcher;
			int totalNumDeletedDocs = 0;
			int totalNumDocs = 0;
			IndexSearcherWrapper[] searchers = multiSegmentIndexSearcher.getIndexSearchers();
			// Counts are overwritten only when at least one sub-reader is open, so a searcher with
			// every reader closed keeps its last counts.
			boolean hasOpenReader = false;
			if(searchers != null)
			{
				for (int i = 0; i < searchers.length; i++)
				{
					 // Sums over the sub-searchers, e.g. readers with 40 and 60 live docs give
					 // numDocs 100.
					 reader = searchers[i].getIndexReader();
					 if(reader != null)
					 {
						 hasOpenReader = true;
						totalNumDeletedDocs += reader.numDeletedDocs();
						totalNumDocs += reader.numDocs();
					 }
				}
			}
			if(hasOpenReader)
			{
				setNumDeletedDocs(totalNumDeletedDocs);
				setNumDocs(totalNumDocs);
			}
		}
	}

	public int getTotalNumberOfDocs()
	{
		// Includes deleted documents, e.g. 90 live and 10 deleted give 100; the values are those
		// of the last updateSearcher.
		return getNumDeletedDocs() + getNumDocs();
	}

	public String toString()
	{
		return "Wrapper " + lbmId + ", number of sub searchers = " + numOfSubSearchers + ", total number of docs = " + getTotalNumberOfDocs() + ", usages = " + usages
				+ ", last Indexed = " + new Date(lastIndexed);
	}

	public synchronized int getUsages()
	{
		return usages;
	}

	public Object getSearcher()
	{
		return searcher;
	}

	public void setSearcher(Object searcher)
	{
		this.searcher = searcher;
	}

	public boolean isPendingOptimize()
	{
		return pendingOptimize;
	}

	public void setPendingOptimize(boolean pendingOptimize)
	{
		this.pendingOptimize = pendingOptimize;
	}

	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	public long getLastIndexed()
	{
		return lastIndexed;
	}

	public void setLastIndexed(long lastIndexed)
	{
		this.lastIndexed = lastIndexed;
	}

	public long getCreatedIndex()
	{
		return createdIndex;
	}

	public void setCreatedIndex(long createdIndex)
	{
		this.createdIndex = createdIndex;
	}

	static class SearcherWrapperComparator implements Comparator
	{
		public int compare(Object arg0, Object arg1)
		{
			// Null sorts before any wrapper; two nulls or the same wrapper compare equal.
			if(arg0 == arg1)
				return 0;
			else if(arg0 == null)
				return -1;
			else if(arg1 == null)
				return 1;

			SearcherWrapper sw0 = (SearcherWrapper) arg0;
			SearcherWrapper sw1 = (SearcherWrapper) arg1;
			// Ascending by total document count, so the smallest index sorts first.
			int diff = sw0.getTotalNumberOfDocs() - sw1.getTotalNumberOfDocs();
			if(diff > 0)
				return 1;
			else if(diff < 0)
				return -1;
			return 0;
		}
	}

	public int getNumOfSubSearchers()
	{
		return numOfSubSearchers;
	}

	public void setNumOfSubSearchers(int numOfSubSearchers)
	{
		this.numOfSubSearchers = numOfSubSearchers;
	}

	public int getNumOfNonTempSubSearchers()
	{
		// E.g. 5 sub-searchers of which 2 are temporary gives 3.
		return numOfSubSearchers == -1 ? -1 : numOfSubSearchers - numOfTemporary;
	}

	public int getNumDocs()
	{
		return numDocs;
	}

	public void setNumDocs(int numDocs)
	{
		this.numDocs = numDocs;
	}

	public int getNumDeletedDocs()
	{
		return numDeletedDocs;
	}

	public void setNumDeletedDocs(int numDeletedDocs)
	{
		this.numDeletedDocs = numDeletedDocs;
	}

	public int getNumOfTemporary()
	{
		return numOfTemporary;
	}

	public void setNumOfTemporary(int numOfTemporary)
	{
		this.numOfTemporary = numOfTemporary;
	}
	
	public void closeTemporarySearchers()
	{
		// Only a multi-segment searcher has temporary parts to close; any other searcher is left
		// alone.
		if(searcher != null && searcher instanceof MultiSegmentIndexSearcher)
		{
			((MultiSegmentIndexSearcher)searcher).closeTemporarySearchers();
		}

	}
}
