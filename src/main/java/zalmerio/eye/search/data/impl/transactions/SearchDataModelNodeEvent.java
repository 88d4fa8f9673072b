/*
 * Event for one node of a transaction, identified by a node id and optionally the paradigm it came
 * from. Equality and hashing go by the node id. Column lookups by simple meta query go through the
 * extended-event-data hooks, where "Time" and "ID" are rerouted before falling back to the
 * superclass. Display data for the result UI is kept out of serialization and created on first
 * request.
 */
package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.ui.transaction.TransactionSearchResultUIData;

public class SearchDataModelNodeEvent extends SearchDataModelEvent {
	
	private static final long serialVersionUID = 7377390539023627952L;
	
	protected String nodeId = null;
	protected String paradigmId = null; //originated from paradigm
	protected transient TransactionSearchResultUIData uiData;
	
	public SearchDataModelNodeEvent() {
		super();
	}

	public SearchDataModelNodeEvent(String nodeId) {
		this();
		this.nodeId = nodeId;
	}

	/**
	 * Two events are equal only when this one has a non-null node id equal to the other's; with a
	 * null id an event equals only itself.
	 */
	@Override
	public boolean equals(Object arg) {
		if (arg == this) {
			return true;
		}
		if (arg instanceof SearchDataModelNodeEvent) {
			SearchDataModelNodeEvent tranEvent = (SearchDataModelNodeEvent) arg;
			return getNodeId() != null && getNodeId().equals(tranEvent.getNodeId());
		}
		return false;
	}

	/**
	 * Consistent with equals: the node id's hash when an id is set, otherwise the superclass hash.
	 */
	@Override
	public int hashCode() {
		return getNodeId() == null ? super.hashCode() : getNodeId().hashCode();
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		return getExtEventData(metaQuery.getColumnName());
	}

	@Override
	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		return isContainsExtEventData(metaQuery.getColumnName());	
	}

	/**
	 * Case-insensitive aliases: "Time" reads the stored "TimeDiff" entry and "ID" reads the node
	 * id; any other key goes to the superclass.
	 */
	@Override
	protected Object getExtEventData0(String extKey) {
		if (extKey.equalsIgnoreCase("Time")) {
			return super.getExtEventData0("TimeDiff");
		}

		if (extKey.equalsIgnoreCase("ID")) {
			return getNodeId();
		}
		
		return super.getExtEventData0(extKey);
	}

	/**
	 * Reports "ID" as always present, even when the node id is null, and answers "Time" by whether
	 * "TimeDiff" is present.
	 */
	@Override
	public boolean isContainsExtEventData0(String extKey) {
		if (extKey.equalsIgnoreCase("Time")) {
			return super.isContainsExtEventData0("TimeDiff");
		}

		if (extKey.equalsIgnoreCase("ID")) {
			return true;
		}
		
		return super.isContainsExtEventData0(extKey);
	}


	public String getParadigmId() {
		return paradigmId;
	}

	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}

	/**
	 * Created lazily under a lock on this event; because the field is transient, it is rebuilt
	 * here after deserialization.
	 */
	public TransactionSearchResultUIData getUiData() {
		if (uiData == null) {
			synchronized (this) {
				if (uiData == null) {
					uiData = new TransactionSearchResultUIData();
				}
			}
		}
		return uiData;
	}
	
	/**
	 * Clears only the record display HTML of UI data that already exists, and never creates it.
	 */
	public void clearUIDisplayData() {
		if (uiData != null) {
			uiData.clearRecordDisplayHtml();
		}
	}

	public void setUiData(TransactionSearchResultUIData uiData) {
		this.uiData = uiData;
	}

}
