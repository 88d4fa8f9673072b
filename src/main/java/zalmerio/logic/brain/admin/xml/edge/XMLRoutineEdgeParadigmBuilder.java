/*
 * Turns a RoutineEdge XML element into an InnerEdgeParadigm and turns such an edge back into an
 * element. createRoutineEdgeParadigm instantiates the edge class named in edgeKey and copies the
 * scalar attributes. It then resolves the source and target paradigms through the repository,
 * according to the type attribute. Finally addActions and addRules attach the alert actions and
 * rules that the element refers to by id. getRoutineEdgeParadigmDescriptor reverses this: it
 * derives the type from the node types of the two ends and nests EdgeRules and EdgeActions
 * children. Actions are keyed by the string statusId_statusFrom_statusTo, which addActions builds
 * and getEdgeParadigmActionsDescriptor splits again.
 */
package zalmerio.logic.brain.admin.xml.edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;

public class XMLRoutineEdgeParadigmBuilder extends XMLEdgeParadigmBuilder {

	/**
	 * Attribute names read by createRoutineEdgeParadigm and written by
	 * getRoutineEdgeParadigmDescriptor on a RoutineEdge element; statusTypes and
	 * statusAdaptersTypes hold comma-separated lists.
	 */
	public static final String ROUTINE_EDGE_ELE          = "RoutineEdge";
	public static final String ROUTINE_EDGE_ID_ATT       = ID_ATT;
	public static final String ROUTINE_EDGE_NAME_ATT     = "name";
	public static final String ROUTINE_EDGE_DESCRIPTION_ATT = "description";
	public static final String ROUTINE_EDGE_TRANSACTION_ID_ATT = "transactionId";
	public static final String ROUTINE_EDGE_FUNCTION_ID_ATT = "functionId";
	public static final String ROUTINE_EDGE_SOURCE_ID_ATT = "routineSourceId";	
	public static final String ROUTINE_EDGE_TARGET_ID_ATT = "routineTargetId";
	public static final String ROUTINE_EDGE_TYPE_ATT = "type";
	public static final String ROUTINE_EDGE_EDGE_REPEAT_ATT = "edgeRepeat";  
	public static final String ROUTINE_EDGE_LOGIC_TYPE_ATT = "logicType";
	public static final String ROUTINE_EDGE_SYSTEM_STATE_ATT = "systemState";
	public static final String STATUS_TYPES_ATT = "statusTypes";
	public static final String STATUS_ADAPTERS_TYPES_ATT = "statusAdaptersTypes";
	public static final String ROUTINE_EDGE_PARADIGM_ATT = "edgeParadigmId"; 

	/**
	 * Names for the EdgeActions child and its EdgeAction entries. Each entry's status dimension,
	 * from value and to value form the key under which addActions groups the action.
	 */
	public static final String EDGE_ACTIONS_ELE          = "EdgeActions";
	public static final String EDGE_PARADIGM_ID_ATT        = "EdgeParadigmId";
	public static final String EDGE_ACTION_ELE           = "EdgeAction";
	public static final String EDGE_ACTION_ID_ATT        = ID_ATT;
	public static final String EDGE_ACTION_NAME_ATT      = "name";
	public static final String EDGE_ACTION_STATUS_DIM_ID_ATT = "statusDimId";
	public static final String EDGE_ACTION_STATUS_VALUE_FROM_ATT = "statusValueFrom";
	public static final String EDGE_ACTION_STATUS_VALUE_TO_ATT = "statusValueTo";
	
	/**
	 * Names for the EdgeRules child and its EdgeRule entries, each of which refers to a repository
	 * rule by id.
	 */
	public static final String EDGE_RULES_ELE            = "EdgeRules";
	public static final String EDGE_RULE_ELE             = "EdgeRule";
	public static final String EDGE_RULE_ID_ATT          = ID_ATT;
	
