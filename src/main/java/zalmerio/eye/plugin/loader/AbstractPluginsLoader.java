/*
 * Adds to PluginsLoader a logger named after the runtime class and a set of strings for old
 * plugins to ignore, which JSON binding sees only as the list property oldPluginsToIgnore.
 */
package zalmerio.eye.plugin.loader;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 * This is abstract plugin loader inherent from {@link PluginsLoader}.
 */
public abstract class AbstractPluginsLoader extends PluginsLoader {

    /**
     * Excluded from Jackson binding, as is the set below.
     */
    @JsonIgnore
    protected Logger log = Logger.getLogger(getClass().getName());


    @JsonIgnore
    protected Set<String> oldPluginsToIgnoreSet = new HashSet<String>();

    /**
     * @return the oldPluginsToIgnoreSet
     */
    @JsonIgnore
    public Set<String> getOldPluginsToIgnoreSet() {
        return oldPluginsToIgnoreSet;
    }

    /**
     * Returns an unmodifiable list copied from the set; a HashSet has no fixed order, so list
     * order is unspecified.
     */
    public List<String> getOldPluginsToIgnore() {
        Set<String> oldPluginsToIgnoreSet = getOldPluginsToIgnoreSet();
        if (oldPluginsToIgnoreSet != null) {
            return oldPluginsToIgnoreSet.stream().toList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Adds to the set instead of replacing it, so repeated calls accumulate and duplicates
     * collapse; a null list throws NullPointerException.
     */
    public void setOldPluginsToIgnore(List<String> oldPluginsToIgnore) {
        this.oldPluginsToIgnoreSet.addAll(oldPluginsToIgnore);
    }

}
