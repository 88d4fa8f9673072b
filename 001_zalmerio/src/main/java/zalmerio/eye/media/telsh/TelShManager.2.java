package zalmerio.eye.media.telsh;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2ClientHelper;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.scp.ScpClient;
import com.sshtools.sftp.SftpClient;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.handlers.SystemHealthHostsHandler;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.FileUtil;

public class TelShManager extends AbstractMedia implements Media, Status {
	
	static Logger log = Logger.getLogger(TelShManager.class);
	protected SshUtil sshUtil;

	protected boolean disableKeyReExchange;
	
	protected int socketTimeout;

	protected int connectTimeout;

	protected int authenticationWatcherTimeout;

	protected int sessionInfoWatcherTimeout;

	protected boolean isAgentActive;
	
	protected TelnetAccount account;

	protected JobStatus sshStatus;

	protected boolean isConnected;

	protected Ssh2Client sshc;

	protected ScpClient scp;

	protected SftpClient sftp;

	protected TelShMediaPool pool;

	protected boolean useProxy;

	protected TelShSession globalSession;

	protected boolean hasLessCommand;
	
	protected boolean osTypeSupported;
	
	protected int lessVersion;

	protected ArrayList commandNotFoundErrors;

	protected ArrayList noPermissionErrors;
	
	protected ArrayList notExistErrors;
	
	protected boolean usePseudoTerminal;

	protected Thread connectionWatcherThread;

	protected TelShSshEventAdapter sshAdapter;

	protected String compress;

	protected boolean updateSystemHealth;

	// Accepts every host key presented by the server.
	public class ZalmeRioHostVerification implements HostKeyVerification {

		public boolean verifyHost(String hostname, SshPublicKey key) {
			return true;
		}
		
	}
	