	/**
	 * Logger for the failures caught in the descriptor methods.
	 */
	private static Logger log = Logger.getLogger(XMLRoutineEdgeParadigmBuilder.class);

	public XMLRoutineEdgeParadigmBuilder() {
		
	}
	
	/**
	 * create edge from element
	 * @param elem
	 * @return InnerEdgeParadigm
	 */
	public InnerEdgeParadigm createRoutineEdgeParadigm( Element elem ) {
	    
	    // Passing null makes the two-argument overload fall back to the shared repository from
	    // getRepository.
	    return createRoutineEdgeParadigm(null, elem);
	    
	}
	
	/**
	 * create edge from element and configuration repository
	 * @param rep
	 * @param elem
	 * @return InnerEdgeParadigm
	 */
	public InnerEdgeParadigm createRoutineEdgeParadigm( 
	    BrainConfigurationRepository rep,
	    Element elem ) {
	    // A null repository is replaced by the shared one, so the source, target, action and rule
	    // lookups below go to that repository.
	    if( rep == null )  rep = BrainConfigurationRepository.getRepository();
		String routineKey = elem.getAttribute( EDGE_CLASS_KEY );
		// The concrete edge class comes from the edgeKey attribute, which
		// getRoutineEdgeParadigmDescriptor fills with the edge's class name. When createObject
		// gives null, no further attributes are read and null is returned.
		InnerEdgeParadigm edge = (InnerEdgeParadigm) ClassResourceManager.createObject( routineKey );
		if(edge != null) {
			edge.setId( elem.getAttribute( ROUTINE_EDGE_ID_ATT ) );
			edge.setName( elem.getAttribute( ROUTINE_EDGE_NAME_ATT ) );
			String desc = elem.getAttribute( ROUTINE_EDGE_DESCRIPTION_ATT );
			if(desc == null)  desc = "";
			edge.setDescription( desc );
			edge.setTransactionParadigmId( elem.getAttribute( ROUTINE_EDGE_TRANSACTION_ID_ATT ) );
			edge.setType( elem.getAttribute( ROUTINE_EDGE_TYPE_ATT ) );
			// The type decides where each end is looked up: a subTran end is resolved as a
			// transaction paradigm and a routine end as a routine paradigm. For example,
			// routineToSubTran looks up routineSourceId among routines and routineTargetId among
			// transactions. Any other type leaves source and target unset.
			if(edge.getType().equals( "subTranToSubTran" ))
			{
			    edge.setSourceParadigm( rep.getTransactionParadigmById( elem.getAttribute( ROUTINE_EDGE_SOURCE_ID_ATT ) ) );
			    edge.setTargetParadigm( rep.getTransactionParadigmById( elem.getAttribute( ROUTINE_EDGE_TARGET_ID_ATT ) ) );
			}
			else if(edge.getType().equals( "subTranToRoutine" ))
			{
			    edge.setSourceParadigm( rep.getTransactionParadigmById( elem.getAttribute( ROUTINE_EDGE_SOURCE_ID_ATT ) ) );
			    edge.setTargetParadigm( rep.getRoutineParadigmById( elem.getAttribute( ROUTINE_EDGE_TARGET_ID_ATT ) ) );
			}
			else if(edge.getType().equals( "routineToSubTran" ))
			{
			    edge.setSourceParadigm( rep.getRoutineParadigmById( elem.getAttribute( ROUTINE_EDGE_SOURCE_ID_ATT ) ) );
			    edge.setTargetParadigm( rep.getTransactionParadigmById( elem.getAttribute( ROUTINE_EDGE_TARGET_ID_ATT ) ) );
			}
			else if(edge.getType().equals( "routineToRoutine" ))
			{
			    edge.setSourceParadigm( rep.getRoutineParadigmById( elem.getAttribute( ROUTINE_EDGE_SOURCE_ID_ATT ) ) );
			    edge.setTargetParadigm( rep.getRoutineParadigmById( elem.getAttribute( ROUTINE_EDGE_TARGET_ID_ATT ) ) );
			}
			// systemState is set only when the attribute is non-empty; a non-numeric value makes
			// Integer.parseInt throw NumberFormatException, which leaves this method uncaught.
			String systemStateStr = elem.getAttribute( ROUTINE_EDGE_SYSTEM_STATE_ATT );
			if(systemStateStr != null && systemStateStr.length() > 0)	{
			    int systemState = Integer.parseInt( systemStateStr );
			    edge.setSystemState( systemState );
			}
			String edgeRepeatStr = elem.getAttribute( ROUTINE_EDGE_EDGE_REPEAT_ATT );
			// edgeRepeat defaults to 1 and logicType to 0 when their attributes are empty; both
			// are set on the edge in either case.
			int edgeRepeat = 1;
			if(edgeRepeatStr != null && edgeRepeatStr.length() > 0)	{
			    edgeRepeat = Integer.parseInt( edgeRepeatStr );
			}
			edge.setEdgeRepeat( edgeRepeat );
			String logicTypeStr = elem.getAttribute( ROUTINE_EDGE_LOGIC_TYPE_ATT );
			int logicType = 0;
			if(logicTypeStr != null && logicTypeStr.length() > 0)	{
			    logicType = Integer.parseInt( logicTypeStr );
			}
			edge.setLogicType( logicType );
			// statusTypes is split on commas into a set, so duplicates collapse and order is lost.
			// Tokens are not trimmed and StringTokenizer skips empty ones, e.g. "a,,b, a" gives
			// the set of "a", "b" and " a".
			String statsusTypes = elem.getAttribute( STATUS_TYPES_ATT );
			if(statsusTypes != null && statsusTypes.trim().length() > 0)
			{
			    Set types = new HashSet();
			    StringTokenizer tokens = new StringTokenizer( statsusTypes, "," );
			    while ( tokens.hasMoreTokens() )
			    {
                    types.add( tokens.nextToken() );
                }
			    edge.setStatusTypes( types );
			}
			String statsusAdaptersTypes = elem.getAttribute( STATUS_ADAPTERS_TYPES_ATT );
			if(statsusTypes != null && statsusTypes.trim().length() > 0)
			{
			    // Adapter types go into an array sized by countTokens, so they keep their order
			    // and duplicates, e.g. "x,y,x" gives [x, y, x]; an empty attribute gives an empty
			    // array.
			    StringTokenizer tokens = new StringTokenizer( statsusAdaptersTypes, "," );
			    String [] adapters = new String[ tokens.countTokens() ];
			    for ( int i = 0 ; i < adapters.length; i++ )
                {
			        adapters[ i ] = tokens.nextToken();
                }
			    edge.setStatusAdaptersTypes( adapters );
			}
			// Actions are attached before rules, and each call replaces the edge's existing action
			// map or rule collection.
			addActions( rep, elem, edge );
			addRules( rep, elem, edge );
		} 
		// Null when the edge class could not be created.
		return edge;
	}
	
