/*
 * Serializable container for the list of earlier result infos that the module executer stores in
 * resultHistory.json, appending the newest last and dropping the oldest once the configured limit
 * is reached.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SavedSearchModuleExecuterHistoryResultInfo implements Serializable {

	private static final long serialVersionUID = 3007573514424719379L;

	protected List<SavedSearchModuleExecuterResultInfo> history = new ArrayList<>();
	
	public SavedSearchModuleExecuterHistoryResultInfo() {
		
	}

	public List<SavedSearchModuleExecuterResultInfo> getHistory() {
		return history;
	}

	public void setHistory(List<SavedSearchModuleExecuterResultInfo> history) {
		this.history = history;
	}
}
