/*
 * Converts transaction paradigms between DOM elements and objects in both directions.
 * createTransactionParadigm instantiates the class named by the tranKey attribute, fills scalar
 * fields from attributes, then the add methods rebuild rules and actions by looking up ids in a
 * repository, and permissions, filters and info from child elements.
 * getTransactionParadigmDescriptor goes the other way, writing the same attributes plus one child
 * section per collection through the descriptor methods, most of which log and swallow their own
 * errors. Status types and adapter types are not written, so on reload the adapters fall back to
 * the defaults.
 */
package zalmerio.logic.brain.admin.xml.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;
import zalmerio.logic.ui.conf.UIPreferences;

public class XMLTransactionParadigmBuilder
{
	public static final String TRANSACTION_PACKING_UNIT_ELE = "TransactionPackingUnit";
	
	public static final String TRANSACTION_ELE = "TransactionParadigm";
	/**
	 * Written by the descriptor and read back in createTransactionParadigm to choose the class to
	 * instantiate, so it must hold a name ClassResourceManager can create.
	 */
	public static final String TRANSACTION_CLASS_KEY = "tranKey";
	/**
	 * Only written here, recording which builder class produced the element; nothing in this class
	 * reads it.
	 */
	public static final String TRANSACTION_BUILDER_KEY = "tranBuilderKey";
	public static final String TRANSACTION_ID_ATT = "id";
	public static final String TRANSACTION_NAME_ATT = "name";
	public static final String TRANSACTION_DESCRIPTION_ATT = "description";
	public static final String TRANSACTION_APPLICATION_NAME_ATOMIC_ID_ATT = "appNameAtomicId";
	public static final String TRANSACTION_APPLICATION_NAME_ATOMIC_INDEX_ATT = "appNameAtomicIndex";
	public static final String TRANSACTION_SYSTEM_STATE_ATT = "systemState";
	public static final String STATUS_TYPES_ATT = "statusTypes";
	public static final String STATUS_ADAPTERS_TYPES_ATT = "statusAdaptersTypes";
	
	/**
	 * Put on every child rule, action, permission, filter and info element to tie it to its owning
	 * paradigm; the read side here never uses it.
	 */
	public static final String TRANSACTION_PARADIGM_ID_ATT = "transactionParadigmId";
	public static final String TRANSACTION_TYPE_ATT = "transactionType";
	
	
	public static final String TRANSACTION_RULES_ELE = "TransactionRules";
	public static final String TRANSACTION_RULE_ELE = "TransactionRule";
	public static final String TRANSACTION_RULE_ID_ATT = "id";
	
	public static final String TRANSACTION_ACTIONS_ELE = "TransactionActions";
	public static final String TRANSACTION_ACTION_ELE = "TransactionAction";
	public static final String TRANSACTION_ACTION_ID_ATT = "id";
	public static final String TRANSACTION_ACTION_NAME_ATT = "name";
	public static final String TRANSACTION_ACTION_STATUS_DIM_ID_ATT = "statusDimId";
	public static final String TRANSACTION_ACTION_STATUS_VALUE_FROM_ATT = "statusValueFrom";
	public static final String TRANSACTION_ACTION_STATUS_VALUE_TO_ATT = "statusValueTo";
	
	public static final String TRANSACTION_PERMISSIONS_ELE = "TransactionPermissions";
	public static final String TRANSACTION_PERMISSION_ELE = "TransactionPermission";
	public static final String TRANSACTION_PERMISSION_TYPE_ATT = "permissionType";
	public static final String TRANSACTION_PERMISSION_ENTITY_NAME_ATT = "entityName";
	
	public static final String TRANSACTION_FILTERS_ELE = "TransactionFilters";
	public static final String TRANSACTION_FILTER_ELE = "TransactionFilter";
	public static final String TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";
	public static final String TRANSACTION_FILTER_ID_ATT = "filterId";
	
	public static final String TRANSACTION_INFOS_ELE = "TransactionInfos";
	public static final String TRANSACTION_INFO_ELE = "TransactionInfo";
	public static final String TRANSACTION_INFO_KEY_ATT = "infoKey";
	public static final String TRANSACTION_INFO_VALUE_ATT = "infoValue";
	
