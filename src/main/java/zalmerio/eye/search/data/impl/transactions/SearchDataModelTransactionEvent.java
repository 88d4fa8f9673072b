/*
 * Groups node events into one transaction and answers column queries against the transaction
 * itself, one named node, or all of its nodes. Nodes sit in an ordered list, an id index that is
 * built only when needed, and a per-name map of "first node" copies whose times and counts grow as
 * more nodes with that name arrive. Reads call checkNodesLoading first, so a data loader can fill
 * the nodes on demand. The query methods rewrite the query's column name for the target being
 * asked, then put the original name back. The integer state tracks the open, closed and deleted
 * lifecycle, and the transient changed flag records edits.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.common.SearchEventDataLoader;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;
import zalmerio.eye.util.StringUtil;

public class SearchDataModelTransactionEvent  extends SearchDataModelNodeEvent{

	private static final long serialVersionUID = 6338960640829248047L;
	private static final Logger log = Logger.getLogger(SearchDataModelTransactionEvent.class);

	/**
	 * Group 1 takes text up to its last non-space character before "->", group 2 the rest before a
	 * single space and the literal "time". For example, "login -> logout time" gives "login",
	 * "logout" and "time".
	 */
	protected static final Pattern EDGE_PATTERN = Pattern.compile("(.*\\S)\\s*->\\s*(.*) (time)");

	/**
	 * Read once when the class loads, default true. If true, a column with no "transaction "
	 * prefix is also searched in the nodes.
	 */
	public static boolean TRAN_SEARCH_EVENTS_NO_PREFIX = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.transaction.supportSearchInEventsNoPrefix", true);
	/**
	 * Read once when the class loads, default false. If true, a "transaction "-prefixed column may
	 * fall through to a node search.
	 */
	public static boolean TRAN_SEARCH_EVENTS_NO_EVENTS_PREFIX = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.transaction.supportSearchInEventsNoEventsPrefix", false);
	/**
	 * Marker object compared by identity. When getDataByMetaOnly returns it, the lookup stops and
	 * yields null instead of searching nodes.
	 */
	protected static final Object NO_DATA = new Object();

	/**
	 * Lifecycle codes; the field starts at -1, which matches none of them. isClosed treats codes 2
	 * to 5 as closed.
	 */
	public static final int OPEN_STATE = 1;
	public static final int CLOSE_STATE = 2;
	public static final int PARTIAL_CLOSE_STATE = 3;
	public static final int TIME_CLOSE_STATE = 4;
	public static final int VOLUME_CLOSE_STATE = 5;
	public static final int DELETED_STATE = 6;

	/**
	 * Member nodes in insertion order, or in time order under an orderByTime policy. A null list
	 * means the nodes are not loaded yet.
	 */
	protected ArrayList<SearchDataModelNodeEvent> nodes = null;
	/**
	 * Id index, built by checkInitNodesMap. It is reset to null whenever the list is replaced, so
	 * it gets rebuilt from the new list.
	 */
	protected transient HashMap<String, SearchDataModelNodeEvent> nodesMap = null;

	/**
	 * One entry per node name. The value is a copy of the first node added under that name; its
	 * start and end times and its events count are widened by later nodes with the same name.
	 */
	protected HashMap<String, SearchDataModelNodeEvent> nodesNamesMap = null;
	protected String key = null;

	protected int state = -1;
	protected transient boolean changed = false;

	protected SearchEventDataLoader dataLoader = null;

	public ArrayList<SearchDataModelNodeEvent> getNodes() {
		checkNodesLoading();
		return nodes;
	}

	public ArrayList<SearchDataModelNodeEvent> getNodesWithoutLoading() {
		return nodes;
	}

	/**
	 * Calls the loader only while nodes is null. A failed load is logged and swallowed. checkInit
	 * then installs an empty list, so the loader is not tried again. Because this always returns
	 * true, callers can write "checkedLoading || checkNodesLoading()" and load at most once per
	 * query.
	 */
	protected boolean checkNodesLoading() {
		if(!isNodesLoaded() && getDataLoader()!=null) {
			try {
				getDataLoader().fillEventData(this);
			} catch (Exception e) {
				log.error("Failed to fill event data");
			}
		}
		checkInit();
		return true;
	}

	/**
	 * Takes the other event's list and maps as the same objects, so later edits through either
	 * event are seen by both.
	 */
	public void updateEventData(SearchDataModelTransactionEvent otherEvent) {
		this.nodes = otherEvent.nodes;
		this.nodesMap = otherEvent.nodesMap;
		this.nodesNamesMap = otherEvent.nodesNamesMap;
	}

	public boolean isNodesLoaded() {
		return this.nodes!=null;
	}

	/**
	 * Matches on paradigm id, not on the meta node name. Returns an empty list when nothing
	 * matches.
	 */
	public ArrayList<SearchDataModelNodeEvent> getNodesByName(String name){
		ArrayList<SearchDataModelNodeEvent> list = new ArrayList<SearchDataModelNodeEvent>();

		checkNodesLoading();
		if(nodes!=null){
			SearchDataModelNodeEvent node = null;
			for(int i=0;i<nodes.size();i++){
				node = nodes.get(i);
				if(node.getParadigmId().equals(name)){
					list.add(node);
				}
			}
		}

		return list;
	}

	public ArrayList<SearchDataModelNodeEvent> getNodesByNames(HashSet sourceNames){
		ArrayList<SearchDataModelNodeEvent> list = new ArrayList<SearchDataModelNodeEvent>();

		checkNodesLoading();
		SearchDataModelNodeEvent node = null;
		if(nodes!=null){
			for(int i=0;i<nodes.size();i++){
				node = nodes.get(i);
				if(sourceNames.contains(node.getParadigmId())){
					list.add(node);
				}
			}
		}

		return list;
	}

	/**
	 * With transaction meta, returns the per-name copies in the meta's node order and skips names
	 * not present. Without it, returns every copy in HashMap order. The load call beforehand makes
	 * sure nodesNamesMap is not null.
	 */
	public ArrayList<SearchDataModelNodeEvent> getFirstNodesByNames() {
		ArrayList<SearchDataModelNodeEvent> list = new ArrayList<SearchDataModelNodeEvent>();

		checkNodesLoading();
		if(meta!=null && meta instanceof SearchDataModelTransactionsMeta){
			SearchDataModelTransactionsMeta tranMeta = (SearchDataModelTransactionsMeta)meta;
			List metaNodes = tranMeta.getNodesMetaList();
			if(metaNodes!=null){
				for(int i=0;i<metaNodes.size();i++){
					String metaName = ((SearchDataModelNodeMeta)metaNodes.get(i)).getNodeName();

					if (nodesNamesMap.containsKey(metaName)){
						list.add(nodesNamesMap.get(metaName));
					}
				}
			}
		} else {
			list.addAll(nodesNamesMap.values());
		}

		return list;
	}

	/**
	 * Leaves nodesNamesMap unchanged, so the per-name copies may no longer match the new list.
	 */
	public void setNodes(ArrayList<SearchDataModelNodeEvent> nodes) {
		this.nodes = nodes;
		this.nodesMap = null;
	}

	protected void checkInit(){
		if(nodes==null){
			nodes = new ArrayList<SearchDataModelNodeEvent>();
		}
		if (nodesNamesMap==null){
			nodesNamesMap = new HashMap<String, SearchDataModelNodeEvent>();
		}
	}

	/**
	 * Puts every node again on each call, not only when the map is created. If two nodes share an
	 * id, the later one in the list wins.
	 */
	protected void checkInitNodesMap(){

		if(nodesMap==null){
			nodesMap = new HashMap<String, SearchDataModelNodeEvent>();
		}
		if(nodes!=null){
			for(SearchDataModelNodeEvent node:nodes){
				nodesMap.put(node.getNodeId(), node);
			}
		}

	}

	public void addNode(SearchDataModelNodeEvent node, TransactionAddNodePolicy policy){

		// A node without an id cannot be indexed, so it is ignored without any change, including
		// to the time span.
		if(node==null||node.getNodeId()==null){
			return;
		}

		checkInit();
		String nodeName = null;

		// A node that equals one already present replaces it in place. It does not touch the
		// per-name copies or the events count.
		int index = nodes.indexOf(node);
		if(index>=0){
			nodes.set(index, node);
			if(nodesMap!=null){
				nodesMap.put(node.getNodeId(), node);
			}
		}else{

			if(policy ==null || policy.isAddNodeToTransaction()) {
				SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)node.getMeta();
				// The name comes from the meta node name and falls back to the paradigm id. This
				// is the same rule used to name the external event in the query methods.
				if(nodeMeta!=null && nodeMeta.getNodeName()!=null && nodeMeta.getNodeName().length()>0){
					nodeName = nodeMeta.getNodeName();
				}else{
					nodeName = node.getParadigmId();
				}

				boolean addNode = true;

				if(StringUtil.isNotEmpty(nodeName)){
					SearchDataModelNodeEvent firstEvent = nodesNamesMap.get(nodeName);
					if(firstEvent!=null){

						// -1 means unset. Times of zero or less never narrow a set bound. For
						// example, a copy starting at 100 moves to 80 when a node arrives at 80,
						// but stays at 100 for a node at 0.
						if(firstEvent.getStartTime()==-1||(node.getTime()>0 && node.getTime()<firstEvent.getStartTime())){
							firstEvent.setStartTime(node.getTime());
							firstEvent.setTime(node.getTime());
						}
						if(firstEvent.getEndTime()==-1 || (node.getTime()>0 && node.getTime()>firstEvent.getEndTime())){
							firstEvent.setEndTime(node.getTime());
						}

						firstEvent.setEventsCount(firstEvent.getEventsCount() + 1);

						// A negative cap disables the limit. Once the incremented count passes the
						// cap, the node only feeds the per-name copy and is not added to the list.
						if (policy!=null && policy.getMaxEventsPerNode()>=0 && firstEvent.getEventsCount() > policy.getMaxEventsPerNode()) {
							addNode = false;
						}
					}else{

						try {
							// Cloning keeps the stored node apart from the copy that gets widened.
							// If cloning fails, the node itself becomes the copy and is changed by
							// later merges.
							firstEvent = (SearchDataModelNodeEvent)node.clone();
						} catch (CloneNotSupportedException e) {
							log.error("Failed to clone first event "+nodeName, e);
							firstEvent = node;
						}

						nodesNamesMap.put(nodeName, firstEvent);
					}
				}

				if(addNode) {
					// Inserts after the last node whose time is at most the new time, so equal
					// times keep arrival order. The scan starts one before the end because the
					// last node is already known to be later. For example, with times [10,20,30],
					// a node at 25 goes to index 2, and a node at 5 goes to index 0.
					if (policy != null && policy.isOrderByTime() && !nodes.isEmpty()) {
						long time = node.getTime();
						if (time < nodes.get(nodes.size() - 1).getTime()) {
							boolean added = false;
							for (int i = nodes.size() - 1; --i >= 0; ) {
								if (time >= nodes.get(i).getTime()) {
									nodes.add(i + 1, node);
									added = true;
									break;
								}
							}

							if (!added) {
								nodes.add(0, node);
							}
						} else {
							nodes.add(node);
						}
					} else {
						nodes.add(node);
					}

					// The id index is kept current only if it has already been built; otherwise
					// getNode builds it later.
					if (nodesMap != null) {
						nodesMap.put(node.getNodeId(), node);
					}
				}
			}
			// Counted for every new node, even when the policy or the per-name cap keeps it out of
			// the list.
			this.setEventsCount(this.getEventsCount()+1);
		}

		// The transaction's own span is widened by every node that gets this far, whether
		// replaced, added or kept out. The same unset and zero-time rules apply as for the
		// per-name copies.
		if(getStartTime()==-1 || (node.getTime()>0 && node.getTime()<getStartTime())){
			setStartTime(node.getTime());
			setTime(node.getTime());
		}
		if(getEndTime()==-1  || (node.getTime()>0 &&  node.getTime()>getEndTime())){
			setEndTime(node.getTime());
		}

		// Swaps a routine event's record source for its basic form. The swap happens only when the
		// helper returns a non-null result.
		if (policy != null && policy.isConvertToBasic() && node instanceof SearchDataModelRoutineEvent) {
			SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent) node;
			SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
			if (sourceEvent != null && sourceEvent instanceof SearchDataModelRecordEvent) {
				SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent) sourceEvent;
				sourceEvent = SearchDataModelRecordEventHelper.getGlobalSearchDataModelRecordEventHelper().toBasicRecordEvent(recordEvent);
				if (sourceEvent != null) {
					routineEvent.setSourceEvent(sourceEvent);
				}
			}
		}

		updateChanged();
	}




	/**
	 * Does not call the loader, and rebuilds the index on every call, so the cost grows with the
	 * number of nodes. Returns null for an unknown id.
	 */
	public SearchDataModelNodeEvent getNode(String nodeId) {
		checkInit();
		checkInitNodesMap();

		return nodesMap.get(nodeId);
	}

	/**
	 * Loads first so the clone does not miss lazily loaded nodes. The list and maps are shallow
	 * copies: the clone gets its own containers, but the node objects are shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		checkNodesLoading();

		SearchDataModelTransactionEvent event = (SearchDataModelTransactionEvent)super.clone();
		event.nodes = nodes==null?null:(ArrayList<SearchDataModelNodeEvent>)nodes.clone();
		event.nodesMap = nodesMap==null?null:(HashMap<String, SearchDataModelNodeEvent>)nodesMap.clone();
		event.nodesNamesMap = nodesNamesMap==null?null:(HashMap<String, SearchDataModelNodeEvent>)nodesNamesMap.clone();

		return event;
	}

	/**
	 * Tries, in order: an edge-time expression, the transaction's own data when there is no result
	 * name, a named node or the external event, and then a search over the nodes.
	 */
	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery){
		SearchDataModelNodeEvent externalEvent = null;
		SearchDataTransactionMetaQuery tranMetaQuery = null;
		String nodeName = null;

		// The external event's name is what a matching result name is compared against. An empty
		// string stands in when it has neither a meta name nor a paradigm id, so the comparison
		// never meets null.
		if(metaQuery instanceof  SearchDataTransactionMetaQuery){
			tranMetaQuery = (SearchDataTransactionMetaQuery)metaQuery;
			externalEvent = tranMetaQuery.getExternalEvent();
			if(externalEvent!=null){
				SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)externalEvent.getMeta();
				if(nodeMeta!=null && nodeMeta.getNodeName()!=null && nodeMeta.getNodeName().length()>0){
					nodeName = nodeMeta.getNodeName();
				}else{
					nodeName = externalEvent.getParadigmId();
				}

				if(nodeName==null){
					nodeName = "";
				}
			}
		}

		String resultName = metaQuery.getResultName();
		Object result = null;

		String colName = metaQuery.getColumnName();
		boolean checkedLoading = false;

		// For "A -> B time", returns the start of B's per-name copy minus the end of A's. For
		// example, A ending at 1000 and B starting at 1500 gives 500. A negative gap or a missing
		// name falls through to the normal lookups.
		if(colName!=null && colName.indexOf("->")>0) {
			checkedLoading = checkedLoading || checkNodesLoading();

			try {
				String name = colName.trim();
				Matcher matcher = EDGE_PATTERN.matcher(name);
				if (matcher != null && matcher.matches()) {

					String node1 = matcher.group(1);
					String node2 = matcher.group(2);
					String func = matcher.group(3);

					if (node1 != null && node1.length() > 0 && node2 != null && node2.length() > 0 && func != null && func.equalsIgnoreCase("time")) {
						SearchDataModelNodeEvent event1 = nodesNamesMap.get(node1);
						SearchDataModelNodeEvent event2 = nodesNamesMap.get(node2);
						if (event1 != null && event2 != null) {
							//let diff be a value even if 0
							long diff = event2.getStartTime() - event1.getEndTime();
							if (diff >= 0) {
								return diff;
							}
						}
					}
				}
			}catch(Exception e){
				log.error("Failed to match edge name for column name " + colName, e);
			}
		}

		// Without a result name, the transaction's own fields are tried first. NO_DATA ends the
		// search with null.
		if(resultName==null || resultName.length()==0){

			result = getDataByMetaOnly(metaQuery);
			if (result==NO_DATA) {result = null; return result;}
		}

		if(result==null) {
			if (resultName != null && resultName.length() > 0) {
				// A result name equal to the external event's name is answered by that event
				// directly, without loading the nodes.
				if (nodeName != null && resultName.equalsIgnoreCase(nodeName)) {
					//first node

					result = externalEvent.getDataBySimpleMeta(metaQuery);
				} else {
					checkedLoading = checkedLoading || checkNodesLoading();
					//TODO check first nodes
					SearchDataModelNodeEvent node = nodesNamesMap.get(resultName);
					if (node != null) {
						result = node.getDataBySimpleMeta(metaQuery);
					}
				}
			} else {

				// A bare "transaction", or a column ending in "+", asks for the values of all
				// nodes joined together. The "+" is removed before searching.
				boolean isTranAll = metaQuery.getColumnName() != null && metaQuery.getColumnName().equalsIgnoreCase(getPrefixName(false));
				boolean isNodeAll = metaQuery.getColumnName() != null && metaQuery.getColumnName().endsWith("+");

				String origColName= colName;

				if(isNodeAll){
					colName = origColName.substring(0, origColName.length()-1);
					metaQuery.setColumnName(colName);
				}

				if (externalEvent != null) {
					checkedLoading = checkedLoading || checkNodesLoading();
					result = getNodeDataBySimpleMeta(metaQuery, externalEvent);
				} else {
					boolean getDataFromNodes = false;
					String prefixNodes = getNodesOnlyPrefixName(true);

					// getNodesOnlyPrefixName returns null here, so this branch only runs when an
					// override supplies a prefix.
					if (StringUtil.isNotEmpty(prefixNodes) && colName.startsWith(prefixNodes)) {
						metaQuery.setColumnName(colName.substring(prefixNodes.length()));
						getDataFromNodes = true;
					}

					// A "transaction "-prefixed column reaches the nodes only if its flag is on
					// and there is no nodes-only prefix. An unprefixed column reaches them
					// according to TRAN_SEARCH_EVENTS_NO_PREFIX.
					if (!getDataFromNodes) {
						String prefix = getPrefixName(true);
						if (StringUtil.isNotEmpty(prefix) && colName.startsWith(prefix)) {
							getDataFromNodes = isSupportSearchNoEventsPrefixInNodes() && StringUtil.isEmpty(prefixNodes);

							if (getDataFromNodes) {
								metaQuery.setColumnName(colName.substring(prefix.length()));
							}
						} else {
							//when support flag is false, do not search for only columns without prefix
							getDataFromNodes = isSupportSearchNoPrefixInNodes();
						}
					}

					if (getDataFromNodes) {
						checkedLoading = checkedLoading || checkNodesLoading();
						result = getDataByInNodes(isTranAll || isNodeAll, metaQuery);
					}
				}

				// Puts back the name the caller passed in, including any "+" removed above.
				metaQuery.setColumnName(origColName);
			}
		}

		return result;
	}

	/**
	 * Rewrites "transaction x" to "ext.x" for the inherited lookup, then restores the name. If a
	 * meta-only prefix matched and nothing was found, returns NO_DATA so the caller skips the
	 * nodes.
	 */
	protected Object getDataByMetaOnly(SearchDataMetaQuery metaQuery) {
		Object result = null;

		String colName = metaQuery.getColumnName();

		String prefix = getMetaOnlyPrefixName(true);
		boolean returnNoData = false;
		if (StringUtil.isNotEmpty(prefix) && colName.startsWith(prefix)) {
			returnNoData = true;
		} else {
			prefix = getPrefixName(true);
		}

		// A column exactly equal to the prefix is not rewritten, so "transaction " alone is looked
		// up as is.
		if (colName.startsWith(prefix) && colName.length() > prefix.length()) {
			metaQuery.setColumnName("ext." + colName.substring(prefix.length()));
		}
		result = super.getDataBySimpleMeta(metaQuery);

		metaQuery.setColumnName(colName);

		if (result==null && returnNoData) {
			result = NO_DATA;
		}

		return result;
	}

	protected String getMetaOnlyPrefixName(boolean addSeparator) {
		//when there is no prefix and instead there is special meta prefix to get only meta data, then cannot get data from events
		return null;
	}

	protected String getNodesOnlyPrefixName(boolean addSeparator) {
		//do no load nodes if this returns not empty value, and data starts with its value
		return null;
	}

	protected boolean isSupportSearchNoPrefixInNodes() {
		return TRAN_SEARCH_EVENTS_NO_PREFIX;
	}

	protected boolean isSupportSearchNoEventsPrefixInNodes() {
		return TRAN_SEARCH_EVENTS_NO_EVENTS_PREFIX;
	}

	/**
	 * Without addAll, returns the first node's non-null value. With addAll, it clears each result
	 * so the loop goes on, and joins all values with " \n"; for example "a" and "b" give "a \nb".
	 */
	protected Object getDataByInNodes(boolean addAll, SearchDataMetaQuery metaQuery ) {
		Object result = null;
		StringBuilder builder = null;

		if(nodes!=null && nodes.size()>0){
			String colName = metaQuery.getColumnName();

			for(int i=0;result==null && i<nodes.size();i++){
				SearchDataModelNodeEvent node = nodes.get(i);
				result = getNodeDataBySimpleMeta(metaQuery, node);

				if(addAll && result!=null){
					if(builder==null){
						builder = new StringBuilder();
					}else{
						builder.append(" \n");
					}
					builder.append(result);
					result = null;
				}

				//restore column name, probably updated in the above method
				metaQuery.setColumnName(colName);
			}

			if(addAll && builder!=null){
				result = builder.toString();
			}
		}

		return result;
	}

	protected String getPrefixName(boolean addSeparator) {
		if(addSeparator){
			return "transaction ";
		}
		return "transaction";
	}

	/**
	 * Rewrites the column relative to a node named N: "N x" becomes "ext.x", "N.x" becomes "x",
	 * and a bare "transaction" becomes N itself. For example, with node name "Login", "Login.user"
	 * becomes "user".
	 */
	protected Object getNodeDataBySimpleMeta(SearchDataMetaQuery metaQuery,SearchDataModelNodeEvent node ) {

		checkNodesLoading();
		String colName = metaQuery.getColumnName();

		SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)node.getMeta();

		String nodeName = nodeMeta==null?null:nodeMeta.getNodeName();
		String nodeNameExt = nodeName==null||nodeName.length()==0? null : nodeName+" ";
		String nodeNameCol= nodeName==null||nodeName.length()==0? null : nodeName+".";

		if(nodeNameExt!=null && nodeNameExt.length()>0 && colName.startsWith(nodeNameExt) && colName.length()>nodeNameExt.length()){
			metaQuery.setColumnName("ext."+colName.substring(nodeNameExt.length()));
		}else if(nodeNameCol!=null && nodeNameCol.length()>0 && colName.startsWith(nodeNameCol) && colName.length()>nodeNameCol.length()){
			metaQuery.setColumnName(colName.substring(nodeNameCol.length()));
		}else if(colName.equalsIgnoreCase(getPrefixName(false))){
			metaQuery.setColumnName(nodeName);
		}

		// If this node is the one whose copy is stored under its name, the copy is asked instead,
		// so the widened times and count are the ones read.
		SearchDataModelNodeEvent firstNode = nodesNamesMap.get(nodeName);
		if(firstNode!=null && firstNode.getNodeId()!=null && firstNode.getNodeId().equals(node.getNodeId())){
			//check if this is first node with the given name
			node = firstNode;
		}
		Object result = node.getDataBySimpleMeta(metaQuery);

		//restore name
		metaQuery.setColumnName(colName);
		return result;
	}


	@Override
	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery){
		return isContainsDataBySimpleMeta(metaQuery, true);
	}

	/**
	 * includeNodes false limits the check to the transaction, the external event and named nodes,
	 * with no scan over all nodes.
	 */
	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery, boolean includeNodes){
		SearchDataModelNodeEvent externalEvent = null;
		SearchDataTransactionMetaQuery tranMetaQuery = null;
		String nodeName = null;

		if(metaQuery instanceof  SearchDataTransactionMetaQuery){
			tranMetaQuery = (SearchDataTransactionMetaQuery)metaQuery;
			externalEvent = tranMetaQuery.getExternalEvent();
			if(externalEvent!=null){
				SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)externalEvent.getMeta();
				if(nodeMeta!=null && nodeMeta.getNodeName()!=null && nodeMeta.getNodeName().length()>0){
					nodeName = nodeMeta.getNodeName();
				}else{
					nodeName = externalEvent.getParadigmId();
				}

				if(nodeName==null){
					nodeName = "";
				}
			}
		}

		String resultName = metaQuery.getResultName();
		boolean result = false;

		String colName = metaQuery.getColumnName();

		// Any well-formed edge expression reports true without looking at the nodes. The query is
		// marked as using a node when one side names the external event.
		if(colName!=null && colName.indexOf("->")>0) {

			try {
				String name = colName.trim();
				Matcher matcher = EDGE_PATTERN.matcher(name);
				if (matcher != null && matcher.matches()) {

					String node1 = matcher.group(1);
					String node2 = matcher.group(2);
					String func = matcher.group(3);

					if (node1 != null && node1.length() > 0 && node2 != null && node2.length() > 0
							&& func != null && func.equalsIgnoreCase("time")) {

						if(nodeName!=null && node1.equalsIgnoreCase(nodeName) || node2.equalsIgnoreCase(nodeName)){
							tranMetaQuery.setNodeUsed(true);
						}

						//assume for simplicity that each tag/event has non empty name for transaction that needed to contain
						//such expression
						return true;
					}
				}
			}catch(Exception e){
				log.error("Failed to match edge name for column name " + colName, e);
			}
		}

		if(resultName==null || resultName.length()==0){

			// Same "transaction x" to "ext.x" rewrite as getDataByMetaOnly, but without the
			// meta-only prefix or NO_DATA handling.
			if (colName.startsWith(getPrefixName(true)) && colName.length() > getPrefixName(true).length()) {
				metaQuery.setColumnName("ext." + colName.substring(getPrefixName(true).length()));
			}
			result = super.isContainsDataBySimpleMeta(metaQuery);

			metaQuery.setColumnName(colName);
		}

		if(!result){
			if(resultName!=null && resultName.length()>0){
				if(nodeName!=null && resultName.equalsIgnoreCase(nodeName)){
					//first node

					result = externalEvent.isContainsDataBySimpleMeta(metaQuery);
				}else{
					checkNodesLoading();

					//TODO check first nodes
					SearchDataModelNodeEvent node = nodesNamesMap.get(resultName);
					if(node!=null){
						result = node.isContainsDataBySimpleMeta(metaQuery);
					}
				}
			}else{
				boolean isTranAll = metaQuery.getColumnName()!=null && metaQuery.getColumnName().equalsIgnoreCase(getPrefixName(false));

				// A bare "transaction" always counts as present and flags the query to draw on all
				// node sources.
				if(isTranAll){
					if(tranMetaQuery!=null){
						tranMetaQuery.setNodeUsed(true);
						tranMetaQuery.setNodeSourceAll(true);
						tranMetaQuery.setNodeSourceUsed(true);
					}
					return true;
				}

				if(includeNodes) {
					checkNodesLoading();
					if (externalEvent != null) {
						result = isContainsNodeDataBySimpleMeta(metaQuery, externalEvent);
					} else if (nodes != null && nodes.size() > 0) {
						for (int i = 0; !result && i < nodes.size(); i++) {
							SearchDataModelNodeEvent node = nodes.get(i);
							result = isContainsNodeDataBySimpleMeta(metaQuery, node);
							if (result) {
								break;
							}
						}
					}
				}
			}
		}

		return result;

	}
	/**
	 * Same name rewriting and per-name-copy substitution as getNodeDataBySimpleMeta, except that a
	 * bare "transaction" is not mapped to the node name.
	 */
	protected boolean isContainsNodeDataBySimpleMeta(SearchDataMetaQuery metaQuery, SearchDataModelNodeEvent node) {
		checkNodesLoading();
		String colName = metaQuery.getColumnName();

		SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)node.getMeta();

		String nodeName = nodeMeta==null?null:nodeMeta.getNodeName();
		String nodeNameExt = nodeName==null||nodeName.length()==0? null : nodeName+" ";
		String nodeNameCol= nodeName==null||nodeName.length()==0? null : nodeName+".";

		if(nodeNameExt!=null && nodeNameExt.length()>0 && colName.startsWith(nodeNameExt) && colName.length()>nodeNameExt.length()){
			metaQuery.setColumnName("ext."+colName.substring(nodeNameExt.length()));
		}else if(nodeNameCol!=null && nodeNameCol.length()>0 && colName.startsWith(nodeNameCol) && colName.length()>nodeNameCol.length()){
			metaQuery.setColumnName(colName.substring(nodeNameCol.length()));
		}

		SearchDataModelNodeEvent firstNode = nodesNamesMap.get(nodeName);

		if(firstNode!=null && firstNode.getNodeId()!=null && firstNode.getNodeId().equals(node.getNodeId())){
			//check if this is first node with the given name
			node = firstNode;
		}
		boolean result = node.isContainsDataBySimpleMeta(metaQuery);

		//restore name
		metaQuery.setColumnName(colName);

		return result;
	}

	@Override
	public void setMeta(SearchDataModelMeta meta) {
		this.meta = meta;
		// Nodes are updated only when some already exist. Until then, nodes added later keep
		// whatever meta they arrived with.
		if(this.nodes!=null || this.nodesNamesMap!=null){
			updateNodesWithMeta();
		}
	}

	/**
	 * Both the list nodes and the per-name copies are updated, because the copies are separate
	 * objects. Nodes with an empty paradigm id keep their old meta, and nothing changes unless the
	 * meta is transaction meta.
	 */
	public void updateNodesWithMeta() {
		if(this.meta instanceof SearchDataModelTransactionsMeta){
			SearchDataModelTransactionsMeta tranMeta = (SearchDataModelTransactionsMeta)this.meta;
			if(nodes!=null && nodes.size()>0){
				for(int i=0;i<nodes.size();i++){
					SearchDataModelNodeEvent node = nodes.get(i);
					String paradigmId = node.getParadigmId();
					if(paradigmId!=null && paradigmId.length()>0){
						SearchDataModelNodeMeta nodeMeta = tranMeta.getMetaForNode(paradigmId);
						node.setMeta(nodeMeta);
					}
				}
			}

			if(nodesNamesMap!=null ){
				Iterator iterator = nodesNamesMap.values().iterator();
				while(iterator.hasNext()){
					SearchDataModelNodeEvent node = (SearchDataModelNodeEvent)iterator.next();
					String paradigmId = node.getParadigmId();
					if(paradigmId!=null && paradigmId.length()>0){
						SearchDataModelNodeMeta nodeMeta = tranMeta.getMetaForNode(paradigmId);
						node.setMeta(nodeMeta);
					}
				}
			}
		}
	}

	public SearchDataModelNodeEvent getNodeByName(String nodeName){
		// checkNodesLoading always returns true, so this never returns null early; it loads, then
		// looks up the per-name copy.
		if(nodesNamesMap==null && !checkNodesLoading()){
			return null;
		}

		return nodesNamesMap.get(nodeName);
	}



	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * After loading, nodesMap is set to null so the id index is rebuilt from the loaded list on
	 * first use.
	 */
	public void loadFromSerializable() {
		checkNodesLoading();
		nodesMap = null;
	}

	/**
	 * Drops meta and linkWrapper before serializing. setMeta afterwards pushes node metas back
	 * down to loaded nodes.
	 */
	public void prepareSerializable() {
		meta = null;
		linkWrapper = null;
	}

	public HashMap<String, SearchDataModelNodeEvent> getNodesNamesMap() {
		return nodesNamesMap;
	}

	public void setNodesNamesMap(HashMap<String, SearchDataModelNodeEvent> nodesNamesMap) {
		this.nodesNamesMap = nodesNamesMap;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		// The changed flag is raised only on a real change of state.
		if(state!=this.state){
			updateChanged();
		}
		this.state = state;
	}

	/**
	 * Codes 2 to 5 count as closed. OPEN, DELETED and the initial -1 do not.
	 */
	public boolean isClosed() {
		return this.state == CLOSE_STATE || this.state == PARTIAL_CLOSE_STATE || this.state == TIME_CLOSE_STATE || this.state == VOLUME_CLOSE_STATE;
	}

	public boolean isDeleted() {
		return this.state == DELETED_STATE;
	}
	public void setDeleted() {
		this.state = DELETED_STATE;
	}


	public boolean isOpen() {
		return this.state == OPEN_STATE;
	}

	public int getExistingNodesNamesCount() {
		return nodesNamesMap.size();
	}

	/**
	 * "State" merges time and volume closes into "CLOSE" and spells partial as "CLOSE PARTIAL",
	 * while "FullState" keeps each close kind apart. DELETED and -1 map to "UNKNOWN" in both.
	 */
	@Override
	protected Object getExtEventData0(String extKey){

		if(extKey.equalsIgnoreCase("State")){
			switch(this.state){
				case OPEN_STATE:
					return "OPEN";
				case CLOSE_STATE:
				case TIME_CLOSE_STATE:
				case VOLUME_CLOSE_STATE:
					return "CLOSE";
				case PARTIAL_CLOSE_STATE:
					return "CLOSE PARTIAL";
				default:
					return "UNKNOWN";
			}
		}else if(extKey.equalsIgnoreCase("FullState")){
			switch(this.state){
				case OPEN_STATE:
					return "OPEN";
				case CLOSE_STATE:
					return "CLOSE";
				case PARTIAL_CLOSE_STATE:
					return "PARTIAL CLOSE";
				case TIME_CLOSE_STATE:
					return "TIME CLOSE";
				case VOLUME_CLOSE_STATE:
					return "VOLUME CLOSE";
				default:
					return "UNKNOWN";
			}
		}else if(extKey.equalsIgnoreCase("key")){

			return getKey();

		}else if(extKey.equalsIgnoreCase("ID")) {

			return getNodeId();

		}else if(extKey.equalsIgnoreCase("avgTime") && meta!=null && meta instanceof SearchDataModelTransactionsMeta){

			SearchDataModelTransactionsMeta tranMeta = (SearchDataModelTransactionsMeta) meta;
			if (tranMeta.getStatistics() != null) {
				return tranMeta.getStatistics().getAverageTime();
			}
		}

		return super.getExtEventData0(extKey);
	}


	@Override
	public boolean isContainsExtEventData0(String extKey){
		// avgTime is not listed, so a containment check for it goes to the inherited method.
		if(extKey.equalsIgnoreCase("State")||extKey.equalsIgnoreCase("FullState")
				||extKey.equalsIgnoreCase("key")||extKey.equalsIgnoreCase("ID")){
			return true;
		}

		return super.isContainsExtEventData0(extKey);
	}

	/**
	 * Returns -1 unless both bounds are set; for example, start 100 and end 350 give 250.
	 */
	public long getTransactionTime() {
		if(endTime!=-1&& startTime!=-1){
			return endTime-startTime;
		}

		return -1;
	}

	/**
	 * Empties the collections but keeps them non-null, so isNodesLoaded stays true and the loader
	 * will not refill them. Start and end times and the counts are not reset.
	 */
	public void clean() {
		if(nodes !=null) {
			nodes.clear();
		}
		if(nodesNamesMap !=null) {
			nodesNamesMap.clear();
		}
		if(nodesMap !=null) {
			nodesMap.clear();
		}

		this.uiData = null;
		updateChanged();
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void updateChanged() {
		this.setChanged(true);
	}

	public SearchEventDataLoader getDataLoader() {
		return dataLoader;
	}

	public void setDataLoader(SearchEventDataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}

	public boolean isEmpty() {
		// With a loader set, returns false without loading, so an unloaded transaction is treated
		// as having nodes.
		if(dataLoader!=null) {
			//has some nodes for this tran
			return false;
		}
		return getNodes().isEmpty();
	}

	/**
	 * "First" and "last" follow list order: arrival order, or time order when the policy sorts by
	 * time. Both may trigger a load.
	 */
	public SearchDataModelNodeEvent getFirstNode() {
		ArrayList<SearchDataModelNodeEvent> nodes = getNodes();
		if(nodes!=null && !nodes.isEmpty()){
			return nodes.get(0);
		}
		return null;
	}

	public SearchDataModelNodeEvent getLastNode() {
		ArrayList<SearchDataModelNodeEvent> nodes = getNodes();
		if(nodes!=null && !nodes.isEmpty()){
			return nodes.get(nodes.size()-1);
		}
		return null;
	}
}
