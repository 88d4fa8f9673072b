/*
 * Runs one shell command line as a child process and keeps its combined output and exit code.
 * setCommand wraps the text for cmd /C on Windows or for a configured shell with -c, and execute
 * starts it, drains its output, waits, and reports success as exit code 0.
 */
package zalmerio.eye.util;

import java.util.Arrays;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.tools.ZalmerioSystemInfo;

public class ProcessExecuter {
	private static final Logger log = Logger.getLogger(ProcessExecuter.class);
	
	protected String[] commandWithArgs = null;
	protected String command = "";
	protected String output = "";
	protected int exitCode = -1;
	
	public ProcessExecuter() {
	}
	
	public ProcessExecuter(String command) {		
		setCommand(command);
	}
	
	public void setCommand(String command) {
		try {
			this.command = command;
			if(ZalmerioSystemInfo.isWindows()) {
				commandWithArgs = new String[] {"cmd", "/C", command};
			}
			else {
				// The shell comes from the "shCommandPath" property, default "sh", so the whole
				// command line, pipes included, is interpreted by that shell.
				String shPath = Configuration.getInstance().getPropertiesManager().getProperty("shCommandPath", "sh");
				commandWithArgs = new String[] {shPath, "-c", command};
				
			}
		}
		catch(Exception e) {
			log.error("Failed to parse command to arguments", e);
		}
 	}

	
	public boolean execute() {
		Process process = null;
		// Reset so a start failure leaves isFinishedOK false; output is not reset and keeps the
		// previous run's text in that case.
		exitCode = -1;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(commandWithArgs);

			processBuilder.redirectErrorStream(true); //need to read the streams to avoid stall
			
			process = processBuilder.start();
			InputStreamConsumer outputConsumer = new InputStreamConsumer(process.getInputStream(), ""); //combine with error stream
			// Started before waitFor so the merged stream is read while the process runs.
			outputConsumer.start();
			
			exitCode = process.waitFor();
			output = outputConsumer.getOuput();
			
			return isFinishedOK();
		}
		catch(Exception e) {
			log.error("Failed to execute command " + Arrays.toString(commandWithArgs), e);
			return false;
		} finally {
            if(process != null) {
                process.destroy();
            }
            if (log.isInfoEnabled()) {
				log.info("process execute command " + command + " = " + output);
			}
        }
	}
	

	
	public String getOutput() {
		return output;
	}


	
	public void setOutput(String output) {
		this.output = output;
	}


	
	public boolean isFinishedOK() {
		return exitCode == 0;
	}


	public String[] getCommandWithArgs() {
		return commandWithArgs;
	}

	public void setCommandWithArgs(String[] commandWithArgs) {
		this.commandWithArgs = commandWithArgs;
	}

}
