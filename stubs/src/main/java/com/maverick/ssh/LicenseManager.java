// Stand-in for com.maverick.ssh.LicenseManager of the Maverick SSH client (no registry serves it), written from its callers in this tree.
package com.maverick.ssh;

/**
 * The licence store of the Maverick SSH library itself, not a check of this program. The library
 * that does the work here (com.sshtools:j2ssh-maverick) runs without a licence, so a licence
 * handed in is accepted and not kept.
 */
public final class LicenseManager {

	private LicenseManager() {
	}

	public static void addLicense(String license) {
		// j2ssh-maverick needs no licence: nothing to hand on
	}
}
