package com.zalmerio.plugins.common.interfaces.security.interfaces;

import java.io.Serializable;

/**
 * What a security plug-in tells of the user: login name, display name and mail address.
 */
public class XPLGUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	private String email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
