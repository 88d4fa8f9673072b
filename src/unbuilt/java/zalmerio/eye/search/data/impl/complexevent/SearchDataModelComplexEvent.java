/*
 * Represents a transaction event that groups routine nodes into a complex event and keeps its
 * extra state (type, start and end flags, extra metadata map) in a ComplexEventMetaInfo. Adding a
 * node copies that node's start and end flags into the meta info and then recomputes the event
 * count. The superclass uses the prefix and flag hooks to search field names; their values are
 * read from configuration once, when the class loads. Extended data lookup tries the extra
 * metadata map first, then lazy enrichment, then a count suffix rule, then the startEvent and
 * endEvent keys, and finally the superclass.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionAddNodePolicy;
import zalmerio.eye.search.query.operation.predefined.TrixFunctionSearchComputationOperation;
import zalmerio.eye.util.StringUtil;

public class SearchDataModelComplexEvent extends SearchDataModelTransactionEvent {

	private static final long serialVersionUID = -5884712057829771336L;

	/**
	 * Configured once at class load; later configuration changes are not seen by these constants.
	 */
	public static final String CEP_PREFIX_NAME =Configuration.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.prefixName", "cep");
	public static final String CEP_META_PREFIX_NAME =Configuration.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.metaPrefixName", "");
	public static final String CEP_EVENTS_PREFIX_NAME =Configuration.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.eventsPrefixName", "");


	public static final String CEP_PREFIX_NAME_WITH_SEPARATOR = CEP_PREFIX_NAME +".";
	/**
	 * When the meta prefix is empty, the separator form also stays empty, so no lone dot is
	 * prepended to field names.
	 */
	public final static String CEP_META_PREFIX_NAME_WITH_SEPARATOR = StringUtil.isNotEmpty(CEP_META_PREFIX_NAME) ? CEP_META_PREFIX_NAME +"." : "";
	public final static String CEP_EVENTS_PREFIX_NAME_WITH_SEPARATOR = StringUtil.isNotEmpty(CEP_EVENTS_PREFIX_NAME) ? CEP_EVENTS_PREFIX_NAME +"." : "";
	
	/**
	 * These flags are static and not final, so assigning them changes behavior for every instance
	 * at once.
	 */
	public  static boolean CEP_SEARCH_EVENTS_NO_PREFIX =Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.supportSearchInEventsNoPrefix", true);
	public  static boolean CEP_SEARCH_EVENTS_NO_EVENTS_PREFIX =Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.supportSearchInEventsNoEventsPrefix", false);
	
	/**
	 * Created eagerly, but setComplexInfo can replace it with null; the start and end flag
	 * accessors handle that case, and the setters recreate it through checkComplexInfo.
	 */
	protected ComplexEventMetaInfo complexInfo= new ComplexEventMetaInfo();



	@Override
	public void addNode(SearchDataModelNodeEvent node, TransactionAddNodePolicy policy) {
		// The cast requires every node to be a SearchDataModelComplexRoutineEvent. The flags are
		// raised before the superclass call, so they are set even if the add policy ends up not
		// keeping the node, and they are only cleared by reset.
		if (((SearchDataModelComplexRoutineEvent) node).getMetaInfo().isStartEvent()){
			setHasStartEvent(true);
		}
		if (((SearchDataModelComplexRoutineEvent) node).getMetaInfo().isEndEvent()){
			setHasEndEvent(true);
		}
		super.addNode(node, policy);
		// The count is taken from the node list after the add, so it matches the list size rather
		// than the number of addNode calls.
		setEventsCount(getNodes().size());
	}

	/**
	 * Returns the event to an empty state for reuse. A time of -1 is the value
	 * SearchTrixEventTimeComparator sorts last. The node collections and the data loader are
	 * dropped, while complexInfo is kept but has its flags cleared.
	 */
	public void reset() {
		this.startTime = -1;
		this.endTime = -1;
		this.time = -1;
		this.eventsCount = 0;
		this.key = null;
		this.state = -1;
		this.changed = true;

		setHasStartEvent(false);
		setHasEndEvent(false);
		this.nodes = null;
		this.nodesNamesMap = null;
		this.nodesMap = null;
		this.dataLoader = null;
	}


	public ComplexEventType getComplexEventType() {
		return complexInfo.getComplexEventType();
	}

	public void setComplexEventType(ComplexEventType complexEventType) {
		complexInfo.setComplexEventType(complexEventType);
	}

	public ComplexEventMetaInfo getComplexInfo() {
		return complexInfo;
	}

	public void setComplexInfo(ComplexEventMetaInfo complexInfo) {
		this.complexInfo = complexInfo;
	}

	@Override
	protected String getPrefixName(boolean addSeparator) {
		if (addSeparator) {
			return CEP_PREFIX_NAME_WITH_SEPARATOR;
		}
		return CEP_PREFIX_NAME;
	}

	@Override
	protected String getMetaOnlyPrefixName(boolean addSeparator) {
		if (addSeparator) {
			return CEP_META_PREFIX_NAME_WITH_SEPARATOR;
		}
		return CEP_META_PREFIX_NAME;
	}

	@Override
	protected String getNodesOnlyPrefixName(boolean addSeparator) {
		if (addSeparator) {
			return CEP_EVENTS_PREFIX_NAME_WITH_SEPARATOR;
		}
		return CEP_EVENTS_PREFIX_NAME;
	}

	@Override
	protected boolean isSupportSearchNoPrefixInNodes() {
		return CEP_SEARCH_EVENTS_NO_PREFIX;
	}

	@Override
	protected boolean isSupportSearchNoEventsPrefixInNodes() {
		return CEP_SEARCH_EVENTS_NO_EVENTS_PREFIX;
	}

	public boolean isHasStartEvent() {
		// Returns false instead of failing when complexInfo has been set to null.
		return complexInfo != null && complexInfo.isHasStartEvent();
	}

	public void setHasStartEvent(boolean hasStartEvent) {
		checkComplexInfo();
		complexInfo.setHasStartEvent(hasStartEvent);
	}

	protected void checkComplexInfo() {
		// Recreating the meta info lets the setters work after setComplexInfo(null), but the new
		// instance has no type and no extra metadata.
		if (complexInfo == null) {
			complexInfo = new ComplexEventMetaInfo();
		}
	}

	public boolean isHasEndEvent() {
		return complexInfo != null && complexInfo.isHasEndEvent();
	}

	public void setHasEndEvent(boolean haEndEvent) {
		checkComplexInfo();
		complexInfo.setHasEndEvent(haEndEvent);
	}


	/**
	 * When true, a key missing from the extra metadata is computed on demand by the enrichment
	 * registered for that key.
	 */
	private static boolean useLazyEnrichment = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.useLazyEnrichment", true);
	@Override
	protected Object getExtEventData0(String extKey) {
		if (complexInfo != null && complexInfo.getExtraMeta() != null) {
			// convert alias to real key
			extKey = ComplexEventEnrichmentsHelper.getInstance().getDisplayNameFromAlias(extKey);
			// A stored value always wins; enrichment is only tried when the map has no entry for
			// the resolved key.
			Object metaForKey = complexInfo.getExtraMeta().get(extKey);
			if (metaForKey != null) {
				return metaForKey;
			} else if (useLazyEnrichment) {
				// Throwable is caught, so any failure in enrichment, including an Error, is
				// ignored and the lookup goes on to the count rule and the superclass.
				try {
					ComplexEventEnrichment complexEventEnrichment = ComplexEventEnrichmentsHelper.getInstance()
							.getEnrichmentByKey(extKey);
					if (complexEventEnrichment != null) {
						Object lazyValue = complexEventEnrichment.lazyEnrichFromScratch(this, extKey);
						if (lazyValue != null) {
							return lazyValue;
						}
					}
				} catch (Throwable e) {
				}

			}

			// The check uses the alias-resolved key. For example, a key "items" plus the suffix
			// strips down to "items": a stored list of three entries yields 3, a String yields 1,
			// and any other value falls through to the later checks.
			if (StringUtils.endsWithIgnoreCase(extKey, TrixFunctionSearchComputationOperation.COUNT_KEY_SUFFIX)) {
				String substring = extKey.substring(0,
						extKey.length() - TrixFunctionSearchComputationOperation.COUNT_KEY_SUFFIX.length());
				Object obj = complexInfo.getExtraMeta().get(substring);
				if (obj == null) {
					// The recursive call also resolves the base key through alias lookup and lazy
					// enrichment when it is not stored directly.
					obj = getExtEventData0(substring);
				}
				if (obj instanceof Collection) {
					return ((Collection) obj).size();
				} else if (obj instanceof String) {
					return 1;
				}
			}

		}

		// Matched case-insensitively and answered from the flags, but only when no earlier branch
		// returned a value for that key.
		if (extKey.equalsIgnoreCase("startEvent")) {
			return isHasStartEvent();
		}
		if (extKey.equalsIgnoreCase("endEvent")) {
			return isHasEndEvent();
		}

		return super.getExtEventData0(extKey);
	}

	@Override
	public boolean isContainsExtEventData0(String extKey) {
		
		// Both reserved keys are always reported as present, matching the lookup that can answer
		// them even when no metadata map exists.
		if (extKey.equalsIgnoreCase("startEvent")) {
			return true;
		}
		if (extKey.equalsIgnoreCase("endEvent")) {
			return true;
		}
		
		return super.isContainsExtEventData0(extKey);
	}
	

	@Override
	public String toString() {
		// After reset the node list is null, and this prints " null" instead of a count.
		return super.toString() + ", type : "
				+ complexInfo.getComplexEventType() + ", has start event " + complexInfo.hasStartEvent
				+ ", has end event " + complexInfo.hasEndEvent + ", having "
				+ (nodes == null ? " null" : nodes.size()) + " nodes. and key = " + key + ", nodeId = " + nodeId ;
	}
}
