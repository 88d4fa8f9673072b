/*
 * Fills a transaction event's nodes from a routines loader, and persists that loader as "nodes:"
 * followed by its JSON. fromPersistency only stores the string; it is parsed into a file-based
 * loader on the first fill. Until then, toPersistency returns the stored string unchanged, so an
 * event that was restored and never filled saves the same text it was given.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutinesEventsLoader;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchEventTransactionNodesLoader extends AbstractSearchEventDataLoader {

	private static final long serialVersionUID = -5597079506433178078L;

	protected SearchDataModelRoutinesEventsLoader  routineLoader = null;
	
	protected String persistency = null;
	
	public SearchEventTransactionNodesLoader() {
	}
	
	public SearchEventTransactionNodesLoader(
			SearchDataModelRoutinesEventsLoader routineLoader) {
		this.routineLoader = routineLoader;
	}

	public SearchDataModelRoutinesEventsLoader getRoutineLoader() {
		return routineLoader;
	}

	public void setRoutineLoader(SearchDataModelRoutinesEventsLoader routineLoader) {
		this.routineLoader = routineLoader;
	}

	@Override
	public void fillEventData(SearchDataModelEvent event) throws Exception {
		if (event instanceof SearchDataModelTransactionEvent) {
			fillTransactionEventData((SearchDataModelTransactionEvent)event);
		}
	}

	public void fillTransactionEventData(SearchDataModelTransactionEvent event) throws Exception {
		// Builds the loader from the stored string on first use.
		if (routineLoader == null && StringUtil.isNotEmpty(persistency)) updateWithPersistency(persistency);
		if (routineLoader != null) {
			List<SearchDataModelNodeEvent> routines = routineLoader.getRoutines();
			if (routines != null) {
				// An ArrayList is handed to the event as the same object, and any other list is
				// copied into a new ArrayList first.
				if (routines instanceof ArrayList) {
					event.setNodes((ArrayList<SearchDataModelNodeEvent>)routines);					
				} else {
					ArrayList<SearchDataModelNodeEvent> nodes = new ArrayList<SearchDataModelNodeEvent>();
					nodes.addAll(routines);
					event.setNodes(nodes);
				}
				event.setMeta(event.getMeta());
			}
		}
	}

	@Override
	public String toPersistency(SearchDataModelEvent event) {
		if (event instanceof SearchDataModelTransactionEvent) {
			return toPersistency((SearchDataModelTransactionEvent)event);
		} 
		return super.toPersistency(event);
	}

	
	protected String toPersistency(
			SearchDataModelTransactionEvent event) {
		// The stored string is returned as is while it has not been parsed.
		if (routineLoader == null && StringUtil.isNotEmpty(persistency)) return persistency;

		StringBuilder builder = new StringBuilder();
		// Gives "nodes:" followed by the loader's JSON, or just "nodes:" when there is no loader.
		builder.append("nodes:");
		if (routineLoader != null) {
			String str = JSONUtil.stringify(routineLoader , false);
			if (str != null)
				builder.append(str);
		}
		return builder.toString();
	}

	@Override
	public void fromPersistency(String persistency) {
		// Only stores the text. Parsing waits until fillTransactionEventData.
		this.persistency = persistency;
	}

	public String getPersistency() {
		return persistency;
	}

	public void setPersistency(String persistency) {
		this.persistency = persistency;
	}

	/**
	 * Whatever loader type was saved, the text is always parsed as a
	 * SearchDataModelRoutinesFileEventsLoader. The same &quot;, &gt; and &lt; escapes are undone
	 * first, as in the segment loader.
	 */
	protected void  updateWithPersistency(String persistency) {
		if (persistency != null && persistency.startsWith("nodes:")) {
			persistency = persistency.substring("nodes:".length());
			if (persistency.length() > 0 && persistency.startsWith("{")) {
				// Undoes the &quot;, &gt; and &lt; escapes before the JSON is parsed.
				String json = ZalmerioUtil.replaceAll(persistency, "&quot;", "\"");
				json = ZalmerioUtil.replaceAll(json, "&gt;", ">");
				json = ZalmerioUtil.replaceAll(json, "&lt;", "<");
				if (json.startsWith("{")) {
					routineLoader = JSONUtil.parseJSONFromString(SearchDataModelRoutinesFileEventsLoader.class, json);
				}
			}
		} else {
			// Text without the "nodes:" prefix goes to the base class, and routineLoader stays
			// null here.
			super.fromPersistency(persistency);
		}
	}
}
