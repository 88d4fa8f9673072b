package com.zalmerio.plugins.common.interfaces.security.interfaces;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The groups a security plug-in puts the user in.
 */
public class XPLGUserContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private Set<XPLGPrincipal> groups = new LinkedHashSet<XPLGPrincipal>();

	public Set<XPLGPrincipal> getGroups() {
		return groups;
	}

	public void setGroups(Set<XPLGPrincipal> groups) {
		this.groups = groups;
	}

	public void addGroup(XPLGPrincipal group) {
		groups.add(group);
	}
}
