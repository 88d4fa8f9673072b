package zalmerio.eye.media.telsh;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.TransportProtocolListener;
import com.sshtools.scp.ScpClient;
import com.sshtools.sftp.SftpClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;

public class TelShManager extends AbstractMedia implements Media,
		Status{
	
	private static final long serialVersionUID = 5308288941920302763L;
	
	
	
	public static final String TARGET_DIRECTORY_ATT = "targetDirectory";
	
	public static final String MEDIA_ID_ATT = "MediaId";
	public static final String MEDIA_NAME_ATT = "MediaName";
	public static final String MEDIA_DESC_ATT = "MediaDescription";
	
	public static final int FILE_NOT_EXIST = 0;
	public static final int NO_PREMISSION = 1;
	
	public static final int CLOSE_MODE_REGULAR = 0;
	public static final int CLOSE_MODE_FORCE = 1;
	public static final int CLOSE_MODE_CLEAR = 2;
	
	public static final String SSH_MEDIA_TYPE = "SshMedia";
	
	static Logger log = Logger.getLogger(TelShManager.class);

	class TelShSshEventAdapter implements  TransportProtocolListener
	{
		public void onDisconnect(String msg, int reason) {
			// reason code 11 is a disconnect requested by the application itself
			if (reason != 11)
			{
				// Logs with the account name and id, or "N/A" when no account is set, then hands
				// recovery to onDisconnect0 for any reason code other than 11.
				log.error("A disconnect was detected on account " +((account == null)?"N/A":(account.getAccountName()+" and id "+(account==null?"N/A":account.getId())))+" , reason : " +msg+ " ,and the reaon code "+reason);
				onDisconnect0();
				return;
			}
			//else simply exit. it is the proper behavior of the closing connection
		}

		public void onIdle(long lastActivity) {
		}

		/**
		 * A disconnect sent by the remote side goes through the same path as a local one, so
		 * reason 11 is ignored in both cases.
		 */
		public void onReceivedDisconnect(String msg, int reason) {
			onDisconnect(msg, reason);
		}
	}
	
	protected static Logger sshtoolsLog = Logger.getLogger(Ssh2Client.class);
	
	protected boolean allowAgentSessionInPool;
	
	protected SshUtil sshUtil;

	protected boolean allowPasswdInteractive;
	protected boolean disableKeyReExchange;
	
	protected int socketTimeout;
	protected int connectTimeout;
	protected long connectionErrorInterval;
	protected String exitCommand;
	protected String defaultEvnCommand;
	
	protected int authenticationWatcherTimeout;
	protected int sessionOpenWatcherTimeout;
	protected int sessionInfoWatcherTimeout;
	
	protected String dateFormats;
	protected SimpleDateFormat[] simpleDateFormats;

	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	protected int globalTerminalRowsBig;
	protected long postLoginDelay;
	protected String postLoginCommands;
	protected String [] postLoginCommandsArr;
	protected String postLoginCommandsSeparator;
	protected int postLoginCommandsSleepInterval;
	protected String lessVersionCommand;
	protected String lessVersionRegexp;

	protected String commandNotFoundErrorsStr;
	protected String noPermissionErrorsStr;
	protected String notExistErrorsStr;

	protected String agentInfoCommand;
	protected String agentInfoCommandAgent;
	protected String agentConsoleCommand;
	protected String agentForwardCommand;
	protected boolean isAgentActive;

	protected long keepAliveTimeout;
	protected long keepAliveTimeoutCheck;

	protected int maxSessionsPerConnection;

	protected String lsRegexp;
	protected String shortLsRegexp;
	protected Pattern lsPattern;
	protected Pattern shortLsPattern;
	protected boolean useNamePatternInLsCommand;

	protected String tarLsRegexp;
	protected Pattern tarLsPattern;

	protected long maxUncompressedSize;
	protected String gzipLengthStopSign;
	protected String gzipLengthRegexp;
	
	protected String fileTypeCommand;
	protected String fileTypeRegexp;
	
	

	protected int agentMaxMessageLength;

	protected String targetDirectory;
	protected TelnetAccount account;
	protected JobStatus sshStatus;
	protected String id;
	protected boolean isConnected;
	protected boolean isStopped;
	protected Ssh2Client sshc;
	protected ScpClient scp;
	protected SftpClient sftp;

	
	public static long MAX_BTYES_TO_FETCH_DURING_ADMIN = 100000;

	protected int lessVersion;
	protected String osType;
	protected String localeLanguage;
	protected String localeCountry;
	protected String timeZoneStr;
	protected Locale locale ;
	protected TimeZone timeZone;
	protected Properties remoteEnv;
	protected TelShMediaPool pool;

	protected boolean useProxy;

	protected HashMap sessions;
	protected TelShSession globalSession;
	protected String globalSessionInitCommands;
	protected String globalSessionInitCommandsDelimiter;
	
	
	protected String homeDir;
	
	protected boolean hasLessCommand;
	protected boolean osTypeSupported;
	protected boolean supportAgent;
	protected boolean supportForward;

	protected ArrayList commandNotFoundErrors;
	protected ArrayList noPermissionErrors;
	protected ArrayList notExistErrors;

	protected boolean usePseudoTerminal;
	protected boolean allowSetUsePseudoTerminal;

	protected Properties agentInfo;

	protected long connectionErrorTimestamp;

	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;

	protected long sshcLastActivity;
	protected Thread sshcThread;

	protected long sftpLastActivity;
	protected Thread sftpThread;
	protected Object sftpLock;

	protected Thread connectionWatcherThread;

	protected TelShSshEventAdapter sshAdapter;

TransportProtocolListener transportListener;

	protected String compress;
	
	protected boolean markedForClose;
	protected boolean duringForceClose;
	protected boolean updateSystemHealth;
	protected boolean forwarderStarted;
	protected SshFileHandler forwardHandler;
	
	public TelShManager()
	{			
		// The license is registered before any client from the library is created. Every
		// construction registers it again.
		LicenseManager.addLicense(RishaionContainer.getListAsString());
		
		allowAgentSessionInPool = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"media.ssh.agent.allowSessionInPool", true);
		
		// A value of -1 marks the interval as not yet configured. The watcher timeouts and
		// activity timestamps below use the same marker.
		connectionErrorInterval = -1;

		authenticationWatcherTimeout = -1;
		sessionOpenWatcherTimeout = -1;
		sessionInfoWatcherTimeout = -1;
		simpleDateFormats = null;
		isAgentActive = false;
		// The keep-alive timeout is 60000 ms (one minute), and it is checked every 10000 ms. A
		// lapse can therefore go unnoticed for up to ten seconds.
		keepAliveTimeout = 60000;
		keepAliveTimeoutCheck = 10 * 1000;

		lsPattern = null;
		shortLsPattern = null;
		tarLsPattern = null;
		
		id = null;
		isConnected = false;
		isStopped = false;
		
		sshc = null;
		scp = null;
		sftp = null;

		osType = null;
		localeLanguage = null;
		localeCountry = null;
		timeZoneStr = null;
		locale = null;
		timeZone = null;
		remoteEnv = new Properties();
		pool = null;
		
		// Connections go through the proxy by default, and setUseProxy can turn this off.
		useProxy = true;
		
		// This null is overwritten by the new HashMap at the end of the constructor, so sessions
		// is never null once construction finishes.
		sessions = null;
		globalSession = null;
		globalSessionInitCommands = null;
		globalSessionInitCommandsDelimiter = null;
		
		homeDir = null;

		// These capability flags start optimistic (less present, OS type supported) and
		// pessimistic for agent and forward support. The flags are presumably revised once the
		// remote side is probed.
		hasLessCommand = true;
		osTypeSupported = true;
		supportAgent = false;
		supportForward = false;
		
		commandNotFoundErrors = null;
		noPermissionErrors = null;
		notExistErrors = null;

		// The pseudo terminal is on by default. The allowSetUsePseudoTerminal property, false by
		// default, governs whether it may be changed.
		usePseudoTerminal = true;
		allowSetUsePseudoTerminal = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsBoolean(
						"media.ssh.allowSetUsePseudoTerminal", false);

		agentInfo = new Properties();
		connectionErrorTimestamp = -1;
		globalSessionLastActivity = -1;
		globalSessionThread = null;
		sshcLastActivity = -1;
		sshcThread = null;
		sftpLastActivity = -1;
		sftpThread = null;
		// This dedicated lock object guards the sftp client separately from the synchronized
		// methods on this instance.
		sftpLock = new Object();
		connectionWatcherThread = null;
		// One adapter per manager, so its disconnect callbacks always refer to this manager's
		// account.
		sshAdapter = new TelShSshEventAdapter();
		transportListener = null;
		
		compress = null;
		
		markedForClose = false;
		duringForceClose = false;
		updateSystemHealth = false;
		forwarderStarted = false;
		forwardHandler = null;
		sshStatus = new JobStatus();
		
		sessions = new HashMap();
	}

	/**
	 * The configured string is split on ';', so "a;b" gives two patterns. A trailing ';' adds no
	 * empty entry. An empty string gives one empty entry, and a null string throws
	 * NullPointerException.
	 */
	protected void initCommandNotFoundErrors()
	{
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"start initCommandNotFoundErrors on media of account " +((account==null)?"N/A":account.getAccountName()));
		commandNotFoundErrors = new ArrayList();
		String [] errors = commandNotFoundErrorsStr.split(";");
		for (int i=0 ; i<errors.length ; i++)
		commandNotFoundErrors.add(errors[i]);
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"finish initCommandNotFoundErrors on media of account " +((account==null)?"N/A":account.getAccountName()));		
	}

	/**
	 * This method splits noPermissionErrorsStr with the same ';' rules as
	 * initCommandNotFoundErrors. Each call replaces the list instead of appending to it.
	 */
	protected void initNoPermissionErrors()
	{
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"start initNoPermissionErrors on media of account " +((account==null)?"N/A":account.getAccountName()));				
		noPermissionErrors = new ArrayList();
		String [] errors = noPermissionErrorsStr.split(";");
		for (int i=0 ; i<errors.length ; i++)
		noPermissionErrors.add(errors[i]);
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"finish initNoPermissionErrors on media of account " +((account==null)?"N/A":account.getAccountName()));						
	}

	/**
	 * This method splits notExistErrorsStr with the same ';' rules as initCommandNotFoundErrors.
	 * Each call replaces the list instead of appending to it.
	 */
	protected void initNotExistErrors()
	{
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"start initNotExistErrors on media of account " +((account==null)?"N/A":account.getAccountName()));						
		notExistErrors = new ArrayList();
		String [] errors = notExistErrorsStr.split(";");
		for (int i=0 ; i<errors.length ; i++)
		notExistErrors.add(errors[i]);
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"finish initNotExistErrors on media of account " +((account==null)?"N/A":account.getAccountName()));		
	}

	
	public String getType() {
		return SSH_MEDIA_TYPE;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public TelnetAccount getAccount() {
		return account;
	}

	/**
	 * A null argument is ignored, so once an account has been set it can never be cleared through
	 * this setter.
	 */
	public void setAccount(TelnetAccount account) {
		if(account == null)
			return;
		this.account = account;
	}

	
	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}
	
	/**
	 * isStopped and isConnected are set before close() runs, so code that checks them during the
	 * close already sees the media as stopped. The method's return value is the result of close().
	 */
	public synchronized boolean stop()
	{
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"start stop on media of account " +((account==null)?"N/A":account.getAccountName()));								

		isStopped = true;
		isConnected = false;
		boolean closed = close();
	
		if(log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") "+"finish stop on media of account " +((account==null)?"N/A":account.getAccountName()));										

		return closed;
	}
	
	/**
	 * The connection uses the account last set through setAccount, which may still be null if none
	 * was ever set.
	 */
	public boolean connect() {
		return connect(account);
	}

}
