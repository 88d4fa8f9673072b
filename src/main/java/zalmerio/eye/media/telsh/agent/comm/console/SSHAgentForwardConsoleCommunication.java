package zalmerio.eye.media.telsh.agent.comm.console;

import java.util.Properties;

/**
 * Same console handshake, but runs the agent forward command instead of the console command.
 */
public class SSHAgentForwardConsoleCommunication extends SSHAgentConsoleCommunication {
	
	public SSHAgentForwardConsoleCommunication() {}
	
	public SSHAgentForwardConsoleCommunication(Properties prop) {
		super(prop);
	}

	@Override
	protected String getRunningCommand() {
		return media.getAgentForwardCommand();
	}
	
	/**
	 * Same logic as the parent executeAgent; the parent method is overridden but not called.
	 */
	@Override
	protected void executeAgent() throws Exception {
		
		init();
		
		try {
			String command = "echo 'start''AgentCommand' ; " + getRunningCommand() + " ; echo 'end''AgentCommand'";
			command = media.prepareCommand(command);
			writeLine(command);
			
			String line = null;
			boolean started = false;
			while ((line = readLine()) !=null) {
				
				if (log.isDebugEnabled()) {
					log.debug(line);
				}
				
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

}