	public static final String TRANSACTION_PROPERTIES_ELE = "TransactionProperties";
	
	private static Logger log = Logger.getLogger(XMLTransactionParadigmBuilder.class);
	
	/**
	 * With a null repository, each add step falls back to
	 * BrainConfigurationRepository.getRepository().
	 */
	public TransactionParadigm createTransactionParadigm(Element elem)
	{
		return createTransactionParadigm(null, elem);
	}
	
	public TransactionParadigm createTransactionParadigm(BrainConfigurationRepository repository, Element elem)
	{
		String tranKey = elem.getAttribute(TRANSACTION_CLASS_KEY);
		// When no object comes back for the key, null is returned with nothing parsed.
		TransactionParadigm tran = (TransactionParadigm)ClassResourceManager.createObject(tranKey);
		
		if (tran != null)
		{
			// set main data: id , name, description
			tran.setId(elem.getAttribute(TRANSACTION_ID_ATT));
			// DOM getAttribute yields an empty string for an absent attribute, so a missing id or
			// name becomes an empty string rather than null; the length checks below rely on the
			// same behaviour.
			tran.setName(elem.getAttribute(TRANSACTION_NAME_ATT));
			String desc = elem.getAttribute(TRANSACTION_DESCRIPTION_ATT);
			if (desc == null)
			{
			    desc = "";
			}
			tran.setDescription(desc);
			
			String systemStateStr = elem.getAttribute(TRANSACTION_SYSTEM_STATE_ATT);
			if (systemStateStr != null && systemStateStr.length() > 0)
			{
				// A non-numeric value throws NumberFormatException, which is not caught here and
				// aborts the whole build.
				int systemState = Integer.parseInt(systemStateStr);
				tran.setSystemState(systemState);
			}
			
			String atomicIdStr = elem.getAttribute(TRANSACTION_APPLICATION_NAME_ATOMIC_ID_ATT);
			String atomicId = null;
			if (atomicIdStr != null && atomicIdStr.length() > 0)
			{
			    atomicId = atomicIdStr; 
			}
			String atomicIndexStr = elem.getAttribute(TRANSACTION_APPLICATION_NAME_ATOMIC_INDEX_ATT);
			int atomicIndex = -1;
			if (atomicIndexStr != null && atomicIndexStr.length() > 0)
			{
			    // An index is only meaningful with an id; when the id is absent the parsed index
			    // is discarded, and when the index is absent -1 is stored.
			    atomicIndex = Integer.parseInt(atomicIndexStr); 
			}
			
			if (atomicId != null)
			{
			    tran.setApplicationNameAtomicId(atomicIdStr);
			    tran.setApplicationNameAtomicDataIndex(atomicIndex);
			}
			
			String transactionTypeStr = elem.getAttribute(TRANSACTION_TYPE_ATT);
			int transactionType = 0;
			if (transactionTypeStr != null && transactionTypeStr.length() > 0)
			{
			    transactionType = Integer.parseInt(transactionTypeStr);
			}
			// Unlike system state, transaction type is always set, defaulting to 0 when the
			// attribute is empty.
			tran.setTransactionType(transactionType);
			
			String statsusTypes = elem.getAttribute(STATUS_TYPES_ATT);
			if (statsusTypes != null && statsusTypes.trim().length() > 0)
			{
			    Set types = new HashSet();
			    // Empty tokens are skipped but spaces are kept, so "A, B,,A" yields the set {"A",
			    // " B"}; the set also drops the repeated "A".
			    StringTokenizer tokens = new StringTokenizer(statsusTypes, ",");
			    while (tokens.hasMoreTokens())
			    {
			        types.add(tokens.nextToken());
			    }
			    tran.setStatusTypes(types);
			}
			
			String statsusAdaptersTypes = elem.getAttribute(STATUS_ADAPTERS_TYPES_ATT);
			if (statsusAdaptersTypes != null && statsusAdaptersTypes.trim().length() > 0)
			{
			    StringTokenizer tokens = new StringTokenizer(statsusAdaptersTypes, ",");
			    // countTokens is read before any token is consumed, so the array is sized exactly;
			    // order and duplicates are kept here, unlike status types.
			    String [] adapters = new String[tokens.countTokens()];
			    for (int i = 0; i < adapters.length; i++)
			    {
			        adapters[i] = tokens.nextToken();
			    }
			    tran.setStatusAdaptersTypes(adapters);
			}
			else
			{
			    // With no adapter list in the element, the paradigm gets the three default adapter
			    // types.
			    addStatusAdapters(tran);
			}
			
			// All five steps share the same repository argument and each replaces its collection
			// on the paradigm, except permissions, which are only set when at least one member is
			// found.
			addRules(repository, elem, tran);
			addActions(repository, elem, tran);
			addPermissions(repository, elem, tran);
			addDataFilters(repository, elem, tran);
			addTransactionInfo(repository, elem, tran);
		}
		
		return tran;
	}
	
