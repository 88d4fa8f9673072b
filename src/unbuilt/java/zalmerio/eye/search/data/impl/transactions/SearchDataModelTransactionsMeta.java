/*
 * Metadata for a set of transaction nodes. It keeps each node's metadata both by name and in the
 * order added, plus duration and event-count statistics. The statistic getters and setters forward
 * to a statistics object that is created on demand. A separate parent statistics object stays null
 * until set. Cloning gives the copy its own clones of both statistics objects.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchDataModelTransactionsMeta extends SearchDataModelNodeMeta {
	
	private static final long serialVersionUID = 4430816319220314561L;

	/**
	 * Lookup by node name; a later node with the same name replaces the earlier entry here.
	 */
	protected HashMap<String,SearchDataModelNodeMeta> nodesToMeta = new HashMap<String,SearchDataModelNodeMeta>();
	/**
	 * Keeps every added meta in insertion order, name duplicates included, so it can be longer
	 * than the map.
	 */
	protected ArrayList<SearchDataModelNodeMeta> nodesMetaList = new ArrayList<SearchDataModelNodeMeta>();
	
	protected SearchDataModelTransactionsMetaStatistics statistics = new SearchDataModelTransactionsMetaStatistics();
	protected SearchDataModelTransactionsMetaStatistics parentStatistics = null;
	
	
	/**
	 * Null metas are ignored. A meta without a name is renamed in place to "Node " plus the map's
	 * current size; e.g. two unnamed metas added to an empty object become "Node 0" and "Node 1".
	 */
	public void addNodeMeta(SearchDataModelNodeMeta meta) {
		if (meta == null) {
			return;
		}
		String name = meta.getNodeName();
		
		if (name == null || name.length() == 0) {
			name = "Node "+nodesToMeta.size();
			meta.setNodeName(name);
		}
		
		nodesToMeta.put(name, meta);
		nodesMetaList.add(meta);
	}
	
	public SearchDataModelNodeMeta getMetaForNode(String name) {
		return nodesToMeta.get(name);
	}
	
	
	/**
	 * Returns the internal list itself, so a caller's changes show here.
	 */
	public List getNodesMetaList() {
		return nodesMetaList;
	}
	
	
	public double getAverageTime() {
		return getStatistics().getAverageTime();
	}
	public void setAverageTime(double averageTime) {
		getStatistics().setAverageTime(averageTime);
	}
	public float getMaxDuration() {
		return getStatistics().getMaxDuration();
	}
	public void setMaxDuration(float maxDuration) {
		getStatistics().setMaxDuration(maxDuration);
	}
	public float getMinDuration() {
		return getStatistics().getMinDuration();
	}
	public void setMinDuration(float minDuration) {
		getStatistics().setMinDuration(minDuration);
	}
	public long getEventsMax() {
		return getStatistics().getEventsMax();
	}
	public void setEventsMax(long eventsMax) {
		getStatistics().setEventsMax(eventsMax);
	}
	public long getEventsMin() {
		return getStatistics().getEventsMin();
	}
	public void setEventsMin(long eventsMin) {
		getStatistics().setEventsMin(eventsMin);
	}
	
	/**
	 * Recreates the statistics object after setStatistics(null), so the forwarded accessors never
	 * see null.
	 */
	public SearchDataModelTransactionsMetaStatistics getStatistics() {
		if (statistics == null) {
			statistics = new SearchDataModelTransactionsMetaStatistics();
		}
		return statistics;
	}

	public void setStatistics(
			SearchDataModelTransactionsMetaStatistics statistics) {
		this.statistics = statistics;
	}

	/**
	 * Discards all accumulated values for a fresh object; the parent statistics are left as they
	 * are.
	 */
	public void resetStatistics() {
		this.statistics = new SearchDataModelTransactionsMetaStatistics();
	}

	public SearchDataModelTransactionsMetaStatistics getParentStatistics() {
		return parentStatistics;
	}

	public void setParentStatistics(
			SearchDataModelTransactionsMetaStatistics parentStatistics) {
		this.parentStatistics = parentStatistics;
	}
	
	/**
	 * In the copy, each non-null statistics object is replaced by the result of its own clone();
	 * null ones stay null.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataModelTransactionsMeta result = (SearchDataModelTransactionsMeta) super.clone();
		if (this.statistics != null) {
			result.statistics = (SearchDataModelTransactionsMetaStatistics) this.statistics.clone(); 
		}
		if (this.parentStatistics != null) {
			result.parentStatistics = (SearchDataModelTransactionsMetaStatistics) this.parentStatistics.clone(); 
		}
		return result;
	}
	
}
