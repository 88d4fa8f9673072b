package com.zalmerio.plugins.common.interfaces.security.interfaces;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user or group name given by a security plug-in.
 */
public class XPLGPrincipal implements Principal, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public XPLGPrincipal() {
	}

	public XPLGPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof XPLGPrincipal)) {
			return false;
		}
		String otherName = ((XPLGPrincipal) obj).name;
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public String toString() {
		return "XPLGPrincipal [" + name + "]";
	}
}
