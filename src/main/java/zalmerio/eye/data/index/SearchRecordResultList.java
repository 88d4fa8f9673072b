/*
 * Collects SearchRecordResult objects in insertion order in an untyped ArrayList and returns them
 * by index or as a typed array; the list starts empty and null entries are never stored.
 */
package zalmerio.eye.data.index;

import java.util.ArrayList;

public class SearchRecordResultList {

	ArrayList searchResultList = null;
	
	public SearchRecordResultList() {
		searchResultList = new ArrayList();
	}
	
	public void addSearchRecordResult(SearchRecordResult _result) {
		if (_result == null) {
			return;
		}
		searchResultList.add(_result);
	}

	public SearchRecordResult[] getResults() {
		return (SearchRecordResult[])searchResultList.toArray(new SearchRecordResult[searchResultList.size()]);
	}

	public int size() {
		return searchResultList.size();
	}
	
	public SearchRecordResult getResultAt(int index) {
		return (SearchRecordResult)searchResultList.get(index);
	}
	
}