	public Element getTransactionParadigmDescriptor(Document doc, TransactionParadigm tran)
	{
		Element elem = null;
		try
		{
			// Any exception below is logged and the element built so far is returned, possibly
			// without some children; null comes back only if createElement itself fails.
			elem = doc.createElement(TRANSACTION_ELE);
			
			elem.setAttribute(TRANSACTION_BUILDER_KEY, getClass().getName());
			// The runtime class name is written so createTransactionParadigm can recreate the same
			// subclass.
			elem.setAttribute(TRANSACTION_CLASS_KEY, tran.getClass().getName());
			elem.setAttribute(TRANSACTION_ID_ATT, tran.getId());
			elem.setAttribute(TRANSACTION_NAME_ATT, tran.getName());
			elem.setAttribute(TRANSACTION_DESCRIPTION_ATT, tran.getDescription());
			if (tran.getApplicationNameAtomicId() != null)
			{
			    elem.setAttribute(TRANSACTION_APPLICATION_NAME_ATOMIC_ID_ATT, tran.getApplicationNameAtomicId());
			    // The index is only written alongside the id, mirroring the read side, which
			    // ignores the index without an id.
			    elem.setAttribute(TRANSACTION_APPLICATION_NAME_ATOMIC_INDEX_ATT, String.valueOf(tran.getApplicationNameAtomicDataIndex()));
			}
			elem.setAttribute(TRANSACTION_TYPE_ATT, String.valueOf(tran.getTransactionType()));
			elem.setAttribute(TRANSACTION_SYSTEM_STATE_ATT, String.valueOf(tran.getSystemState()));
			
			Element e = getTransactionParadigmRulesDescriptor(doc, tran);
			if (e != null)
			{
				elem.appendChild(e);
			}
			
			e = getTransactionParadigmActionsDescriptor(doc, tran);
			if (e != null)
			{
				elem.appendChild(e);
			}
			
			e = getTransactionParadigmPermissionsElement(doc, tran);
			if (e != null)
			{
				elem.appendChild(e);
			}
			
			e = getTransactionParadigmFiltersElement(doc, tran);
			if (e != null)
			{
				elem.appendChild(e);
			}
			
			e = getTransactionParadigmInfosElement(doc, tran);
			if (e != null)
			{
				elem.appendChild(e);
			}
			
			e = getTransactionParadigmPropertiesElement(doc, tran);
			if (e != null)
			{
				elem.appendChild(e);
			}
			
			// Reads back the TransactionInfos child just appended, so the paradigm's info ends up
			// holding exactly the pairs that were written, without any whose value was not a
			// String.
			TransactionParadigmInfo info = createRoutineParadigmInfo(elem);
			if (info != null)
			{
			    tran.setTransactionInfo(info);
			}
			
			// Serialising also resets the adapter types to the defaults, matching what a reload of
			// this element produces, since adapters are not written.
			addStatusAdapters(tran);
		}
		catch (Exception e)
		{
			log.error("failed to create element from transaction " + tran.getName(), e);
		}
		return elem;
	}
	
