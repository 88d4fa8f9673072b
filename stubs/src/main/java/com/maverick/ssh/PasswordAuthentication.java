// Stand-in for com.maverick.ssh.PasswordAuthentication of the Maverick SSH client (no registry serves it), written from its callers in this tree; it is a com.sshtools.ssh.PasswordAuthentication of com.sshtools:j2ssh-maverick, which does the work.
package com.maverick.ssh;

/**
 * Password authentication made with its password, as the callers make it. The j2ssh client
 * accepts it like its own (and falls back to keyboard-interactive with the same password where the
 * server asks for that).
 */
public class PasswordAuthentication extends com.sshtools.ssh.PasswordAuthentication {

	public PasswordAuthentication(String password) {
		setPassword(password);
	}
}
