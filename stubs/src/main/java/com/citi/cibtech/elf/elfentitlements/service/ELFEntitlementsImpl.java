// Stand-in for com.citi.cibtech.elf.elfentitlements.service.ELFEntitlementsImpl, a customer's entitlement service that no registry serves.
package com.citi.cibtech.elf.elfentitlements.service;

/**
 * Lets the realms that use the customer's entitlement service run without it. Without the
 * service no user has a role for any application: every look-up answers null ("no role"), which
 * the callers treat as no entitlement (or the guest account, where they are set up for one).
 */
public class ELFEntitlementsImpl {

	protected String configFile;

	protected String endPoint;

	public ELFEntitlementsImpl() {
	}

	public ELFEntitlementsImpl(String configFile, String endPoint) {
		this.configFile = configFile;
		this.endPoint = endPoint;
	}

	/**
	 * @return the user's role in the application: always null here, no role is granted.
	 */
	public String getApplicationIDandRole(String userId, int applicationId) {
		return null;
	}

	@Override
	public String toString() {
		return "ELFEntitlementsImpl (no entitlement service, grants nothing) configFile=" + configFile + ", endPoint=" + endPoint;
	}
}
