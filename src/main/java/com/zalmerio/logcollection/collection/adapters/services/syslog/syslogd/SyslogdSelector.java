/*
 * Represents a syslogd selector as a stored selector string plus a map from lowercased facility
 * name to the set of lowercased priority names chosen for it. Pairs are added through add. When
 * the selector is editable, getStringRepresentation rebuilds the string from the map using the
 * configured priority order; otherwise the stored string is returned. The stored string also
 * serves as key and value, and it is what SyslogdRule keys the selector by.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SyslogdSelector implements SyslogSelector {
    protected String selector;
    protected HashMap facilitiesPriorities = new HashMap();     // facility name -> HashSet(priority names)
    protected boolean editable = false;

    public SyslogdSelector() {
    }

    public SyslogdSelector(String selector) {
        this.selector = selector;
    }

    public void add(Facility facility, Priority priority) {
        // Null facilities, facilities without a name and null priorities are ignored; names are
        // lowercased so lookups are case-insensitive.
        if(facility == null || facility.getName() == null || facility.getName().length() == 0 || priority == null)
            return;

        add(facility.getName().toLowerCase(), priority.getName().toLowerCase());
    }

    public void add(String facility, String priority) {
        if(facility == null || priority == null)
            return;

        // Creates the facility's set on first use; adding a repeated pair leaves the set
        // unchanged.
        HashSet priorities = (HashSet)facilitiesPriorities.get(facility.toLowerCase());
        if(priorities == null) {
            priorities = new HashSet();
            facilitiesPriorities.put(facility.toLowerCase(), priorities);
        }
        priorities.add(priority.toLowerCase());
    }

    @Override
    public boolean hasPriorityForFacility(String facility, String priority) {
        // Both arguments are lowercased before lookup, matching how add stores them.
        HashSet priorities = (HashSet)facilitiesPriorities.get(facility.toLowerCase());
        return priorities != null && priorities.contains(priority.toLowerCase());
    }

    @Override
    public Priority[] getPrioritiesByFacility(String facility) {
        // Results follow the configured priority order, not insertion order; an unknown facility
        // gives an empty array.
        Priority[] confPriorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
        HashSet priorities = (HashSet)facilitiesPriorities.get(facility.toLowerCase());
        List list = new LinkedList();

        if(priorities != null) {
            for (int i=0; i<confPriorities.length; i++) {
                if(priorities.contains(confPriorities[i].getName()))
                    list.add(confPriorities[i]);
            }
        }
        return (Priority[])list.toArray(new Priority[list.size()]);
    }

    /**
     * Editable selectors are rebuilt as facility.priority parts joined by semicolons, each using
     * the last priority in configured order that the facility holds. Example: mail holding info
     * and err, with err after info in the order, gives mail.err; a facility whose names match none
     * gives a bare mail. Facility order follows HashMap iteration.
     */
    public String getStringRepresentation() {
        if(!isEditable()) {
            return getSelector();
        } else {
            StringBuffer sb = new StringBuffer();

            SyslogConfigurationProperties props = SyslogConfigurationManager.getInstance().getSyslogProperties();
            Priority[] priorities = props.getPrioritiesOrdered();

            for(Iterator it = facilitiesPriorities.entrySet().iterator(); it.hasNext();){
                Map.Entry entry = (Map.Entry)it.next();
                String facilityName = (String)entry.getKey();
                HashSet prioritiesNames = (HashSet)entry.getValue();

                if(sb.length() > 0)
                    sb.append(";");
                sb.append(facilityName);

                for (int i=priorities.length - 1; i>=0; i--) {
                    if(prioritiesNames.contains(priorities[i].getName().toLowerCase())) {
                        sb.append("." + priorities[i].getName().toLowerCase());
                        break;
                    }
                }
            }

            return sb.toString();
        }
    }

    @Override
    public String getValue() {
        return selector;
    }

    /**
     * The key equals the selector string, so selectors with equal strings collide in a
     * SyslogdRule.
     */
    @Override
    public String getKey() {
        return selector;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