	@Override
	public synchronized boolean connect(Account account) {
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start connect on media of account " + (account == null ? "N/A" : account.getAccountName()));
		
		setAccount((TelnetAccount)account);
		
		if (account == null || !account.isEnabled()) {
			return false;
		}
		
		if(useProxy) {
			pool = getPool();
			pool.setUsePseudoTerminal(isUsePseudoTerminal());
			isConnected = pool.connect(this);
			setHasLessCommand(pool.isHasLessCommand());
			setRemoteEnv(pool.getRemoteEnv());
			
			setSshUtil(pool.getSshUtil());
			
			setAgentInfo(pool.getAgentInfo());
			setSupportAgent(pool.isSupportAgent());
			setSupportForward(pool.isSupportForward());
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			
			return isConnected;
		}
		
		TelnetAccount tela = getAccount();
		
		String netAddress = tela.getNetAddress();
		
		if(tela.isCloudInstance()) {
			String netAddress0 = getCloudInstanceHostAddress(tela);
			if(netAddress0 != null && netAddress0.length() > 0)
				netAddress = netAddress0;
		}
		
		SystemHealthRepositoryHostInfo hostInfo = updateSystemHealth ? SystemHealthHelper.getHostInfo(account, 2, null) : null;
		if(hostInfo != null && !hostInfo.canBeRun()) {
			if(hostInfo.getConnectionError() != null) {
				String err = hostInfo.getConnectionError();
				sshStatus.setCurrentStatus(err);
				FileUtil.writeMessageToFile(statusFile, err);
				FileUtil.writeMessageToFile(failedFile, err);
				sshStatus.setFailed(true);
				this.errorMessage = err;
			}
			return false;
		}
		
		long startTime = System.currentTimeMillis();
		
		sshStatus.setCurrentStatus("Connecting To:" + netAddress);
		FileUtil.writeMessageToFile(statusFile, "Connecting To:" + netAddress);
		
		ConnectionWtacher watcher = null;
		
		try {
			updateSshUtil(createSshConfigurationQuery());
			
			if(commandNotFoundErrors == null) {
				initCommandNotFoundErrors();
			}
			
			if(noPermissionErrors == null) {
				initNoPermissionErrors();
			}
			
			if(notExistErrors == null) {
				initNotExistErrors();
			}
			
			SshConnector con = SshConnector.createInstance (SecurityLevel.WEAK ,false);
			 
			Ssh2Context context = (Ssh2Context)con.getContext(SshConnector.SSH2);
			
			if(socketTimeout > 0)
				context.setSocketTimeout(socketTimeout);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start sshc.connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			
			if (authenticationWatcherTimeout > 0) {
				connectionWatcherThread = Thread.currentThread();
				watcher = new ConnectionWtacher(authenticationWatcherTimeout,"Authentication");
				watcher.start();
			}
			
			context.setHostKeyVerification(new ZalmeRioHostVerification());
			context.setIdleConnectionTimeoutSeconds (connectTimeout);
			
			SocketTransport socketTransport = new SocketTransport(netAddress, tela.getPort());
			
			if(disableKeyReExchange) {
				context.setKeyReExchangeDisabled(true);
			}
			
			if(compress != null && compress.length() > 0) {
				context.setPreferredCompressionSC(compress);
				context.setPreferredCompressionCS(compress);
			}
			
			sshc = (Ssh2Client)con.connect (socketTransport, tela.getUserName(), true);
			
			Ssh2ClientHelper.addTransportListenerToClient(sshc, sshAdapter);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish sshc.connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			
			sshStatus.setCurrentStatus("Login");
			FileUtil.writeMessageToFile(statusFile, "Login");
			
			errorMessage = "";
			boolean result = authenticate(sshc, tela);
			
			String serverId = sshc.getRemoteIdentification();
			
			if (!result) {
				
				String extra = serverId == null || serverId.length() == 0 ? "" : "(SSH Server = " + serverId + ")";
				
				sshStatus.setCurrentStatus("Failed to connect due to error: Authentication has not been completed!" + extra);
				FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error: Authentication has not been completed!" + extra);
				FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error: Authentication has not been completed!" + extra);
				sshStatus.setFailed(true);
				
				if(errorMessage.length() == 0)
					errorMessage = "Authentication has not been completed!"; 
					
				errorMessage = "Failed to connect due to error: " + errorMessage + extra;
				
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") start sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
				
				sshc.disconnect();
				
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);

				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish connect on media of account " + (account == null ? "N/A" : account.getAccountName()));
				
				if(account != null && account.getAdminEmail() != null && account.getAdminEmail().length() > 0){
					String msg = "ZalmeRio failed to connect to " + account.getAccountName();
					if(msg != null)
						msg += " (" + account.getType() + ")";
					msg += " - Authentication problem";
					MailTask.sendQuickMail("systemAddress", account.getAdminEmail(), msg, errorMessage);
				}
				
				if(updateSystemHealth && account != null) {
					SystemHealthRepositoryHostInfo prevInfo = hostInfo;
					hostInfo  = new SystemHealthRepositoryHostInfo(account.getHost(), 2, account.getId(), null);	
					hostInfo.setConnectionValid(false);
					hostInfo.setConnectionError(this.errorMessage);
					if(prevInfo != null) {
						hostInfo.updateWithPreviousInfo(prevInfo);
					}
					SystemHealthHostsHandler handler = SystemHealthHelper.getHostsHandler();
					if(handler != null)
						handler.updateHostInfo(hostInfo);
				}
				
				return false;
			}

			if(this.account.getTypeOfConnecion().equals ("SCP")) {
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") start sshc.openScpClient on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
				
				scp = new ScpClient(sshc);
				
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish sshc.openScpClient on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			} else {
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") start sshc.openSftpClient on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
				sftp = new SftpClient(sshc);
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish sshc.openSftpClient on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			}
		} catch (Throwable e) {
			try {
				if(sshc != null) {
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
					sshc.disconnect();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
				}
			} catch(Exception e1) {}
			sshStatus.setCurrentStatus("Failed to connect due to error, " + e.getMessage());
			FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error, " + e.getMessage());
			FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error, " + e.getMessage());
			sshStatus.setFailed(true);
			
			log.error("Failed to connect ssh client of account " + (account == null ? "N/A" : account.getAccountName()), e);
			
			
			errorMessage = "Failed to connect due to error:" + e.getMessage();
			
			if(account != null && account.getAdminEmail() != null && account.getAdminEmail().length() > 0){
				String msg = "ZalmeRio failed to connect to " + account.getAccountName();
				if(msg != null)
					msg += " (" + account.getType() + ")";
				MailTask.sendQuickMail("systemAddress", account.getAdminEmail(), msg, errorMessage);
			}
			
			if(updateSystemHealth && account != null && ! (e instanceof InterruptedException)) {
				SystemHealthRepositoryHostInfo prevInfo = hostInfo;
				hostInfo  = new SystemHealthRepositoryHostInfo(account.getHost(), 2, account.getId(), null);	
				hostInfo.setConnectionValid(false);
				hostInfo.setConnectionError(this.errorMessage);
				if(prevInfo != null) {
					hostInfo.updateWithPreviousInfo(prevInfo);
				}
				SystemHealthHostsHandler handler = SystemHealthHelper.getHostsHandler();
				if(handler != null)
					handler.updateHostInfo(hostInfo);
			}
			
			return false;
		} finally {
			
			if (watcher != null) {
				watcher.setCancel(true);
				watcher.interrupt();
				connectionWatcherThread = null;
			}
		}
		
