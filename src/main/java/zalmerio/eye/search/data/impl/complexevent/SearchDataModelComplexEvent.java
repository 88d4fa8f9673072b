/*
 * Models a complex event as a transaction event whose member nodes are complex routine events; its
 * start/end flags, type and extra metadata are held in a ComplexEventMetaInfo. Configuration
 * constants set the cep prefixes used for field lookups and whether node fields may be searched
 * without those prefixes. getExtEventData0 resolves extension keys in this order: stored extra
 * metadata, lazy enrichments, count keys, built-in keys, and finally the transaction superclass.
 * addNode, clone and reset keep the flags, the node count and the meta info in line with the node
 * list.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AbstractSearchEventDataLoader;
import zalmerio.eye.search.data.impl.transactions.SimpleTRansactionSearchEventDataLoader;
import zalmerio.eye.search.data.impl.transactions.TransactionAddNodePolicy;
import zalmerio.eye.search.query.operation.predefined.TrixFunctionSearchComputationOperation;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

/**
 * Complex Event wrapper
 */
public class SearchDataModelComplexEvent extends SearchDataModelTransactionEvent {

	private static final long serialVersionUID = -5884712057829771336L;
	private static final Logger log = Logger.getLogger(SearchDataModelComplexEvent.class);
	public static final String CEP_PREFIX_NAME = Configuration.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.prefixName", "cep");
	public static final String CEP_META_PREFIX_NAME = Configuration.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.metaPrefixName", "");
	public static final String CEP_EVENTS_PREFIX_NAME = Configuration.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.eventsPrefixName", "");
	/**
	 * Example: with the defaults the main prefix becomes "cep.", while the empty meta and events
	 * prefixes stay "" rather than becoming ".".
	 */
	public static final String CEP_PREFIX_NAME_WITH_SEPARATOR = CEP_PREFIX_NAME + ".";
	public static final String CEP_META_PREFIX_NAME_WITH_SEPARATOR = StringUtil.isNotEmpty(CEP_META_PREFIX_NAME) ? (CEP_META_PREFIX_NAME + ".")
			: "";
	public static final String CEP_EVENTS_PREFIX_NAME_WITH_SEPARATOR = StringUtil.isNotEmpty(CEP_EVENTS_PREFIX_NAME) ? (CEP_EVENTS_PREFIX_NAME + ".")
			: "";
	/**
	 * Not final, so these switches can be changed at runtime for every instance at once.
	 */
	public static boolean CEP_SEARCH_EVENTS_NO_PREFIX = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.supportSearchInEventsNoPrefix", true);
	public static boolean CEP_SEARCH_EVENTS_NO_EVENTS_PREFIX = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.supportSearchInEventsNoEventsPrefix", false);

	public static boolean PRINT_TO_LOG = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.complexEvent.printToLog", true);

	/**
	 * May be set to null through setComplexInfo; the flag getters then return false, and the flag
	 * setters create an empty one.
	 */
	protected ComplexEventMetaInfo complexInfo = new ComplexEventMetaInfo();
	private static boolean useLazyEnrichment = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.useLazyEnrichment", true);

	/**
	 * Shared by all instances and set at class load, so lazy enrichment errors are logged at most
	 * once a minute and none are logged in the first minute.
	 */
	private static long lastErrorPrintTimestamp = System.currentTimeMillis();
	
	
	public SearchDataModelComplexEvent() {
	}

	public SearchDataModelComplexEvent(String nodeId) {
		setNodeId(nodeId);
	}

	/**
	 * Adding node to current Complex Event. Marks having start and end events, then adds the node and updates the events count
	 */
	@Override
	public void addNode(SearchDataModelNodeEvent node, TransactionAddNodePolicy policy) {
		// Every node must be a SearchDataModelComplexRoutineEvent; any other node type fails here
		// with a ClassCastException.
		if (((SearchDataModelComplexRoutineEvent) node).getMetaInfo().isStartEvent()) {
			setHasStartEvent(true);
		}
		if (((SearchDataModelComplexRoutineEvent) node).getMetaInfo().isEndEvent()) {
			setHasEndEvent(true);
		}
		// checkNodesLoading runs before the node list is changed, as it also does before copying
		// in clone.
		checkNodesLoading();
		super.addNode(node, policy);
		// The count is the list size after the add, so it replaces any count read from stored
		// data.
		setEventsCount(getNodes().size());

	}

	/**
	 * Resets all
	 */
	public void reset() {
		// -1 marks unset times and state; only the start and end flags of complexInfo are cleared,
		// while its type and extra metadata are kept.
		startTime = -1L;
		endTime = -1L;
		time = -1L;
		eventsCount = 0;
		key = null;
		state = -1;
		changed = true;
		setHasStartEvent(false);
		setHasEndEvent(false);
		nodes = null;
		nodesNamesMap = null;
		nodesMap = null;
		dataLoader = null;
	}