	/**
	 * create element from edge
	 * @param doc
	 * @param edge
	 * @return Element
	 */
	public Element getRoutineEdgeParadigmDescriptor( Document doc, InnerEdgeParadigm edge ) {
		Element elem = null;
		try {
			elem = doc.createElement( ROUTINE_EDGE_ELE );
			// edgeBuilderKey holds this builder's own class name, so XMLEdgesParadigmBuilder
			// reloads the edge through the same builder, and edgeKey holds the edge class that
			// createObject will instantiate.
			elem.setAttribute(EDGE_BUILDER_KEY, this.getClass().getName());
			elem.setAttribute( EDGE_CLASS_KEY, edge.getClass().getName() );
			elem.setAttribute( ROUTINE_EDGE_ID_ATT, edge.getId() );
			// A null name or description is written as an empty string.
			elem.setAttribute( ROUTINE_EDGE_NAME_ATT, edge.getName() != null ? edge.getName() : "" );
			elem.setAttribute( ROUTINE_EDGE_DESCRIPTION_ATT, edge.getDescription()!= null ? edge.getDescription() : "" );
			elem.setAttribute( ROUTINE_EDGE_TRANSACTION_ID_ATT, edge.getTransactionParadigmId() );
			// Source and target must be set, since their ids and node types are read here; a null
			// end throws, and the catch below logs it.
			elem.setAttribute( ROUTINE_EDGE_SOURCE_ID_ATT, edge.getSourceParadigm().getId() );
			elem.setAttribute( ROUTINE_EDGE_TARGET_ID_ATT, edge.getTargetParadigm().getId() );
			
			// The type attribute is derived from the node types of the two ends and matches the
			// four types read in createRoutineEdgeParadigm. Any other pair of node types writes no
			// type attribute, so a reload leaves source and target unset.
			if(edge.getSourceParadigm().getNodeType().equals( "TransactionParadigm" ) && edge.getTargetParadigm().getNodeType().equals( "TransactionParadigm" ))
			{
			    elem.setAttribute( ROUTINE_EDGE_TYPE_ATT, "subTranToSubTran" );
			}
			else if(edge.getSourceParadigm().getNodeType().equals( "TransactionParadigm" ) && edge.getTargetParadigm().getNodeType().equals( "routineParadigm" ))
			{
			    elem.setAttribute( ROUTINE_EDGE_TYPE_ATT, "subTranToRoutine" );
			}
			else if(edge.getSourceParadigm().getNodeType().equals( "routineParadigm" ) && edge.getTargetParadigm().getNodeType().equals( "TransactionParadigm" ))
			{
			    elem.setAttribute( ROUTINE_EDGE_TYPE_ATT, "routineToSubTran" );
			}
			else if(edge.getSourceParadigm().getNodeType().equals( "routineParadigm" ) && edge.getTargetParadigm().getNodeType().equals( "routineParadigm" ))
			{
			    elem.setAttribute( ROUTINE_EDGE_TYPE_ATT, "routineToRoutine" );
			}
			// Numeric fields are written with String.valueOf so that createRoutineEdgeParadigm can
			// parse them back with Integer.parseInt.
			elem.setAttribute( ROUTINE_EDGE_EDGE_REPEAT_ATT, String.valueOf( edge.getEdgeRepeat() ) );
			elem.setAttribute( ROUTINE_EDGE_LOGIC_TYPE_ATT, String.valueOf( edge.getLogicType() ) );
			elem.setAttribute( ROUTINE_EDGE_SYSTEM_STATE_ATT, String.valueOf( edge.getSystemState() ) );
			// Rules are appended before actions. Each helper returns what it built so far even
			// after a logged failure, and returns null only when createElement itself fails.
			Element e = getEdgeParadigmRulesDescriptor( doc, edge );
			if(e != null)   elem.appendChild( e );
			e = getEdgeParadigmActionsDescriptor( doc, edge );
			if(e != null)   elem.appendChild( e );
		} catch(Exception e) {
			// Any failure is logged and the partly filled element is returned, or null if
			// createElement failed.
			log.error("failed to create element from edge " + edge.getName(), e);
		}
		return elem;
	}
	
