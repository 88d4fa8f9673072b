/*
 * Routine event tied to a source event, exposing the source's columns alongside its own node data.
 * A lookup by simple meta query tries three steps in order. First, a column named like the node
 * returns all source columns joined. Next comes the node's own data, and last the source event,
 * which is first converted to a record event and kept in that form. The existence check follows
 * the same path and marks a SearchDataTransactionMetaQuery with the branch that answered.
 */
package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;

public class SearchDataModelRoutineEvent extends SearchDataModelNodeEvent {
	
	private static final long serialVersionUID = -2832174064448970780L;
	
	/**
	 * Starts as a plain SearchDataModelEvent; replaced by setSourceEvent or by its record-event
	 * conversion.
	 */
	protected SearchDataModelEvent sourceEvent = new SearchDataModelEvent();
	
	public SearchDataModelRoutineEvent() {
		super();
		// A single routine counts as one event.
		setEventsCount(1);
	}

	public SearchDataModelRoutineEvent(String nodeId) {
		super(nodeId);
		setEventsCount(1);
	}

	public SearchDataModelEvent getSourceEvent() {
		return sourceEvent;
	}
	
	/**
	 * Replaces the source with its record form, so later calls skip the conversion.
	 */
	public SearchDataModelRecordEvent getAndSetRecordSourceEvent() {
		SearchDataModelRecordEvent recordEvent = getRecordSourceEvent();
		this.sourceEvent = recordEvent;
		return recordEvent;
	}

	/**
	 * Returns the source unchanged when it is already a record event; otherwise returns the
	 * helper's conversion of it.
	 */
	public SearchDataModelRecordEvent getRecordSourceEvent() {
		if (sourceEvent instanceof SearchDataModelRecordEvent) {
			return (SearchDataModelRecordEvent) sourceEvent;
		}
		return SearchDataModelRecordEventHelper.getSearchDataModelRecordEvent(sourceEvent);
	}

	/**
	 * The routine's time always follows the source. Start and end are taken from it only while
	 * they are still -1, so a span set earlier is kept.
	 */
	public void setSourceEvent(SearchDataModelEvent sourceEvent) {
		this.sourceEvent = sourceEvent;
		if (sourceEvent != null) {
			setTime(sourceEvent.getTime());
			if (getStartTime() == -1) {
				setStartTime(sourceEvent.getTime());
			}
			if (getEndTime() == -1) {
				setEndTime(sourceEvent.getTime());
			}
		}
	}
	
	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		// getMeta must return a SearchDataModelNodeMeta or null, or this cast throws.
		SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta) getMeta();
		String nodeName = nodeMeta == null ? null : nodeMeta.getNodeName();
		// A column matches the node name case-insensitively, and only when that name is non-empty.
		boolean isNodeAll = nodeName != null && nodeName.length() > 0 && metaQuery.getColumnName() != null && metaQuery.getColumnName().equalsIgnoreCase(nodeName);

		Object result = null;
		if (isNodeAll) {
			// column named after the node: join all non-empty source columns, one per line
			StringBuilder builder = null;
			
			getAndSetRecordSourceEvent();
			if (sourceEvent != null) {
				// Nulls and empty strings are skipped and the rest joined by newlines; e.g.
				// columns "a", null, "" and "b" give "a" and "b" on two lines.
				Object[] data = sourceEvent.getAllColumnsData();
				if (data != null) {
					for (int i = 0; i < data.length; i++) {
						Object sourceResult = data[i];
						if (sourceResult != null) {
							String str = sourceResult.toString();
							if (str.length() != 0) {
								if (builder == null) {
									builder = new StringBuilder();
								}
								else {
									builder.append("\n");
								}
								builder.append(str);
							}
						}
					}
				}
				// If no column had text, result stays null and the node and source lookups below
				// still run.
				if (builder != null) {
					result = builder.toString();
				}
			}
		}

		
		// The source is consulted only when the node data yields null, and its answer is returned
		// as is.
		if (result == null) {	
			result = super.getDataBySimpleMeta(metaQuery);
			if (result == null) {
				getAndSetRecordSourceEvent();
				if (sourceEvent != null) {
					return sourceEvent.getDataBySimpleMeta(metaQuery);
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		//special marking
		SearchDataTransactionMetaQuery tranMetaQuery = null;
		if (metaQuery instanceof SearchDataTransactionMetaQuery) {
			tranMetaQuery = (SearchDataTransactionMetaQuery) metaQuery;
		}
		
		SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta) getMeta();
		String nodeName = nodeMeta == null ? null : nodeMeta.getNodeName();
		boolean isNodeAll = nodeName != null && nodeName.length() > 0 && metaQuery.getColumnName() != null && metaQuery.getColumnName().equalsIgnoreCase(nodeName);

		boolean result = false;
		// Answers true for a node-named column without reading any data, and marks the query as
		// reading all source columns.
		if (isNodeAll) {
			if (tranMetaQuery != null) {
				tranMetaQuery.setNodeSourceAll(true);
				tranMetaQuery.setNodeSourceUsed(true);
			}
			result = true;
		}
		else {
			// Falls back to the source event only when the node has no such data, and marks source
			// use only on a hit there.
			result = super.isContainsDataBySimpleMeta(metaQuery);
			if (!result) {
				getAndSetRecordSourceEvent();
				if (sourceEvent != null) {
					result = sourceEvent.isContainsDataBySimpleMeta(metaQuery);
					if (result && tranMetaQuery != null) {
						tranMetaQuery.setNodeSourceUsed(true);
					}
				}
			}
		}
		
		// NodeUsed is set on any positive answer, whichever branch gave it.
		if (result && tranMetaQuery != null) {
			tranMetaQuery.setNodeUsed(true);
		}
		
		return result;
	}
	
}
