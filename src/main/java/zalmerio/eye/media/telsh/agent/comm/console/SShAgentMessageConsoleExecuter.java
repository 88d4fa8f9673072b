package zalmerio.eye.media.telsh.agent.comm.console;

/**
 * Console executer with no behavior of its own, used by SSH communications.
 */
public class SShAgentMessageConsoleExecuter extends ZalmeRioAgentMessageConsoleExecuter {

	
		public SShAgentMessageConsoleExecuter() {
			
		}
	
		public SShAgentMessageConsoleExecuter (ZalmeRioAgentConsoleCommunication comm) {
			super(comm);
		}
	
	

}
