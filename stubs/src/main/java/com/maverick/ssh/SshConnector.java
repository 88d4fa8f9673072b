// Stand-in for com.maverick.ssh.SshConnector of the Maverick SSH client (no registry serves it), written from its callers in this tree; the work is handed on to com.sshtools.ssh.SshConnector of com.sshtools:j2ssh-maverick.
package com.maverick.ssh;

import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshTransport;
import com.sshtools.ssh2.Ssh2Context;

/**
 * Makes SSH2 client connections. The callers create it at a security level, set up its SSH2
 * context (time-outs, host key check, compression) and then connect over a transport.
 */
public final class SshConnector {

	/** The protocol version of {@link #getContext(int)}: SSH2, the only one served. */
	public static final int SSH2 = 2;

	private final com.sshtools.ssh.SshConnector connector;

	private SshConnector(com.sshtools.ssh.SshConnector connector) {
		this.connector = connector;
	}

	/**
	 * @param securityLevel WEAK (the only level) keeps every algorithm of the library offered,
	 *        which is the library's own default context, so nothing is taken out
	 * @param managedSecurity callers pass false: the level is applied once, here, and j2ssh keeps
	 *        no policy that could watch later changes of the context
	 */
	public static SshConnector createInstance(SecurityLevel securityLevel, boolean managedSecurity)
			throws SshException {
		return new SshConnector(com.sshtools.ssh.SshConnector.createInstance());
	}

	/**
	 * The context used by the next {@link #connect}: changes made to it hold for that connection.
	 */
	public Ssh2Context getContext(int version) throws SshException {
		if (version != SSH2) {
			throw new SshException("SSH protocol version " + version + " is not supported, only " + SSH2,
					SshException.BAD_API_USAGE);
		}
		return connector.getContext();
	}

	/**
	 * Opens the SSH2 connection over the transport (key exchange done, not yet authenticated).
	 *
	 * @param buffered true to have the connection read by its own thread
	 * @return the {@link com.sshtools.ssh2.Ssh2Client} of the connection
	 */
	public SshClient connect(SshTransport transport, String username, boolean buffered) throws SshException {
		return connector.connect(transport, username, buffered);
	}
}
