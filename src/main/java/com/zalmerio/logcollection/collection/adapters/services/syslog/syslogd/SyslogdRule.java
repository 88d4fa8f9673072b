/*
 * Holds one syslogd rule as maps of selectors and actions keyed by their getKey values, so adding
 * one with an existing key replaces it. Single-value accessors such as getDefaultSyslogAction,
 * isFromActionType and getStringRepresentation work only when exactly one action or selector is
 * stored. getAction, getSelector and getStringValue join all of them. createRule in SyslogdHelper
 * fills one selector and one action and then copies their values into the entry's plain selector
 * and action.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyslogdRule extends SyslogConfEntry implements SyslogRule {

    /**
     * Holds the two characters backslash and t, not a tab, so getStringValue differs from
     * getStringRepresentation, which joins with a real tab.
     */
    public static final String SEP = "\\t";

    protected HashMap actions = new HashMap();      // SyslogdAction
    protected HashMap selectors = new HashMap();    // SyslogdSelector

    public SyslogdRule() {
        super(RULE);
    }

    public SyslogdRule(int type) {
        this();
    }

    @Override
    public void addAction(SyslogAction syslogAction) {
        // Null and actions of other SyslogAction types are ignored.
        if(syslogAction != null && syslogAction instanceof SyslogdAction) {
            SyslogdAction action = (SyslogdAction)syslogAction;
            actions.put(action.getKey(), action);
        }
    }

    /**
     * Returns actions sorted by key and filtered by type; a null or empty type returns all of
     * them.
     */
    public SyslogdAction[] getActionsByType(String type) {
        List rs = new LinkedList();
        List list = new LinkedList(actions.keySet());
        Collections.sort(list);
        for (int i=0; i<list.size(); i++) {
            SyslogdAction action = (SyslogdAction)actions.get(list.get(i));
            if(type == null || type.length() == 0 || action.getType().equals(type)) {
                rs.add(action);
            }
        }
        return (SyslogdAction[])rs.toArray(new SyslogdAction[rs.size()]);
    }

    @Override
    public void addSelector(SyslogSelector syslogSelector) {
        // Null and other selector types are ignored. The key is the selector string, so two
        // selectors with the same string keep only the later one.
        if(syslogSelector != null && syslogSelector instanceof SyslogdSelector) {
            SyslogdSelector selector = (SyslogdSelector)syslogSelector;
            selectors.put(selector.getKey(), selector);
        }
    }

    @Override
    public SyslogAction getSyslogAction(String id) {
        // Looks up by the same key addAction stored under.
        return (SyslogdAction)actions.get(id);
    }

    @Override
    public SyslogAction getDefaultSyslogAction() {
        // Null unless exactly one action is stored, so with two actions there is no default.
        SyslogAction[] fileActions = getActions();
        if(fileActions != null && fileActions.length == 1)
            return fileActions[0];
        else
            return null;
    }

    @Override
    public SyslogAction[] getActions() {
        // Order follows HashMap iteration and is not sorted; getActionsByType is the sorted
        // variant.
        return (SyslogAction[])actions.values().toArray(new SyslogAction[actions.size()]);
    }

    @Override
    public String getActionsSummary() {
        return null;
    }

    @Override
    public SyslogSelector getSyslogSelector(String id) {
        return (SyslogSelector)selectors.get(id);
    }

    @Override
    public SyslogSelector getDefaultSyslogSelector() {
        if(selectors != null && selectors.size() == 1) {
            Iterator it = selectors.values().iterator();
            return (SyslogSelector)it.next();
        }
        else
            return null;
    }

    @Override
    public SyslogSelector[] getSelectors() {
        return (SyslogSelector[])selectors.values().toArray(new SyslogSelector[selectors.size()]);
    }

    @Override
    public String getSelectorsSummary() {
        return null;
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public boolean save() {
        return false;
    }

    @Override
    public String getStringValue() {
        // Concatenates all selector values, then SEP, then all action values, with nothing between
        // values of the same kind.
        return getSelectorsString() + SEP + getActionsString();
    }

    protected String getSelectorsString() {
        StringBuffer sb = new StringBuffer();
        SyslogSelector[] syslogdSelectors = getSelectors();
        if(syslogdSelectors != null) {
            for (int i=0; i<syslogdSelectors.length; i++) {
                sb.append(syslogdSelectors[i].getValue());
            }
        }
        return sb.toString();
    }

    protected String getActionsString() {
        StringBuffer sb = new StringBuffer();
        SyslogAction[] syslogdActions = getActions();
        if(syslogdActions != null) {
            for (int i=0; i<syslogdActions.length; i++) {
                sb.append(syslogdActions[i].getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public String getAction() {
        // Comma-joined values of all actions in map iteration order; empty when there are none.
        StringBuffer sb = new StringBuffer();
        SyslogAction[] syslogdActions = getActions();
        if(syslogdActions != null) {
            for (int i=0; i<syslogdActions.length; i++) {
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(syslogdActions[i].getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public String getSelector() {
        // Comma-joined selector values, or All when no selector is stored.
        StringBuffer sb = new StringBuffer();
        SyslogSelector[] syslogdSelectors = getSelectors();
        if(syslogdSelectors != null) {
            for (int i=0; i<syslogdSelectors.length; i++) {
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(syslogdSelectors[i].getValue());
            }
        }
        if(sb.length() == 0)
            sb.append("All");
        return sb.toString();
    }

    @Override
    public boolean isFromActionType(String actionType) {
        // A null type matches any rule. Otherwise the rule matches only when it has exactly one
        // action and that action's type equals the argument.
        if(actionType == null)
            return true;
        else if(getDefaultSyslogAction() == null)
            return false;
        else
            return actionType.equals(getDefaultSyslogAction().getType());
    }

    /**
     * Tab-joined selector and action representations; null unless there is exactly one selector
     * and one action and both give a non-null string.
     */
    public String getStringRepresentation() {
        SyslogdSelector selector = (SyslogdSelector)getDefaultSyslogSelector();
        SyslogdAction action = (SyslogdAction)getDefaultSyslogAction();

        String selectorStr = selector == null ? null : selector.getStringRepresentation();
        String actionStr = action == null ? null : action.getStringRepresentation();
        if(selectorStr == null || actionStr == null)
            return null;
        else {
            return selectorStr + "\t" + actionStr;
        }
    }

    @Override
    public Object getData() {
        // The rule serves as its own data.
        return this;
    }
}
