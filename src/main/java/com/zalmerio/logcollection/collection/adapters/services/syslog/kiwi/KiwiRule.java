/*
 * Models one syslog rule kept in the Windows registry, together with the actions and filters
 * attached to it. update sets the rule's sequence, reads its info and name values, and then loads
 * every action and filter entry whose key carries the same rule sequence. Actions and filters sit
 * in two maps keyed by their own sequence strings, and lastActionSeq and lastFilterSeq hold the
 * highest sequence seen so that entries added without one get the next number. save and remove
 * first write or delete the rule's own values and the rule-count value, then call save or delete
 * on each action and then each filter, in sorted sequence order.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.WinRegistryReader;

/**
 * Acts both as a registry entry, with key names built from keyFormat, and as a SyslogRule, whose
 * actions and selectors map onto KiwiAction and KiwiFilter.
 */
public class KiwiRule extends KiwiRegistryEntry implements SyslogRule {
	protected static final Logger log = Logger.getLogger(KiwiRule.class);

	/**
	 * With the default pattern, group 1 is the rule sequence and group 2 is the attribute name, so
	 * "R001-RuleName" gives "001" and "RuleName"; callers compare these as strings, so "001" and
	 * "1" do not match.
	 */
	protected String keyRegExp = (KiwiConfigurationManager.getInstance()).getKiwiKeysConf().
		getProperty("ruleRegexp", "R(\\d+)\\-(.+)");
	protected String seq;
	protected String ruleInfo;
	protected String ruleName;

	/**
	 * Keyed by sequence string; HashMap order is unspecified, so getActionsByType and
	 * getFiltersByType sort the keys themselves.
	 */
	protected HashMap actions = new HashMap();
	protected HashMap filters = new HashMap();

	/**
	 * Both counters start at 0, so the first generated sequence is "1"; loading only ever raises
	 * them.
	 */
	protected int lastActionSeq;
	protected int lastFilterSeq;

	public KiwiRule() {
		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();
		setKeyFormat(keysConf.getProperty("ruleMsgFormat", "R{0,number,000}-{1}"));
		// Unless getSeq is overridden, seq is still null while the constructor runs, so the
		// newRuleInfoData default is the one applied.
		if (getSeq()!=null && getSeq().equals("001")) {
			setRuleInfo(keysConf.getProperty("ruleInfoData0", "00021"));
		}
		else {
			setRuleInfo(keysConf.getProperty("newRuleInfoData", "01011"));
		}
		setEntryType(3);
	}

	public void update(WinRegistryReader winRegReader, String seq) {
		// seq must be set before the lookups below, because every loader matches registry keys
		// against getSeq().
		setSeq(seq);

		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();

		String ruleInfoKey = keysConf.getProperty("ruleInfoKey", "RuleInfo");
		setRuleInfo(getValueFromRegistry(winRegReader, mgr.getKiwiRulesRegPath(), seq, ruleInfoKey));

		String ruleNameKey = keysConf.getProperty("ruleNameKey", "RuleName");
		setRuleName(getValueFromRegistry(winRegReader, mgr.getKiwiRulesRegPath(), seq, ruleNameKey));

		// Actions load before filters, but neither depends on the other.
		loadActions(winRegReader);
		loadFilters(winRegReader);
	}

