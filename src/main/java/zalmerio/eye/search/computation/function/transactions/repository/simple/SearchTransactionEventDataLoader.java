/*
 * Fills a transaction event's data from the transaction wrappers of one segment, and saves or
 * restores itself as a "segment:"-prefixed string. Both the segment and the repository are
 * transient, so that string is how the segment is carried. When filling an event, the wrappers
 * cached on the segment are used, and they are read from the repository only when the cache is
 * empty. The event matching the given one is found by equals, and its data is copied only if its
 * nodes are loaded. toPersistency writes the segment id and persistency as JSON, and
 * fromPersistency rebuilds a fresh segment from that JSON.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchTransactionEventDataLoader extends AbstractSearchEventDataLoader {

	private static final long serialVersionUID = -3625014631785080407L;

	protected transient SimpleTransactionsSegment segment = null;
	protected transient SimpleTransactionRepository  repository = null;
	

	public SearchTransactionEventDataLoader() {
	}
	
	public SearchTransactionEventDataLoader(
			SimpleTransactionsSegment segment,
			SimpleTransactionRepository repository) {
		this.segment = segment;
		this.repository = repository;
	}

	@Override
	public void fillEventData(SearchDataModelEvent event) throws Exception {
		// Events of any other type are left untouched.
		if (event instanceof SearchDataModelTransactionEvent) {
			fillTransactionEventData((SearchDataModelTransactionEvent)event);
		}
	}

	public void fillTransactionEventData(SearchDataModelTransactionEvent event) throws Exception {
		if (segment != null) {
			// The wrappers are cached on the segment, so only a call that finds the cache empty
			// reads from the repository. resetMultiEvents in the segment event clears this cache.
			SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();
			if (transactionsWrapper == null) {
				SimpleTransactionRepository repository = getRepositoryForReading();
				if (repository != null) {
					transactionsWrapper = repository.readTransactionsWrappersPerSegment(segment);
					segment.setTransactionsWrapper(transactionsWrapper);
				}
			}
			if (transactionsWrapper != null) {	
				List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
				for (SimpleTransactionWrapper wrapper : wrappers) {
					// The first equal wrapper wins because of the break. If that wrapper's nodes
					// are not loaded, the event is left unchanged.
					if (wrapper.getTranEvent().equals(event)) {
						SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
						if (tranEvent.isNodesLoaded()) {
							event.updateEventData(tranEvent);
						}
						break;
					}
				}
			}
		}		
	}

	@JsonIgnore
	protected SimpleTransactionRepository getRepositoryForReading() {
		return repository;
	}

	
	@Override
	public String toPersistency(SearchDataModelEvent event) {
		if (event instanceof SearchDataModelTransactionEvent) {
			return toPersistency((SearchDataModelTransactionEvent)event);
		} else {
			return super.toPersistency(event);
		}
	}

	
	protected String toPersistency(
			SearchDataModelTransactionEvent event) {
		event.getNodes();
		StringBuilder builder = new StringBuilder();
		// The prefix is always written. With no segment the result is just "segment:", and
		// fromPersistency accepts that but leaves the segment unset because the remaining text is
		// empty.
		builder.append("segment:");
		if (segment != null) {
			SegmentLoaderPersistency loaderPersistency = new SegmentLoaderPersistency();
			loaderPersistency.setId(segment.getId());
			SimpleTransactionsSegmentPersistency persistency = segment.getPersistency();
			if (persistency != null) {
				loaderPersistency.setSegmentPersistency(persistency );
			}
			// If stringify returns null, only the prefix is kept.
			String str = JSONUtil.stringify(loaderPersistency , false);
			if (str != null)
				builder.append(str);
		}
		
		return builder.toString();
	}

	@Override
	public void fromPersistency(String persistency) {
		// Text without the prefix, including null, goes to the base class.
		if (persistency != null && persistency.startsWith("segment:")) {
			persistency = persistency.substring("segment:".length());
			if (persistency.length() > 0 && persistency.startsWith("{")) {
				// Undoes the same &quot;, &gt; and &lt; escapes before the JSON is parsed.
				String json = ZalmerioUtil.replaceAll(persistency, "&quot;", "\"");
				json = ZalmerioUtil.replaceAll(json, "&gt;", ">");
				json = ZalmerioUtil.replaceAll(json, "&lt;", "<");
				SegmentLoaderPersistency loaderPersistency = JSONUtil.parseJSONFromString(SegmentLoaderPersistency.class, json);
				if (loaderPersistency != null) {
					// The segment is rebuilt from its id and persistency alone. The repository
					// stays null, so fillTransactionEventData reads no wrappers unless
					// getRepositoryForReading is overridden.
					segment = new SimpleTransactionsSegment();
					segment.setId(loaderPersistency.getId());
					SimpleTransactionsSegmentPersistency segmentPeristency = loaderPersistency.getSegmentPersistency();
					if (segmentPeristency != null) {
						segmentPeristency.updateSegmentFromPersistency(segment );
					}
				}
			}
		}  else {
			super.fromPersistency(persistency);
		}
	}



	
	/**
	 * JSON carrier for the segment id and the segment's persistency descriptor.
	 */
	public static class SegmentLoaderPersistency  {
		
		String id;
		SimpleTransactionsSegmentPersistency segmentPersistency;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public SimpleTransactionsSegmentPersistency getSegmentPersistency() {
			return segmentPersistency;
		}
		public void setSegmentPersistency(
				SimpleTransactionsSegmentPersistency segmentPersistency) {
			this.segmentPersistency = segmentPersistency;
		}

	}
}
