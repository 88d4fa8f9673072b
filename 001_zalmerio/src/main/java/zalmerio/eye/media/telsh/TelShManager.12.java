package zalmerio.eye.media.telsh;
import com.sshtools.sftp.SftpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This class implements the logic to use mainly telnet and ssh connection 
 * to extract data from any equipment.
 */
public class TelShManager extends AbstractMedia implements Media, Status {
	static Logger log = Logger.getLogger(TelShManager.class);
	
	protected SshUtil sshUtil;
	
	
	protected String defaultEvnCommand;
	
	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	
	protected TelnetAccount account;
	
	protected boolean isConnected;
	
	protected SftpClient sftp;

	protected String localeLanguage;
	protected String localeCountry;
	
	protected Properties remoteEnv;
	
	protected boolean useProxy;

	
	protected TelShSession globalSession;

	
	protected String homeDir;
	
	
	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;
	
	protected long sftpLastActivity;
	protected Thread sftpThread;
	



	/**
	 * Executes the command that retrieves the current environment variables from the remote server and
	 * store them in the remoteEnv variable.
	 * It uses for this job the global reusable session and not creates any new one.
	 * The command is sent to the remote terminal and then it parses the sequence of lines read
	 * from the remote input stream of the terminal, and discart all lines not headed by
	 * the strings startEnvCommand and endEnvCommand (these are written to identify the sequence of
	 * variables contained in the output of the shell command).
	 * 
	 * Then parses the lines and store each variable with its value in the remoteEnv Properties.
	 * 
	 */
	public void updateEnv() {
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start updateEnv on media of account "+(account==null?"N/A":account.getAccountName()));
		
		TelShSession session = null;
		OutputStream output=null;
		String command = null;
		String currentLine = null;
		String reason="";
		
		if (globalSession==null){
			if (log.isDebugEnabled()) log.debug("globalSession is null, Failed to get env of account "+(account==null?"N/A":account.getAccountName()),new Throwable());
			warningMessage="Cannot use global session while updating environment";
			return;
		}
		
		try {
			// The activity time and owning thread are set while the shared session is in use and
			// reset to -1 and null in finally, so other code watching these fields can tell
			// whether a call is in progress and for how long.
			globalSessionLastActivity= System.currentTimeMillis();
			globalSessionThread=Thread.currentThread();
			session = globalSession;
			
			// Get an output stream to write commands to the session/channel.
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			output = session.getOutputStream();
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
			
			
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			// Get an input stream to read the results to the session command interpreter.
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account "+(account==null?"N/A":account.getAccountName()));

			
			// The command protocol relies on a pseudo terminal. Without one, or when the request
			// fails, nothing is sent and remoteEnv is left as it was.
			if (isUsePseudoTerminal()) {		
	
				// request pseudo terminal
				if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)) {
					// The marker is written as 'start''EnvCommand' so that the shell joins the two
					// quoted parts into startEnvCommand in the output, while the echoed command
					// line itself, which still shows the quotes, does not match the marker. This
					// is why the reader can skip the echo of the typed command.
					command = "echo 'start''EnvCommand' ; "+defaultEvnCommand+" ; echo 'end''EnvCommand'\n";
					
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					output.write(command.getBytes());
					output.flush();
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					
					// get the lines with env variables to process
					currentLine = reader.readLine();
					if(log.isDebugEnabled()) log.debug(currentLine);
					// Everything before the start marker, such as the prompt, banner and echoed
					// command, is discarded. If the stream ends first, currentLine stays null and
					// the result is empty.
					while (currentLine!=null && !isEndOfPattern(currentLine, "startEnvCommand")){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					// This steps past the start marker line itself, so the marker is never
					// collected as data.
					if (currentLine!=null){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					List<String> setBuffer = new LinkedList<String>();
					while (currentLine!=null && !isEndOfPattern(currentLine, "endEnvCommand")){
						// Lines starting with a space are skipped, as are lines starting with "_"
						// and lines without "=". The remaining lines are joined with ";" below, so
						// a value that itself contains ";" will be split when the string is
						// parsed.
						if ( !currentLine.startsWith(" ") && !currentLine.startsWith("_") && currentLine.contains("=") ) setBuffer.add(currentLine);
							
						currentLine = reader.readLine();	
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					
					// parse variables												
					remoteEnv = ZalmerioUtil.getPropertiesFromString(String.join(";", setBuffer));
					
					if (log.isInfoEnabled()) log.info("Environment vars of account "+(account==null?"N/A":account.getNetAddress())+" = "+remoteEnv);
					
								
				}
				else
					log.error("Failed to get pseudo terminal on host "+(account==null?"N/A":account.getNetAddress()),new Throwable());
					

			}
			else {
				
					log.error("Try to use a pseudo terminal on host "+(account==null?"N/A":account.getNetAddress())+" when usePseudoTerminal is false",new Throwable());
			}

		}
		catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().indexOf("closed")!=-1) {
				reason=". The session was unexpectedly closed";
			}
			log.error("Failed to get env of account "+(account==null?"N/A":account.getAccountName()), e);
			// On an I/O failure the media is marked disconnected. remoteEnv keeps its previous
			// value, so the warning below is set only if no environment was ever loaded.
			isConnected = false;
		}
		finally{
			globalSessionLastActivity= -1;
			globalSessionThread=null;

		}		

		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish updateEnv on media of account "+(account==null?"N/A":account.getAccountName()));

