package zalmerio.eye.media.telsh;

import com.maverick.sftp.FileTransferProgress;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TelShManager extends AbstractMedia implements Media,Status {
	   
	static Logger log = Logger.getLogger(TelShManager.class);
	
    protected SshUtil sshUtil;
    
	protected long connectionErrorInterval;
    
    protected String globalTerminalType;
    
    protected int globalTerminalCols;
    
    protected int globalTerminalRows;
    
    protected String fileTypeRegexp;
    
    protected TelnetAccount account;
	
    protected boolean isStopped;
    
    protected String osType;
    
    protected String localeLanguage;
    
    protected String localeCountry;
    
    protected Locale locale;
    
    protected TimeZone timeZone;
    
    protected Properties remoteEnv;
    
    protected TelShMediaPool pool;
    
    protected boolean useProxy;
    
    protected TelShSession globalSession;
    
    protected String homeDir;
    
    protected boolean hasLessCommand;
   
    protected boolean osTypeSupported;
    
    protected boolean usePseudoTerminal;
    
    protected boolean allowSetUsePseudoTerminal;

    protected long globalSessionLastActivity;
    protected Thread globalSessionThread;
    
   	public synchronized boolean isTextFile(final String nameOfFile)
	throws IOException{	
   		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start isTextFile of file " + nameOfFile +
   				" on media of account " + ((account == null) ? "N/A" : account.getAccountName()));

		TelShSession session = null;
		String command = null;
		String currentLine = null;
		StringBuffer buffer = new StringBuffer();
		boolean result = false;

		// In proxy mode the check is delegated to a pooled media; a missing one yields false,
		// matching the no-session case below.
		if(useProxy) {
			
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia == null) return false;
			
			result = proxyMedia.isTextFile(nameOfFile);
			
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish isTextFile of file " + nameOfFile +
	   				" on media of account " + ((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result);

			return result;
		}
		
		// The marker is written as two adjacent quoted words so the shell joins them into
		// "startFileTypeCommand" in the output, while the echoed command line itself (seen on a
		// pseudo terminal) never contains the joined word; the reader can therefore skip the echo
		// and stop only at real output.
		command = "echo 'start''FileTypeCommand' ; " + 
		sshUtil.constructFileTypeCommand(nameOfFile) + 
		" ; echo 'end''FileTypeCommand'\n";
		
		command = prepareCommand(command);
		
		// With no global session there is nothing to ask, so the file is reported as not text
		// rather than raising an error.
		if (globalSession == null) {
			if (log.isDebugEnabled()) {
				log.debug("globalSession is null, Failed to check type of file " + nameOfFile +
						" of account " + ((account == null) ? "N/A" : account.getAccountName()), new Throwable());
			}
			return false;
		}

		try
		{	
			// These two fields are set before touching the shared session and cleared in finally,
			// so other code can tell which thread is using the session and since when; -1 and null
			// mean idle.
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();

			session = globalSession;
			
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " +
					((account == null) ? "N/A" : account.getAccountName()));
			
			OutputStream output = session.getOutputStream();
			
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " +
					((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);

			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " +
					((account == null) ? "N/A" : account.getAccountName()));

			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " +
					((account == null) ? "N/A" : account.getAccountName()));

			if (isUsePseudoTerminal()) {
			
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)){
					
					if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " +
							((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);

					output.write(command.getBytes());
					output.flush();
					
					if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " +
							((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);
					
					currentLine = reader.readLine();
					
					if (log.isDebugEnabled()) log.debug(currentLine);

					// Skips everything up to the start marker, including the terminal's echo of
					// the command line and any leftover output from earlier commands on the shared
					// session.
					while ((currentLine != null) && !isEndOfPattern(currentLine, "startFileTypeCommand")) {
						
						currentLine = reader.readLine();
						
						if (log.isDebugEnabled()) log.debug(currentLine);
					}
					
					// The start marker line itself is consumed here so it never lands in the
					// buffer.
					if (currentLine != null) {
						
						currentLine = reader.readLine();
						
						if (log.isDebugEnabled()) log.debug(currentLine);
					}
					
					// Collects the raw file type output up to the end marker; if the stream ends
					// first, whatever was gathered is still matched.
					while ((currentLine != null) && !isEndOfPattern(currentLine, "endFileTypeCommand")) {
						
						buffer.append(currentLine);
						buffer.append("\n");
						currentLine = reader.readLine();
						
						if (log.isDebugEnabled()) log.debug(currentLine);
					}

					if (buffer.length() > 0) {
					
						// DOTALL lets the pattern span the newlines appended between output lines,
						// and matches() requires the whole lowercased output to fit, not a
						// substring.
						Pattern p =  Pattern.compile(fileTypeRegexp, Pattern.DOTALL);
						
						Matcher m = p.matcher(buffer.toString().toLowerCase());
						
						result = m.matches();
					}
				} else {
					
					log.error(
							"Failed to get pseudo terminal on host " +
							((account == null) ? "N/A" : account.getNetAddress()),
							new Throwable());
				}
			} else {
				
				log.error(
						"Try to use a pseudo terminal on host " +
						((account == null) ? "N/A" : account.getNetAddress()) +
						" when usePseudoTerminal is false",
						new Throwable());
			}
		}
	 	catch (Exception e) {
	 		
			log.error("Failed to check type of file " + nameOfFile +
					" of account " + ((account == null) ? "N/A" : account.getAccountName()), e);
		}
		
		finally {
			
			globalSessionLastActivity = -1; 
			globalSessionThread = null;
		}
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish isTextFile of file " + nameOfFile +
   				" on media of account " + ((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result);
		
		return result;
	}
	
	   	public synchronized long getTimeDiff() throws Exception{	
	   		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getTimeDiff on media of account " +
	   				((account == null) ? "N/A" : account.getAccountName()));
		
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
	
			TelShSession session = null;
			String command = null;
			String currentLine = null;
			StringBuffer result = new StringBuffer();
			long remoteTime = - 1;
			long localTime = - 1;
	
			if(useProxy) {
	
				// Unlike the other proxy delegations, a missing proxy media here is an error
				// because there is no sensible default difference.
				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) {
					
					throw new Exception("Failed to get time diff, proxy media is null");
				}
	
				long r = proxyMedia.getTimeDiff();
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getTimeDiff on media of account " +
		   				((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result.toString());
				
				return r;
			}
			
			// Same split-marker scheme as the file type check, so the echoed command is never
			// mistaken for the markers.
			command = "echo 'start''DateHeadCommand' ; " + 
			sshUtil.constructDateCommand() + 
			" ; echo 'end''DateHeadCommand'\n";
			
			command = prepareCommand(command);
	
			if (globalSession == null) {
				if (log.isDebugEnabled()) {
					log.debug("globalSession is null, Failed to get time diff of account " +
							((account == null) ? "N/A" : account.getAccountName()), new Throwable());
				}
				throw new Exception("no remote time");
			}
			
			try {
				globalSessionLastActivity = System.currentTimeMillis();
				globalSessionThread = Thread.currentThread();

				session = globalSession;
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " +
						((account == null) ? "N/A" : account.getAccountName()));
				
				OutputStream output = session.getOutputStream();
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " +
						((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);
	
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " +
						((account == null) ? "N/A" : account.getAccountName()));
					
				BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " +
						((account == null) ? "N/A" : account.getAccountName()));

				if (isUsePseudoTerminal()) {
				
					if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)) {
						
						if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " +
								((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);
	
						output.write(command.getBytes());
						output.flush();
						
						// Local time is taken right after the command is flushed, so the
						// difference includes the round trip to the remote shell.
						localTime = System.currentTimeMillis();
						
						if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " +
								((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);
						
						currentLine = reader.readLine();
				
						if (log.isDebugEnabled()) log.debug(currentLine);
							
						while ((currentLine != null) && !isEndOfPattern(currentLine, "startDateHeadCommand")) {
							
							currentLine = reader.readLine();
							
							if (log.isDebugEnabled()) log.debug(currentLine);
						}
						
						if (currentLine != null) {
							
							currentLine = reader.readLine();
							
							if (log.isDebugEnabled()) log.debug(currentLine);
						}
						
						while ((currentLine != null) && !isEndOfPattern(currentLine, "endDateHeadCommand")) {
							
							result.append(currentLine);
							
							result.append("\n");
							
							currentLine = reader.readLine();
							
							if (log.isDebugEnabled()) log.debug(currentLine);
						}
						
						if (result.length() > 0) {
							
							String dateStr = result.toString().trim();
							
							// The pattern yyyyMMddHHmmss.SSS is 18 characters, e.g.
							// "20240101120000.123"; anything after it is cut off before parsing.
							if (dateStr.length() > 18) {
								
								dateStr = dateStr.substring(0, 18);
							}
								
							// A parse failure leaves remoteTime at -1, which is turned into the
							// "no remote time" exception below.
							try {
								
								final Date d = dateFormat.parse(dateStr);
								if (d != null) {
									
									remoteTime = d.getTime();
								}
								
							} catch (final Exception ex) {
								
								ex.printStackTrace();
							}
	
						}
					} else {
						
						log.error(
							"Failed to get pseudo terminal on host " +
							((account == null) ? "N/A" : account.getNetAddress()),
							new Throwable());
					}
				} else {
					
					log.error(
							"Try to use a pseudo terminal on host " +
							((account == null) ? "N/A" : account.getNetAddress()) +
							" when usePseudoTerminal is false",
							new Throwable());
				}
			}
		 	catch (final Exception ex) {
		 		
		 		log.error("Failed to get time diff of account " + 
		 				((account == null) ? "N/A" : account.getAccountName()), ex);
	
			}		
			
			finally {
				
				globalSessionLastActivity = -1; 
				globalSessionThread = null;
			}
	
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish get time diff on media of account " +
	   				((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result.toString() + " ,local time = " + dateFormat.format(new Date(localTime)));
			
			// -1 is the sentinel for "not obtained", so a parsed remote time of exactly -1 ms
			// would also be rejected.
			if (remoteTime == -1)
				throw new Exception("no remote time");
			// Positive means the remote clock is ahead of the local one.
			return remoteTime - localTime;
		}
	   	
		public String getOsType() {
			
			if(useProxy) {
				
				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return null;

				return proxyMedia.getOsType();
			}
			
			return osType;
		}
		
		public String getLocale() {
			
			if(useProxy) {

				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return null;

				return proxyMedia.getLocale();
			}
			
			String result = null;
			// The locale is built only once, on the first call with a language set; after that
			// this branch is skipped and the method returns null.
			if ((locale == null) && (localeLanguage != null)) {

				//Build locale if it is null
				if (localeCountry == null) {
					
					locale = new Locale(localeLanguage);
				} else {
				
					locale = new Locale(localeLanguage, localeCountry);
				}
				
				boolean foundLocale = false;
				
				//Check if locale is identifiable by java
				Locale[] locales = Locale.getAvailableLocales();
				
				for (int i=0; i<locales.length; i++) {

					if (locale.equals(locales[i])) {
					
						foundLocale = true;
						
						break;
					}
				}
				
				// Returns "language" or "language_country", e.g. "en_US", only when the JVM lists
				// the exact locale.
				if (foundLocale) {
					
					result = localeLanguage;
					
					if (localeCountry != null) {
						
						result += "_" + localeCountry;
					}
				} else {
					
					//Null locale language/country if it is unidentifiable by java
					localeLanguage = null;
					localeCountry = null;
				}
			}
				
			return result;
		}

		public TimeZone getTimeZone() {

			if(useProxy) {

				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return null;
				
				return proxyMedia.getTimeZone();
			}
			
			return timeZone;
		}

	   	public boolean isOsTypeSupported() {
	   		
			if(useProxy) {
				
				TelShManager proxyMedia = getPool().getMedia();
				
				// With no proxy media the OS type is assumed supported.
				if (proxyMedia == null) return true;

				return proxyMedia.isOsTypeSupported();
			}

	   		return osTypeSupported;
		}

		public SshUtil getSshUtil() {
			
			if(useProxy) {

				// In proxy mode the proxy's SshUtil is cached on first success; a null from a
				// missing proxy is not cached, so the next call tries again.
				if (sshUtil != null) return sshUtil;
				
				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return null;
				
				sshUtil = proxyMedia.getSshUtil();
			}
			
			return sshUtil;
		}

		public void setSshUtil(final SshUtil sshUtil) {
			
			this.sshUtil = sshUtil;
			
			// updateSshVariables runs only for a non-null SshUtil, so passing null just clears the
			// field.
			if (this.sshUtil != null) {
				
				updateSshVariables();
			}
		}

		public long getConnectionErrorInterval() {
			return connectionErrorInterval;
		}

		public SshKeyPair loadPrivateKey(File prvKeyFile, String passphrase) throws Exception {

			// The input stream opened here is not closed by this method.
			SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(prvKeyFile));
			// The passphrase is passed only for protected key files; for others it is ignored.
			String password = pkfile.isPassphraseProtected() ? passphrase: null;
			return pkfile.toKeyPair(password);
		}

		public boolean hasViewMode() {
			return isHasLessCommand() || isSupportAgent();
		}

		public boolean isHasLessCommand() {
			return hasLessCommand;
		}

		public void setHasLessCommand(boolean hasLessCommand) {
			this.hasLessCommand = hasLessCommand;
		}

	   	public synchronized boolean sendKeepAlive() throws Exception{	
	   		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start sendKeepAlive on media of account " +
	   				((account == null) ? "N/A" : account.getAccountName()));
	   		
	   		boolean result = false;
		
			TelShSession session = null;
			OutputStream output = null;
			
			if (globalSession == null) {
				if (log.isDebugEnabled()) {
					log.debug("globalSession is null, Failed to send keep alive of account " +
							((account == null) ? "N/A" : account.getAccountName()), new Throwable());
				}
				return false;
			}

			try {
				globalSessionLastActivity = System.currentTimeMillis();
				globalSessionThread = Thread.currentThread();

				session = globalSession;
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " +
						((account == null) ? "N/A" : account.getAccountName()));

				output = session.getOutputStream();
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " +
						((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);

				if (isUsePseudoTerminal()) {
				 
					// The keep alive is sent only on an open session; no reply is read, so true
					// means the write succeeded, not that the remote side answered.
					if(session.isOpen() && requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)){
						
						String command = "echo keepAlive\n";
						
						if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " +
								((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);

						output.write(command.getBytes());
						
						output.flush();
						
						if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " +
								((account == null) ? "N/A" : account.getAccountName()) + ", output=" + output);
		
						result = true;
					} else {
						
						log.error(
								"Failed to get pseudo terminal on host " +
								((account == null) ? "N/A" : account.getNetAddress()),
								new Throwable());
					}
				} else {
					
					log.error(
							"Try to use a pseudo terminal on host " +
							((account == null) ? "N/A" : account.getNetAddress()) +
							" when usePseudoTerminal is false",
							new Throwable());
				}
			}
		 	catch (final IOException ex) {
		 		
				log.error("Failed to send keep alive of account " + 
						((account == null) ? "N/A" : account.getAccountName()), ex);
				
				throw ex;
			}		
		
			finally {
				
				globalSessionLastActivity = -1; 
				globalSessionThread = null;
			}
			
			
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish sendKeepAlive on media of account " +
	   				((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result);
			
			return result;
		}
	   	
	   	/**
	   	 * Reports transfer progress to the job status and status file and cancels the transfer
	   	 * when an administration fetch exceeds its byte limit.
	   	 */
	   	public class FileSSHProgress implements FileTransferProgress{

	   		JobStatus _status = null;
	   		boolean isDuringAdminstration;
	   		long maxDataToFetch;
	   		boolean canceled = false;
	   		String filePath = null;
	   		/**
	   		 * -1 means the total size is unknown, which drops the percentage from the progress
	   		 * text.
	   		 */
	   		long fileSize = -1;
	   		
	   		public FileSSHProgress(JobStatus status){
	   			_status = status;
	   		}
	   		
	   		public FileSSHProgress(JobStatus status,  boolean isDuringAdministration, long maxDataToFetch){
	   			this(status, isDuringAdministration,  maxDataToFetch, null, -1);
	   		}
	   	
	   		public FileSSHProgress(JobStatus status,  boolean isDuringAdministration, long maxDataToFetch, String filePath, long fileSize){
	   			_status = status;
	   			this.isDuringAdminstration = isDuringAdministration;
	   			this.maxDataToFetch= maxDataToFetch;	  
	   			this.filePath = filePath;
		   		this.fileSize = fileSize;

			}
	   	
	   		public void completed() {
	   			_status.setCurrentStatus("SSH operation completed");
	   			FileUtil.writeMessageToFile(statusFile,"SSH operation completed");
	   			
	   		}

	   		public boolean isCancelled() {
	   			return canceled;
	   		}
	   		
	   		public void progressed(long arg0) {	
	   			String suffix = filePath == null ? "" : " of file " + filePath;
	   			if(fileSize == -1){
	   				_status.setCurrentStatus("Completed so far " + ZalmerioUtil.formatSize(arg0) + suffix);
	   			} else {
	   				// The percentage is truncated, e.g. 512 of 2048 bytes gives 25%; a fileSize of
	   				// 0 would divide to infinity or NaN before the int cast.
	   				_status.setCurrentStatus("Completed so far " + ZalmerioUtil.formatSize(arg0) + " out of "  + ZalmerioUtil.formatSize(fileSize) + " (" + (int) ((double) arg0 / fileSize * 100 ) + "%)" + suffix);
	   			}
	   			FileUtil.writeMessageToFile(statusFile,_status.getCurrentStatus());
				// Past the limit, both this transfer and the enclosing manager are marked stopped;
				// the limit applies only during administration.
				if ( isDuringAdminstration && arg0 > maxDataToFetch){
					isStopped = true;
					canceled = true;
				}
   			}
			public void started(long arg0, String arg1) {
   				_status.setCurrentStatus("SSH operation started " + arg0 );
   				FileUtil.writeMessageToFile(statusFile,"SSH operation started " + arg0);   				
   			}
	   	}

	   	 	public class GZipData {
	   	 		
	   	 		private String uncompressedPath;
	   	 		private long uncompressedLength;


	   	 		public GZipData(String uncompressedPath, long uncompressedLength) {
	   	 			
	   	 			this.uncompressedPath = uncompressedPath;
	   	 			this.uncompressedLength = uncompressedLength;
	   	 		}
	   	 		

	   	 		public String getUncompressedPath() {
	   	 			return uncompressedPath;
	   	 		}
	   	 		
	   	 		public long getUncompressedLength() {
	   	 			return uncompressedLength;
	   	 		}
	   	 		
	   	 		public String toString() {
					
					StringBuffer buffer = new StringBuffer();
					
					buffer.append("uncompressedPath = ");
					buffer.append(uncompressedPath);
					buffer.append(", uncompressedLength=");
					buffer.append(uncompressedLength);
					
					return buffer.toString();
				}
	   	 	}
		   	 	
			
			public Properties getRemoteEnv() {
				return remoteEnv;
			}


			public void setRemoteEnv(Properties remoteEnv) {
				this.remoteEnv = remoteEnv;
			}

			public String getHomeDir() {
				if (useProxy) {
					
					TelShManager proxyMedia = getPool().getMedia();
					
					// Without a proxy media the root directory is used as the home directory.
					if (proxyMedia == null) return "/";
					
					return proxyMedia.getHomeDir();
				}

				return homeDir;
			}

			public boolean isUsePseudoTerminal() {
				return usePseudoTerminal;
			}

			/**
			 * When setting is not allowed, the pseudo terminal is forced on, since every command
			 * path here needs it.
			 */
			public void setUsePseudoTerminal(boolean usePseudoTerminal) {
				if (allowSetUsePseudoTerminal) {
					
					this.usePseudoTerminal = usePseudoTerminal;
				} else {
					
					// override client setting when allowSetUsePseudoTerminal is false
					this.usePseudoTerminal = true;
				}
			}
				
			/**
			 * Returns null without an account; the cached pool is replaced when it is missing or
			 * no longer active for the account's id.
			 */
			protected TelShMediaPool getPool() {
				
				if (account == null) return null;
				
				TelShMediaPool result = pool;
				  
				TelShMediaPoolManager telShMediaPoolManager = TelShMediaPoolManager.getInstance();
				
				if ((result == null) || (! telShMediaPoolManager.isPoolActive(account.getId()))) {
					
					result = telShMediaPoolManager.getPool(account);
					
					pool = result;
				}
				
				return result;
			}
	}
