package zalmerio.eye.media.telsh;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.scp.ScpClient;
import com.sshtools.sftp.SftpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Telnet and SSH manager
 */
public class TelShManager extends AbstractMedia implements Media, Status {
	
	static Logger log = Logger.getLogger(TelShManager.class);
	
	protected boolean disableKeyReExchange;
	
	protected int socketTimeout;
	
	protected int connectTimeout;
	
	protected String exitCommand;
	
	protected String globalTerminalType;
	
	protected int globalTerminalCols;
	
	protected int globalTerminalRows;
	
	protected String targetDirectory;

	protected TelnetAccount account;
	
	protected JobStatus sshStatus;
	
	protected String id;
	
	protected boolean isConnected;
	
	protected Ssh2Client sshc;
	
	protected ScpClient scp;
	
	protected com.sshtools.sftp.SftpClient sftp;
	
	protected TelShMediaPool pool;
	
	protected boolean useProxy;
	
	public void send(TelnetAccount tela, File[] files, String directory) throws Exception {
		if (log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start send on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		SshConnector con = SshConnector.createInstance(SecurityLevel.WEAK, false);
		Ssh2Context context = (Ssh2Context) con.getContext(SshConnector.SSH2);
		if(this.socketTimeout > 0) {
			context.setSocketTimeout(socketTimeout);
		}
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start sshc.connect on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", isConnected="+this.isConnected);
		context.setHostKeyVerification(new ZalmeRioHostVerification());
		context.setIdleConnectionTimeoutSeconds(connectTimeout);
		SocketTransport socketTransport = new SocketTransport(account.getNetAddress(), account.getPort());
		if(this.disableKeyReExchange) {
			context.setKeyReExchangeDisabled(true);
		}
		Ssh2Client ssh = (Ssh2Client) con.connect(socketTransport, this.getAccount().getUserName(), true);
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish ssh.connect on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		boolean result = authenticate(ssh, this.getAccount());
		String serverId = ssh.getHostKeyInUse();
		if(!result) {
			String extra = (serverId != null && serverId.length() != 0 ? "(SSH Server = "+serverId+")" : "");
			sshStatus.setCurrentStatus("Failed to connect due to error: Authentication has not been completed!"+extra);
			FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error: Authentication has not been completed!"+extra);
			FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error: Authentication has not been completed!"+extra);			
			sshStatus.setFailed(true);
			if(this.errorMessage.length() == 0) {
				this.errorMessage = "Authentication has not been completed!";					
			}
			errorMessage = "Failed to connect due to error: "+this.errorMessage+extra;	
			if(ssh != null) {
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start ssh.disconnect on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
				ssh.disconnect();	
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish ssh.disconnect on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			}
			return;
		}
		directory = verfiyDirectory(directory);

		sshStatus.setCurrentStatus("Uploading Files");
		if(tela.getTypeOfConnecion().equals("SCP")) {
			ScpClient scp = new ScpClient(ssh);
			for(int t=0;t<files.length;t++) {
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start scp.put of file "+files[t].getAbsolutePath()+" to file "+directory+files[t].getName()+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
				scp.put(files[t].getAbsolutePath(), directory+files[t].getName(),false);
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish scp.put of file "+files[t].getAbsolutePath()+" to file "+directory+files[t].getName()+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			}
		}else {
			SftpClient sftp = new SftpClient(ssh);	
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start sftp.cd to directory "+directory+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			sftp.cd(directory);
			for(int t=0;t<files.length;t++) {
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start sftp.put of file "+files[t].getAbsolutePath()+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
				sftp.put(files[t].getAbsolutePath(), new FileSSHProgress(sshStatus));
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish sftp.put of file "+files[t].getAbsolutePath()+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			}
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start sftp.quit on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			sftp.quit();
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish sftp.quit on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		}

		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start ssh.disconnect on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		ssh.disconnect();
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish ssh.disconnect on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		sshStatus.setCurrentStatus("Uploading Completed");
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish send on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
	}
	
	public class ZalmeRioHostVerification implements HostKeyVerification{

		@Override
		public boolean verifyHost(String host, SshPublicKey key) {
			return true;
		}
		
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(this.targetDirectory != null) {
			elem.setAttribute("targetDirectory", this.targetDirectory);
		}
		if(this.mediaName != null) {
			elem.setAttribute("MediaName",this.mediaName);
		}
		if(this.description != null) {
			elem.setAttribute("MediaDescription",this.description);
		}		
		if(this.id != null) {
			elem.setAttribute("MediaId",this.id);
		}
		if(this.account != null) {
			Element accountElem = account.getConfiguration(doc);
			if(accountElem != null) {
				elem.appendChild(accountElem);
			}
		}

		return elem;		
	}	
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String targetDir = elem.getAttribute("targetDirectory");
		if(targetDir != null && targetDir.trim().length() > 0) {
			this.targetDirectory = targetDir;
		}
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		if(accountElem != null) {
			this.account = (TelnetAccount)Configurator.createInstance(accountElem);
			this.account.setConfiguration(accountElem);
		}
		String name = elem.getAttribute("MediaName");
		if(name != null && name.trim().length() > 0) {
			setMediaName(name);
		}	
		String desc = elem.getAttribute("MediaDescription");
		if(desc != null && desc.trim().length() > 0) {
			setDescription(desc);
		}
		String id = elem.getAttribute("MediaId");
		if(id != null && id.trim().length() > 0) {
			setId(id);
		}		
	}	
	
	public boolean send(File file) {
		if(this.account != null) {
			String dir = this.targetDirectory == null ? "./" : targetDirectory;	
			try {
				this.send(account,file, dir);
				return true;
			} catch (Exception e) {
				sshStatus.setCurrentStatus("Uploading Failed");
				FileUtil.writeMessageToFile(statusFile, "Uploading Failed");
				FileUtil.writeMessageToFile(failedFile, "Uploading Failed");
				sshStatus.setFailed(true);
				log.error("Failed to send file - "+file+" of account "+this.account.getAccountName(), e);
				this.errorMessage = e.getMessage();
				return false;
			} 
		}else {
			this.errorMessage = "Missing ssh account";
			sshStatus.setFailed(true);
			FileUtil.writeMessageToFile(failedFile, "");
			return false;			
		}		
	}	
	
	public String getCurrentStatus() {
		if(this.sshStatus == null) {
			return null;
		}
		if(this.useProxy && this.pool != null) {
			return getPool().getCurrentStatus();
		}
		return this.sshStatus.getCurrentStatus();
	}	
	
	public String []getAllStatus() {	
		if(this.sshStatus == null) {
			return null;
		}		
		return this.sshStatus.getAllStatus();
	}
	
	public JobStatus getJobStatus() {	
		return this.sshStatus;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}	
	
	public String executeCommand(String command, boolean readOutput) throws Exception {
		return executeCommand(command, readOutput, false);
	}
	
	public String executeCommand(String command, boolean readOutput, boolean useGlobalSession) throws Exception {	
		if(useGlobalSession) {
			return executeSynchronizedGlobalSessionCommand(command, readOutput);
		}
		return executeCommandWithSshClient(command, readOutput);
	}
	
	public String executeCommandWithSshClient(String command, boolean readOutput) throws Exception {	
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start executeCommand "+command+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		StringBuffer buffer = null;
		if(this.account != null) {
			Ssh2Client innerSshClient = sshc;
			boolean needToClose = false;
			if(innerSshClient == null) {
				needToClose = true;
				try {
					SshConnector con = SshConnector.createInstance(SecurityLevel.WEAK, false);
					Ssh2Context context = (Ssh2Context) con.getContext(SshConnector.SSH2);
					if(socketTimeout > 0) {
						context.setSocketTimeout(socketTimeout);
					}
					if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start sshc.connect on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", isConnected="+this.isConnected);
					context.setHostKeyVerification(new ZalmeRioHostVerification());
					context.setIdleConnectionTimeoutSeconds(connectTimeout);
					SocketTransport socketTransport = new SocketTransport(account.getNetAddress(), account.getPort());
					if(this.disableKeyReExchange) {
						context.setKeyReExchangeDisabled(true);
					}
					innerSshClient = (Ssh2Client) con.connect(socketTransport, this.getAccount().getUserName(), true);	
					boolean result = authenticate(innerSshClient, this.getAccount());		
					String serverId = innerSshClient.getHostKeyInUse();
					if(!result) {
						String extra = (serverId != null && serverId.length() != 0 ? "(SSH Server = "+serverId+")" : "");
						sshStatus.setCurrentStatus("Failed to connect due to error: Authentication has not been completed!"+extra);	
						sshStatus.setFailed(true);
						if(this.errorMessage.length() == 0) {
							this.errorMessage = "Authentication has not been completed!";					
						}
						errorMessage = "Failed to connect due to error: "+this.errorMessage+extra;	
						if(innerSshClient != null) {
							innerSshClient.disconnect();	
						}
						return null;
					}
				} catch (Exception e) {
					log.error("Failed to execute command "+command+" of account "+this.account.getAccountName(), e);
					this.errorMessage = e.getMessage();
					return null;
				} 
			}	
			TelShSession session = new DefaultTelShSession(innerSshClient.openSessionChannel());
			try {
				if(session != null) {
					session.setExitCommand(this.exitCommand);
					if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start session.getOutputStream on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
					OutputStream output = session.getOutputStream();
					if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish session.getOutputStream on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", output="+output);
					
					boolean reqpt = requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows);
					if (!reqpt) {
						log.error("Failed to get pseudo terminal on host " + (this.account == null ? "N/A" : this.account.getNetAddress()), new Throwable());
					} else {
						boolean started = startShell(session);
						if (started) {
							buffer = new StringBuffer();
							String currentLine = null;
							StringBuffer sshCommandBuffer = new StringBuffer();
							sshCommandBuffer.append("echo 'start''SshCommand' ;");
							sshCommandBuffer.append(command);
							if (!command.trim().endsWith(";")) {
								sshCommandBuffer.append(";");
							}
							sshCommandBuffer.append("echo 'end''SshCommand'\n");
							String sshCommand = sshCommandBuffer.toString();
							sshCommand = prepareCommand(sshCommand);
							
							if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start output.write on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
							output.write(sshCommand.getBytes());
							output.flush();
							if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish output.write on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
							if(readOutput) {
								if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start session.getInputStream on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
								BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
								if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish session.getInputStream on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
								currentLine = reader.readLine();
								if(log.isDebugEnabled())log.debug(currentLine);
								
								while(currentLine != null && !isEndOfPattern(currentLine,"startSshCommand")) {				
									currentLine = reader.readLine();
									if(log.isDebugEnabled())log.debug(currentLine);															
								}
								if(currentLine != null) {
									currentLine = reader.readLine();		
									if(log.isDebugEnabled())log.debug(currentLine);					
								}

								while(currentLine != null && !isEndOfPattern(currentLine,"endSshCommand")) {	
									buffer.append(currentLine);
									buffer.append("\n");
									currentLine = reader.readLine();
									if(log.isDebugEnabled())log.debug(currentLine);															
								}
								sshStatus.setCurrentStatus("Command "+command+" executed successfully");
								if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish executeCommand "+command+" on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", buffer="+buffer);
								return buffer.toString();
							}else {
								Thread.sleep(500); // let passed command has some time to be executed!!
							}
							sshStatus.setCurrentStatus("Command "+command+" executed successfully");	
							return null;
						}
					}				
				}	
			} catch (Exception e) {
				log.error("Failed to execute command "+command+" of account "+(this.account == null ? "N/A" : account.getAccountName()), e);
				this.errorMessage = e.getMessage();
				return null;
			}finally {			
				if(session != null) {
					session.close();
				}
				if(needToClose && innerSshClient != null) {
					innerSshClient.disconnect();		
				}
			}
		}else {
			this.errorMessage = "Missing ssh account";			
		}
		sshStatus.setFailed(true);
		FileUtil.writeMessageToFile(failedFile, "");
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish executeCommand "+command+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		return null;
	}	
	
	public String prepareCommand(String command) {
		String preparedCommand = command.replaceAll("\\$\\{[^$]*\\}", ""); //removing all ${*} !!
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") prepareCommand "+preparedCommand+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		return preparedCommand;
	}
	
	public boolean requestPseudoTerminal(TelShSession session, String term, int cols, int rows) throws IOException {
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start requestPseudoTerminal on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		boolean result = false;
		if(session != null) {
			result = session.requestPseudoTerminal(term, cols, rows, 0, 0, null);
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish requestPseudoTerminal on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", result="+result);
			return result;	
		}else {
			this.errorMessage = "Missing ssh account";
			sshStatus.setFailed(true);
			FileUtil.writeMessageToFile(failedFile, "");
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish requestPseudoTerminal on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", result="+result);
			return result;			
		}		
	}
	
	public boolean startShell(TelShSession session) throws IOException {
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start startShell on media of account "+(this.account == null ? "N/A" : account.getAccountName()));		
		boolean started = false;
		if(session != null) {
			started = session.startShell();
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish startShell on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", started="+started);
			return started;	
		}else {
			this.errorMessage = "Missing ssh account";
			sshStatus.setFailed(true);
			FileUtil.writeMessageToFile(failedFile, "");
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish startShell on media of account "+(this.account == null ? "N/A" : account.getAccountName())+", started="+started);
			return started;			
		}	
	}
}