		// reason is non-empty only when the exception message mentions "closed"; it is appended to
		// the warning to tell a dropped session apart from other failures.
		if (remoteEnv==null) 
			warningMessage="Failed to update remote environment"+reason;
		
		
	}

	
	/**
	 * Updates the current directory of the host executing the commands on the remote computer.
	 * For SCP connections it uses the method getWorkingDirectory() which executes the command pwd
	 * on the remote end, otherwise it asks the sftp client.
	 * 
	 */
	private void updateHomeDir(){
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start updateHomeDir on media of account "+(account==null?"N/A":account.getAccountName()));
		
		// account is dereferenced without a null check here, unlike the logging. SCP accounts read
		// the directory through the shell session; all others ask the sftp client.
		if (account.getTypeOfConnecion().equals("SCP")){
			homeDir=getWorkingDirectory();
		}
		else{
			try{
				sftpLastActivity=System.currentTimeMillis();
				sftpThread=Thread.currentThread();
				homeDir=sftp.pwd();
			}
			finally{
				sftpLastActivity=-1;
				sftpThread=null;
			}
		}
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish updateHomeDir on media of account "+(account==null?"N/A":account.getAccountName()));
	}	
	
	
	/**
	 * Returns the current directory of the host executing the command on the remote computer.
	 * It use the global session shared by this object and the global output and input streams,
	 * and send to the remote interface terminal the "pwd" command, then reads the result
	 * from the input stream of the streams to the remote terminal and return the last line
	 * before the line marking the end of the output of the command, which was executed 
	 * on the remote terminal
	 * 
	 * @return the current directory of the host executing the command on the remote computer
	 */
	public synchronized String getWorkingDirectory() {
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start getWorkingDirectory on media of account "+(account==null?"N/A":account.getAccountName()));
		
		TelShSession session = null;
		String command = null;
		String currentLine = null;
		String previousLine = null;
		String workingDirectory = null;
		String reason="";

		// Same split-quote trick as in updateEnv: only the executed echo prints startPwdCommand
		// and endPwdCommand, the echoed input line does not.
		command = "echo 'start''PwdCommand' ; pwd ; echo 'end''PwdCommand'\n";
		command = prepareCommand(command);
		
		if (globalSession==null){
			if (log.isDebugEnabled()) log.debug("globalSession is null, Failed to get working directory of account "+(account==null?"N/A":account.getAccountName()),new Throwable());
			warningMessage="Cannot use global session while getting working directory";
			return null;
		}

		try {
			globalSessionLastActivity= System.currentTimeMillis();
			globalSessionThread=Thread.currentThread();
			
			session = globalSession;
			
			// Get an output stream to write commands to the session/channel.
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
			
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			// Get an input stream to read the results to the session command interpreter.
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account "+(account==null?"N/A":account.getAccountName()));

			if (isUsePseudoTerminal()) {
	
				// request pseudo terminal
				if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)){
					
					// send command to remote terminal
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					output.write(command.getBytes());
					output.flush();
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					
					// get the lines of the result to be processed
					currentLine = reader.readLine();
					if(log.isDebugEnabled()) log.debug(currentLine);
					while (currentLine!=null && !isEndOfPattern(currentLine, "startPwdCommand")){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					if (currentLine!=null){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					// Only the last line before the end marker is kept, so any extra output
					// between the markers is ignored and the directory is taken from the final
					// line. For example, "/home/u" followed by endPwdCommand gives "/home/u".
					while (currentLine!=null && !isEndOfPattern(currentLine, "endPwdCommand")){
						previousLine=currentLine;
						currentLine = reader.readLine();	
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					
					// parse last processed line to get the value of current working directory
					if (previousLine != null){
						workingDirectory = previousLine.trim();
					}
				}
				else
					log.error("Failed to get pseudo terminal on host "+(account==null?"N/A":account.getNetAddress()),new Throwable());
			}
			else {
				log.error("Try to use a pseudo terminal on host "+(account==null?"N/A":account.getNetAddress())+" when usePseudoTerminal is false",new Throwable());
			}
		} catch (Exception e) {
			// This checks for "is closed", a narrower match than the "closed" used in updateEnv.
			if (e.getMessage() != null && e.getMessage().indexOf("is closed")!=-1) {
				reason=". The session was unexpectedly closed";
			}
			log.error("Failed to get working directory of account "+(account==null?"N/A":account.getAccountName()), e);
			isConnected = false;
		}
		finally{
			globalSessionLastActivity= -1;
			globalSessionThread=null;
		}
		
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish getWorkingDirectory on media of account "+(account==null?"N/A":account.getAccountName()));
		
		if (workingDirectory==null)
			warningMessage="Failed to get working directory"+reason;
		
		return workingDirectory;
	}	
	

	/**
	 * Updates the locale definitions of the remote environment
	 * Use getRemoteEnv() method which looks for the LANG var in the environment
	 * to determine the localeLanguage and localeCountry of the remote environment
	 * 
	 */
	public void updateLocale() {
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start updateLocale on media of account "+(account==null?"N/A":account.getAccountName()));
		
		// getRemoteEnv() must not return null here. For LANG=en_US.UTF-8 this gives language "en"
		// and country "US".
		String envLocale = getRemoteEnv().getProperty("LANG");
		
		if (envLocale!=null){
			int underscoreIndex=envLocale.indexOf("_");
			int dotIndex=envLocale.indexOf(".");
			if (underscoreIndex>-1){
				localeLanguage = envLocale.substring(0, underscoreIndex);
				// Country is set only when a dot follows the underscore, so "en_US" sets language
				// "en" and leaves localeCountry unchanged.
				if (dotIndex>-1)
					localeCountry= envLocale.substring(underscoreIndex+1, dotIndex);
			}
			else
				localeLanguage = envLocale;
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish updateLocale on media of account "+(account==null?"N/A":account.getAccountName()));
			return;
		}
		
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish updateLocale on media of account "+(account==null?"N/A":account.getAccountName()));		
	}
	

	
	
	
	/**
	 * Reads the head lines of a file (path) opening an stream to the remote unix machine and write the
	 * read head command for the path. Then reads all the lines comprised between the line starting with string
	 * "start""ReadFileHeadCommand" and the line starting with "end""ReadFileHeadCommand", and insert
	 * them in a StringBuffer to return the result.
	 * 
	 * @param path, path to the file which head lines are to be returned
	 * @param numOfLines, number of lines of the file that wants to be returned
	 * @return head lines requested, or null if no proxy media is available or the file permissions are not valid,
	 * or empty string if the session is null 
	 */
	public synchronized String readFileHead(String path, int numOfLines) throws IOException {
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start readFileHead of file "+path+" on media of account "+(account==null?"N/A":account.getAccountName()));
		
		TelShSession session = null;
		String command = null;
		String currentLine = null;
		StringBuffer result = new StringBuffer();

		// In proxy mode the read is delegated to a pooled media and no local session is used. A
		// null proxy result is appended as the text "null".
		if (useProxy){
			TelShManager proxyMedia=getPool().getMedia();
			if (proxyMedia==null)
				return null;
			
			result.append(proxyMedia.readFileHead(path, numOfLines));
			
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish readFileHead of file "+path+" on media of account "+(account==null?"N/A":account.getAccountName())+", result="+result.toString());
			return result.toString();
		}
		
			
		// Same split-quote markers; the head command text comes from sshUtil and is placed between
		// them, so its output is the only text read between the start and end lines.
		command = "echo 'start''ReadFileHeadCommand' ; "+sshUtil.constructReadHeadCommand(path, numOfLines)+" ; echo 'end''ReadFileHeadCommand'\n";
		command = prepareCommand(command);
		
		// Unlike the other session methods, a missing global session gives an empty string here
		// instead of null, and no warning message is set.
		if (globalSession==null){
			if (log.isDebugEnabled()) log.debug("globalSession is null, Failed to read head of file "+path+" of account "+(account==null?"N/A":account.getAccountName()), new Throwable());
			return "";
		}

		try {
			globalSessionLastActivity= System.currentTimeMillis();
			globalSessionThread=Thread.currentThread();
			
			session = globalSession;
			
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
			
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			// Get an input stream to read the results of the session command interpreter.
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account "+(account==null?"N/A":account.getAccountName()));
			
			if (isUsePseudoTerminal()) {		
				
				// request pseudo terminal
				if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)){

					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					output.write(command.getBytes());
					output.flush();
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					
					// get the lines of the sequence to be processed and the extract the output lines of the
					// read head command, skipping the lines with identification labels startReadFileHeadCommand and
					// endReadFileHeadCommand that are placed in the output stream to easy find it
					currentLine = reader.readLine();
					if(log.isDebugEnabled()) log.debug(currentLine);
					while (currentLine!=null && !isEndOfPattern(currentLine, "startReadFileHeadCommand")){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					if (currentLine!=null){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}

					//NULL_DISPLAY_CHAR and CONTROL_DISPLAY_CHAR are char used to replace unprintable chars
					char NULL_DISPLAY_CHAR = (char) Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.FileReader.nullDisplayChar", ' ');	//32
					char CONTROL_DISPLAY_CHAR = (char) Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.FileReader.controlDisplayChar", -1);
					
					while (currentLine!=null && !isEndOfPattern(currentLine, "endReadFileHeadCommand")){
						// Each output line is checked against the path; a single failing line
						// makes the whole call return null, discarding lines already collected, so
						// callers must handle null separately from the empty string.
						if (!filePermissionsValid(path, currentLine)){
							if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish readFileHead of file "+path+" on media of account "+(account==null?"N/A":account.getAccountName())+", result=null");
							return null;
						}

						StringBuffer sb = new StringBuffer();
						char c;						
						for (int i=0;i<currentLine.length();i++) {
							c=currentLine.charAt(i);
							if (c==(char)0 && NULL_DISPLAY_CHAR!=(char)(-1)) //0 char in integer
								sb.append(NULL_DISPLAY_CHAR);
							else if (c>(char)0 && CONTROL_DISPLAY_CHAR!=(char)(0-1) && Character.isIdentifierIgnorable(c))
								sb.append(CONTROL_DISPLAY_CHAR);
							else
								sb.append(c);
						}	
						currentLine=sb.toString();
							
						result.append(currentLine);
						result.append("\n");
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}												
				}
				else
					log.error("Failed to get pseudo terminal on host "+(account==null?"N/A":account.getNetAddress()), new Throwable());
			}
			else {
				log.error("Try to use a pseudo terminal on host "+(account==null?"N/A":account.getNetAddress())+" when usePseudoTerminal is false", new Throwable());
			}

		} 
		catch (Exception e) {
			log.error("Failed to read head of file "+path+" of account "+(account==null?"N/A":account.getAccountName()), e);
		}
		finally{
			globalSessionLastActivity= -1;
			globalSessionThread=null;
		}
		
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish readFileHead of file "+path+" on media of account "+(account==null?"N/A":account.getAccountName())+", result="+result.toString());
		return result.toString();
	}	


}
