// Stand-in for com.maverick.ssh.SecurityLevel of the Maverick SSH client (no registry serves it), written from its callers in this tree.
package com.maverick.ssh;

/**
 * How strict a connector is about the algorithms it offers. The callers ask only for WEAK: every
 * cipher, MAC and key exchange that the library (com.sshtools:j2ssh-maverick) supports stays
 * offered, old ones included, so that old servers can still be reached.
 */
public enum SecurityLevel {
	WEAK
}