	protected void loadActions(WinRegistryReader winRegReader) {
		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();
		// Group 1 is the rule sequence and group 2 the action sequence, and the value is the
		// action id; for example "R002-A03-L01" is taken only when this rule's seq is "002", and
		// it raises lastActionSeq to 3.
		String actionRegexp = keysConf.getProperty("actionIdFullKey", "R(\\d+)\\-A(\\d+)\\-L01");
		Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, mgr.getKiwiRulesRegPath(),
			actionRegexp);
		if (entries!=null) {
			Pattern p = Pattern.compile(actionRegexp);
			for (int i=0; i<entries.length; i++) {
				Map.Entry entry = entries[i];
				String k = (String)entry.getKey();
				String actionId = (String)entry.getValue();

				Matcher m = p.matcher(k);
				if (m.matches()) {
					String ruleSeq = m.group(1);
					if (ruleSeq!=null && ruleSeq.equals(getSeq())) {
						String actionSeq = m.group(2);
						if (actionId!=null && actionSeq!=null) {
							int actionSeqInt = -1;
							// A failed parse leaves -1, which never raises lastActionSeq; with the
							// default pattern only an overflowing digit run can fail.
							try {actionSeqInt = Integer.parseInt(actionSeq);}
							catch(Exception e) {log.error("Failed to parse action seq " + actionSeq, e);}
							if (actionSeqInt>lastActionSeq) {
								lastActionSeq=actionSeqInt;
							}
							// The sequence is counted even when the id yields no action, so
							// generated sequences still skip past it.
							KiwiAction action = KiwiAction.getActionById(actionId);
							if (action!=null) {
								action.setEntryId(actionId);
								// The raw group text (for example "03") is passed on, and
								// addAction keeps any non-empty sequence the action already has,
								// so the map key can carry leading zeros.
								action.update(winRegReader, getSeq(), actionSeq);
								addAction(action);
							}
						}
					}
				}
			}
		}
	}

	protected void loadFilters(WinRegistryReader winRegReader) {
		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();
		// Same scheme as the actions: "R002-F01-L01" gives rule "002" and filter "01", and the
		// value is the filter id.
		String filterRegexp = keysConf.getProperty("filterIdFullKey", "R(\\d+)\\-F(\\d+)\\-L01");
		Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, mgr.getKiwiRulesRegPath(),
			filterRegexp);
		if (entries!=null) {
			Pattern p = Pattern.compile(filterRegexp);
			for (int i=0; i<entries.length; i++) {
				Map.Entry entry = entries[i];
				String k = (String)entry.getKey();
				String filterId = (String)entry.getValue();

				Matcher m = p.matcher(k);
				if (m.matches()) {
					String ruleSeq = m.group(1);
					if (ruleSeq!=null && ruleSeq.equals(getSeq())) {
						String filterSeq = m.group(2);
						if (filterId!=null && filterSeq!=null) {
							int filterSeqInt = -1;
							try {filterSeqInt = Integer.parseInt(filterSeq);}
							catch(Exception e) {log.error("Failed to parse filter seq " + filterSeq, e);}
							if (filterSeqInt>lastFilterSeq) {
								lastFilterSeq=filterSeqInt;
							}

							KiwiFilter filter = KiwiFilter.getFilterById(filterId);
							if (filter!=null) {
								filter.update(winRegReader, getSeq(), filterSeq);
								addFilter(filter);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches every value under registryPath whose name matches keyRegExp and returns the first
	 * whose rule sequence and attribute name both equal the arguments exactly; returns null when
	 * nothing matches or the lookup yields no entries.
	 */
	protected String getValueFromRegistry(WinRegistryReader winRegReader, String registryPath, String seq, String attName) {
		Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, registryPath, keyRegExp);
		if (entries!=null) {
			Pattern p = Pattern.compile(getKeyRegExp());
			for (int i=0; i<entries.length; i++) {
				Matcher m = p.matcher((String)entries[i].getKey());
				if (m.matches()) {
					String ruleSeq = m.group(1);
					String ruleAttName = m.group(2);
					if (ruleSeq!=null && ruleAttName!=null && ruleSeq.equals(seq) && ruleAttName.equals(attName)) {
						return (String)entries[i].getValue();
					}
				}
			}
		}
		return null;
	}

	public void addAction(SyslogAction syslogAction) {
		// Anything that is not a KiwiAction is ignored without error.
		if (syslogAction==null || !(syslogAction instanceof KiwiAction)) return; 

		KiwiAction action = (KiwiAction)syslogAction;

		// The action is tied to this rule before any sequence is generated, so it is saved under
		// this rule's key prefix.
		action.setRuleSeq(getSeq());

		String seq = action.getSeq();
		if (seq==null || seq.length()==0) {
			seq = getNextActionSeq();
			action.setSeq(seq);
		}
		// An action with an existing sequence replaces any action already stored under it.
		actions.put(action.getSeq(), action);		
	}

	public SyslogAction getSyslogAction(String seq) {
		return (KiwiAction)(actions.get(seq));
	}

	public SyslogAction getDefaultSyslogAction() {
		// A default exists only when exactly one LogToFile action is present; none or several give
		// null.
		SyslogAction[] fileActions = getActionsByType("LogToFile");
		if (fileActions!=null && fileActions.length==1) {
			return fileActions[0];
		}
		return null;
	}

	protected String getNextActionSeq() {
		return String.valueOf(++lastActionSeq);
	}

	public SyslogAction[] getActions() {
		return getActionsByType(null);
	}

	public KiwiAction[] getActionsByType(String type) {
		// The keys sort as strings, so "10" comes before "2"; a null or empty type returns every
		// action.
		List rs = new LinkedList();
		List list = new LinkedList(actions.keySet());
		java.util.Collections.sort(list);
		for (int i=0; i<list.size(); i++) {
			KiwiAction action = (KiwiAction)actions.get((String)list.get(i));
			if (type==null || type.length()==0 || action.getType().equals(type)) {
				rs.add(action);
			}
		}
		return (KiwiAction[])rs.toArray(new KiwiAction[rs.size()]);
	}

	public void addSelector(SyslogSelector syslogSelector) {
		// Selectors other than KiwiFilter are ignored.
		if (syslogSelector!=null && syslogSelector instanceof KiwiFilter) {
			addFilter((KiwiFilter)syslogSelector);
		}
	}

	public void addFilter(KiwiFilter filter) {
		if (filter==null) return;

		filter.setRuleSeq(getSeq());

		String seq = filter.getSeq();
		if (seq==null || seq.length()==0) {
			seq = getNextFilterSeq();
			filter.setSeq(seq);
		}
		// As with actions, a filter with a repeated sequence replaces the earlier one.
		filters.put(filter.getSeq(), filter);
	}

	public SyslogSelector getSyslogSelector(String id) {
		return getFilter(id);
	}

	public SyslogSelector getDefaultSyslogSelector() {
		if (filters!=null) {
			// Iterates the unsorted map, so when several PriorityFilter entries exist, which one
			// is returned is not fixed.
			Iterator it = filters.values().iterator();
			while(it.hasNext()) {
				SyslogSelector selector = (SyslogSelector)it.next();
				if ((selector instanceof KiwiFilter) && ((KiwiFilter)selector).getType().equals("PriorityFilter")) {
					return (KiwiFilter)selector;
				}
			}
		}
		return null;
	}

	/**
	 * Prefers the range text of a KiwiIpFilter; otherwise joins the simple filter's addresses with
	 * commas, so {"a","b"} becomes "a,b". Returns null when neither filter exists or the list is
	 * empty.
	 */
	public String getFilteredIps() {
		String filteredIps = getIpRangeString();
		if (filteredIps==null) {
			String[] ips = getIpsString();
			if (ips!=null && ips.length>0) {
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<ips.length; i++) {
					if (sb.length()>0) {
						sb.append(",");
					}
					sb.append(ips[i]);
				}
				return sb.toString();
			}
		}
		return filteredIps;
	}

	public KiwiIpFilter getKiwiIpFilter() {
		if (filters!=null) {
			// Returns the first KiwiIpFilter met in hash order.
			Iterator it = filters.values().iterator();
			while(it.hasNext()) {
				SyslogSelector selector = (SyslogSelector)it.next();
				if ((selector instanceof KiwiIpFilter)) {
					return (KiwiIpFilter)selector;
				}
			}
		}
		return null;		
	}

	public String getIpRangeString() {
		KiwiIpFilter ipFilter = getKiwiIpFilter();
		if (ipFilter!=null) {
			return ipFilter.getIpRangeString();
		}
		return null;
	}

	public KiwiSimpleIpFilter getKiwiSimpleIpFilter() {
		if (filters!=null) {
			// Same lookup as getKiwiIpFilter, for the simple-list filter type.
			Iterator it = filters.values().iterator();
			while(it.hasNext()) {
				SyslogSelector selector = (SyslogSelector)it.next();
				if ((selector instanceof KiwiSimpleIpFilter)) {
					return (KiwiSimpleIpFilter)selector;
				}
			}
		}
		return null;		
	}
	public String[] getIpsString() {
		KiwiSimpleIpFilter ipFilter = getKiwiSimpleIpFilter();
		if (ipFilter!=null) {
			return ipFilter.getIps();
		}
		return null;
	}

	public KiwiFilter getFilter(String seq) {
		return (KiwiFilter)filters.get(seq);
	}

	protected String getNextFilterSeq() {
		return String.valueOf(++lastFilterSeq);
	}

	public SyslogSelector[] getSelectors() {
		return getFilters();
	}

	public KiwiFilter[] getFilters() {
		return getFiltersByType(null);
	}

	public KiwiFilter[] getFiltersByType(String type) {
		List rs = new LinkedList();
		List list = new LinkedList(filters.keySet());
		java.util.Collections.sort(list);
		for (int i=0; i<list.size(); i++) {
			KiwiFilter filter = (KiwiFilter)filters.get((String)list.get(i));
			if (type==null || type.length()==0 || filter.getType().equals(type)) {
				rs.add(filter);
			}
		}
		return (KiwiFilter[])rs.toArray(new KiwiFilter[rs.size()]);
	}

	public boolean save() {
		return save(true);
	}

	public boolean save(boolean updateRulesCount) {
		// Each save uses a fresh reader with call logging off; the result is true whatever the
		// writes do.
		WinRegistryReader winRegReader = new WinRegistryReader();
		winRegReader.setLogRegistryCalls(false);
		// The rule's values and count are written before its children, in sorted sequence order.
		writeToRegistry(winRegReader, updateRulesCount);

		SyslogAction[] kiwiActions = getActions();
		for (int i=0; i<kiwiActions.length; i++) {
			kiwiActions[i].save();
		}
		KiwiFilter[] kiwiFilters = getFilters();
		for (int i=0; i<kiwiFilters.length; i++) {
			kiwiFilters[i].save();
		}
		return true;
	}

	public boolean remove() {
		return remove(true);
	}

	public boolean remove(boolean updateRulesCount) {
		WinRegistryReader winRegReader = new WinRegistryReader();
		winRegReader.setLogRegistryCalls(false);
		// Mirrors save: the rule's values go first, then each action and filter is deleted.
		removeFromRegistry(winRegReader, updateRulesCount);

		SyslogAction[] kiwiActions = getActions();
		for (int i=0; i<kiwiActions.length; i++) {
			kiwiActions[i].delete();
		}
		KiwiFilter[] kiwiFilters = getFilters();
		for (int i=0; i<kiwiFilters.length; i++) {
			kiwiFilters[i].delete();
		}
		return true;
	}

	public String createRegKeyName(String id) {
		Object[] values = new Object[2];
		// A null or non-numeric seq makes this throw NumberFormatException; with the default
		// format, seq "2" and id "RuleName" give "R002-RuleName", which keyRegExp parses back.
		values[0] = new Integer(getSeq());
		values[1] = id;
		return java.text.MessageFormat.format(keyFormat, values);
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
		writeToRegistry(winRegReader, true);
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader, boolean updateRulesCount) {
		// The property names are passed as-is; the inherited writeToRegistry works out the actual
		// registry names from them.
		writeToRegistry(winRegReader, "ruleInfoKey", getRuleInfo());
		writeToRegistry(winRegReader, "ruleNameKey", getRuleName());

		if (updateRulesCount) {
			//Need to increase number of rules if this rule is new
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			String ruleCountName = mgr.getKiwiKeysConf().getProperty("ruleCountKey");
			KiwiConfiguration kiwiConf = mgr.getKiwiConf();
			// Compared with the last rule sequence from KiwiConfiguration: seq 5 over a count of 4
			// writes 5, and seq 3 rewrites 4. The count grows by at most one per call, so seq 7
			// over 4 writes 5.
			int ruleCount = kiwiConf.getLastRuleSeq();
			int seqInt = Integer.parseInt(getSeq());
			String data = null;
			if (seqInt>ruleCount) {
				ruleCount++;
				data = String.valueOf(ruleCount);
			}
			else {
				data = String.valueOf(ruleCount);
			}
			winRegReader.writeRegistryKeyData(mgr.getKiwiRulesRegPath(), ruleCountName, data);
		}
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
		removeFromRegistry(winRegReader, true);
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader, boolean updateRulesCount) {
		removeFromRegistry(winRegReader, "ruleInfoKey");
		removeFromRegistry(winRegReader, "ruleNameKey");

		// Rewrites the count value with the last rule sequence as KiwiConfiguration currently
		// reports it.
		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		String ruleCountName = mgr.getKiwiKeysConf().getProperty("ruleCountKey");
		KiwiConfiguration kiwiConf = mgr.getKiwiConf();
		int ruleCount = kiwiConf.getLastRuleSeq();
		String data = String.valueOf(ruleCount);
		winRegReader.writeRegistryKeyData(mgr.getKiwiRulesRegPath(), ruleCountName, data);
	}

	public int getLastActionsSeq() {
		return lastActionSeq;
	}

	/**
	 * Changes the counter that getNextActionSeq increments, so the next generated action sequence
	 * becomes this value plus one.
	 */
	public void setLastActionsSeq(int lastActionsSeq) {
		this.lastActionSeq = lastActionsSeq;
	}

	public String getKeyRegExp() {
		return keyRegExp;
	}

	public void setKeyRegExp(String keyRegExp) {
		this.keyRegExp = keyRegExp;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getRuleInfo() {
		return ruleInfo;
	}

	public void setRuleInfo(String ruleInfo) {
		this.ruleInfo = ruleInfo;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getSummary() {
		String sum = "seq: " + getSeq() +
			", ruleInfo = " + getRuleInfo() + 
			", ruleName = " + getRuleName();
		SyslogAction[] kiwiActions = getActions();
		for (int i=0; i<kiwiActions.length; i++) {
			sum += "\n" + kiwiActions[i].getSummary();
		}
		return sum;
	}

	public String getActionsSummary() {
		StringBuffer sb = new StringBuffer();

		SyslogAction[] kiwiActions = getActions();
		for (int i=0; i<kiwiActions.length; i++) {
			if (sb.length()>0) {
				sb.append("; ");
			}
			sb.append(kiwiActions[i].getShortSummary());
		}
		return sb.toString();
	}

	public String getSelectorsSummary() {
		return getFiltersSummary();
	}

	public String getFiltersSummary() {
		StringBuffer sb = new StringBuffer();

		KiwiFilter[] kiwiFilters = getFilters();
		for (int i=0; i<kiwiFilters.length; i++) {
			if (sb.length()>0) {
				sb.append("; ");
			}
			sb.append(kiwiFilters[i].getShortSummary());
		}
		return sb.toString();
	}

	/**
	 * Updates the rule sequence on this rule and on each child; the map keys, which are the
	 * children's own sequences, stay the same.
	 */
	public void updateSeq(String seq) {
		setSeq(seq);
		SyslogAction[] kiwiActions = getActions();
		if (kiwiActions!=null) {
			for (int i=0; i<kiwiActions.length; i++) {
				// Every element comes from getActionsByType and is already a KiwiAction; the check
				// only guards the cast.
				if (kiwiActions[i] instanceof KiwiAction) {
					((KiwiAction)kiwiActions[i]).setRuleSeq(seq);
				}
			}
		}

		KiwiFilter[] kiwiFilters = getFilters();
		if (kiwiFilters!=null) {
			for (int i=0; i<kiwiFilters.length; i++) {
				kiwiFilters[i].setRuleSeq(seq);
			}
		}
	}

	public String getAction() {
		StringBuffer sb = new StringBuffer();
		// Only LogToFile actions are listed, comma-joined in sorted order; with none, the result
		// is an empty string.
		KiwiAction[] kiwiActions = getActionsByType("LogToFile");
		if (kiwiActions!=null) {
			for (int i=0; i<kiwiActions.length; i++) {
				if (sb.length()>0) {
					sb.append(",");
				}
				sb.append(kiwiActions[i].getShortSummary());
			}
		}
		return sb.toString();		
	}

	public String getSelector() {
		StringBuffer sb = new StringBuffer();
		KiwiFilter[] kiwiFilters = getFilters();
		if (kiwiFilters!=null) {
			for (int i=0; i<kiwiFilters.length; i++) {
				// Filters whose short summary is null are left out; if none remain, "All" is
				// returned, meaning no filtering text.
				String desc = kiwiFilters[i].getShortSummary();
				if (desc!=null) {
					if (sb.length()>0) {
						sb.append(",");
					}
					sb.append(desc);
				}
			}
		}
		if (sb.length()==0) {
			sb.append("All");
		}
		return sb.toString();
	}

	/**
	 * The rule sequence doubles as its lookup key.
	 */
	public String getKey() {
		return getSeq();
	}

	public Object getData() {
		return this;
	}

	public boolean isFromActionType(String actionType) {
		// A null type matches any rule.
		if (actionType==null) return true;
		if (getAction()==null) return false;
		// The default action is by definition the single LogToFile action, so this returns true
		// only for "LogToFile" and only when exactly one such action exists.
		SyslogAction defaultSyslogAction = getDefaultSyslogAction();
		if (defaultSyslogAction!=null) {
			return actionType.equals(defaultSyslogAction.getType());
		}
		return false;
	}

	public boolean isZalmerioEntry() {
		return true;
	}
}