	/**
	 * get action descriptor
	 * @param doc
	 * @param edge
	 * @return Element
	 */
	protected Element getEdgeParadigmActionsDescriptor( Document doc,
													InnerEdgeParadigm edge ) {
		Element elem = null;
		try {
			elem = doc.createElement( EDGE_ACTIONS_ELE );
			// Each map key groups the actions for one status transition; the EdgeActions element
			// is returned even when the map is empty.
			Map map = edge.getActionsForEventsMap();
			Iterator iter = map.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String) iter.next();
				// Empty keys are skipped; any other key is split at its last two underscores, so
				// the status id may itself contain underscores and the values may be empty.
				if(key.length() > 0) 
				{
				    // key format: statusId_statusFrom_statusTo
				    int last = key.lastIndexOf( '_' );
				    // Worked example: for "disk_io_0_" last is 9 and mid is 7, giving statusId
				    // "disk_io", statusFrom "0" and an empty statusTo. A key with fewer than two
				    // underscores makes substring throw, which the catch below logs; keys built by
				    // addActions always have at least two.
				    int mid = key.lastIndexOf( '_', last - 1 );
				    String statusId = key.substring( 0, mid );
				    String statusFrom = key.substring( mid + 1, last );
				    String statusTo = key.substring( last + 1 );
					// Null entries in the action array are skipped; each non-null action becomes
					// its own EdgeAction element.
					AlertAction[] actions = edge.getActions(key);
					for(int i = 0; i < actions.length; i++) {
						if(actions[i] != null) {
							Element e = getEdgeParadigmActionDescriptor( doc, edge, actions[i].getId(), statusId, statusFrom, statusTo ); 
							if(e != null) elem.appendChild(e);
						}
					}
				}
			}
		} catch(Exception e) {
			// A failure ends the loop, and the EdgeAction elements already appended stay in the
			// returned element.
			log.error("failed to created actions element for transaction " + edge.getName() );
		}
		return elem;
	}
	
	/**
	 * create action element
	 * @param doc
	 * @param edge
	 * @param actionId
	 * @param statusId
	 * @param statusFrom
	 * @param statusTo
	 * @return Element
	 */
	protected Element getEdgeParadigmActionDescriptor( Document doc,
													InnerEdgeParadigm edge, 
													String actionId,
													String statusId,
													String statusFrom,
													String statusTo
													) {
		Element elem = null;
		try {
			elem = doc.createElement( EDGE_ACTION_ELE );
			elem.setAttribute( EDGE_ACTION_ID_ATT, actionId );
			// The edge id is written as EdgeParadigmId; addActions reads back only the action id
			// and the three status attributes.
			elem.setAttribute( EDGE_PARADIGM_ID_ATT, edge.getId() );
			elem.setAttribute( EDGE_ACTION_STATUS_DIM_ID_ATT, statusId );
			elem.setAttribute( EDGE_ACTION_STATUS_VALUE_FROM_ATT, statusFrom );
			elem.setAttribute( EDGE_ACTION_STATUS_VALUE_TO_ATT, statusTo );
		} catch(Exception e) {
			log.error("failed to create element for action " + actionId + " in transaction " + edge.getId(), e );
		}
		return elem;
	}
	
	/**
	 * get rule descriptor
	 * @param doc
	 * @param edge
	 * @return Element
	 */
	protected Element getEdgeParadigmRulesDescriptor( Document doc,
													InnerEdgeParadigm edge ) {
		Element elem = null;
		try {
			elem = doc.createElement( EDGE_RULES_ELE );
			// One EdgeRule element per rule, in the collection's order; a failure ends the loop
			// and keeps the rules already appended.
			EdgeRule[] rules = edge.getRules().getRules();
			for(int i = 0; i < rules.length; i++) {
				Element e = getEdgeParadigmRuleDescriptor( doc, edge, rules[i] ); 
				if(e != null) elem.appendChild(e);
			}
		} catch(Exception e) {
			log.error("Failed to update rules for edge " + edge, e );
		}
		return elem;
	}
	
	/**
	 * create rule element
	 * @param doc
	 * @param edge
	 * @param rule
	 * @return Element
	 */
	protected Element getEdgeParadigmRuleDescriptor( Document doc,
													InnerEdgeParadigm edge, 
													EdgeRule rule) {
		// createElement is outside the try, so a failure there reaches
		// getEdgeParadigmRulesDescriptor, which logs it.
		Element elem = doc.createElement( EDGE_RULE_ELE );
		try {
			elem.setAttribute( EDGE_RULE_ID_ATT, rule.getId() );
			elem.setAttribute( EDGE_PARADIGM_ID_ATT, edge.getId() );
		} catch(Exception e) {
			log.error("failed to create rule element for edge " + edge.getName(), e );
		}
		return elem;
	}
	
	
	/**
	 * add actions to edge 
	 * @param rep
	 * @param elem
	 * @param edge
	 */
	protected void addActions( BrainConfigurationRepository rep,
							   Element elem, 
							   InnerEdgeParadigm edge ) {
	    if( rep == null )  rep = BrainConfigurationRepository.getRepository();
		// Actions are first grouped into lists keyed by statusDimId_statusValueFrom_statusValueTo,
		// and then each list is turned into an AlertAction array for the edge.
		HashMap map = new HashMap();
		Element actionsElem = XMLUtil.getElementByTagName( elem, EDGE_ACTIONS_ELE );
		// getElementsByTagName returns every descendant EdgeAction in document order, so the
		// actions under one key keep that order and a repeated entry is added twice.
		NodeList nl = actionsElem.getElementsByTagName( EDGE_ACTION_ELE );
		for(int i = 0; i < nl.getLength(); i++) {
			Element el = (Element) nl.item(i);
			
			String actionId = el.getAttribute( EDGE_ACTION_ID_ATT );
			// An action id that the repository does not resolve is dropped and nothing is logged.
			AlertAction action = rep.getAlertAction(actionId);
			if(action != null) {
				String eventType = el.getAttribute( EDGE_ACTION_STATUS_DIM_ID_ATT );
				String statusFrom = el.getAttribute( EDGE_ACTION_STATUS_VALUE_FROM_ATT );
				String statusTo = el.getAttribute( EDGE_ACTION_STATUS_VALUE_TO_ATT );
				// Example: statusDimId "cpu", from "1" and to "2" give the key "cpu_1_2", which
				// getEdgeParadigmActionsDescriptor splits back into the same three parts.
				String key = eventType + "_" + statusFrom + "_" + statusTo;
				ArrayList list = (ArrayList) map.get( key );
				if(list == null) {
					list = new ArrayList();
					map.put( key, list );
				}
				list.add( action );
			}
		}
		HashMap resultMap = new HashMap();
		Iterator iter = map.keySet().iterator();
		while(iter.hasNext()) {
			String key = (String) iter.next();
			ArrayList list = (ArrayList)map.get(key);
			AlertAction[] actions = (AlertAction[])list.toArray( new AlertAction[list.size()]);
			resultMap.put( key, actions );
		}
		// The new map replaces any map the edge already had; it is empty when no action resolved.
		edge.setActionsForEventsMap( resultMap );
				
	}
	
	/**
	 * add rules to the edge
	 * @param rep
	 * @param elem
	 * @param edge
	 */
	protected void addRules( BrainConfigurationRepository rep,
							 Element elem,
							 InnerEdgeParadigm edge ) {
	    if( rep == null )  rep = BrainConfigurationRepository.getRepository();
		ArrayList list = new ArrayList();
		Element rulesElem = XMLUtil.getElementByTagName( elem, EDGE_RULES_ELE );
		// Each EdgeRule descendant names a repository rule by id; a rule the repository does not
		// return is skipped.
		NodeList nl = rulesElem.getElementsByTagName(EDGE_RULE_ELE);
		for( int i = 0; i < nl.getLength(); i++) {
		    Element el = (Element) nl.item( i );
			String ruleId = el.getAttribute( EDGE_RULE_ID_ATT );
			EdgeRule rule = (EdgeTimeRule) rep.getRule(ruleId);
			if(rule != null) list.add( rule );
		}
		// The resolved rules, in document order, become a new EdgeRuleCollections that replaces
		// the edge's rules; when none are found it holds an empty array.
		EdgeRuleCollections col = new EdgeRuleCollections();
		EdgeTimeRule[] rules = (EdgeTimeRule[]) list.toArray( 
		            						new EdgeTimeRule[list.size()] );
		col.setRules(rules);
		edge.setRules(col);
	}
}
