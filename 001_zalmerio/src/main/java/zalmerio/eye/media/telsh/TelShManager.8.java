package zalmerio.eye.media.telsh;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.scp.ScpClient;
import com.sshtools.sftp.SftpClient;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class TelShManager extends AbstractMedia implements Media, Status
{
	static Logger log = Logger.getLogger(TelShManager.class);

	protected boolean disableKeyReExchange;
	
	protected int socketTimeout;

	protected int connectTimeout;

	protected TelnetAccount account;

	protected JobStatus sshStatus;

	protected boolean isConnected;

	protected boolean isStopped;

	protected Ssh2Client sshc;

	protected ScpClient scp;

	protected
	SftpClient sftp;
	
	public static long MAX_BTYES_TO_FETCH_DURING_ADMIN = 100000;
	
	protected boolean useProxy;
	
	protected HashMap sessions;

	protected TelShSession globalSession;
	
	protected Thread globalSessionThread;

	protected
	Thread sshcThread;

	protected
	Thread sftpThread;

	protected
	Thread connectionWatcherThread;
	
	protected boolean duringForceClose;
	
	protected SshFileHandler forwardHandler;

	// Accepts every host key without checking it.
	public class ZalmeRioHostVerification implements HostKeyVerification
	{

		public boolean verifyHost(String str, SshPublicKey key)
		{
			return true;
		}
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol,
			long dataToFetch)
	{
		
		if(log.isDebugEnabled()){
			log.debug("(useProxy=" + useProxy + ") start putFileAtLocation of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
		}
		
		SshConnector con = null;
		Ssh2Context context = null;
		Ssh2Client innerSshClient = sshc;
		ScpClient innerScpClient = scp;
		SftpClient innerSftpClient = sftp;
		
		boolean needToClose = false;
		
		if (innerSshClient == null)
		{
			needToClose = true;
	        try
	        {
	            con = SshConnector.createInstance(SecurityLevel.WEAK,false);
	
	            context = ((Ssh2Context)con.getContext(SshConnector.SSH2));
	            
	            if(socketTimeout > 0)
	            	context.setSocketTimeout(socketTimeout);
	            
	            if(log.isDebugEnabled()){
	    			log.debug("(useProxy=" + useProxy + ") start sshc.connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + this.isConnected);
	    		}
	
	            context.setHostKeyVerification(new ZalmeRioHostVerification());
				context.setIdleConnectionTimeoutSeconds(this.connectTimeout);
	            SocketTransport socketTransport = new SocketTransport(account.getNetAddress(), account.getPort());

	            if(disableKeyReExchange)
	            {
	            	context.setKeyReExchangeDisabled(true);
	            }
	            innerSshClient = (Ssh2Client)con.connect(socketTransport, getAccount().getUserName(), true);
	            boolean result = authenticate(innerSshClient,getAccount());
	            String serverId = innerSshClient.getHostKeyInUse();
	            if (result)
	            {
	            	if(account.getTypeOfConnecion().equals("SCP"))
	            	{
	                	if(log.isDebugEnabled()){
	            			log.debug("(useProxy=" + useProxy + ") start innerSshClient.openScpClient of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
	            		}
	            		innerScpClient = new ScpClient(innerSshClient);
	                	if(log.isDebugEnabled()){
	            			log.debug("(useProxy=" + useProxy + ") finish innerSshClient.openScpClient of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
	            		}
	            	}
	            	else
	            	{
	                	if(log.isDebugEnabled()){
	            			log.debug("(useProxy=" + useProxy + ") start innerSshClient.openSftpClient of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
	            		}
	            		innerSftpClient = new SftpClient(innerSshClient);
	                	if(log.isDebugEnabled()){
	            			log.debug("(useProxy=" + useProxy + ") finish innerSshClient.openSftpClient of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
	            		}
	            	}
	            }
	            else
	            {
	            	String extra = serverId==null || serverId.length() == 0 ? "" : "(SSH Server = " + serverId + ")";
		            sshStatus.setCurrentStatus("Failed to connect due to error: Authentication has not been completed!" + extra);
			        FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error: Authentication has not been completed!" + extra);
			        FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error: Authentication has not been completed!" + extra);
					sshStatus.setFailed(true);
					if (errorMessage.length() == 0)
						errorMessage = "Authentication has not been completed!";
					errorMessage = "Failed to connect due to error: " + errorMessage + extra;
					if (innerSshClient != null)
	            		innerSshClient.disconnect();
	            	return false;
	            }
			}
			catch (Exception e)
			{
				if (stopFileExists() || isStopped)
				{
					return true;
				}
				else{
					log.error("Failed to put file at location for file " + fileName  + " at source " + source + " with target " + targetFile, e);
					errorMessage = e.getMessage();
					return false;
				}
			}
		}
		isStopped = false;
		sshStatus.setCurrentStatus("Downloading Files");
		FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
		
		try
	  	{
			if(dataToFetch == -1)
			{
				dataToFetch = MAX_BTYES_TO_FETCH_DURING_ADMIN; 
			}
			
			source = verfiyDirectory(source);
			String pth = source + fileName;
			
			if (account.getTypeOfConnecion().equals("SCP"))
			{
				sshStatus.setCurrentStatus("Copying file " + pth + " over SCP");
		        FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
		        AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());

		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start innerScpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				innerScpClient.get(targetFile.getAbsolutePath(), pth, false);
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerScpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				sshStatus.setCurrentStatus("Finished copying file " + pth + " over SCP");
		        FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());
			}
			else
			{
				sshStatus.setCurrentStatus("Opening file " + pth);
				FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start innerSftpClient.cd of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				innerSftpClient.cd(source);
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerSftpClient.cd of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start innerSftpClient.stat of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				long size = innerSftpClient.stat(pth).getSize().longValue();
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerSftpClient.stat of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				
				if(targetFile == null)
					return false;
			
				sshStatus.setCurrentStatus("Copying file " + pth);
				FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());

				if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start innerSftpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				innerSftpClient.get(pth, targetFile.getAbsolutePath(), new FileSSHProgress(sshStatus, isDuringAdministration(), dataToFetch, pth, size));
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerSftpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
		
				sshStatus.setCurrentStatus("Finished copying file " + pth);
				FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());
			}
	  	}
		catch (Exception e)
		{
			if(stopFileExists() || isStopped)
				return true;
			else{
				log.error("Failed to put file at location for file" + fileName  + " at source " + source + " with target " + targetFile + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
				errorMessage = e.getMessage();
				if(e instanceof IOException && e.getMessage() != null && e.getMessage().toLowerCase().indexOf("permission denied") !=-1)
				{
					sshStatus.setFailed(true);
					sshStatus.setCurrentStatus("Premission denied !. \n");
				}
				return false;
			}
		}
	  	finally
	  	{
	  		try 
	  		{
	  			if(needToClose)
	  			{
		  			if(innerSftpClient != null)
		  				innerSftpClient.quit();
	      	  		if (innerSshClient != null)
	      	  			innerSshClient.disconnect();
	  			}
			} 
	  		catch (SshException e)
			{
	  			log.error("Cannot close resources of account " + (account == null ? "N/A" : account.getAccountName()), e);
			}
	  	}
	  	if(log.isDebugEnabled()){
			log.debug("(useProxy=" + useProxy + ") finish putFileAtLocation of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
		}
		return true;
	}

	@Override
	public synchronized boolean close()
	{
		if(log.isDebugEnabled()){
			log.debug("(useProxy=" + useProxy + ") start close on media of account " + (account == null ? "N/A" : account.getAccountName()));
		}
		
		if (forwardHandler != null)
		{
			forwardHandler.dispose();
			forwardHandler = null;
		}

		closeSessions(0);
		
		if(useProxy)
		{
			isConnected = false;
			boolean closed = getPool().close(this);
	    	if(log.isDebugEnabled()){
				log.debug("(useProxy=" + useProxy + ") finish close on media of account " + (account == null ? "N/A" : account.getAccountName()));
			}
	    	return closed;
		}
		else
		{
			try
			{
				sshStatus.setCurrentStatus("SSH Trying to disconnect...");
				FileUtil.writeMessageToFile(statusFile, "SSH Trying to disconnect...");
				
				if (globalSession != null)
				{
					globalSession = null;
				}
	
				if (sftp != null)
				{
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") start sftp.quit on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
					try
					{
					sftp.quit();
					}
					catch(Throwable e)
					{
						log.error("Failed to quit sftp on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") finish sftp.quit on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
				}
	
				if(sshc != null)
				{
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") start sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
					try
					{
						sshc.disconnect();
					}
					catch(Throwable e)
					{
						log.error("Failed to disconnect sshc on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") finish sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
					isConnected = false;
				}
				sshc = null;
				sftp = null;
				scp = null;
	
				sshStatus.setCurrentStatus("SSH disconnected succefuly");
		        FileUtil.writeMessageToFile(statusFile, "SSH disconnected succefuly");
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish close on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				return true;
			}
			catch (Throwable e)
			{
				log.error(e);
				sshStatus.setCurrentStatus("SSH failed to disconnected due to:" + e.getMessage());
		        FileUtil.writeMessageToFile(statusFile, "SSH failed to disconnected due to:" + e.getMessage());
				return false;
			}
		}
	}

	public boolean forceClose()
	{
		
		this.duringForceClose = true;
		
		try
		{
			return forceClose(1);
		}
		finally
		{
			this.duringForceClose = false;
		}
	}
	
	public boolean forceClose(int mode)
	{
    	if(log.isDebugEnabled()){
			log.debug("(useProxy=" + useProxy + ") start forceClose on media of account " + (account == null ? "N/A" : account.getAccountName()));
		}
		
		closeSessions(mode);

		try
		{
			sshStatus.setCurrentStatus("SSH Trying to disconnect...");
			if (globalSession != null)
			{
				globalSession = null;
			}

			if (sftp != null)
			{
				if(mode != 2)
				{
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") start sftp.quit on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
					try
					{
					sftp.quit();
					}
					catch(Throwable e)
					{
						log.error("Failed to quit sftp on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") finish sftp.quit on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
				}
			}

			if(sshc != null)
			{
				if(mode != 2)
				{

			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") start sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
					try
					{
						sshc.disconnect();
					}
					catch(Throwable e)
					{
						log.error("Failed to disconnect sshc on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
			    	if(log.isDebugEnabled()){
						log.debug("(useProxy=" + useProxy + ") finish sshc.disconnect on media of account " + (account == null ? "N/A" : account.getAccountName()));
					}
				}
				isConnected = false;
			}
			sshc = null;
			sftp = null;
			scp = null;

			Thread sshcTmpThread = sshcThread;
			Thread sftpTmpThread = sftpThread;
			Thread globalSessionTmpThread = globalSessionThread;
			Thread connectionWatcherTmpThread = connectionWatcherThread;

			if (sshcTmpThread != null)
			{
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start Thread.interrupt on sshc of account " + (account == null ? "N/A" : account.getAccountName()));
				}
	            try
	            {
	                sshcTmpThread.interrupt();
	            }
	            catch (Exception ex)
	            {
	            	//do nothing
	            }

				sshcThread = null;

		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish Thread.interrupt on sshc of account " + (account == null ? "N/A" : account.getAccountName()));
				}
			}

			if (sftpTmpThread != null)
			{
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start Thread.interrupt on sftp of account " + (account == null ? "N/A" : account.getAccountName()));
				}
	            try
	            {
	            	sftpTmpThread.interrupt();
	            }
	            catch (Exception ex)
	            {
		            // do nothing
	            }

				sftpThread = null;

		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish Thread.interrupt on sftp of account " + (account == null ? "N/A" : account.getAccountName()));
				}
			}
			
			if (globalSessionTmpThread != null)
			{
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start Thread.interrupt on global session of account " + (account == null ? "N/A" : account.getAccountName()));
				}
	            try
	            {
	            	globalSessionTmpThread.interrupt();
	            }
	            catch (Exception ex)
	            {
		            // do nothing
	            }

				globalSessionThread = null;

		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish Thread.interrupt on global session of account " + (account == null ? "N/A" : account.getAccountName()));
				}
			}
			
			if (connectionWatcherTmpThread != null)
			{
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start Thread.interrupt on connection watcher of account " + (account == null ? "N/A" : account.getAccountName()));
				}
	            try
	            {
	            	connectionWatcherTmpThread.interrupt();
	            }
	            catch (Exception ex)
	            {
		            // do nothing
	            }

				connectionWatcherThread = null;

		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish Thread.interrupt on connection watcher of account " + (account == null ? "N/A" : account.getAccountName()));
				}
			}

			sshStatus.setCurrentStatus("SSH disconnected succefuly");
	    	if(log.isDebugEnabled()){
				log.debug("(useProxy=" + useProxy + ") finish forceClose on media of account " + (account == null ? "N/A" : account.getAccountName()));
			}
			
			return true;
		}
		catch (Throwable e)
		{
			log.error("Failed to forceClose of account " + (account == null ? "N/A" : account.getAccountName()), e);
			sshStatus.setCurrentStatus("SSH failed to disconnected due to:" + e.getMessage());
			return false;
		}
		finally
		{
			sshcThread = null;
			sftpThread = null;
			globalSessionThread = null;
			connectionWatcherThread = null;
		}
	}
	
	private void closeSessions(int mode)
	{
		if(log.isDebugEnabled()){
			log.debug("(useProxy=" + useProxy + ") start closeSessions on media of account " + (account == null ? "N/A" : account.getAccountName()));
		}
		
		Iterator i = null;
		
		synchronized (sessions)
		{
			i = ((HashMap)sessions.clone()).keySet().iterator();
		}
		
		if(i == null)
			return;
			
		String sessionId = null;
		
		while(i.hasNext())
		{
			sessionId = (String)i.next();
			try{
				closeSession(sessionId, mode);
			} catch (Exception e) {
				log.error("Failed to close session of account " + (account == null ? "N/A" : account.getAccountName()), e);
			}
		}

		if(log.isDebugEnabled()){
			log.debug("(useProxy=" + useProxy + ") finish closeSessions on media of account " + (account == null ? "N/A" : account.getAccountName()));
		}

	}
	
	public void send(TelnetAccount tela, File file, String directory) throws Exception
	{
		File[] files = new File[1];
		files[0] = file;
		send(tela, files, directory);
	}

	protected String verfiyDirectory(String dir)
	{
		if(dir == null || dir.trim().equals(""))
			return "/";
		else if (!dir.endsWith("/") && !dir.endsWith("\\"))
			return dir += "/";
		
		return dir;
	}


}
