/*
 * Adapts an SshSession to TelShSession, tracking shell and pseudo-terminal state in inherited
 * flags. Callers create it, may request a pseudo terminal, then start the shell and use the
 * session's streams. close sends the exit command if a shell is running, waits briefly for the
 * remote side to disconnect and then closes the session. SshException from the session is rethrown
 * wrapped in IOException.
 */
package zalmerio.eye.media.telsh;

import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshSession;
import com.sshtools.ssh2.Ssh2Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class DefaultTelShSession extends TelShSession {
	protected Logger log = Logger.getLogger(getClass());
	private SshSession session;
	/**
	 * -1 leaves the client's partial message timeout untouched during a pseudo-terminal request;
	 * any other value is applied for that request only.
	 */
	private long getMessageTimeout = -1;
	/**
	 * Milliseconds to sleep after a shell start attempt; zero or a negative value skips the pause.
	 */
	private long startShellTimeout = -1;

	public DefaultTelShSession(SshSession session) {
		this(session, -1, -1);
	}

	public DefaultTelShSession(SshSession session, long getMessageTimeout, long startShellTimeout) {
		this.session = session;
		setId(getNextSessionId());
		this.getMessageTimeout = getMessageTimeout;
		this.startShellTimeout = startShellTimeout;
		setOpenedTimestamp(System.currentTimeMillis());
	}

	public void close() {
		if (hasShell && exitCommand != null && exitCommand.length() > 0) {
			try {
				OutputStream output = this.getOutputStream();
				output.write((exitCommand + "\n").getBytes());
				output.flush();
				// Polls every 10 ms for at most 100 rounds, so it waits about one second at most
				// for the server to drop the connection.
				for (int j = 0; this.session.getClient().isConnected() && j < 100; j++) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				// do  
				// nothing
			} catch (Exception e) {
				// Messages saying the connection or channel stream is already closed are expected
				// after the exit command and are not logged.
				if (!(e.getMessage() != null && (e.getMessage().indexOf("The connection has been closed") != -1
						|| e.getMessage().indexOf("The ChannelOutputStream is closed!") != -1))) {
					log.error("Failed to exit session", e);
				}
			}
		}
		// Flags are cleared and the session closed even when sending the exit command failed.
		this.hasShell = false;
		this.hasPseudoTerminal = false;
		session.close();
	}

	public void executeCommand(String command) throws IOException {
		try {
			session.executeCommand(command);
		} catch (SshException e) {
			throw new IOException(e);
		}
	}

	public InputStream getInputStream() throws IOException {
		return session.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return session.getOutputStream();
	}

	public boolean isOpen() {
		return session.getClient().isConnected();
	}
 
	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, String terminalModes) throws IOException {
		try {
			// With a terminal already granted, the same settings (by equals) return true without
			// contacting the server, while different settings resize the existing terminal.
			if (hasPseudoTerminal) {
				// There is a request to change terminal dimensions. It will be
				// done if there is actual change.
				TelShPseudoTerminal tmp = 
					new TelShPseudoTerminal(cols, rows, width, height, term, terminalModes);

				if (pseudoTerminal != null && !pseudoTerminal.equals(tmp)) {
					// It is a change in pseudoTerminal
					session.changeTerminalDimensions(cols, rows, width, height);
					setPseudoTerminal(tmp);
				}
				return true;
			}

			// Stored before the request, so it is kept even if the server refuses.
			pseudoTerminal = new TelShPseudoTerminal(cols, rows, width, height, term, terminalModes);

			int currentGetMessageTimeout = -1;
			// temporarily change partial message timeout
			Ssh2Context context = (Ssh2Context) (session.getClient().getContext());
			// Saves the client's current timeout so it can be put back after the request.
			if (this.getMessageTimeout != -1) {
				currentGetMessageTimeout = context.getPartialMessageTimeout();
				context.setPartialMessageTimeout((int) this.getMessageTimeout);
			}
			this.hasPseudoTerminal = session.requestPseudoTerminal(term, cols, rows, width, height);

			// change the partial message timeout back 
			// to the previous value
			if (this.getMessageTimeout != -1) {
				// Restored only on a normal return; an SshException from the request skips this
				// line.
				context.setPartialMessageTimeout(currentGetMessageTimeout);
			}
			return this.hasPseudoTerminal;
		} catch (SshException e) {
			throw new IOException(e);
		}
	}

	public boolean startShell() throws IOException {
		// Repeated calls after a successful start return true without starting another shell.
		if (hasShell) {
			return true;
		}
		long currentGetMessageTimeout = -1;
		try {
			hasShell = session.startShell();
		} catch (SshException e) {
			throw new IOException(e);
		}
		// The pause follows any start attempt, successful or not; an interruption ends it early
		// and is ignored.
		if (this.startShellTimeout > 0) {
			try {
				Thread.sleep(startShellTimeout);
			} catch (Exception e) {
			}
		}
		return hasShell;
	}

	public SshSession getSessionChannelClient() {
		return session;
	}
}
