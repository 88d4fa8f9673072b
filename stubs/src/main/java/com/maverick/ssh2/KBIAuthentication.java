// Stand-in for com.maverick.ssh2.KBIAuthentication of the Maverick SSH client (no registry serves it), written from its callers in this tree; it is a com.sshtools.ssh2.KBIAuthentication of com.sshtools:j2ssh-maverick, which does the work.
package com.maverick.ssh2;

import com.sshtools.ssh2.KBIRequestHandler;

/**
 * Keyboard-interactive authentication made with the handler that answers the server's prompts, as
 * the callers make it.
 */
public class KBIAuthentication extends com.sshtools.ssh2.KBIAuthentication {

	public KBIAuthentication(KBIRequestHandler handler) {
		setKBIRequestHandler(handler);
	}
}