	/**
	 * The loader for routines stored in the "simple:" form. Callers clone it and read the stored
	 * form into the clone.
	 */
	public AbstractSearchEventDataLoader getDefaultSearchEventDataLoader() {
		return new SimpleTRansactionSearchEventDataLoader();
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
		} else {
			return CEP_PREFIX_NAME;
		}
	}

	@Override
	protected String getMetaOnlyPrefixName(boolean addSeparator) {
		if (addSeparator) {
			return CEP_META_PREFIX_NAME_WITH_SEPARATOR;
		} else {
			return CEP_META_PREFIX_NAME;
		}
	}

	@Override
	protected String getNodesOnlyPrefixName(boolean addSeparator) {
		if (addSeparator) {
			return CEP_EVENTS_PREFIX_NAME_WITH_SEPARATOR;
		} else {
			return CEP_EVENTS_PREFIX_NAME;
		}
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
		return complexInfo != null && complexInfo.isHasStartEvent();
	}

	public void setHasStartEvent(boolean hasStartEvent) {
		checkComplexInfo();
		complexInfo.setHasStartEvent(hasStartEvent);
	}

	protected void checkComplexInfo(){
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

	@Override
	protected Object getExtEventData0(String extKey) {
		
		// Without complexInfo or its extra metadata, alias resolution, lazy enrichment and count
		// keys are skipped, and only the built-in keys below apply.
		if (complexInfo != null && complexInfo.getExtraMeta() != null) {
			// The alias is replaced by its display name for the rest of the method, so the
			// built-in key checks also see the resolved name.
			extKey = ComplexEventEnrichmentsHelper.getInstance().getDisplayNameFromAlias(extKey);
			// A stored value shadows every built-in key below, including startEvent and name.
			Object metaForKey = complexInfo.getExtraMeta().get(extKey);
			if (metaForKey != null) {
				return metaForKey;
			} else {
				// not attached, try to compute the enrichment lazily
				if (useLazyEnrichment) {
					// Any Throwable from the enrichment is swallowed, and the lookup continues
					// with the count and built-in keys.
					try {
						ComplexEventEnrichment complexEventEnrichment = ComplexEventEnrichmentsHelper.getInstance()
								.getStatelessEnrichmentByKey(extKey);
						if (complexEventEnrichment != null) {
							Object lazyValue = complexEventEnrichment.lazyEnrichFromScratch(this, extKey);
							if (lazyValue != null) {
								return lazyValue;
							}

						}
					} catch (Throwable t) {
						if (PRINT_TO_LOG) {
							long curr = System.currentTimeMillis();
							if (curr - lastErrorPrintTimestamp > 60000L) {
								lastErrorPrintTimestamp = curr;

								log.error("Could not apply lazy enrichment for key " + extKey, t);

							}
						}
					}
				}
			}

			// A key made of a base key plus COUNT_KEY_SUFFIX counts the base value: a collection
			// gives its size, a single string gives 1, and any other value falls through to the
			// later checks.
			if (StringUtils.endsWithIgnoreCase(extKey,
					TrixFunctionSearchComputationOperation.COUNT_KEY_SUFFIX)) {
				String substring = extKey.substring(0,
						extKey.length() - TrixFunctionSearchComputationOperation.COUNT_KEY_SUFFIX.length());

				Object obj = complexInfo.getExtraMeta().get(substring);
				if (obj == null) {
					// Resolves the base key through this same method, so its value may come from a
					// lazy enrichment or a built-in key.
					obj = getExtEventData0(substring);

				}
				if (obj instanceof Collection) {
					return ((Collection) obj).size();
				}
				if (obj instanceof String) {
					return 1;
				}

			}
		}

		if (extKey.equalsIgnoreCase("startEvent")) {
			return isHasStartEvent();

		}
		if (extKey.equalsIgnoreCase("endEvent")) {
			return isHasEndEvent();

		}

		// Returns the JSON form of the persistency view of complexInfo, the same form the
		// transformer parses back from the extra info column, or "" when it cannot be produced.
		if (extKey.equalsIgnoreCase("extraInfo")) {
			if (complexInfo != null) {
				ComplexEventMetaInfoPersistency persistencyInfo = new ComplexEventMetaInfoPersistency(complexInfo);
				String str = JSONUtil.stringify(persistencyInfo, false);
				if (str != null) {
					return str;
				}
			}

			return "";
		}

		// With a null key, name and cepId fall through to the superclass.
		if (extKey.equalsIgnoreCase("name")) {
			if (key != null) {
				return new ComplexEventKey(key).prettyPrint(false);
			}
		} else if (extKey.equalsIgnoreCase("cepId")) {
			if (key != null) {
				return Arrays.asList(ComplexEventKey.getPartsFromKey(key));
			}
		} else if (extKey.equalsIgnoreCase("Representative")) {
			return NO_DATA;

		}

		return super.getExtEventData0(extKey);
	}

	@Override
	public boolean isContainsExtEventData0(String extKey) {
		// Only these three keys are claimed here; name, cepId, Representative and stored extra
		// metadata are left to the superclass answer.
		if (extKey.equalsIgnoreCase("startEvent") || extKey.equalsIgnoreCase("endEvent") || extKey.equalsIgnoreCase("extraInfo")) {
			return true;

		}

		return super.isContainsExtEventData0(extKey);
	}

	@Override
	public String toString() {
		return super.toString() + ", type : "+ complexInfo.getComplexEventType()  + ", has start event " + complexInfo.hasStartEvent + ", has end event " + complexInfo.hasEndEvent +
				", having " + (nodes == null ? " null" : nodes.size()) + " nodes. and key = " + key + ", nodeId = " + nodeId;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		checkNodesLoading();
		SearchDataModelComplexEvent event = ((SearchDataModelComplexEvent) super.clone());
		// The copy gets complexInfo.clone() instead of this event's own complexInfo object, so its
		// flags and metadata are set apart from this event's.
		event.setComplexInfo(complexInfo.clone());

		return event;
	}

}
