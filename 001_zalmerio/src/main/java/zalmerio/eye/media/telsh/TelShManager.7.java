package zalmerio.eye.media.telsh;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh2.Ssh2Channel;
import com.maverick.ssh2.Ssh2Client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.ZalmerioUtil;

public class TelShManager extends AbstractMedia implements Media, Status {
	static Logger log = Logger.getLogger(TelShManager.class);
	
	protected String globalTerminalType;
	protected int globalTerminalCols,globalTerminalRows;
	protected String agentInfoCommand;
	protected String agentInfoCommandAgent;
	protected String agentForwardCommand;
	protected TelnetAccount account;
	protected boolean isConnected;
	protected Ssh2Client sshc;
	protected int lessVersion;
	protected boolean useProxy;
	protected TelShSession globalSession;
	protected boolean hasLessCommand;
	protected boolean supportAgent;
	protected boolean supportForward;
	protected ArrayList commandNotFoundErrors;
	protected Properties agentInfo;
	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;

	/**
	 * Runs the agent info command on the shared global session inside a pseudo terminal and fills
	 * agentInfo, supportAgent and supportForward from the reply. Returns false when there is no
	 * global session, no pseudo terminal, a "command not found" line, or an exception; an
	 * exception also clears isConnected.
	 */
	protected boolean updateAgentVersion() {
		if(log.isDebugEnabled()){
			log.debug("(useProxy="+useProxy+") start updateAgentVersion on media of account "+((account==null)?"N/A":account.getAccountName()));
		}
		
		String agentVersionStr = null;
		TelShSession session = null;
		OutputStream output = null;
		boolean updated = true;
		if(globalSession == null){
			if(log.isDebugEnabled()){
				log.debug("globalSession is null, Cannot get less version of account "+((account==null)?"N/A":account.getAccountName()),new Throwable());
			}
			
			warningMessage="Cannot use global session while updating Agent version";
			hasLessCommand = false;
			return false;
		}

		String reason = "";
		try{
			// Marks the global session as busy with this thread; the finally block always resets
			// both fields, so they stay set only while the command runs.
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			session = globalSession;
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account "+((account==null)?"N/A":account.getAccountName()));
			}
			
			output = session.getOutputStream();
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account "+((account==null)?"N/A":account.getAccountName())+", output="+output);
			}
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account "+((account==null)?"N/A":account.getAccountName()));
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account "+((account==null)?"N/A":account.getAccountName()));
			}
			

			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)) {
					String currentLine = null;
					
					// The quotes split each marker so the shell prints it joined
					// ("startZalmeRioAgentCommand") while the echoed command line itself only
					// contains 'start''ZalmeRioAgentCommand'; a pseudo terminal echoes input back,
					// so only real output matches the marker.
					String command = "echo 'start''ZalmeRioAgentCommand' ; "+agentInfoCommand+" ; echo 'end''ZalmeRioAgentCommand'\n";
					
					// With a positive agent forward port the forwarding variant of the info
					// command is sent instead, with [AGENT_PORT] replaced by that port.
					TelnetAccountPolicy policy = (TelnetAccountPolicy)account.getAccountPolicy();
					if(policy != null && policy.getAgentForwardPort() >0){
						String forwardCommand = agentInfoCommandAgent;
						forwardCommand = forwardCommand.replaceAll("\\[AGENT_PORT\\]", String.valueOf(policy.getAgentForwardPort()));
						command = "echo 'start''ZalmeRioAgentCommand' ; "+forwardCommand+" ; echo 'end''ZalmeRioAgentCommand'\n";
					}
					
					command = prepareCommand(command);
				
					if(log.isDebugEnabled()){
						log.debug("(useProxy="+useProxy+") start output.write on media of account "+((account==null)?"N/A":account.getAccountName())+", output="+output);
					}
					
					
					output.write(command.getBytes());
					output.flush();
					
					if(log.isDebugEnabled()){
						log.debug("(useProxy="+useProxy+") finish output.write on media of account "+((account==null)?"N/A":account.getAccountName())+", output="+output);
					}
			
					currentLine = reader.readLine();
					
					if(log.isDebugEnabled()){
						log.debug(currentLine);
					}
					
					// Skips the login banner, prompt and the echoed command until the start
					// marker; reaching end of stream leaves currentLine null and the parse below
					// reads nothing.
					while (currentLine != null && !isEndOfPattern(currentLine,"startZalmeRioAgentCommand")) {
						currentLine = reader.readLine();
						
						if(log.isDebugEnabled()){
							log.debug(currentLine);
						}
						
					}
					// The marker line itself is not agent output, so parsing begins on the line
					// after it.
					if(currentLine != null){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()){
							log.debug(currentLine);
						}
					}
					
					StringBuffer setBuffer = new StringBuffer(); 
					boolean start = false;
					// The end marker bounds the output; end of stream without it also stops the
					// loop with whatever was collected.
					while (currentLine != null && !isEndOfPattern(currentLine,"endZalmeRioAgentCommand")) {
						

						currentLine = currentLine.trim();
						String currentError = null;
						
						// Any line holding a configured "command not found" text aborts parsing
						// and marks the agent unsupported; a line that also mentions java sets a
						// specific warning.
						for(int i=0;i<commandNotFoundErrors.size();i++){
							currentError = (String)commandNotFoundErrors.get(i);
							if(currentLine.indexOf(currentError)> -1){
								
								if(currentLine.indexOf("java") > -1){
									log.error("java is not installed on account "+((account==null)?"N/A":account.getAccountName())+", matching line is "+currentLine,new Throwable());
									
									warningMessage="ZalmeRio agent was unable to detect the java program on the host";
								}
								
								updated = false;
								supportAgent = false;
								break;
							}
						}
						
						
						if(!updated){
							break;
						}
						
						
						// Lines before the "ZalmerioAgent Information" header are ignored. After it,
						// each non-blank line is appended, with ";" placed before a line holding
						// "=" past its first character once the buffer is non-empty, e.g. "a=1"
						// then "b=2" gives "a=1;b=2".
						if(start){
							if(currentLine.length() > 0){
								if((currentLine.indexOf("=")> 0) && (setBuffer.length()>0)){
									setBuffer.append(";");
								}
								setBuffer.append(currentLine);
							}
							
						}else if(currentLine.startsWith("ZalmerioAgent Information")){
							start = true;
						}
						currentLine = reader.readLine();
						if(log.isDebugEnabled()){
							log.debug(currentLine);
						}
					}
					
					
					agentInfo = ZalmerioUtil.getPropertiesFromString(setBuffer.toString());

					// An empty buffer or no parsed properties means no agent, even when no error
					// line was seen.
					supportAgent = agentInfo != null && agentInfo.size() > 0;
					
					if(log.isInfoEnabled()){
						log.info("Agent Info of account "+((account==null)?"N/A":account.getNetAddress())+" = "+agentInfo);
					}
					

					if(supportAgent){
						errorMessage = "";
						warningMessage = "";
						
						// Forwarding is only checked when the policy has a positive forward port
						// and the agent lists "command.forward" among its supportedServices.
						if(policy != null && policy.getAgentForwardPort() >0){
							supportForward = agentInfo.getProperty("supportedServices","").contains("command.forward");
							if(supportForward){
								String status = agentInfo.getProperty("ForwardService");
								// A missing, empty or "OK" ForwardService status is accepted as
								// is; any other status is verified by opening a forwarding channel
								// to the agent port.
								if(status != null && status.length()>0 && !status.equalsIgnoreCase("OK")){
									Ssh2Channel channel = null;
									
									try{
										// The channel is opened only as a probe and is always
										// closed in the finally block; a null or already closed
										// channel means forwarding is turned off and the status
										// text goes into the warning.
										channel = (Ssh2Channel)sshc.openForwardingChannel
												(account.getNetAddress(),
										        policy.getAgentForwardPort(),
												"127.0.0.1", 22, "127.0.0.1", 22, null,null);
										
									
									}catch(ChannelOpenException e){
										// channel stays null and is reported as a failed verification below
									}
									try {
										if(channel == null || channel.isClosed()){
											log.error("Support forward verifcation failed of account "+((account==null)?"N/A":account.getNetAddress())+" = "+agentInfo);
											
												
											warningMessage="ZalmeRio agent was unable to connect with forwarding port "+policy.getAgentForwardPort()+" from the following reason: "+status;
											
											supportForward = false;
										}
									}catch(Exception e){
										log.error("Support forward verifcation failed of account "+((account==null)?"N/A":account.getNetAddress())+" = "+agentInfo);
										
										warningMessage="ZalmeRio agent was unable to connect with forwarding port "+policy.getAgentForwardPort()+" from the following reason: "+status;
										
										supportForward = false;
										
									}finally{
										if(channel != null){
											try{
												channel.close();
											}catch(Exception e){}
										}
									}
								}
								
							}
							
							
						}
					}

				} else {
					updated = false;
					
					log.error("Failed to get pseudo terminal on host "+((account==null)?"N/A":account.getNetAddress()),new Throwable());
				}

			} else {
				updated = false;
				log.error("Try to use a pseudo terminal on host "+((account==null)?"N/A":account.getNetAddress())+" when usePseudoTerminal is false",new Throwable());
			}
		

		}catch(Exception e){
			updated = false;
			// A message containing "closed" adds a note to the warning set below when no agent
			// info was obtained.
			if(e.getMessage() != null && e.getMessage().contains("closed")){
				reason = ". The session was unexpectedly closed";
			}
			log.error("Failed to get agent info of account "+((account==null)?"N/A":account.getAccountName()),e);
			

			isConnected = false;
		} finally{
			
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		
	
		if(log.isDebugEnabled()){
			log.debug("(useProxy="+useProxy+") finish update agent on media of account "+((account==null)?"N/A":account.getAccountName())+" with agentEnv "+agentInfo);
		}
		
		
		// agentInfo keeps its previous value when an error occurs before it is assigned, so this
		// warning only appears if no info was ever obtained.
		if(agentInfo == null){
			warningMessage="Failed to update remote agent Information"+reason;
		}
		
		return updated;
	}
	
	/**
	 * Sends the agent forward command on the global session, with [AGENT_PORT] and [AGENT_TIMEOUT]
	 * replaced only when the policy has a positive forward port. Output between the markers is
	 * only scanned for "command not found" texts; unlike updateAgentVersion it does not change
	 * supportAgent or agentInfo.
	 */
	protected boolean startForwardAgent() {
		if(log.isDebugEnabled()){
			log.debug("(useProxy="+useProxy+") start startForwardAgent on media of account "+((account==null)?"N/A":account.getAccountName()));
		}
		
		TelShSession session = null;
		OutputStream output = null;
		boolean updated = true;
		if(globalSession == null){
			if(log.isDebugEnabled()){
				log.debug("globalSession is null, Cannot get less version of account "+((account==null)?"N/A":account.getAccountName()),new Throwable());
			}
			
			warningMessage="Cannot use global session while start forward agent";
		
			return false;
		}

		String reason = "";
		try{
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			session = globalSession;
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account "+((account==null)?"N/A":account.getAccountName()));
			}
			
			output = session.getOutputStream();
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account "+((account==null)?"N/A":account.getAccountName())+", output="+output);
			}
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account "+((account==null)?"N/A":account.getAccountName()));
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			
			if(log.isDebugEnabled()){
				log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account "+((account==null)?"N/A":account.getAccountName()));
			}
			

			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)) {
					String currentLine = null;
					String forwardCommand = agentForwardCommand;
					TelnetAccountPolicy policy = (TelnetAccountPolicy)account.getAccountPolicy();
					if(policy != null && policy.getAgentForwardPort() >0){
						forwardCommand = forwardCommand.replaceAll("\\[AGENT_PORT\\]", String.valueOf(policy.getAgentForwardPort()));
						forwardCommand = forwardCommand.replaceAll("\\[AGENT_TIMEOUT\\]", String.valueOf(policy.getAgentForwardTimeout()));
					}
					
					String command = "echo 'start''ZalmeRioAgentCommand' ; "+forwardCommand+" ; echo 'end''ZalmeRioAgentCommand'\n";
					command = prepareCommand(command);
				
					if(log.isDebugEnabled()){
						log.debug("(useProxy="+useProxy+") start output.write on media of account "+((account==null)?"N/A":account.getAccountName())+", output="+output);
					}
					
					
					output.write(command.getBytes());
					output.flush();
					
					if(log.isDebugEnabled()){
						log.debug("(useProxy="+useProxy+") finish output.write on media of account "+((account==null)?"N/A":account.getAccountName())+", output="+output);
					}
			
					currentLine = reader.readLine();
					
					if(log.isDebugEnabled()){
						log.debug(currentLine);
					}
					
					while (currentLine != null && !isEndOfPattern(currentLine,"startZalmeRioAgentCommand")) {
						currentLine = reader.readLine();
						
						if(log.isDebugEnabled()){
							log.debug(currentLine);
						}
						
					}
					if(currentLine != null){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()){
							log.debug(currentLine);
						}
					}
					
					StringBuffer setBuffer = new StringBuffer(); 
					boolean start = false;
					while (currentLine != null && !isEndOfPattern(currentLine,"endZalmeRioAgentCommand")) {
						

						currentLine = currentLine.trim();
						String currentError = null;
						
						for(int i=0;i<commandNotFoundErrors.size();i++){
							currentError = (String)commandNotFoundErrors.get(i);
							if(currentLine.contains(currentError)){
								
								if(currentLine.contains("java")){
									log.error("java is not installed on account "+((account==null)?"N/A":account.getAccountName())+", matching line is "+currentLine,new Throwable());
									
									warningMessage="ZalmeRio agent was unable to detect the java program on the host";
								}
								updated = false;
								break;
							}
						}
						
						
						if(!updated){
							break;
						}
						
						
						currentLine = reader.readLine();
						if(log.isDebugEnabled()){
							log.debug(currentLine);
						}
					}
					

					if(log.isInfoEnabled()){
						log.info("Agent forward started  of account "+((account==null)?"N/A":account.getNetAddress())+" = "+agentInfo);
					}
					

					// Messages are cleared only when an earlier agent info update found a working
					// agent.
					if(supportAgent){
						errorMessage = "";
						warningMessage = "";
					}

				} else {
					updated = false;
					
					log.error("Failed to get pseudo terminal on host "+((account==null)?"N/A":account.getNetAddress()),new Throwable());
				}

			} else {
				updated = false;
				log.error("Try to use a pseudo terminal on host "+((account==null)?"N/A":account.getNetAddress())+" when usePseudoTerminal is false",new Throwable());
			}
		

		}catch(Exception e){
			updated = false;
			if(e.getMessage() != null && e.getMessage().contains("closed")){
				reason = ". The session was unexpectedly closed";
			}
			log.error("Failed to get agent forward of account "+((account==null)?"N/A":account.getAccountName()),e);
			

			isConnected = false;
		} finally{
			
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		
	
		if(log.isDebugEnabled()){
			log.debug("(useProxy="+useProxy+") finish close forward agent on media of account "+((account==null)?"N/A":account.getAccountName())+" with agentEnv "+agentInfo);
		}
		
		return updated;
	}
	/**
	 * A plain substring test, so the marker may appear anywhere in the line, including after
	 * prompt text.
	 */
	protected boolean isEndOfPattern(String str,String pattern){
		return str.contains(pattern);
	}
	
	
	protected boolean isWindows(String str){
		if(str == null){
			return false;
		}
		str = str.toLowerCase();
		// Case-insensitive check for "microsoft windows"; null yields false.
		return str.contains("microsoft windows");
		
	}

	
	
	/**
	 * A proxied media reports the version of a media taken from its pool, or -1 when the pool
	 * returns none.
	 */
	public int getLessVersion() {
		if(useProxy){
			TelShManager proxyMedia = getPool().getMedia();
			if(proxyMedia == null){
				return -1;
			}
			return proxyMedia.getLessVersion();
		}else{
			return lessVersion;
		}
		
	}

}
