package zalmerio.eye.data;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.util.search.SearchTerm;

/**
 * a filter interface to filter records by some condition ...
 *
 */

public interface RecordFilter extends Cloneable, Serializable
{
    // indicates whether the specified record should be accepted
    public boolean isRecordAccepted(Record rec);
    // performs a deep copy of the filter to allow multi-threaded environment
	public Object clone();
	public String getFilterEntries();
	public SearchTerm getFilterEntriesAsSearchTerm();
	
	public boolean accept(Object obj);
	
	// runs in-memory filtering over a specific list of objects ...
	public List filter(List objects);
	/**
	 * Controls whether filter(List) is skipped; the effect depends on the implementation.
	 */
	public void setIgnoreListFilter(boolean ignore);
	public boolean isSearchEngineResultsOnly();
}
