/*
 * Gathers the host names that make up one virtual host and keeps a display name, the
 * representative, which is recomputed whenever the name set changes. Adding and removing do
 * nothing while HostsManager reports virtual hosts disabled. The set is created lazily on the
 * first accepted add.
 */
package zalmerio.eye.util.hosts;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

public class VirtualHostWrapper implements Serializable {
	private static final long serialVersionUID = 4212089309682279484L;
	public static final String HOST_NAME_SEPARATOR = ",";
	protected Collection<String> hostNames = null;
	protected String representative = null;
	
	/**
	 * Accepts a comma-separated list, so "a,b" adds "a" and "b". Parts are not trimmed, so "a, b"
	 * adds " b" with its leading space.
	 */
	public void addHostName(String hostName) {
		if (! HostsManager.isVirtualHostEnabled()) {
			return;
		}
		if (hostName == null) {
			return;
		}
		if (hostNames == null) {
			hostNames = new HashSet<>();
		}
		boolean isChanged = hostNames.addAll(Arrays.asList(hostName.split(HOST_NAME_SEPARATOR)));
		
		if (isChanged) {
			updateRepresentative();	
		}
	}
	
	/**
	 * Removes one exact string without splitting it. Passing "a,b" removes nothing unless that
	 * whole string is itself in the set.
	 */
	public void remove(String hostName) {
		if (! HostsManager.isVirtualHostEnabled()) {
			return;
		}
		if (hostNames == null) {
			return;
		}
		boolean isChanged = hostNames.remove(hostName);
		if (isChanged) {
			updateRepresentative();	
		}
	}
	
	public boolean contains(String newHost) {
		return (hostNames != null && hostNames.contains(newHost));
	}

	public String getRepresentative() {
		return representative;
	}
	
	// picks the display name: the single host, all hosts joined, or a truncated common prefix
	private void updateRepresentative() {
		if (! HostsManager.isVirtualHostEnabled()) {
			return;
		}
		
		if (hostNames == null) {
			return;
		}
		
		if (hostNames.size() == 1) {
			representative = hostNames.iterator().next();
			return;
		} else if (hostNames.size() > Configuration.getInstance().getPropertiesManager().getPropertyAsInt("virtualhost." + "representative.minHost", 10)) {
			representative = String.join(HOST_NAME_SEPARATOR, hostNames);
			return;
		} else {
			// From two names up to minHost, the names are reduced to their common prefix: "web01"
			// and "web02" give "web0", which is then cut to at most maxChars (default 20). An
			// empty set also lands here, gives an empty prefix and sets the representative to
			// null.
			String commonPrefix = StringUtils.getCommonPrefix(hostNames.toArray(new String[0]));
			if(commonPrefix.isEmpty()) {
				representative = hostNames.isEmpty() ? null : hostNames.iterator().next();
			} else {
				int maxChars = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("virtualhost." + "representative.maxChars", 20);
				// The prefix of plain names holds no comma, so indexOf returns -1 and maxChars
				// is then kept as configured.
				int separatorIndex = commonPrefix.indexOf(HOST_NAME_SEPARATOR);
				if (separatorIndex >= 0) {
					maxChars = Math.min(maxChars, separatorIndex);
				}
				
			    representative = StringUtil.truncate(commonPrefix, maxChars);
			}
		}
	}

	/**
	 * Prints the common prefix of two sample strings, "aaa". Nothing else in the class calls it.
	 */
	public static void main(String[] args) {
		String commonPrefix = StringUtils.getCommonPrefix("aaab", "aaac");
		System.out.println (commonPrefix);
	}
	
	/**
	 * Returns the live set, or null before any name was added. Changes made through the returned
	 * set bypass updateRepresentative.
	 */
	public Collection<String> getHostNames() {
		return hostNames;
	}

}