		isConnected = true;
		
		if (sessionInfoWatcherTimeout > 0) {
			connectionWatcherThread = Thread.currentThread();
			watcher = new ConnectionWtacher(sessionInfoWatcherTimeout, "Machine info");
			watcher.start();
		}
		
		boolean success = true;
		
		try {
			globalSession = getSession();
					
			if(isUsePseudoTerminal()) {
				
				updateLessVersion();
							
				if(globalSession != null && isConnected && osTypeSupported) {
					updateOsType();
	
					if(isConnected) {
						updateEnv();
					}
	
					if(isConnected) {
						updateHomeDir();
					}
					
					if(isConnected) {
						updateLocale();
					}
					
					if(isConnected && isAgentActive()) {
						updateAgentVersion();
					}
					
					success = isConnected;
				} else if(globalSession == null) {
					warningMessage = "Cannot use global session";
				} else if(!isConnected) {
					warningMessage = "Not connected";
				} else if(!osTypeSupported) {
					warningMessage = "Windows is not supported";
				}
			} else {
				hasLessCommand = false;
			}
		} catch (Exception e) {
			log.error("Failed to load machine information for account " + (account == null ? "N/A" : account.getAccountName()), e);
		}  finally {
			if(watcher != null) {
				success = ! watcher.isForceClosed();
				watcher.setCancel(true);
				try{watcher.interrupt();} catch(Exception e) {}
				connectionWatcherThread = null;
				if(!success) {
					errorMessage = "Connection not completed (only download mode logs can use this account)";
					sshStatus.setCurrentStatus(errorMessage);
					FileUtil.writeMessageToFile(statusFile, errorMessage);
					sshStatus.setFailed(true);
				}
			}
		}
		
		updateSshUtil(createSshConfigurationQuery());
		
	    if(success && usePseudoTerminal)
			executeGlobalSessionInitCommands();
		
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") finish connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + " , success = " + success);
		
		long diffTime = System.currentTimeMillis() - startTime;
		if(updateSystemHealth && account != null) {
			hostInfo  = new SystemHealthRepositoryHostInfo(account.getHost(), 2, account.getId(), null);	
			hostInfo.setConnectionTime(diffTime);
			hostInfo.updateLastTime();
		}
		
		return success;
	}

	protected SshConfigurationQuery createSshConfigurationQuery() {
		SshConfigurationQuery sshConfigurationQuery = null;
		if(account != null) {
			sshConfigurationQuery = new SshConfigurationQuery();
			sshConfigurationQuery.setHost(account.getHost());
			sshConfigurationQuery.setUsername(account.getUserName());
			if(isHasLessCommand() && lessVersion != 0) {
				sshConfigurationQuery.setLessVersion(String.valueOf(getLessVersion()));
			}
			
			if(getOsType() != null) {
				sshConfigurationQuery.setShortOsType(getOsType());
			}
		}
		return sshConfigurationQuery;
	}
	
	protected void updateSshUtil() {
		updateSshUtil(createSshConfigurationQuery());
	}

	protected void updateSshUtil(SshConfigurationQuery sshConfigurationQuery) {
		if(sshUtil == null) {
			sshUtil = new SshUtil(sshConfigurationQuery);
		} else {
			sshUtil.update(sshConfigurationQuery);
		}
		updateSshVariables();
	    
	}
	
	
	
}