	// adds rules
	// *********************************************************************************************
	protected Element getTransactionParadigmRulesDescriptor(Document doc, TransactionParadigm paradigm)
	{
		// Read outside the try, so a failure fetching the rules propagates to
		// getTransactionParadigmDescriptor's catch instead of being logged here.
		TransactionRule [] rules = paradigm.getRules().getRules();
		
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_RULES_ELE);
			for (int i = 0; i < rules.length; i++)
			{
				Element e = getTransactionParadigmRuleElement(doc, paradigm, rules[i]);
				if (e != null)
				{
					elem.appendChild(e);
				}
			}	
		}
		catch (Exception e)
		{
			log.error("failed to create permissions for transaction " +
					paradigm.getName(), e);
		}
		return elem;
	}
	
	protected Element getTransactionParadigmRuleElement(Document doc, 
			TransactionParadigm paradigm, TransactionRule rule)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_RULE_ELE);
			// Only the rule id is used when reading back; the rule body itself is resolved from
			// the repository.
			elem.setAttribute(TRANSACTION_RULE_ID_ATT, rule.getId());
			elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
		}
		catch (Exception e)
		{
			log.error("failed to create element for rule " + rule.getId() +
					" in transaction " + paradigm.getName(), e);
		}
		
		return elem;
	}
	
	protected void addRules(BrainConfigurationRepository rep, Element elem, TransactionParadigm paradigm)
	{
		if (rep == null)
		{
			rep = BrainConfigurationRepository.getRepository();
		}
		ArrayList list = new ArrayList();
		Element rulesElem = XMLUtil.getElementByTagName(elem, TRANSACTION_RULES_ELE);
		// getElementsByTagName searches all descendants, not just direct children.
		NodeList nl = rulesElem.getElementsByTagName(TRANSACTION_RULE_ELE);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element el = (Element)nl.item(i);
			String ruleId = el.getAttribute(TRANSACTION_RULE_ID_ATT);
			// Ids the repository does not know are dropped silently, so the rebuilt collection may
			// be shorter than the XML list.
			TransactionRule rule = (TransactionRule)rep.getRule(ruleId);
			if (rule != null)
			{
				list.add(rule);
			}
		}
		// A fresh collection replaces any rules the paradigm already had, even when no rule was
		// found.
		TransactionRuleCollection col = new TransactionRuleCollection();
		TransactionRule [] rules = (TransactionRule[])list.toArray(new TransactionRule[list.size()]);
		col.setRules(rules);
		paradigm.setRules(col);
	}
	
	// add actions
	// *********************************************************************************************
	
	protected Element getTransactionParadigmActionsDescriptor(Document doc, TransactionParadigm paradigm)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_ACTIONS_ELE);
			Map map = paradigm.getActionsForEventsMap();
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				// Empty keys are skipped, so actions stored under an empty key are not written.
				if (key.length() > 0)
				{
					// This splits the key built by addActions back into dimension, from and to at
					// its last two underscores, so the dimension may contain underscores and the
					// values may be empty.
					int last = key.lastIndexOf('_');
					int mid = key.lastIndexOf('_', last - 1);
					// For key "cpu_load_1_3", last is the final underscore and mid the one before,
					// giving dimension "cpu_load", from "1", to "3"; a key with fewer than two
					// underscores makes substring throw, which the catch below logs, returning the
					// element built so far.
					String statusId = key.substring(0, mid);
					String statusFrom = key.substring(mid + 1, last);
					String statusTo = key.substring(last + 1);
					
					AlertAction [] actions = paradigm.getActions(key);
					for (int i = 0; i < actions.length; i++)
					{
						if (actions[i] != null)
						{
							Element e = getTransactionParadigmActionDescriptor(doc,
									paradigm.getId(),
									actions[i].getId(),
									statusId, statusFrom, statusTo);
							if (e != null)
							{
								elem.appendChild(e);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Unlike the other catches, the exception itself is not passed to the logger, so only
			// the message is recorded.
			log.error("failed to created actions element for transaction " + paradigm.getName());
		}
		return elem;
	}
	
	protected Element getTransactionParadigmActionDescriptor(Document doc,
			String paradigmId,
			String actionId,
			String statusId,
			String statusFrom,
			String statusTo)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_ACTION_ELE);
			elem.setAttribute(TRANSACTION_ACTION_ID_ATT, actionId);
			elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, paradigmId);
			elem.setAttribute(TRANSACTION_ACTION_STATUS_DIM_ID_ATT, statusId);
			elem.setAttribute(TRANSACTION_ACTION_STATUS_VALUE_FROM_ATT, statusFrom);
			elem.setAttribute(TRANSACTION_ACTION_STATUS_VALUE_TO_ATT, statusTo);
			
		}
		catch (Exception e)
		{
			log.error("failed to create element for action " + actionId +
					" in transaction " + paradigmId, e);
		}
		
		return elem;
	}
	
	protected void addActions(BrainConfigurationRepository rep,
			Element elem, TransactionParadigm paradigm)
	{
		if (rep == null)
		{
			rep = BrainConfigurationRepository.getRepository();
		}
		HashMap map = new HashMap();
		Element actionsElem = XMLUtil.getElementByTagName(elem, TRANSACTION_ACTIONS_ELE);
		NodeList nl = actionsElem.getElementsByTagName(TRANSACTION_ACTION_ELE);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element el = (Element)nl.item(i);
			String actionId = el.getAttribute(TRANSACTION_ACTION_ID_ATT);
			// Unknown action ids are skipped before the key is built, so they leave no trace in
			// the map.
			AlertAction action = rep.getAlertAction(actionId);
			if (action != null)
			{
				String eventType = el.getAttribute(TRANSACTION_ACTION_STATUS_DIM_ID_ATT);
				String statusFrom = el.getAttribute(TRANSACTION_ACTION_STATUS_VALUE_FROM_ATT);
				String statusTo = el.getAttribute(TRANSACTION_ACTION_STATUS_VALUE_TO_ATT);
				
				// Joins dimension, from and to with underscores, e.g. dimension "sev", from "1",
				// to "3" gives "sev_1_3"; the actions descriptor splits this back at the last two
				// underscores.
				String key = eventType + "_" +
					statusFrom + "_" +
					statusTo;
				
				// Several actions for the same transition are grouped under one key in document
				// order.
				ArrayList list = (ArrayList)map.get(key);
				if (list == null)
				{
					list = new ArrayList();
					map.put(key, list);
				}
				list.add(action);
			}
		}
		
		// Lists are turned into arrays in a second map because the paradigm holds each
		// transition's actions as an AlertAction array.
		HashMap resultMap = new HashMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			ArrayList list = (ArrayList)map.get(key);
			AlertAction [] actions = (AlertAction[])list.toArray(new AlertAction[list.size()]);
			resultMap.put(key, actions);
		}
		paradigm.setActionsForEventsMap(resultMap);
	}
	
	// add permissions
	// *********************************************************************************************
	
	protected Element getTransactionParadigmPermissionsElement(Document doc, TransactionParadigm paradigm)
	{
		ModuleMemberPermissions permissions = paradigm.getTransactionPermissions();
		
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_PERMISSIONS_ELE);
			// With no permissions object, an empty TransactionPermissions element is still
			// returned.
			if (permissions != null)
			{
				if (permissions.getEditMembers() != null)
				{
					Iterator iter = permissions.getEditMembers().iterator();
					while (iter.hasNext())
					{
						String name = (String)iter.next();
						Element e = getTransactionParadigmPermissionElement(doc, paradigm, 
								"edit", name);
						if (e != null)
						{
							elem.appendChild(e);
						}
					}
				}
				
				if (permissions.getViewMembers() != null)
				{
					Iterator iter = permissions.getViewMembers().iterator();
					while (iter.hasNext())
					{
						String name = (String)iter.next();
						Element e = getTransactionParadigmPermissionElement(doc, paradigm, 
								"view", name);
						if (e != null)
						{
							elem.appendChild(e);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("failed to create permissions for transaction " + paradigm.getName(), e);
		}
		return elem;
	}
	
	protected Element getTransactionParadigmPermissionElement(Document doc, 
			TransactionParadigm paradigm, String type, String name)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_PERMISSION_ELE);
			elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
			elem.setAttribute(TRANSACTION_PERMISSION_TYPE_ATT, type);
			elem.setAttribute(TRANSACTION_PERMISSION_ENTITY_NAME_ATT, name);
			
		}
		catch (Exception e)
		{
			log.error("failed to create transaction paradigm permission " +
					name + " for transaction " + paradigm.getName());
		}
		return elem;
	}
	
	protected void addPermissions(BrainConfigurationRepository rep, Element elem, TransactionParadigm paradigm)
	{
		if (rep == null)
		{
			rep = BrainConfigurationRepository.getRepository();
		}
		ModuleMemberPermissions permissions = new ModuleMemberPermissions();
		Set editMembers = new HashSet();
		Set viewMembers = new HashSet();
		Element permissionsElem = XMLUtil.getElementByTagName(elem, TRANSACTION_PERMISSIONS_ELE);
		NodeList nl = permissionsElem.getElementsByTagName(TRANSACTION_PERMISSION_ELE);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element el = (Element)nl.item(i);
			String type = el.getAttribute(TRANSACTION_PERMISSION_TYPE_ATT);
			String name = el.getAttribute(TRANSACTION_PERMISSION_ENTITY_NAME_ATT);
			
			// Any type other than "edit" or "view" is ignored; repeated names collapse in the
			// sets.
			if ("edit".equals(type))
			{
				editMembers.add(name);
			}
			else if ("view".equals(type))
			{
				viewMembers.add(name);
			}
		}
		
		
		// When no member is found, the paradigm's existing permissions are left untouched rather
		// than replaced by an empty object.
		if (editMembers.size() > 0 || viewMembers.size() > 0)
		{
			permissions.setEditMembers(editMembers);
			permissions.setViewMembers(viewMembers);
			paradigm.setTransactionPermissions(permissions);
		}
	}
	
	// filters metods handling
	protected void addDataFilters(BrainConfigurationRepository rep, Element elem,
			TransactionParadigm paradigm)
	{
		if (rep == null)
		{
			rep = BrainConfigurationRepository.getRepository();
		}
		
		HashMap map = new HashMap();
		Element permissionsElem = XMLUtil.getElementByTagName(elem, TRANSACTION_FILTERS_ELE);
		NodeList nl = permissionsElem.getElementsByTagName(TRANSACTION_FILTER_ELE);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element el = (Element)nl.item(i);
			// A filter with no routine attribute is grouped under the empty-string key; one
			// written by getTransactionParadigmFilterElement with an empty routine comes back
			// under "-1" instead.
			String routineParadigmId = el.getAttribute(TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT);
			String dataFilterId = el.getAttribute(TRANSACTION_FILTER_ID_ATT);
			
			HashSet set = (HashSet)map.get(routineParadigmId);
			if (set == null)
			{
				set = new HashSet();
				map.put(routineParadigmId , set);
			}
			// Each routine maps to a set, so the same filter listed twice for one routine is kept
			// once.
			set.add(dataFilterId);
		}
		
		// Replaces the whole routine-to-filters map, even when no filter elements were found.
		paradigm.setFiltersForRoutinesMap(map);
	}
	
	public Element getTransactionParadigmFiltersElement(Document doc, TransactionParadigm paradigm)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_FILTERS_ELE);
			Map map = paradigm.getFiltersForRoutinesMap();
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext())
			{
				String routineId = (String)iter.next();
				Set filters =  paradigm.getRoutineFilters(routineId);
				Iterator it = filters.iterator();
				while (it.hasNext())
				{
					String filterId = (String)it.next();
					if (filterId != null)
					{
						// Each id is checked against DataFilterManager; filters it does not know,
						// filters with no entries and transient filters are left out of the
						// output.
						FilterCollection fc = DataFilterManager.getInstance().getFilterCollection(filterId);
						if (fc != null && fc.getFilters().size() != 0 &&
								//don't save transient filters
								!(fc != null && fc.isTransientFilter()))
						{
							Element e = getTransactionParadigmFilterElement(doc, paradigm, 
									routineId, filterId);
							if (e != null)
							{
								elem.appendChild(e);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("failed to create filters element for transaction " + paradigm.getName(), e);
		}
		return elem;
	}
	
	protected Element getTransactionParadigmFilterElement(Document doc, TransactionParadigm paradigm,
			String routineId, String filterId)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(TRANSACTION_FILTER_ELE);
			elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
			if (routineId != null && routineId.length() != 0)
			{
				elem.setAttribute(TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT, routineId);
			}
			else
			    {
			        // A null or empty routine id is written as "-1", so on reload it is grouped
			        // under the key "-1".
			        elem.setAttribute(TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT, "-1");
			    }
			elem.setAttribute(TRANSACTION_FILTER_ID_ATT, filterId);
		}
		catch (Exception e)
		{
			log.error("Failed to create filter for transaction " + paradigm.getName() +
					" with filter " + filterId, e);
		}
		return elem;
	}
	
    // transaction info methods handling
    protected void addTransactionInfo(BrainConfigurationRepository rep, Element elem,
            TransactionParadigm paradigm)
    {
        // A new info object always replaces the paradigm's existing one, even when the element
        // lists no info entries.
        TransactionParadigmInfo info = new TransactionParadigmInfo();
        
        if (rep == null)
        {
            rep = BrainConfigurationRepository.getRepository();
        }
        
        Element transactionInfosElem = XMLUtil.getElementByTagName(elem, TRANSACTION_INFOS_ELE);
        NodeList nl = transactionInfosElem.getElementsByTagName(TRANSACTION_INFO_ELE);
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element el = (Element)nl.item(i);
            String key = el.getAttribute(TRANSACTION_INFO_KEY_ATT);
            String value = el.getAttribute(TRANSACTION_INFO_VALUE_ATT);
            info.addProperty(key, value);
        }
        
        paradigm.setTransactionInfo(info);
    }
    
    public Element getTransactionParadigmInfosElement(Document doc, TransactionParadigm paradigm)
    {
        Element elem = null;
        try
        {
            elem = doc.createElement(TRANSACTION_INFOS_ELE);
            Properties prop = paradigm.getTransactionInfo().getInfoProperties();
            Iterator iter = prop.keySet().iterator();
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                // Properties.getProperty returns null for non-String values, so such entries are
                // skipped by the check below.
                String value = prop.getProperty(key);
                if (value != null)
                {
                    Element e = getTransactionParadigmInfoElement(doc, paradigm, key, value);
                    if (e != null)
                    {
                        elem.appendChild(e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The message says filters, but the failure is in building the info element.
            log.error("failed to create filters element for transaction " + paradigm.getName(), e);
        }
        return elem;
    }
    
    protected Element getTransactionParadigmInfoElement(Document doc, TransactionParadigm paradigm,
            String key, String value)
    {
        Element elem = null;
        try
        {
            elem = doc.createElement(TRANSACTION_INFO_ELE);
            elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
            elem.setAttribute(TRANSACTION_INFO_KEY_ATT, key);
            elem.setAttribute(TRANSACTION_INFO_VALUE_ATT, value);
        }
        catch (Exception e)
        {
            log.error("Failed to create info for transaction " + paradigm.getName() +
                    "(key=" + key + ",value=" + value + ")", e);
        }
        return elem;
    }
	
    // UI user preferences handling
	protected Element getTransactionParadigmPropertiesElement(Document doc, TransactionParadigm paradigm)
	{
		// Delegates entirely to the UIPreferences singleton; no catch here, and a null result is
		// simply not appended by the caller.
		return UIPreferences.getInstance().getPropertiesForTransactionXMLElement(doc, paradigm);
	}
	
	private TransactionParadigmInfo createRoutineParadigmInfo(Element elem)
	{
	    TransactionParadigmInfo info = new TransactionParadigmInfo();
	    // A missing infos section leaves the info empty rather than failing, as the null check
	    // guards the lookup.
	    Element infosElem = XMLUtil.getElementByTagName(elem, TRANSACTION_INFOS_ELE);
	    if (infosElem != null)
	    {
	        NodeList nl = infosElem.getElementsByTagName(TRANSACTION_INFO_ELE);
	        for (int i = 0; i < nl.getLength(); i++)
	        {
	            Element e = (Element)nl.item(i);
	            String key = e.getAttribute(TRANSACTION_INFO_KEY_ATT);
	            String value = e.getAttribute(TRANSACTION_INFO_VALUE_ATT);
	            info.addProperty(key, value);
	        }
	    }
	    return info;
	}
	
	protected void addStatusAdapters(TransactionParadigm paradigm)
	{
	    // These three types, in this order, are used when the element names no adapters and after
	    // every serialisation.
	    String [] adapters = new String[] {"TOPOLOGY", "TIME", "DATA"};
	    paradigm.setStatusAdaptersTypes(adapters);
	}
	
}
