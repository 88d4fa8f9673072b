package zalmerio.eye.media.telsh.agent.comm.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;

/**
 * Runs the agent console command inside an interactive SSH shell and talks to it through the
 * shell's input and output streams.
 */
public class SSHAgentConsoleCommunication extends ZalmeRioAgentConsoleCommunication {
	
	
	protected TelShManager media = null;
	protected TelShSession session = null;
	protected boolean isSessionCreated = false;
	
	public SSHAgentConsoleCommunication() {
		
	}
	
	public SSHAgentConsoleCommunication(Properties prop) {
		super(prop);
	}

	@Override
	public ZalmeRioMessageExecuter createConsoleZalmeRioMessageExecuter() {
		SShAgentMessageConsoleExecuter result = new SShAgentMessageConsoleExecuter(this);
		return result;
	}

	public TelShManager getMedia() {
		return media;
	}

	public void setMedia(TelShManager media) {
		this.media = media;
	}
	
	/**
	 * Reader and writer must exist before the listener starts, since the listener thread reads
	 * from this reader.
	 */
	protected void init() throws IOException {
		
		InputStreamReader isr = new InputStreamReader(session.getInputStream());
		reader = new BufferedReader(isr);
		writer = new PrintWriter(session.getOutputStream());
		
		startConsoleListener();
	}

	
	protected String getRunningCommand() {
		return media.getAgentConsoleCommand();
	}
	
	protected void executeAgent() throws Exception {
		
		init();
		
		try {
			// the echoed markers delimit the output of the agent command in the shell
			String command = "echo 'start''AgentCommand' ; " + getRunningCommand() + " ; echo 'end''AgentCommand'";
			command = media.prepareCommand(command);
			writeLine(command);
			
			String line = null;
			boolean started = false;
			while ((line = readLine()) !=null) {
				
				if (log.isDebugEnabled()) {
					log.debug(line);
				}
				
				// Success: the agent reported console mode, so the shell stays open and the reader
				// stays set.
				if (line.startsWith("Console Mode Started")) {
					return;
				} 
				else if (started && line.startsWith("endAgentCommand")) {
					closeMedia();
					reader = null;
					writer = null;
					throw new Exception("Unable to run agent");
					
				} 
				else if (line.indexOf("No such file") >= 0 || line.indexOf("not found") >= 0 || line.indexOf("not available") >= 0) {
					closeMedia();
					reader = null;
					writer = null;
					throw new Exception("Unable to run agent - " + line);
					
				} 
				else if (line.indexOf("startAgentCommand") >= 0) {
					started = true;
				}
				
			}
			throw new Exception("Unable to run agent");
		}
		catch (Exception e) {
			reader = null;
			writer = null;
			log.error("Failed to execute agent " + (media == null ? null : media.getAgentInfo()), e);
			if (session != null) {
				session.setCanBeReused(false);
			}
		}
				
	}
	
	
	@Override
	public synchronized void connect() throws Exception {
		if (media == null) {
			return;
		}
		
		reader = null;
		writer = null;
		isConnected = false;
		
		// Only a session opened here is marked as created, so closeMedia closes only that session
		// and never a session set from outside.
		if (session == null) {
			
			if (!media.isConnected()) {
				if (!media.connect()) {
					return;
				}
			}
			
			session = media.getSession();
			if (session == null) {
				return;
			}
			
			isSessionCreated = true;
			
			try {
				if (media.requestPseudoTerminal(session, "vt100", 1000, 100)) {
					if (media.startShell(session)) {
						executeAgent();
					}
				}
			}
			finally {
				// Runs even if executeAgent throws, so a failed start always releases the new
				// session.
				if (reader == null) {
					closeMedia();
					return;
				}
			}
		}
		else if (media.isSessionCanBeUsed(session) &&  session.isOpen()) {
			if (media.requestPseudoTerminal(session, "vt100", 1000, 100)) {
				if (session.hasShell() || media.startShell(session)) {
					executeAgent();
				}
			}
		}
		// Connected only if executeAgent returned on the console banner with the reader still set.
		isConnected = (reader != null);
		super.connect();

	}
	
	@Override
	public void close() {
		try {
			if (reader != null) {
				super.close();
				String line = null;
				// Drains output up to the end marker after the exit message, so the shell is clean
				// for a later command.
				while ((line = readLine()) !=null) {
					if (line.indexOf("endAgentCommand") >= 0) {
						break;
					}
				}	
			}
		}
		catch (Exception e) {
			log.error("Failed to close ssh agent console communication " + (media == null ? null : media.getAgentInfo()) , e);
			if (session != null) {
				session.setCanBeReused(false);
			}
		}
		finally {
			isConnected = false;
			reader = null;
			writer = null;
			cleanListeners();
			closeMedia();
		}
	}
	
	
	public void cleanListeners() {
		try {
			
			if (listener != null) {
				listener.dispose();
				listener = null;
			}
			
			if (listenerQueue != null) {
				listenerQueue.dispose();
				listenerQueue = null;
			}
			
			// Waits up to 200 x 5 ms = 1 second; if the thread is still alive, the session is
			// marked as not reusable.
			if (listenerThread.isAlive()) {
				listenerThread.interrupt();
				// wait a short while for the listener thread to stop, otherwise the session is not reused
				int count = 0;
				while (listenerThread.isAlive() && count < 200) {
					Thread.sleep(5);
					count++;
				}
				if (count >= 200 && session != null) {
					session.setCanBeReused(false);
				}
				listenerThread = null;
			}
			
		}
		catch (Exception e) {}
	}
	
	
	
	
	/**
	 * Does nothing for a session that was set from outside and not created by connect.
	 */
	public void closeMedia() {
		
			if (media != null && isSessionCreated) {
				if (session != null) {
					try {
						media.closeSession(session);
					} catch (IOException e) {}
				}
				session = null;
				media.close();
			}
	}

	@Override
	public boolean canBeUsed() {
		return media != null && getSession() != null && getSession().isOpen() && media.isSessionCanBeUsed(getSession());
	}
	
	
	public TelShSession getSession() {
		return session;
	}

	public void setSession(TelShSession session) {
		this.session = session;
	}

	public boolean isSessionCreated() {
		return isSessionCreated;
	}

	public void setSessionCreated(boolean isSessionCreated) {
		this.isSessionCreated = isSessionCreated;
	}

	@Override
	public String getAgentInfo() {
		if (media == null) {
			return "";
		}
		
		// The closing parenthesis is only added when an account exists.
		return media.getAgentInfo() + " (" + (media.getAccount() == null ? "" : media.getAccount().getAccountName() + " ," +  media.getAccount().getId() + ")");
	}
	
	

}
