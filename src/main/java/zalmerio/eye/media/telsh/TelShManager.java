/*
 * Manages the SSH connection for one account and runs remote shell commands over a shared
 * interactive session to list directories, inspect tar and gzip files, read file heads, check
 * permissions and probe the host. Nearly every public operation first checks useProxy: when it is
 * set, the call goes to a media object taken from the account's pool and that result is returned;
 * otherwise this object's own client is used. In direct mode, connect authenticates the client and
 * opens an SCP or SFTP client. It then opens the global session and probes, in order, less, OS
 * type, environment, home directory, locale and agent. Each shell probe wraps its command between
 * echoed start and end markers, records its start time and thread in globalSessionLastActivity and
 * globalSessionThread, and clears both in a finally block, so forceClose can interrupt a caller
 * that is stuck.
 */
package zalmerio.eye.media.telsh;
import com.maverick.ssh.LicenseManager;
import com.sshtools.ssh2.Ssh2Client;
import com.sshtools.ssh2.TransportProtocolListener;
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
import com.sshtools.ssh.HostKeyVerification;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshConnector;
import com.sshtools.ssh.components.SshPublicKey;
import com.sshtools.ssh2.Ssh2ClientHelper;
import com.sshtools.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.handlers.SystemHealthHostsHandler;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.FileUtil;
import com.maverick.ssh.PasswordAuthentication;
import com.sshtools.ssh.PublicKeyAuthentication;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.components.SshKeyPair;
import com.sshtools.ssh2.BannerDisplay;
import com.maverick.ssh2.KBIAuthentication;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.ZalmerioUtil;
import com.sshtools.sftp.SftpFile;
import com.sshtools.sftp.SftpFileAttributes;
import com.sshtools.sftp.SftpStatusException;
import com.sshtools.ssh.SshException;
import java.io.BufferedReader;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.InnerZipFile;
import java.text.ParseException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh2.Ssh2Channel;
import java.io.IOException;
import java.util.Iterator;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.site.SystemUserConext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import com.sshtools.ssh.SshSession;
import java.util.LinkedList;
import com.sshtools.sftp.FileTransferProgress;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import java.io.FileInputStream;
import java.util.Date;
import zalmerio.eye.media.telsh.agent.AgentSshFileHandler;
import zalmerio.eye.media.telsh.agent.ZalmeRioAgentClient;
import zalmerio.eye.media.telsh.agent.comm.console.SSHAgentConsoleCommunication;
import zalmerio.eye.media.telsh.agent.comm.console.SSHAgentForwardConsoleCommunication;
import zalmerio.eye.media.telsh.agent.comm.forward.ZalmeRioAgentForwardCommunication;

public class TelShManager extends AbstractMedia implements Media,
		Status{
	
	private static final long serialVersionUID = 5308288941920302763L;
	
	
	
	/**
	 * Attribute name that matches the literal written by getConfiguration and read by
	 * setConfiguration; the MediaId, MediaName and MediaDescription constants below pair with
	 * their literals in the same way.
	 */
	public static final String TARGET_DIRECTORY_ATT = "targetDirectory";
	
	public static final String MEDIA_ID_ATT = "MediaId";
	public static final String MEDIA_NAME_ATT = "MediaName";
	public static final String MEDIA_DESC_ATT = "MediaDescription";
	
	public static final int FILE_NOT_EXIST = 0;
	public static final int NO_PREMISSION = 1;
	
	/**
	 * Close modes passed through forceClose and closeSession. With mode 2 the sftp quit, the
	 * client disconnect, the session close and the exit command are all skipped, and only
	 * references and bookkeeping are cleared. close passes 0 to closeSessions and forceClose()
	 * passes 1.
	 */
	public static final int CLOSE_MODE_REGULAR = 0;
	public static final int CLOSE_MODE_FORCE = 1;
	public static final int CLOSE_MODE_CLEAR = 2;
	
	/**
	 * The value getType reports for every instance of this media.
	 */
	public static final String SSH_MEDIA_TYPE = "SshMedia";
	
	static Logger log = Logger.getLogger(TelShManager.class);

	/**
	 * Transport listener that connect registers on the client. A disconnect with any reason other
	 * than 11 is logged and handed to onDisconnect0, which tells the account's pool that this
	 * media lost its connection. Reason 11 returns quietly.
	 */
	class TelShSshEventAdapter implements  TransportProtocolListener
	{
		public void onDisconnect(String msg, int reason) {
			// reason code 11 is a disconnect requested by the application itself
			if (reason != 11)
			{
				log.error("A disconnect was detected on account " +((account == null)?"N/A":(account.getAccountName()+" and id "+(account==null?"N/A":account.getId())))+" , reason : " +msg+ " ,and the reaon code "+reason);
				onDisconnect0();
				return;
			}
			//else simply exit. it is the proper behavior of the closing connection
		}

		/**
		 * Idle notifications from the transport are ignored; keep-alive is driven from outside
		 * through sendKeepAlive.
		 */
		public void onIdle(long lastActivity) {
		}

		/**
		 * Disconnects announced by the server go through the same path as locally detected ones,
		 * so the reason filter applies to both.
		 */
		public void onReceivedDisconnect(String msg, int reason) {
			onDisconnect(msg, reason);
		}
	}
	
	/**
	 * Logger keyed on the SSH client class. Its debug level, not that of log, decides whether
	 * authenticate installs a banner display and logs the methods the server offers.
	 */
	protected static Logger sshtoolsLog = Logger.getLogger(Ssh2Client.class);
	
	/**
	 * Read once in the constructor from the global configuration; createSshhandler passes it to
	 * setCanBePooled on sessions that carry a console agent.
	 */
	protected boolean allowAgentSessionInPool;
	
	/**
	 * Per-host settings source. updateSshVariables copies every tunable below from it, and
	 * updateSshUtil refreshes it with a query of host, user, less version and OS type.
	 */
	protected SshUtil sshUtil;

	protected boolean allowPasswdInteractive;
	/**
	 * Default true once updateSshVariables has run. When set, every connector built in this class
	 * disables key re-exchange on its context.
	 */
	protected boolean disableKeyReExchange;
	
	/**
	 * Applied to the context only when it is above zero, here and in every other place that opens
	 * a temporary client.
	 */
	protected int socketTimeout;
	protected int connectTimeout;
	/**
	 * Starts at -1 and becomes the host property (default 3000) after updateSshVariables. Only
	 * exposed through getConnectionErrorInterval.
	 */
	protected long connectionErrorInterval;
	protected String exitCommand;
	/**
	 * Command written to the remote shell to dump the environment; updateEnv parses its output
	 * into remoteEnv.
	 */
	protected String defaultEvnCommand;
	
	/**
	 * Bounds the connect and authentication phase; the watcher thread only starts when this is
	 * above zero.
	 */
	protected int authenticationWatcherTimeout;
	/**
	 * Upper bound in getSession on polling for a session channel. With zero or less the polling
	 * loop exits before it reads any result, so getSession gets no session.
	 */
	protected int sessionOpenWatcherTimeout;
	/**
	 * Bounds the machine-info probes that run after authentication in connect; no watcher starts
	 * when this is zero or less.
	 */
	protected int sessionInfoWatcherTimeout;
	
	/**
	 * Semicolon-separated date patterns; updateSshVariables turns them into simpleDateFormats,
	 * which getLastModified tries in order.
	 */
	protected String dateFormats;
	protected SimpleDateFormat[] simpleDateFormats;

	/**
	 * The terminal type and the column count are used for every pseudo-terminal request.
	 * globalTerminalRowsBig replaces globalTerminalRows only for the listing probes (ls, tar and
	 * gzip), whose output can run long.
	 */
	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	protected int globalTerminalRowsBig;
	/**
	 * The delay and the commands run once, after the shell starts in updateLessVersion and before
	 * the less probe. postLoginCommandsArr is only rebuilt when postLoginCommands is non-empty.
	 */
	protected long postLoginDelay;
	protected String postLoginCommands;
	protected String [] postLoginCommandsArr;
	protected String postLoginCommandsSeparator;
	protected int postLoginCommandsSleepInterval;
	/**
	 * lessVersionRegexp must capture the version number in group 1; it is compiled with DOTALL and
	 * must match the whole output line.
	 */
	protected String lessVersionCommand;
	protected String lessVersionRegexp;

	/**
	 * Semicolon-separated raw strings split into the three lists below by the init methods.
	 * Command-not-found entries are matched case-sensitively, while the other two are compared
	 * against a lowercased line, so their entries must be lowercase to match.
	 */
	protected String commandNotFoundErrorsStr;
	protected String noPermissionErrorsStr;
	protected String notExistErrorsStr;

	/**
	 * Agent command templates. [AGENT_PORT] and [AGENT_TIMEOUT] are replaced with the policy's
	 * forward port and timeout before the command is sent.
	 */
	protected String agentInfoCommand;
	protected String agentInfoCommandAgent;
	protected String agentConsoleCommand;
	protected String agentForwardCommand;
	/**
	 * True only when the global media.ssh.agent.enable flag and the host's agentEnable property
	 * are both true; connect probes the agent only then.
	 */
	protected boolean isAgentActive;

	/**
	 * Handed to every agent client and communication object built in this class, as block timeout,
	 * keep-alive timeout and keep-alive check interval.
	 */
	protected long keepAliveTimeout;
	protected long keepAliveTimeoutCheck;

	/**
	 * Cap on how many sessions getSession opens in direct mode; it comes from the account policy,
	 * or is 7 when there is no account.
	 */
	protected int maxSessionsPerConnection;

	/**
	 * lsPattern groups are 1 permissions, 2 size, 3 date and 4 name. shortLsPattern only
	 * recognises a line that starts like a listing entry, so that a line that did not parse fully
	 * can be logged.
	 */
	protected String lsRegexp;
	protected String shortLsRegexp;
	protected Pattern lsPattern;
	protected Pattern shortLsPattern;
	/**
	 * When true and a name pattern is given, the pattern is appended to the path given to ls, so
	 * the remote shell filters the names.
	 */
	protected boolean useNamePatternInLsCommand;

	/**
	 * Same group layout as lsPattern (permissions, size, date, name), applied to lines of a tar
	 * listing.
	 */
	protected String tarLsRegexp;
	protected Pattern tarLsPattern;

	/**
	 * maxUncompressedSize defaults to 4294967296, which is 2^32. gzipLengthStopSign is text found
	 * in the header line, after which data lines begin. gzipLengthRegexp captures compressed size,
	 * uncompressed size, ratio and name.
	 */
	protected long maxUncompressedSize;
	protected String gzipLengthStopSign;
	protected String gzipLengthRegexp;
	
	/**
	 * isTextFile builds its command from fileTypeCommand and matches the lowercased output against
	 * fileTypeRegexp.
	 */
	protected String fileTypeCommand;
	protected String fileTypeRegexp;
	
	

	protected int agentMaxMessageLength;

	/**
	 * Remote directory that send(File) uploads into; "./" is used when it is null.
	 */
	protected String targetDirectory;
	protected TelnetAccount account;
	/**
	 * Status log shared with progress callbacks and reported by getCurrentStatus and getAllStatus.
	 */
	protected JobStatus sshStatus;
	protected String id;
	/**
	 * isConnected is set true in direct mode only after authentication and the file client
	 * succeed. Any probe that hits an I/O error sets it false, which makes the later probes in
	 * connect skip.
	 */
	protected boolean isConnected;
	/**
	 * Set by stop and by FileSSHProgress when a transfer passes its cap; putFileAtLocation then
	 * reports failures as success.
	 */
	protected boolean isStopped;
	/**
	 * Non-null only in direct mode after a successful connect. Exactly one of scp and sftp is
	 * opened, chosen by the account's connection type.
	 */
	protected Ssh2Client sshc;
	protected ScpClient scp;
	protected SftpClient sftp;

	
	/**
	 * Byte cap that putFileAtLocation uses when it is called with -1; during administration
	 * FileSSHProgress cancels the transfer once it passes this cap.
	 */
	public static long MAX_BTYES_TO_FETCH_DURING_ADMIN = 100000;

	/**
	 * Zero until updateLessVersion parses a version; createSshConfigurationQuery only sends it
	 * when it is nonzero.
	 */
	protected int lessVersion;
	protected String osType;
	protected String localeLanguage;
	protected String localeCountry;
	protected String timeZoneStr;
	protected Locale locale ;
	protected TimeZone timeZone;
	/**
	 * Replaced as a whole by updateEnv or by setRemoteEnv; updateLocale reads LANG from it.
	 */
	protected Properties remoteEnv;
	/**
	 * Cached pool for this account; getPool replaces it when it is null or when the pool manager
	 * reports it inactive.
	 */
	protected TelShMediaPool pool;

	/**
	 * True by default, so every operation goes through the pool unless setUseProxy(false) is
	 * called, as verify does.
	 */
	protected boolean useProxy;

	/**
	 * Session bookkeeping keyed by session id. In direct mode the values are TelShSession objects;
	 * in proxy mode getSession stores the id string as the value, so getSessionById only yields
	 * sessions in direct mode.
	 */
	protected HashMap sessions;
	/**
	 * The shared shell session used by every probe and listing method. connect sets it, and close
	 * and forceClose drop the reference.
	 */
	protected TelShSession globalSession;
	/**
	 * Commands sent once after a successful connect and split on the delimiter, which is a regular
	 * expression. When present, closeSession sends exitCommand before closing the global session.
	 */
	protected String globalSessionInitCommands;
	protected String globalSessionInitCommandsDelimiter;
	
	
	/**
	 * Used to expand paths that start with "." or "~" in getFullPath and getFileType.
	 */
	protected String homeDir;
	
	/**
	 * hasLessCommand and supportAgent together decide hasViewMode; osTypeSupported turns false
	 * when a Windows banner is seen during the less probe.
	 */
	protected boolean hasLessCommand;
	protected boolean osTypeSupported;
	protected boolean supportAgent;
	protected boolean supportForward;

	protected ArrayList commandNotFoundErrors;
	protected ArrayList noPermissionErrors;
	protected ArrayList notExistErrors;

	/**
	 * Every probe refuses to run and logs an error when this is false. The setter only accepts
	 * false if allowSetUsePseudoTerminal is true.
	 */
	protected boolean usePseudoTerminal;
	protected boolean allowSetUsePseudoTerminal;

	/**
	 * Key/value pairs that updateAgentVersion parses from the agent's information output;
	 * supportAgent is true when any pairs were found.
	 */
	protected Properties agentInfo;

	protected long connectionErrorTimestamp;

	/**
	 * Each pair records when the current blocking call on that resource started and which thread
	 * runs it; -1 and null mean idle. forceClose interrupts the recorded threads.
	 */
	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;

	protected long sshcLastActivity;
	protected Thread sshcThread;

	protected long sftpLastActivity;
	protected Thread sftpThread;
	/**
	 * Serialises calls on the sftp client in getList, getFileType and putFileAtLocation, so a cd
	 * and the ls that depends on it are not split by another thread.
	 */
	protected Object sftpLock;

	/**
	 * The thread running connect while a watcher is armed; forceClose interrupts it so a blocked
	 * connect can wake up.
	 */
	protected Thread connectionWatcherThread;

	protected TelShSshEventAdapter sshAdapter;

TransportProtocolListener transportListener;

	/**
	 * Compression name set on both directions of the transport; a value of zlib also enables
	 * compression on forward agent clients.
	 */
	protected String compress;
	
	/**
	 * Set by setMarkedForClose and handleMarkedForClose; handleMarkedForClose also marks the media
	 * disconnected.
	 */
	protected boolean markedForClose;
	/**
	 * True only while forceClose() runs, so other code can tell a forced teardown from a normal
	 * one.
	 */
	protected boolean duringForceClose;
	protected boolean updateSystemHealth;
	protected boolean forwarderStarted;
	protected SshFileHandler forwardHandler;
	
	/**
	 * Registers the SSH library license and reads the pool-related flags from global
	 * configuration, then sets defaults. Most tunables set here are overwritten by
	 * updateSshVariables once an SshUtil is available.
	 */
	public TelShManager()
	{			
		// The license has to be added to the SSH library before any connector is created, which is
		// why it happens in the constructor.
		LicenseManager.addLicense(RishaionContainer.getListAsString());
		
		allowAgentSessionInPool = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"media.ssh.agent.allowSessionInPool", true);
		
		// -1 marks a value as not yet loaded; updateSshVariables replaces each of these.
		connectionErrorInterval = -1;

		authenticationWatcherTimeout = -1;
		sessionOpenWatcherTimeout = -1;
		sessionInfoWatcherTimeout = -1;
		simpleDateFormats = null;
		isAgentActive = false;
		// Fallbacks used until the host properties are read: 60000 for the keep-alive timeout and
		// 10 * 1000 = 10000 for its check interval.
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
		
		useProxy = true;
		
		sessions = null;
		globalSession = null;
		globalSessionInitCommands = null;
		globalSessionInitCommandsDelimiter = null;
		
		homeDir = null;

		hasLessCommand = true;
		osTypeSupported = true;
		supportAgent = false;
		supportForward = false;
		
		commandNotFoundErrors = null;
		noPermissionErrors = null;
		notExistErrors = null;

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
		sftpLock = new Object();
		connectionWatcherThread = null;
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
	 * Builds the command-not-found list from its raw string. An empty entry, from two adjacent
	 * separators, would match every line because indexOf of an empty string is 0. String.split
	 * drops trailing empty strings, so "a;b;" gives two entries.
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
	 * Same split as above for permission errors. filePermissionsValid compares entries against a
	 * lowercased line, so uppercase entries never match.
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
	 * Same split for not-exist errors, used by fileExists against lowercased output lines.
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
	 * A null account is ignored, so an earlier account stays in place.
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
	 * Marks the media stopped before closing, so a transfer that fails because of the close is
	 * reported as stopped and not as failed (see the catch blocks in putFileAtLocation).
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
	 * Reconnects with the account already held by this object.
	 */
	public boolean connect() {
		return connect(account);
	}


	// Accepts every host key presented by the server.
	public class ZalmeRioHostVerification implements HostKeyVerification {

		public boolean verifyHost(String hostname, SshPublicKey key) {
			return true;
		}
		
	}
	
	/**
	 * Connects through the pool in proxy mode. In direct mode it opens and authenticates a client,
	 * opens the file client and probes the host, with watcher threads bounding the authentication
	 * and probe phases. It returns false on any failure, after writing status and failed files,
	 * optionally mailing the account admin and updating system health.
	 */
	@Override
	public synchronized boolean connect(Account account) {
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start connect on media of account " + (account == null ? "N/A" : account.getAccountName()));
		
		// The cast requires a TelnetAccount. A null argument still reaches the check below,
		// because setAccount ignores null and leaves the previous account in place.
		setAccount((TelnetAccount)account);
		
		// Disabled accounts are refused before any network activity.
		if (account == null || !account.isEnabled()) {
			return false;
		}
		
		// In proxy mode the pool makes the connection. This object then copies the less,
		// environment, SshUtil and agent capabilities from the pool so later getters can answer
		// locally; setSshUtil also reruns updateSshVariables.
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
		
		// For cloud instances the resolved host address replaces the configured one, but only when
		// it is non-empty.
		if(tela.isCloudInstance()) {
			String netAddress0 = getCloudInstanceHostAddress(tela);
			if(netAddress0 != null && netAddress0.length() > 0)
				netAddress = netAddress0;
		}
		
		// With health tracking on, a host that its health record says cannot be run is rejected
		// without opening a socket, and its stored connection error becomes this media's error.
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
			// Host-specific settings are loaded before the connector is built, so the timeouts,
			// compression and re-exchange flag apply to this connection. The query may not yet
			// carry a less version or OS type on a first connect.
			updateSshUtil(createSshConfigurationQuery());
			
			// The error lists are built only once per instance; later changes to their raw strings
			// through updateSshVariables do not rebuild them.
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
			 
			Ssh2Context context = con.getContext(SshConnector.SSH2);
			
			if(socketTimeout > 0)
				context.setSocketTimeout(socketTimeout);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start sshc.connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			
			// Once armed, the watcher calls forceClose after authenticationWatcherTimeout. That
			// disconnects the client and interrupts this thread, which is recorded here, so a hung
			// handshake ends in the catch block below.
			if (authenticationWatcherTimeout > 0) {
				connectionWatcherThread = Thread.currentThread();
				watcher = new ConnectionWtacher(authenticationWatcherTimeout,"Authentication");
				watcher.start();
			}
			
			context.setHostKeyVerification(new ZalmeRioHostVerification());
			// connectTimeout is passed as the context's idle-connection timeout.
			context.setIdleConnectionTimeoutSeconds (connectTimeout);
			
			SocketTransport socketTransport = new SocketTransport(netAddress, tela.getPort());
			
			if(disableKeyReExchange) {
				context.setKeyReExchangeDisabled(true);
			}
			
			// updateSshVariables has already resolved "default" to the global media.ssh.compress
			// value, which falls back to zlib.
			if(compress != null && compress.length() > 0) {
				context.setPreferredCompressionSC(compress);
				context.setPreferredCompressionCS(compress);
			}
			
			sshc = (Ssh2Client)con.connect (socketTransport, tela.getUserName(), true);
			
			// The listener is attached only after the handshake, so a drop before this point is
			// reported by the connect exception and not by onDisconnect.
			Ssh2ClientHelper.addTransportListenerToClient(sshc, sshAdapter);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish sshc.connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", isConnected=" + isConnected);
			
			sshStatus.setCurrentStatus("Login");
			FileUtil.writeMessageToFile(statusFile, "Login");
			
			// Cleared so that a message set by authenticate can be told apart from an older one;
			// an empty message is replaced below with a default text.
			errorMessage = "";
			boolean result = authenticate(sshc, tela);
			
			String serverId = sshc.getRemoteIdentification();
			
			if (!result) {
				
				String extra = serverId == null || serverId.length() == 0 ? "" : "(SSH Server = " + serverId + ")";
				
				sshStatus.setCurrentStatus("Failed to connect due to error: Authentication has not been completed!" + extra);
				FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error: Authentication has not been completed!" + extra);
				FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error: Authentication has not been completed!" + extra);
				sshStatus.setFailed(true);
				
				// Example: authenticate left "private key file could not be found" and the server
				// id is S, so the final message is "Failed to connect due to error: private key
				// file could not be found(SSH Server = S)".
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
				
				// The health record is rebuilt as an invalid connection carrying this error,
				// merged with any earlier record, and pushed to the hosts handler if one exists.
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

			// Only the exact value "SCP" selects SCP; every other connection type gets an SFTP
			// client.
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
			// Best-effort disconnect of a half-open client; errors from it are dropped so the
			// original failure is the one reported.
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
			
			// An interruption, such as one caused by the watcher's forceClose, does not overwrite
			// the host's health record.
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
			
			// The watcher is cancelled and interrupted on every exit path, so a timeout that fires
			// late cannot force-close a connect that has already finished.
			if (watcher != null) {
				watcher.setCancel(true);
				watcher.interrupt();
				connectionWatcherThread = null;
			}
		}
		
		// Reached only after authentication and the file client have succeeded.
		isConnected = true;
		
		// A second watcher bounds the machine-info probes; if it fires, its forceClose ends the
		// connection and the finally block below reports the failure.
		if (sessionInfoWatcherTimeout > 0) {
			connectionWatcherThread = Thread.currentThread();
			watcher = new ConnectionWtacher(sessionInfoWatcherTimeout, "Machine info");
			watcher.start();
		}
		
		boolean success = true;
		
		try {
			// The global session is opened like any other session, so it counts toward
			// maxSessionsPerConnection and sits in the sessions map, where close and closeSessions
			// find it.
			globalSession = getSession();
					
			if(isUsePseudoTerminal()) {
				
				// This must run first: it is the probe that starts the shell and runs the
				// post-login delay and commands. It also detects Windows hosts, which turns off
				// the remaining probes.
				updateLessVersion();
							
				if(globalSession != null && isConnected && osTypeSupported) {
					updateOsType();
	
					// Each later probe runs only while isConnected holds, because a probe that
					// hits an I/O error sets it false.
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
				// Without a pseudo terminal no shell probes run, and less-based viewing is
				// disabled.
				hasLessCommand = false;
			}
		} catch (Exception e) {
			log.error("Failed to load machine information for account " + (account == null ? "N/A" : account.getAccountName()), e);
		}  finally {
			// When a watcher was armed, success reflects only whether it force-closed; in that
			// case the connection is gone and the status notes that only download mode can use the
			// account.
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
		
		// Reloaded now that the less version and OS type are known, so host settings keyed on them
		// take effect.
		updateSshUtil(createSshConfigurationQuery());
		
	    // Init commands run only after a full success with a pseudo terminal, because they are
	    // written to the global session.
	    if(success && usePseudoTerminal)
			executeGlobalSessionInitCommands();
		
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") finish connect on media of account " + (account == null ? "N/A" : account.getAccountName()) + " , success = " + success);
		
		// Elapsed time from the start of connect, including the probes, stored as the connection
		// time in a fresh health record.
		long diffTime = System.currentTimeMillis() - startTime;
		if(updateSystemHealth && account != null) {
			hostInfo  = new SystemHealthRepositoryHostInfo(account.getHost(), 2, account.getId(), null);	
			hostInfo.setConnectionTime(diffTime);
			hostInfo.updateLastTime();
		}
		
		return success;
	}

	/**
	 * Returns null when there is no account. The less version is included only when less was found
	 * and a nonzero version was parsed, and the OS type only once it is known; getOsType goes
	 * through the pool in proxy mode.
	 */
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

	/**
	 * The SshUtil is created on first use and updated in place afterwards; either way every
	 * derived field is re-read.
	 */
	protected void updateSshUtil(SshConfigurationQuery sshConfigurationQuery) {
		if(sshUtil == null) {
			sshUtil = new SshUtil(sshConfigurationQuery);
		} else {
			sshUtil.update(sshConfigurationQuery);
		}
		updateSshVariables();
	    
	}

	
	/**
	 * Copies every tunable from sshUtil, with the defaults shown, and rebuilds the date formats
	 * and the compiled patterns. Called after each SshUtil change, so values may differ between
	 * the pre-connect and post-probe loads.
	 */
	protected void updateSshVariables() {
		
		allowPasswdInteractive = sshUtil.getPropertyAsBoolean("allowPasswdInteractive", true);
		disableKeyReExchange = sshUtil.getPropertyAsBoolean("disableKeyReExchange", true);
		socketTimeout = sshUtil.getPropertyAsInt("socketTimeout", 5000);
		connectTimeout = sshUtil.getPropertyAsInt("connectTimeout", 3000);
		connectionErrorInterval = sshUtil.getPropertyAsInt("connectionErrorInterval", 3000);
		
		defaultEvnCommand = sshUtil.getProperty("defaultEvnCommand", "set");
		exitCommand = sshUtil.getProperty("exitCommand", "exit");
		
		authenticationWatcherTimeout = sshUtil.getPropertyAsInt("authenticationWatcherTimeout", 30000);
		sessionOpenWatcherTimeout = sshUtil.getPropertyAsInt("sessionOpenWatcherTimeout", 10000);
		sessionInfoWatcherTimeout = sshUtil.getPropertyAsInt("sessionInfoWatcherTimeout", 10000);
		
		dateFormats = sshUtil.getProperty("dateFormats", "MMM dd HH:mm;MMM dd yyyy;yyyy-MM-dd HH:mm:ss;");
		// The default string ends with ";", and String.split drops the trailing empty piece,
		// giving three formats. If a pattern is invalid the loop stops and later slots stay null,
		// which getLastModified tolerates by catching NullPointerException.
		String formats[] = dateFormats.split(";");
		try	{
			simpleDateFormats = new SimpleDateFormat[formats.length];
			for (int i = 0; i < formats.length; i++)
				simpleDateFormats[i] = new SimpleDateFormat(formats[i]);
		} catch (Exception e) {
			log.error("Failed to create date formats " + dateFormats + " of account " + ((account == null) ? "N/A" : account.getAccountName()), e);
		}
		globalTerminalType = sshUtil.getProperty("globalTerminalType", "dumb");
		globalTerminalCols = sshUtil.getPropertyAsInt("globalTerminalCols", 500);
		globalTerminalRows = sshUtil.getPropertyAsInt("globalTerminalRows", 100);
		globalTerminalRowsBig = sshUtil.getPropertyAsInt("globalTerminalRowsBig", 1000);
		
		postLoginDelay = sshUtil.getPropertyAsLong("postLoginDelay", 0);
		postLoginCommands = sshUtil.getProperty("postLoginCommands", null);
		// The separator is a regular expression; with the default empty separator, split breaks
		// the string between every character. When the commands are empty the old array is kept,
		// but executePostLoginCommands returns early in that case.
		if (postLoginCommands != null && postLoginCommands.length() > 0) {
			postLoginCommandsSeparator = sshUtil.getProperty("postLoginCommandsSeparator", "");
			postLoginCommandsArr = postLoginCommands.split(postLoginCommandsSeparator);
			postLoginCommandsSleepInterval = sshUtil.getPropertyAsInt("postLoginCommandsSleepInterval", 0);
		}
		
		lessVersionCommand = sshUtil.getProperty("lessVersionCommand", "less -V");
		lessVersionRegexp = sshUtil.getProperty("lessVersionRegexp", ".*less\\s+(\\d+).*");
		
		commandNotFoundErrorsStr = sshUtil.getProperty("commandNotFoundErrors", "not found;not available");
		noPermissionErrorsStr = sshUtil.getProperty("noPermissionErrors", "permission denied");
		notExistErrorsStr = sshUtil.getProperty("notExistErrors", "no such file or directory");
		
		agentInfoCommand = sshUtil.getProperty("agentInfoCommand", "sh zalmerioAgent/runAgent.sh -v");
		agentInfoCommandAgent = sshUtil.getProperty("agentInfoCommandAgent", "sh zalmerioAgent/runAgent.sh -v -p command.forward.listenPort=[AGENT_PORT]");
		agentConsoleCommand = sshUtil.getProperty("agentConsoleCommand", "sh zalmerioAgent/runAgent.sh");
		agentForwardCommand = sshUtil.getProperty("agentForwardCommand", "sh zalmerioAgent/runAgent.sh background -p command.forward.listenPort=[AGENT_PORT],command.forward.keepAliveCheckClient=[AGENT_TIMEOUT]");
		
		isAgentActive = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.enable", false) && sshUtil.getPropertyAsBoolean("agentEnable", true);
		keepAliveTimeout = sshUtil.getPropertyAsLong("agentKeepAliveTimeout", 1000 * 60);
		keepAliveTimeoutCheck = sshUtil.getPropertyAsLong("agentKeepAliveTimeoutCheck", 10000);
		
		// The policy is cast to TelnetAccountPolicy, so accounts handled here must carry that
		// policy type.
		if (account != null) {
			maxSessionsPerConnection = ((TelnetAccountPolicy) account.getAccountPolicy()).getMaxSessionsPerConnection();
		} else {
			maxSessionsPerConnection = 7;
		}
		lsRegexp = sshUtil.getProperty("lsRegexp", "([drwx-]+)\\s+.*\\s+.+\\s+.+\\s+(\\d+)\\s+(\\w+\\s+\\d+\\s+[\\d:]+)\\s+(.+)");
		shortLsRegexp = sshUtil.getProperty("shortLsRegexp", "([drwx-]+)\\s+.*");
		// If a pattern fails to compile the previous compiled pattern stays, which is null on the
		// first load.
		try {
			lsPattern = Pattern.compile(lsRegexp);
			shortLsPattern = Pattern.compile(shortLsRegexp);
		} catch (Exception e) {
			log.error("Failed to compile ls pattern or short " + lsRegexp + " , " + shortLsRegexp, e);
		}
		useNamePatternInLsCommand = sshUtil.getPropertyAsBoolean("useNamePatternInLsCommand", false);
		
		tarLsRegexp = sshUtil.getProperty("tarLsRegexp", "([drwx-]+)\\s+.*/.+\\s+(\\d+)\\s+(\\d+-\\d+-\\d+\\s+[\\d:]+)\\s+(.+)");
		try {
			tarLsPattern = Pattern.compile(tarLsRegexp);
		} catch (Exception e) {
			log.error("Failed to compile tar ls regexp " + tarLsRegexp + " of account " + ((account == null) ? "N/A" : account.getAccountName()), e);
		}
		maxUncompressedSize = sshUtil.getPropertyAsLong("maxUncompressedSize", 4294967296L);
		gzipLengthStopSign = sshUtil.getProperty("gzipLengthStopSign", "uncompressed");
		gzipLengthRegexp = sshUtil.getProperty("gzipLengthRegexp", "\\s+(\\d+)\\s+(.+)\\s+(.+)%\\s+(.+)");
		
		fileTypeCommand = sshUtil.getProperty("fileTypeCommand", "file");
		fileTypeRegexp = sshUtil.getProperty("fileTypeRegexp", ".*text.*");
		
		// No default: a missing property leaves the init commands null, which disables them.
		globalSessionInitCommands = sshUtil.getProperty("globalSessionInitCommands");
		globalSessionInitCommandsDelimiter = sshUtil.getProperty("globalSessionInitCommandsDelimiter");
		
		// "default", empty or missing means the global media.ssh.compress property, which itself
		// falls back to zlib.
		compress = sshUtil.getProperty("compress", "default");
		if (compress == null || compress.length() == 0 || compress.equals("default"))
			compress = Configuration.getInstance().getPropertiesManager().getProperty("media.ssh.compress", "zlib");
		
		agentMaxMessageLength = sshUtil.getPropertyAsInt("agentMaxMessageLength", 500);
	}
	
	/**
	 * Makes a single authentication attempt. For public-key accounts the server must offer
	 * publickey and the key file must load. Password accounts use password when offered, else
	 * keyboard-interactive if allowed. Returns true only when the attempt completes.
	 */
	protected boolean authenticate(Ssh2Client sshc, TelnetAccount tela) throws Exception {
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start authenticate on media of account " + ((tela == null) ? "N/A" : tela.getAccountName()));
		
		boolean authenticated = false;
		List<String> supported = Arrays.asList(sshc.getAuthenticationMethods(tela.getUserName()));
		
		if (sshtoolsLog.isDebugEnabled()) {
			// The banner display is installed only while the client logger is at debug level, and
			// it skips blank banners.
			BannerDisplay display = banner -> { if (!banner.trim().equals("") && sshtoolsLog.isDebugEnabled()) sshtoolsLog.debug("banner = " + banner + " of account " + ((account == null) ? "N/A" : account.getAccountName())); };
			
			Ssh2Context.class.cast(sshc.getContext()).setBannerDisplay(display);
		}
		
		if (sshtoolsLog.isDebugEnabled()) supported.forEach(elem -> sshtoolsLog.debug("avail method = " + elem + " of account " + ((account == null) ? "N/A" : account.getAccountName())));
		
		Object o = null;
		boolean foundSupportedAuth = false;
		String msg = null;

		if (sshc.isConnected()) {
			if (tela.isPublicKey()) {
				if (supported.contains("publickey")) {
					String privatePath = tela.getPrivateKeyPath();
					boolean find = false;
					// A path that does not exist as given is retried under
					// conf/repository/sshkeys/ of the configuration root; for example "id_rsa"
					// becomes that directory plus "id_rsa". If neither exists, errorMessage says
					// the key file could not be found.
					if (privatePath != null && privatePath.length() > 0) {
						find = true;
						File f = new File(privatePath);
						if (f.exists() == false) {
							File tmpF = new File(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/repository/sshkeys/"), privatePath);
							if (tmpF.exists())
								f = tmpF;
							else {
								find = false;
								this.errorMessage = "private key file could not be found";
							}
						}
						if (find) {
							// The account password doubles as the key passphrase; loadPrivateKey
							// only uses it when the key file is passphrase-protected.
							String passphrase = tela.getPassword();
							
							SshKeyPair keyPair = null;
							try {
								if (log.isDebugEnabled()) log.debug("loading private key for passphrase of account " + ((account == null) ? "N/A" : account.getAccountName()));
								keyPair = loadPrivateKey(f, passphrase);
								if (keyPair == null) {
									if (log.isDebugEnabled()) log.debug("failed to load private key for passphrase of account " + ((account == null) ? "N/A" : account.getAccountName()));
								} else
									log.debug("private key successfully loaded of account " + ((account == null) ? "N/A" : account.getAccountName()));
							} catch (Exception e) {
								log.error("Could not parse key file, fail to authenticate ssh account " + ((account == null) ? "N/A" : account.getAccountName()), e);
								if (e.getMessage() != null)
									this.errorMessage = e.getMessage();
								o = null;
							}
							if (keyPair != null) {
								PublicKeyAuthentication pk = new PublicKeyAuthentication();
								pk.setPrivateKey(keyPair.getPrivateKey());
								pk.setPublicKey(keyPair.getPublicKey());
								o = pk;
							}
						}
					}
				}
			} else {
				if (supported.contains("password")) {
					o = new PasswordAuthentication(tela.getPassword());
				} else if (supported.contains("keyboard-interactive") && allowPasswdInteractive) {
					o = new KBIAuthentication(new ZalmeRioKBIRequestHandler(tela.getPassword()));
				}
			}
			
			// A null o means no usable method was found, so foundSupportedAuth stays false and the
			// message below may apply.
			if (o != null) {
				foundSupportedAuth = true;
				
				int result = 0;
				try {
					result = sshc.authenticate((SshAuthentication) o);
				} catch (Exception e) {
					log.error("Failed to authenticate ssh client of account " + ((account == null) ? "N/A" : account.getAccountName()), e);
					if (e.getMessage() != null)
						this.errorMessage = e.getMessage();
					// An exception during authentication is handled like a failed attempt (result
					// 2), keeping the exception text as the error.
					result = 2;
				}
				if (result == 2) {
					if (sshtoolsLog.isDebugEnabled()) {
						msg = ((SshAuthentication) o).getMethod() + " authentication failed of account "  + ((account == null) ? "N/A" : account.getAccountName());
						log.debug(msg);
					}
				}
				if (result == 3) {
					if (sshtoolsLog.isDebugEnabled()) {
						msg = ((SshAuthentication) o).getMethod() + " authentication succeeded but another is required of account "  + ((account == null) ? "N/A" : account.getAccountName());
						log.debug(msg);
					}
				}
				if (result == 1) {
					authenticated = true;
				}
				// Result 4 disconnects the client right away and returns false without setting a
				// message.
				if (result == 4) {
					sshc.disconnect();
					if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish authenticate on media of account " + tela.getAccountName());
					return false;
				}
			}
		}
		
		// Only sets the message when nothing else has. connect clears errorMessage before calling;
		// other callers do not, so an older message survives. Example: a password account against
		// a server offering only [publickey] gives "No supported methods for [publickey]".
		if (foundSupportedAuth == false && (errorMessage != null) && errorMessage.isEmpty())
			this.errorMessage = "No supported methods for " + supported;
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish authenticate on media of account " + tela.getAccountName());
		return authenticated;
	}
	
	@Override
	public boolean verify(Account account) {
		return verify(account, false);
	}
	
	/**
	 * In debug mode, raises the three logger levels to DEBUG, verifies with a direct connection,
	 * closes the client if verification failed while still connected, and then restores the saved
	 * levels.
	 */
	@Override
	public boolean verify(Account account, boolean debugMode) {
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start verify on media of account " + ((account == null) ? "N/A" : account.getAccountName()) + ", debugMode=" + debugMode);
		
		String zalmerioLevel = null, sshLevel = null, maveriqLevel = null;
		if (debugMode) {
			try {
				zalmerioLevel = ZalmerioUtil.getLoggingLevel("zalmerio");
				sshLevel = ZalmerioUtil.getLoggingLevel("sshtools");
				maveriqLevel = ZalmerioUtil.getLoggingLevel("maverick");
				// Levels are only forced to DEBUG when the current zalmerio and sshtools levels are
				// known. The restore step below checks the same pair, so it only restores levels
				// that were actually changed.
				if (zalmerioLevel != null && sshLevel != null) {
					ZalmerioUtil.changeLoggingLevel("zalmerio", "DEBUG");
					ZalmerioUtil.changeLoggingLevel("sshtools", "DEBUG");
					ZalmerioUtil.changeLoggingLevel("maverick", "DEBUG");

					LoggerContext.class.cast(LogManager.getContext(false)).reconfigure();
				}
			
				// wait until the new logging level is in effect
				try {
					// The wait runs only when the levels were changed above, and can block if
					// debug never turns on. Interruption ends the wait silently.
					while (zalmerioLevel != null && sshLevel != null && !log.isDebugEnabled()) {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				}
			} catch (Exception e) {
				log.error("Failed to change logging level during verify", e);
			}
		}
		
		// Switches this instance to direct mode for good; the flag is not restored afterwards.
		setUseProxy(false);
		boolean verified = super.verify(account, debugMode);
		// The empty branch is deliberate: the client is closed only when verification failed and
		// the client is still connected.
		if (verified || !isSshClientConnected()) {
		} else {
			close();
		}
		
		if (debugMode && zalmerioLevel != null && sshLevel != null) {
			try {
				ZalmerioUtil.changeLoggingLevel("zalmerio", zalmerioLevel);
				ZalmerioUtil.changeLoggingLevel("sshtools", sshLevel);
				ZalmerioUtil.changeLoggingLevel("maverick", maveriqLevel);
				
				LoggerContext.class.cast(LogManager.getContext(false)).reconfigure();
			} catch (Exception e) {
				log.error("Failed to change logging level during verify", e);
			}
		}
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish verify on media of account " + ((account == null) ? "N/A" : account.getAccountName()) + ", debugMode=" + debugMode + ", verified=" + verified);
		return verified;
	}
	
	@Override
	public XFileInfo[] getFileList(String source) {
		return getFileList(source, null);
	}
	
	public XFileInfo[] getFileList(String source, String namePattern) {
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getFileList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		
		XFileInfo list[] = getList(source, 2, namePattern);
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getFileList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		return list;
	}
	
	/**
	 * Directories only, through mode 1 of getList.
	 */
	public XFileInfo[] getDirList(String source) {
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getDirList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		
		XFileInfo list[] = getList(source, 1);
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getDirList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		return list;
	}
	
	public XFileInfo[] getList(String source, int mode) {
		return getList(source, mode, (String) null);
	}
	
	/**
	 * In proxy mode the proxy media expands the path, or the path is returned unchanged if there
	 * is none. Otherwise a leading "." or "~" is replaced by homeDir: with homeDir "/home/u",
	 * "./logs" and "~/logs" both become "/home/u/logs".
	 */
	public String getFullPath(String source){
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getFullPath of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		if (useProxy){
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getFullPath of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia==null)
				return source;
			return proxyMedia.getFullPath(source);
		}
		if (homeDir!=null&&(!source.startsWith("/")&&(source.startsWith(".")||source.startsWith("~"))))
			source = homeDir + source.substring(1);
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish getFullPath of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		return source;
	}
	
	protected List getFileListByLs(String dir, int mode){
		return getFileListByLs(dir, mode, null);
	}
	
	/**
	 * Lists a directory by running ls inside markers on the global session and parsing each line
	 * with lsPattern. Returns the MediaFile objects kept by mode (0 both, 1 directories, 2 files),
	 * or null when none were kept or the session is missing. Synchronized so that commands on the
	 * shared session do not interleave.
	 */
	protected synchronized List getFileListByLs(String dir, int mode, String namePattern){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getFileListByLs of dir " + dir + " on media of account " + (account==null?"N/A":account.getAccountName()));

		List files = null;
		MediaFile f = null;
		TelShSession session = null;
		OutputStream output = null;
		if (globalSession==null){
			
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Cannot get file list by ls from directory " + dir + " of account " + (account==null?"N/A":account.getAccountName()), new Throwable());
			
			return null;
		}
		
		try{			
			// The trailing slash lets MediaFile join directory and name, and lets the prefix strip
			// below use dir.length().
			if (!dir.endsWith("/")){
				dir = dir + "/";
			}
			
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			
			session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
			

			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			
			String currentLine = "";		
			Matcher m = null;
			Matcher m1 = null;
			String permissions = null;
			String lengthStr = null;
			String dateStr = null;
			String name = null;
			
			boolean isDirectory = false;
			boolean addFile = false;
			
			if (isUsePseudoTerminal()){
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)){					
					String path = dir;
					
					// With the flag on, the name pattern is appended to the path for ls to expand,
					// and the output names may then include the directory, which is stripped
					// below.
					boolean useNamePatternInLsCommand0 = false;
					if (useNamePatternInLsCommand&&namePattern!=null){
						
						if (log.isDebugEnabled())
							log.debug("(useProxy="+useProxy+") adding name pattern " + namePattern + " to path " + path + " when getting files list on media of account " + (account==null?"N/A":account.getAccountName()));
						
						path = path + namePattern;
						useNamePatternInLsCommand0 = true;
					}
					
					String command = "echo 'start''FileList' ; " + sshUtil.constructLsCommand(path, useNamePatternInLsCommand0) + " ; " + "echo 'end''FileList'\n";
					// prepareCommand removes every ${...} placeholder, so "ls ${X}/a" would be
					// sent as "ls /a".
					command = prepareCommand(command);

					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					
					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					
					// Everything before the start marker, such as the prompt, echoed input or
					// output left by earlier unread commands, is skipped. isEndOfPattern is a
					// plain substring test.
					while(currentLine!=null&&!isEndOfPattern(currentLine, "startFileList")){
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					
					// Steps past the marker line so the parse loop starts on the first line of
					// listing output.
					if (currentLine!=null){
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}

					while(currentLine!=null&&!isEndOfPattern(currentLine, "endFileList")){
						
						// A line such as "-rw-r--r-- 1 u g 120 <month> <day> <time> app.log"
						// yields permissions "-rw-r--r--", size "120", the month-day-time text and
						// name "app.log"; the name group takes the rest of the line, spaces
						// included.
						m = lsPattern.matcher(currentLine);
						if (m.matches()){
							
							permissions = m.group(1);
							lengthStr = m.group(2);
							dateStr = m.group(3);
							name = m.group(4);
							
							isDirectory = permissions.startsWith("d");
							if (isDirectory){
								if(mode==0||mode==1){							
									addFile = true;
								}
								else
									addFile = false;
							}
							else{
								if(mode==0||mode==2){							
									addFile = true;
								}
								else
									addFile = false;
							}
							if (addFile){
								
								String fileName = name;
								// Example: with dir "/var/log/", name "/var/log/app.log" becomes
								// "app.log". The slice always drops dir.length() leading
								// characters once dir occurs anywhere in the name.
								if (useNamePatternInLsCommand0){
									int index = fileName.indexOf(dir);
									if (index>-1){
										fileName = fileName.substring(dir.length());
									}
								}
								
								f = new MediaFile(dir, fileName);
								
								f.setIsDirectory(isDirectory);
								
								// A non-numeric size throws NumberFormatException, which ends the
								// loop in the catch below; the entries collected so far are still
								// returned.
								long length = Long.parseLong(lengthStr.trim());
								
								f.setLength(length);
								
								long lastModified = getLastModified(dateStr);
								// Entries whose date matches no configured format are dropped, not
								// added with an unknown time.
								if (lastModified!=-1){
									f.setLastModified(lastModified);								
									if (files==null)
										files = new ArrayList();
									files.add(f);
								}
							}
						}
						else{
							// Lines that start like an entry but fail the full pattern are logged.
							// Other lines, such as the "total" line, are ignored silently.
							m1 = shortLsPattern.matcher(currentLine);
							if (m1.matches()){
																						
								log.error("Unable to parse file pattern  of account " + (account==null?"N/A":account.getAccountName()) + ", current line is " + currentLine);
							}
						}						
						
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
						
					}

				}
				else
					log.error("Failed to get pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()), new Throwable());
						
			}
			else
				log.error("Try to use a pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
		}
		catch(Exception e){
			log.error("Cannot get file list by ls from directory " + dir + " of account " + (account==null?"N/A":account.getAccountName()), e);
		}
		
		finally{
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish getFileListByLs of dir " + dir + " on media of account " + (account==null?"N/A":account.getAccountName()) + ", size=" + (files==null?"N/A":"" + files.size()));

		return files;
	} //end getFileListByLs
	
	/**
	 * Routes a listing. Proxy mode delegates, and gets an empty array when the pool has no media.
	 * A null source or a disconnected media gives an empty array. Tar sources are listed through
	 * tar, SCP accounts through ls on the global session and SFTP accounts through the sftp
	 * client. A missing file client gives null, and any exception gives an empty array.
	 */
	public XFileInfo[] getList(String source, int mode, String namePattern){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

		try {
			if (useProxy){

				TelShManager proxyMedia = getPool().getMedia();
				if (proxyMedia==null)
					return new XFileInfo[0];
				XFileInfo[] list = proxyMedia.getList(source, mode, namePattern);
				if (log.isDebugEnabled())
					log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
						", size=" + (list==null?"N/A":"" + list.length));

				return list;				
			}
			
		    if(source == null || !isConnected()){
		    	
		    	if (log.isDebugEnabled()&&!isConnected())
					log.debug("Cannot get list from source " + source + " when media  of account " + (account==null?"N/A":account.getAccountName()) + " is not connected");

		    	return new XFileInfo[0];
		    }

		    // sshUtil decides from the source name whether it is an archive; archive entries come
		    // back named by their inner paths.
		    if (sshUtil.isTar(source)){
				XFileInfo[] list = getZipFileList(source, mode);
				if (log.isDebugEnabled())
					log.debug("(useProxy="+useProxy+") finish getList (tar) of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
						", size=" + (list==null?"N/A":"" + list.length));

				return list;
		    }
		    
			if(this.account!=null){
				
				if (account.getTypeOfConnecion().equals("SCP")){
				    		
				    if(scp == null){
				    	log.error("Media source at SSH media error must be scp or sftp" + " of account " + (account==null?"N/A":account.getAccountName()));
				    	return null;
				    }
				    ArrayList xl = new ArrayList();
				    // Adds the trailing slash, or uses "/" for a blank source, so XFileInfo
				    // directories and ls paths stay consistent.
				    source = verfiyDirectory(source);		    
				    
				    List files = getFileListByLs(source,mode, namePattern);    	
				    File f = null;
				    if(files!=null){
				    	for (int i = 0;i<files.size();i++){	    
				    		f = (File)files.get(i);
				    		// Directories pass unless mode is 2 and are never "." or ".."; files
				    		// pass unless mode is 1. For mode 1 over ".", "logs" and "a.txt", only
				    		// "logs" is kept.
				    		if(f.isDirectory()?(mode!=2&&(f.getName().compareTo(".")!=0&&f.getName().compareTo("..")!=0)):mode!=1){
					    		XFileInfo in = new XFileInfo();		
					    		in.setName(f.getName());
					    		in.setLastupdate(f.lastModified());
					    		in.setSize(f.length());
					       		in.setDirectory(source);
					    		in.setIsDirectory(f.isDirectory());
					    		xl.add(in);
				    		}
				    	}
				    }
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
							", size=" + (xl==null?"N/A":"" + xl.size()));

				    return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
				}
				else{
				    		
				    if(sftp == null){
				    	log.error("Media source at SSH media error must be scp or sftp" + " of account " + (account==null?"N/A":account.getAccountName()));
				    	return null;
				    }
				    
				    ArrayList xl = new ArrayList();
				    source = verfiyDirectory(source);
				    
				    // Only the SFTP branch expands "." and "~"; the SCP branch passes the path to
				    // ls as given.
				    source = getFullPath(source);
				    
				    List files = null;
				    SftpFile tf = null;
				    // cd and ls have to run together under the lock, because ls lists the client's
				    // current remote directory, which another thread could otherwise change in
				    // between.
				    synchronized(sftpLock){
					    try{
							sftpLastActivity = System.currentTimeMillis();
							sftpThread = Thread.currentThread();
							sftp.cd(source);
							if (log.isDebugEnabled())
								log.debug("(useProxy="+useProxy+") start sftp.ls of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
							files = Arrays.asList(sftp.ls());
							if (log.isDebugEnabled())
								log.debug("(useProxy="+useProxy+") finish sftp.ls of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
					    }
					    finally{
					    	sftpLastActivity = -1;	
							sftpThread = null;
					    }
				    }
				    
				    for (int i = 0;i<files.size();i++){	    
				    	tf = (SftpFile)files.get(i);
				    	if(tf.isDirectory()?(mode!=2&&(tf.getFilename().compareTo(".")!=0&&tf.getFilename().compareTo("..")!=0)):mode!=1){
				    		XFileInfo in = new XFileInfo();	
				    		
				    		in.setName(tf.getFilename());
				    		// SFTP modified times are in seconds and are multiplied by 1000 to get
				    		// milliseconds, so 1700000000 becomes 1700000000000.
				    		in.setLastupdate(tf.getAttributes().getModifiedTime().longValue()*1000);
				       		in.setSize(tf.getAttributes().getSize().longValue());
				    		in.setDirectory(source);
				    		in.setIsDirectory(tf.isDirectory());
				    		xl.add(in); 
				    	}
				    }
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
							", size=" + (xl==null?"N/A":"" + xl.size()));

				    return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
					
				}
			
			}
			else{
				return new XFileInfo[0];
			}
			
		} catch (Exception e) {
			// Missing files, permission-denied errors and exceptions with no message are not
			// logged as errors; all of them still return an empty array.
			if(!(e instanceof FileNotFoundException)&&e.getMessage()!=null&&e.getMessage().toLowerCase().indexOf("permission denied")==-1){
				log.error("Failed to get file list for directory " + source + (account!=null?" on host " + account.getNetAddress():""), e);		
			}
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList (exception) of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

			return new XFileInfo[0];
		}	
		
	}
	
	public XFileInfo[] getList(String source, int mode, FileFilter fileFilter){		
		return getList(source, mode, fileFilter, (String)null);
	}
		
	/**
	 * Applies a FileFilter by wrapping each listed entry in a MediaFile carrying name, directory
	 * flag, length and time. Returns null, not an empty array, when nothing passes; the filter
	 * must be non-null whenever entries exist.
	 */
	public XFileInfo[] getList(String source, int mode, FileFilter fileFilter, String namePattern){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

		if (useProxy){
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia==null)
				return null;
			XFileInfo[] list = proxyMedia.getList(source, mode, fileFilter, namePattern);
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
					", size=" + (list==null?"N/A":"" + list.length));

			return list;
		}

		XFileInfo[] files = getList(source, mode, namePattern);

		XFileInfo file = null;
		List filteredFiles = null;
		if (files!=null){
			for (int i = 0;i<files.length;i++){
				file = files[i];
				MediaFile f = new MediaFile(file.getDirectory(), file.getName());
				
				f.setIsDirectory(file.isDirectory());
				
				f.setLength(file.getSize());
				
				f.setLastModified(file.getLastupdate());
				
				if (fileFilter.accept(f)){
					if (filteredFiles==null)
						filteredFiles = new ArrayList();
					filteredFiles.add(file);
				}
			}
		}
		
		if (filteredFiles!=null){
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
					", size=" + filteredFiles.size());

			return (XFileInfo[])filteredFiles.toArray(new XFileInfo[filteredFiles.size()]); 
		}
		else{
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
					", size=N/A");

			return null;
		}
	}
	
	/**
	 * Turns the tar entries into XFileInfo objects named by their path inside the archive, with
	 * the archive path as the directory, using the same mode filter as the ls listing.
	 */
	protected XFileInfo[] getZipFileList(String source, int mode){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getZipFileList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

		ArrayList xl = new ArrayList();
		List files = getZipFileListByTar(source,mode);    	
	    File f = null;
	    if(files!=null){
	    	for (int i = 0;i<files.size();i++){	    
	    		f = (File)files.get(i);
	    		if(f.isDirectory()?(mode!=2&&(f.getName().compareTo(".")!=0&&f.getName().compareTo("..")!=0)):mode!=1){
		    		XFileInfo in = new XFileInfo();		
		    		in.setName(((InnerZipFile)f).getInnerPathName());
		    		in.setLastupdate(f.lastModified());
		    		in.setSize(f.length());
		      		in.setDirectory(source);
		    		in.setIsDirectory(f.isDirectory());
		    		xl.add(in);
	    		}
	    	}
	    }
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish getZipFileList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
				", size=" + (xl==null?"N/A":"" + xl.size()));

	    return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
	}
	
	public int getFileType(String source){
		
		return getFileType(source, null);
		
	}
		
	/**
	 * Returns 0 for a directory, 1 for a file and -1 when unknown. SFTP uses stat; otherwise "/"
	 * is a directory and any other path is looked up in a listing of its parent. An optional map
	 * caches types already found, keyed by full path.
	 */
	public int getFileType(String source, HashMap fileTypes){
	
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getFileType of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		if (useProxy){
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia==null)
				return -1;
			return proxyMedia.getFileType(source, fileTypes);
		}
			
		if (homeDir!=null&&(!source.startsWith("/")&&(source.startsWith(".")||source.startsWith("~"))))
			source = homeDir + source.substring(1);
		
	    boolean isDirectory = false;
	    int fileType = -1;
	    // An empty source means the home directory.
	    String srcPath = source.length() == 0 ? this.homeDir : source;
	    if ( this.account != null) {
	      // Without braces this if holds only the synchronized block; accounts that are not SFTP
	      // go to the else-if branches below.
	      if (this.account.getTypeOfConnecion().equals("SFTP"))        
	        synchronized(sftpLock){
		        try {
		        	if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start sftp.stat of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + ", fileType=" + fileType);
		        	
		        	sftpLastActivity = System.currentTimeMillis();
					sftpThread = Thread.currentThread();
					
					SftpFileAttributes fAttributs = this.sftp.stat(srcPath);
					
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish sftp.stat of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + ", fileType=" + fileType);
							        	
		        	isDirectory = fAttributs.isDirectory();
		            fileType = (isDirectory) ? 0 : 1;
		        }
		        catch (SshException|SftpStatusException e) {
		          fileType = -1;
		        }
		        finally{
		        	sftpLastActivity = -1;
					sftpThread = null;        	
		        }
	        } else if (srcPath.equals("/")) {
	        fileType = 0;
	      } else {
	        // Example: "/var/log/app.log" splits into pathPart "/var/log/" and namePart "app.log".
	        int index = srcPath.lastIndexOf("/");
	        String pathPart = srcPath.substring(0, index + 1);
	        String namePart = srcPath.substring(index + 1);
	        
	        boolean foundFileType = false;
	        
	        // types already found for other paths are kept in fileTypes
	        if (fileTypes!=null){
	        	Integer fileTypeInteger = (Integer)fileTypes.get(srcPath);
	        	if (fileTypeInteger!=null){
	        		fileType = fileTypeInteger.intValue();
	        		foundFileType = true;  		
	        	}
	        }	        
	        
	        if (!foundFileType){
	        
		        // The parent is listed in mode 0, so directories and files both count. When a
		        // cache map is given the loop continues after a match so that every sibling gets
		        // cached; without a map it returns on the first match.
		        XFileInfo[] files = getList(pathPart, 0);
			    for (int i = 0; i < files.length; i++) {
			      isDirectory = files[i].isDirectory();
			      int currentFileType = (isDirectory) ? 0 : 1;
			      String currentFileName = files[i].getName();
			      
			      if (fileTypes!=null){
			    	  fileTypes.put(pathPart + currentFileName, new Integer(currentFileType));
			      }
		        
			      if (currentFileName.equals(namePart)) {
			    	  fileType = currentFileType;
			    	  if (fileTypes==null){
			    		  return fileType;
			    	  }			    	  
			      }
			    }
			    
	        }
	      }
	    }
	   
	    return fileType;
	  }

    // mode: 0 = files and directories, 1 = directories only, 2 = files only
    protected synchronized List getZipFileListByTar(String source, int mode) {
        // Same marker protocol as getFileListByLs, but runs the tar listing command and wraps each
        // kept entry as an InnerZipFile holding a ZipEntry with its size and time; entries whose
        // date does not parse are skipped.
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getZipFileListByTar of source " + source + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        List files = null;
        InnerZipFile innerZip = null;
        ZipEntry entry = null;
        TelShSession session = null;
        OutputStream output = null;
        
        if (globalSession == null) {
            if (log.isDebugEnabled()) log.debug("globalSession is null, Cannot get tar file entries from file " + source + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
            return null;
        }
        
        try {
            globalSessionLastActivity = System.currentTimeMillis();
            globalSessionThread = Thread.currentThread();
            session = globalSession;
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
            output = session.getOutputStream(); 
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
            
            String currentLine = ""; 
            Matcher matcher = null;
            String permissions = null; 
            String lengthStr = null;
    	    String dateStr = null; 
    	    String name = null; 
            long length;
            long lastModified; 
            boolean isDirectory = false;
    	    boolean addFile = false;

            if (this.isUsePseudoTerminal()) {
            	if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
	            	String command = "echo 'start''TarFileList' ; " + sshUtil.constructTarLsCommand(source) + " ; echo 'end''TarFileList'\n";
	            	command = this.prepareCommand(command);
	        		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	            	output.write(command.getBytes());
	            	output.flush();
	        		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	            	//read the line
	            	currentLine = reader.readLine();
	            	if (log.isDebugEnabled()) log.debug(currentLine);
	            	while (currentLine != null && !this.isEndOfPattern(currentLine, "startTarFileList")) {
	            		currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	            	}
	            	if (currentLine != null) {
		            	currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	            	}
	            	while (currentLine != null && !this.isEndOfPattern(currentLine, "endTarFileList")) {
	                    matcher = tarLsPattern.matcher(currentLine);
	                    if (matcher.matches()) {
	                        permissions = matcher.group(1);
	                        lengthStr = matcher.group(2);
	                        dateStr = matcher.group(3);
	                        name = matcher.group(4);
	                        isDirectory = false;
	                        if (permissions.startsWith("d")) {
	                            isDirectory = true;
	                        }
	                        addFile = false;
	                        if (isDirectory) {
	                            if (mode == 0 || mode == 1) { 
	                                addFile = true;
	                            }
	                        } else {
	                            if (mode == 0 || mode == 2) { 
	                                addFile = true;
	                            } 
	                        }
	                        if (addFile) { 
	                            // The tar name becomes the entry's inner path, which
	                            // getZipFileList later reports as the file name.
	                            entry = new ZipEntry(name);
	                            length = Long.parseLong(lengthStr.trim());
	                            entry.setSize(length);
	                            lastModified = getLastModified(dateStr);
	                            if (lastModified != -1) {
		                            entry.setTime(lastModified);
		                            if (files == null) {
		                                files = new ArrayList(); 
		                            }
		                            innerZip = new InnerZipFile(source, entry);
		                            files.add(innerZip);
	                            }
	                        } 
	                    }
	            		currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	            	}
            	} else {
            		log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
            	}
        	} else {
        		log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
            }
        } catch (Exception e) {
            log.error("Cannot get tar file entries from file " + source + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
        } finally {
        	globalSessionLastActivity = -1;
        	globalSessionThread = null;
        }


        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getZipFileListByTar of source " + source + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", size=" + (files == null ? "N/A" : "" + files.size()));
        return files; 
    }

    /**
     * Tries each configured format in order and returns the time from the first that parses, or -1
     * if the formats or the string are missing or nothing parses. SimpleDateFormat built from a
     * pattern alone uses the default locale, so month names must be in the JVM's language.
     */
    protected long getLastModified(String dateStr) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getLastModified of date " + dateStr + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        Calendar calendar = null;
        long lastModified = -1; 
        int newYear = 0;
        
        if (simpleDateFormats != null && dateStr != null) {
            for (int i = 0; i < simpleDateFormats.length; i++) {
                try {
                    calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormats[i].parse(dateStr));
                } catch (ParseException e) {
                    calendar = null;
                } catch (NullPointerException e) {
                    calendar = null;
                }
                if (calendar != null) {
                    // dates without a year: take the current year, or the previous one for a later month
                    if (calendar.get(Calendar.YEAR) == 1970) {
                        // Example: a listing without a year whose month is later than the current
                        // month gets last year, while the current month or earlier gets this year.
                        if (calendar.get(Calendar.MONTH) > Calendar.getInstance().get(Calendar.MONTH)) {
                            newYear = Calendar.getInstance().get(Calendar.YEAR) - 1; 
                        } else {
                            newYear = Calendar.getInstance().get(Calendar.YEAR); 
                        }
                        calendar.set(Calendar.YEAR, newYear);
                    }
                    lastModified = calendar.getTimeInMillis();
                    if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getLastModified of date " + dateStr + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
                    return lastModified;
                }
            }//end of for
            if (lastModified == -1) {
                log.error("Cannot parse date string: " + dateStr + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
            } 
        } else {
            return -1;
        }
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getLastModified of date " + dateStr + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        return lastModified;
    }
    
    /**
     * Value pair returned by getGzipDatas: the name reported for a compressed file and its
     * uncompressed length after the wrap correction in getGzipData.
     */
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
    
    /**
     * Runs the gzip length command for the given names on the global session, skips to the header
     * line holding the stop sign, then reads at most numOfGzips data lines and parses each with
     * getGzipData. Returns null when nothing parsed.
     */
    public synchronized ArrayList getGzipDatas(String gzipFileNames, int numOfGzips) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getGzipDatas of files " + gzipFileNames + " (" + numOfGzips + ") on media of account " + (account == null ? "N/A" : account.getAccountName()));
        if (useProxy) {
            TelShManager proxyMedia = getPool().getMedia();
            if (proxyMedia == null) { 
                return null;
            }
            ArrayList gzipDatas = proxyMedia.getGzipDatas(gzipFileNames, numOfGzips);
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getGzipDatas of files " + gzipFileNames + " (" + numOfGzips + ") on media of account " + (account == null ? "N/A" : account.getAccountName()));
            return gzipDatas;
        } else {
            ArrayList gzipDatas = null;
            GZipData data = null; 
            int index = 0;
            TelShSession session = null;
            OutputStream output = null;
            String currentLine = ""; 
            boolean foundEndIndicator = false; 
            
            if (globalSession == null) {
                if (log.isDebugEnabled()) log.debug("globalSession is null, Cannot get gzip lengths from files " + gzipFileNames + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
                return null;
            }
            
            try {
                globalSessionLastActivity = System.currentTimeMillis();
                globalSessionThread = Thread.currentThread();
                session = globalSession;
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                output = session.getOutputStream();
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                
                if (this.isUsePseudoTerminal()) {
                	if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
	                	String command = "echo 'start''GzipLength' ; " + sshUtil.constructGzipLengthCommand(gzipFileNames) + " ; echo 'end''GzipLength'\n";
	                	command = this.prepareCommand(command);
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	output.write(command.getBytes());
	                	output.flush();
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	//read the line
	                	while (currentLine != null && !this.isEndOfPattern(currentLine, "startGzipLength")) {
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	if (currentLine != null) {
	                    	currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	// Data lines are only read after a line containing the stop sign; reaching
	                	// the end marker first is logged and yields no data.
	                	while (currentLine != null 
	                			&& currentLine.indexOf(gzipLengthStopSign) == -1
	                			&& !this.isEndOfPattern(currentLine, "endGzipLength")) {
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	if (currentLine != null) {
	                		if (this.isEndOfPattern(currentLine, "endGzipLength")) {
	                			foundEndIndicator = true;
	                			log.error("gzip length stop sign (" + gzipLengthStopSign + ") not found, command is " + command + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
	                		}
	                	}
	                	// The index check comes first, so at most numOfGzips lines are read. Lines
	                	// that fail the pattern still count, and the end marker stops early.
	                	while (index++ < numOfGzips 
	                			&& !foundEndIndicator 
	                			&& (currentLine = reader.readLine()) != null 
	                			&& !this.isEndOfPattern(currentLine, "endGzipLength")) {
	                		if (log.isDebugEnabled()) log.debug(currentLine);
	                        data = getGzipData(currentLine);
	                        if (data != null) {
	                        	if (gzipDatas == null) {
	                                gzipDatas = new ArrayList(); 
	                            }
	                        	gzipDatas.add(data);
	                        }//end of if
	                	}//end of while
                	} else {
                		log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
                	}
            	} else {
            		log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
            	}
            } catch (Exception e) {
                log.error("Cannot get gzip lengths from files " + gzipFileNames + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
            } finally {
                globalSessionLastActivity = -1;
                globalSessionThread = null;
            }
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getGzipDatas of files " + gzipFileNames + " (" + numOfGzips + ") on media of account " + (account == null ? "N/A" : account.getAccountName()));
            return gzipDatas;
        }
    }
    
    /**
     * Parses one length line into a GZipData, correcting an uncompressed size that wrapped at
     * maxUncompressedSize. Example: compressed 1000, reported 5000, ratio 80.0 gives an estimate
     * of 1000 / 20 * 100 = 5000, which is not over the limit, so 5000 is kept. A non-numeric group
     * throws NumberFormatException, which ends getGzipDatas's read.
     */
    protected GZipData getGzipData(String line) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getGzipData of line " + line + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        String compressedLengthStr = null;
        String uncompressedLengthStr = null;
        String ratioStr = null;
        String name = null; 
        long compressedLength = -1;
        long expectedUncompressedLength = -1;
        long uncompressedLength = -1;
        float ratio = 0;
        GZipData data = null; 
        
        Pattern pattern = Pattern.compile(gzipLengthRegexp);
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            compressedLengthStr = matcher.group(1);
            compressedLength = Long.parseLong(compressedLengthStr.trim());
            uncompressedLengthStr = matcher.group(2);
            uncompressedLength = Long.parseLong(uncompressedLengthStr.trim());
            ratioStr = matcher.group(3);
            ratio = Float.parseFloat(ratioStr.trim());
            name = matcher.group(4);
            // the reported uncompressed length wraps at maxUncompressedSize; estimate the wraps from the ratio
            expectedUncompressedLength = (long) (compressedLength / (100 - ratio) * 100); 
            while (expectedUncompressedLength > maxUncompressedSize) {
                uncompressedLength += maxUncompressedSize;
                expectedUncompressedLength -= maxUncompressedSize;
            }
            data = new GZipData(name, uncompressedLength);
        }
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getGzipData of line " + line + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", data=" + (data == null ? "N/A" : data.toString()));
        return data;
    }

    /**
     * Runs the tar length command for the file and returns the number printed between the markers.
     * Each numeric line overwrites the previous value, so the last one wins; a non-numeric line
     * sets -1 until another number follows. Returns 0 if nothing was printed and -1 without a
     * session or proxy media.
     */
    public synchronized long getTarLength(MediaFile file) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getTarLength of file " + file.getPath() + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        if (useProxy) {
            TelShManager proxyMedia = getPool().getMedia();
            if (proxyMedia == null) { 
                return -1;
            }
            long uncompressedLength = proxyMedia.getTarLength(file);
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getTarLength of file " + file.getPath() + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
            return uncompressedLength;
        } else {
            long uncompressedLength = 0;
            TelShSession session = null;
            OutputStream output = null;
            String currentLine = ""; 
            
            if (globalSession == null) {
                if (log.isDebugEnabled()) log.debug("globalSession is null, Cannot get tar length from file " + file.getPath() + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
                return -1;
            }
            
            try {
                globalSessionLastActivity = System.currentTimeMillis();
                globalSessionThread = Thread.currentThread();
                session = globalSession;
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                output = session.getOutputStream();
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                
                if (this.isUsePseudoTerminal()) {
                	if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
	                	String command = "echo 'start''TarCommand' ; " + sshUtil.constructTarLengthCommand(file.getPath()) + " ; echo 'end''TarCommand'\n";
	                	command = this.prepareCommand(command);
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	output.write(command.getBytes());
	                	output.flush();
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	//read the line
	                	currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	                	while (currentLine != null && !this.isEndOfPattern(currentLine, "startTarCommand")) {
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	if (currentLine != null) {
		                	currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	// This test looks for the end marker directly with indexOf, which is the
	                	// same substring check isEndOfPattern makes.
	                	while (currentLine != null && currentLine.indexOf("endTarCommand") == -1) {
	                            try { 
	                                uncompressedLength = Long.parseLong(currentLine.trim());
	                            } catch (NumberFormatException e) {
	                                log.error("Failed to parse long value from string " + currentLine + " of account " + (account == null ? "N/A" : account.getAccountName()));
	                                uncompressedLength = -1;
	                            }        
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
                	} else {
                		log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
                	}
            	} else {
            		log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
            	}
            } catch (Exception e) {
                log.error("Cannot get tar length from file " + file.getPath() + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
            } finally {
                globalSessionLastActivity = -1;
                globalSessionThread = null;
            }
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getTarLength of file " + file.getPath() + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
            return uncompressedLength;
        }
    }
	
	/**
	 * Like getTarLength but with the tar-gzip length command: the last numeric line wins, an
	 * unparseable line gives -1 unless a later number follows, and no output gives 0.
	 */
	public synchronized long getTarGzipLength(MediaFile mediaFile) {
		
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") start getTarGzipLength of file " + mediaFile.getPath() + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
		
		if(this.useProxy) {
			TelShManager proxyMedia = this.getPool().getMedia();
			if(proxyMedia == null) {
				return -1;
			}
			long uncompressedLength = proxyMedia.getTarGzipLength(mediaFile);
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish getTarGzipLength of file " + mediaFile.getPath() + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
			return uncompressedLength;
		}
		long uncompressedLength = 0;
		TelShSession session = null;
		OutputStream output = null;
		if(this.globalSession == null) {
			if(log.isDebugEnabled()) {
				log.debug("globalSession is null, Cannot get tar gzip length from file " + mediaFile.getPath() + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), new Throwable());
			}
			return -1;
		}
		try {
			this.globalSessionLastActivity = System.currentTimeMillis();
			this.globalSessionThread = Thread.currentThread();
			session = this.globalSession;
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			output = session.getOutputStream();
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);

			// Retrieve a connected InputStream
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			
			String currentLine = "";
			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
					//retrieving tar gzip length
					String command = "echo 'start'" + "'TarGzipCommand' ; " + sshUtil.constructTarGzipLengthCommand(mediaFile.getPath()) + " ; echo 'end'" + "'TarGzipCommand'" + "\n";
					command = prepareCommand(command);
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") start output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") finish output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					currentLine = reader.readLine();
					if(log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !this.isEndOfPattern(currentLine, "startTarGzipCommand")) {
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
					}
					if(currentLine != null) {
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
					} 
					while(currentLine != null && currentLine.indexOf("endTarGzipCommand") == -1) {
						try {
							uncompressedLength = Long.parseLong(currentLine.trim());
						} catch(NumberFormatException e) {
							log.error("Failed to parse long value from string " + currentLine + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
							uncompressedLength = -1;
						}
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
					}
				} else {
					log.error("Failed to get pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()), new Throwable());
				}
			} else {
				log.error("Try to use a pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
		} catch(Exception e) {
			log.error("Cannot get tar gzip length from file " + mediaFile.getPath() + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), e);
		} finally {
			
			this.globalSessionLastActivity = -1;
			this.globalSessionThread = null;
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") finish getTarGzipLength of file " + mediaFile.getPath() + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
		return uncompressedLength;
	}
	/**
	 * Writes each non-empty post-login command followed by a newline, pausing between them when an
	 * interval is set. The output is not read here; the next marker scan on the session skips it.
	 */
	protected void executePostLoginCommands(TelShSession session) {
		if(this.postLoginCommands == null || this.postLoginCommands.length() <= 0) {
			return;
		}
		if(session == null) {
			return;
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") start executePostLoginCommands " + this.postLoginCommands + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
		try {
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
			if(this.postLoginCommandsArr != null && this.postLoginCommandsArr.length > 0) {
				for(int i = 0; i < this.postLoginCommandsArr.length; i++) {
					String postLoginCommand = this.postLoginCommandsArr[i];
					if(postLoginCommand == null || postLoginCommand.length() <= 0) {
						continue;
					}
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") start output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					output.write((postLoginCommand + "\n").getBytes());
					output.flush();
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") finish output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					if(this.postLoginCommandsSleepInterval > 0) {
						Thread.sleep(this.postLoginCommandsSleepInterval);
					}
				}
			}
		} catch(Exception e) {
			log.error("Failed to execute the post login commands " + this.postLoginCommands + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), e);
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") finish executePostLoginCommands on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
	}
	/**
	 * Starts the shell on the global session, runs the post-login delay and commands, then runs
	 * the less version command. It sets lessVersion and hasLessCommand, and flags Windows hosts as
	 * unsupported. Returns false when less is missing, the shell or terminal fails, a Windows
	 * banner is seen, or an error occurs.
	 */
	protected boolean updateLessVersion() 
	{
		
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") start updateLessVersion on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
		String lessVersionStr = null;
		TelShSession session = null;
		OutputStream output = null;
		boolean updated = true;
		boolean isWindows = false;
		if(this.globalSession == null) {
			if(log.isDebugEnabled()) {
				log.debug("globalSession is null, Cannot get less version of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), new Throwable());
			}
			this.warningMessage = "Cannot use global session while updating LESS version";
			this.hasLessCommand = false;
			return false;
		}
		String reason = "";
		try {
			this.globalSessionLastActivity = System.currentTimeMillis();
			this.globalSessionThread = Thread.currentThread();
			session = this.globalSession;
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			output = session.getOutputStream();
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);

			// Retrieve a connected InputStream
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			String currentLine = "";
			// DOTALL lets ".*" cross any carriage returns in the line. With the default pattern, a
			// line "less 551" gives version 551.
			Pattern p = Pattern.compile(this.lessVersionRegexp, Pattern.DOTALL);
			Matcher m = null;

			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)) {
					if (startShell(session)) {
						if (this.postLoginDelay > 0) {
							if(log.isDebugEnabled())
								log.debug("(useProxy=" + this.useProxy + ") start post login delay of " + this.postLoginDelay + " millis");
							try {
								Thread.sleep(this.postLoginDelay);
							} catch (InterruptedException i) {
							}
							if(log.isDebugEnabled())
								log.debug("(useProxy=" + this.useProxy + ") finish post login delay of " + this.postLoginDelay + " millis");
						}
						this.executePostLoginCommands(session);
						// retrieving less version
						String command = "echo 'start'" + "'LessVersion' ; " + lessVersionCommand + "; echo 'end'" + "'LessVersion'" + "\n";
						command = prepareCommand(command);
						if(log.isDebugEnabled())
							log.debug("(useProxy=" + this.useProxy + ") start output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
						output.write(command.getBytes());
						output.flush();
						if(log.isDebugEnabled())
							log.debug("(useProxy=" + this.useProxy + ") finish output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
	
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
						// Every line up to the start marker is checked for the Windows banner,
						// because such a host answers with that banner before any marker appears.
						isWindows = this.isWindows(currentLine);
						if(isWindows) {
							this.hasLessCommand = false;
							this.osTypeSupported = false;
							log.error("less is not installed on account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", matching line is " + currentLine, new Throwable());
							this.errorMessage = "Online mode is not supported when working against a Windows machine. Please go the the previous screen and switch to offline mode before continuing or contact ZalmeRio support";
							return false;
						}
						while (currentLine != null && !this.isEndOfPattern(currentLine, "startLessVersion")) {
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
							isWindows = this.isWindows(currentLine);
							if(isWindows) {
								this.hasLessCommand = false;
								this.osTypeSupported = false;
								log.error("less is not installed on account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", matching line is " + currentLine, new Throwable());
								this.errorMessage = "Online mode is not supported when working against a Windows machine. Please go the the previous screen and switch to offline mode before continuing or contact ZalmeRio support";
								return false;
							}
						}
						if(currentLine != null) {
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
						} 
						while (currentLine != null && !this.isEndOfPattern(currentLine, "endLessVersion")) {
							m = p.matcher(currentLine);
							if (m.matches()) {
								lessVersionStr = m.group(1);
								lessVersion = Integer.parseInt(lessVersionStr.trim());
								this.hasLessCommand = true;
								break;
							}
							String currentError = null;
							// A command-not-found line only counts if it also mentions "less", so
							// unrelated errors from post-login commands do not disable less.
							for(int i = 0; i < this.commandNotFoundErrors.size(); i++) {
								currentError = (String)this.commandNotFoundErrors.get(i);
								if(currentLine.indexOf(currentError) > -1 && currentLine.indexOf("less") > -1 ) {
									updated = false;
									this.hasLessCommand = false;
									log.warn("less is not installed on account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", matching line is " + currentLine, new Throwable());
									this.errorMessage = "ZalmeRio was unable to detect the LESS program on the host. Please consider using ZalmeRio's LogAway agent or contact ZalmeRio support";
									this.warningMessage = "ZalmeRio was unable to detect the LESS program on the host";
									break;
								}
							}
							if(!updated) {
								break;
							}
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
						}
						// Drains to the end marker after a break, so the next command on the
						// shared session starts clean.
						while (currentLine != null && !this.isEndOfPattern(currentLine, "endLessVersion")) {
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
						}
					} else {
						updated = false;
						this.hasLessCommand = false;
					}
				} else {
					log.error("Failed to get pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()), new Throwable());
					updated = false;
					this.hasLessCommand = false;
				}
			} else {
				log.error("Try to use a pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
				updated = false;
				this.hasLessCommand = false;
			}

		} catch (Exception e) {
			if(e.getMessage() != null && e.getMessage().indexOf("closed") != -1) {
				reason = ". The session was unexpectedly closed";
			}
			log.error("Cannot get less version of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), e);
			updated = false;
			this.hasLessCommand = false;
		} finally {
			
			this.globalSessionLastActivity = -1;
			this.globalSessionThread = null;
		}
		// With media.ssh.verifyLessVersionStr on, failing to parse a version disables less even
		// when no error line was seen.
		if(lessVersionStr == null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.verifyLessVersionStr", false)) {
			this.warningMessage = "ZalmeRio was unable to detect the LESS program on the host" + reason;
			this.hasLessCommand = false;
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") finish updateLessVersion on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", hasLessCommand=" + this.hasLessCommand + ", lessVersion=" + ((lessVersionStr == null) ? "N/A" : lessVersionStr));
		return updated;
	}

	/**
	 * Runs the agent information command, adding the forward port variant when the policy defines
	 * one. It parses the key/value lines after the information header into agentInfo and sets
	 * supportAgent. When forwarding is advertised but its status is not OK, it test-opens a
	 * forwarding channel and turns supportForward off if that fails.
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
					
					TelnetAccountPolicy policy = (TelnetAccountPolicy)account.getAccountPolicy();
					if(policy != null && policy.getAgentForwardPort() >0){
						String forwardCommand = agentInfoCommandAgent;
						// Example: forward port 9000 turns "...listenPort=[AGENT_PORT]" into
						// "...listenPort=9000".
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
						
						// Any command-not-found line ends the parse; if it names java, a
						// java-specific warning is kept.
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
					
					
					// Parsed even after an early break; supportAgent is then recomputed from
					// whatever pairs were collected.
					agentInfo = ZalmerioUtil.getPropertiesFromString(setBuffer.toString());

					supportAgent = agentInfo != null && agentInfo.size() > 0;
					
					if(log.isInfoEnabled()){
						log.info("Agent Info of account "+((account==null)?"N/A":account.getNetAddress())+" = "+agentInfo);
					}
					

					if(supportAgent){
						// A working agent clears earlier messages, such as the missing-less
						// warning, because the agent can serve viewing in place of less.
						errorMessage = "";
						warningMessage = "";
						
						if(policy != null && policy.getAgentForwardPort() >0){
							// Forwarding needs "command.forward" among the agent's
							// supportedServices.
							supportForward = agentInfo.getProperty("supportedServices","").contains("command.forward");
							if(supportForward){
								String status = agentInfo.getProperty("ForwardService");
								// Only a non-empty status other than OK triggers the test channel;
								// an OK or missing status leaves supportForward as advertised.
								if(status != null && status.length()>0 && !status.equalsIgnoreCase("OK")){
									Ssh2Channel channel = null;
									
									try{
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
										// The test channel is always closed; it only proves that
										// the port accepts connections.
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
			if(e.getMessage() != null && e.getMessage().contains("closed")){
				reason = ". The session was unexpectedly closed";
			}
			log.error("Failed to get agent info of account "+((account==null)?"N/A":account.getAccountName()),e);
			

			// A failure here marks the media disconnected, so connect's remaining steps are
			// skipped.
			isConnected = false;
		} finally{
			
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		
	
		if(log.isDebugEnabled()){
			log.debug("(useProxy="+useProxy+") finish update agent on media of account "+((account==null)?"N/A":account.getAccountName())+" with agentEnv "+agentInfo);
		}
		
		
		if(agentInfo == null){
			warningMessage="Failed to update remote agent Information"+reason;
		}
		
		return updated;
	}
	
	/**
	 * Launches the agent's forward service in the background through the global session and scans
	 * its output for command-not-found errors only. Returns false on such an error or on any
	 * terminal or I/O failure. openChannel calls it when the first forwarding attempt fails.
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
						// Example: port 9000 and timeout 30000 give
						// "...listenPort=9000,command.forward.keepAliveCheckClient=30000".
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
	 * Plain substring test; str must be non-null, which every caller checks first.
	 */
	protected boolean isEndOfPattern(String str,String pattern){
		return str.contains(pattern);
	}
	
	
	/**
	 * Case-insensitive check for the Windows banner text; a null line is not Windows.
	 */
	protected boolean isWindows(String str){
		if(str == null){
			return false;
		}
		str = str.toLowerCase();
		return str.contains("microsoft windows");
		
	}

	
	
	/**
	 * Returns -1 in proxy mode when the pool has no media, and 0 in direct mode before a version
	 * was parsed.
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

	/**
	 * Downloads source plus fileName into targetFile. It uses this object's clients when
	 * connected, and otherwise opens and authenticates a temporary client that the finally block
	 * closes. SCP copies directly; SFTP stats the size first and reports progress. Returns true on
	 * success and also when a failure happened after a stop.
	 */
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
		
		// needToClose marks that the clients are temporary and owned by this call.
		if (innerSshClient == null)
		{
			needToClose = true;
	        try
	        {
	            con = SshConnector.createInstance(SecurityLevel.WEAK,false);
	
	            context = con.getContext(SshConnector.SSH2);
	            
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
	            // The temporary path labels the server by its host key, where connect uses the
	            // remote identification.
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
				// A failure while connecting after a stop request counts as a completed call.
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
		// Cleared so that only a stop raised during this transfer, by stop or by the progress cap,
		// turns a later failure into success.
		isStopped = false;
		sshStatus.setCurrentStatus("Downloading Files");
		FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
		
		try
	  	{
			// -1 means the administration cap applies; the progress callback only enforces it
			// during administration.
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
		        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());

		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start innerScpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				innerScpClient.get(targetFile.getAbsolutePath(), pth, false);
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerScpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				sshStatus.setCurrentStatus("Finished copying file " + pth + " over SCP");
		        FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());
			}
			else
			{
				sshStatus.setCurrentStatus("Opening file " + pth);
				FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				
				synchronized (sftpLock) {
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
				// The size is read first so the progress callback can show percentages.
				long size = innerSftpClient.stat(pth).getSize().longValue();
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerSftpClient.stat of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				
				// Checked only on the SFTP path; returning here still runs the finally block that
				// closes temporary clients.
				if(targetFile == null)
					return false;
			
				sshStatus.setCurrentStatus("Copying file " + pth);
				FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());

				if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") start innerSftpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				innerSftpClient.get(pth, targetFile.getAbsolutePath(), new FileSSHProgress(sshStatus, isDuringAdministration(), dataToFetch, pth, size));
		    	if(log.isDebugEnabled()){
					log.debug("(useProxy=" + useProxy + ") finish innerSftpClient.get of source " +  source + fileName + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
				}
				}
		
				sshStatus.setCurrentStatus("Finished copying file " + pth);
				FileUtil.writeMessageToFile(statusFile, sshStatus.getCurrentStatus());
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "SSH Download", "LOGS", sshStatus.getCurrentStatus());
			}
	  	}
		catch (Exception e)
		{
			// When the progress callback cancelled the transfer at its cap it set isStopped, so
			// the exception from the cancelled transfer is reported as success.
			if(stopFileExists() || isStopped)
				return true;
			else{
				log.error("Failed to put file at location for file" + fileName  + " at source " + source + " with target " + targetFile + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
				errorMessage = e.getMessage();
				// A permission-denied I/O error also marks the job failed with a dedicated status.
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
		  			// Temporary clients only; an SCP client has no quit step, so only the SSH
		  			// client is disconnected.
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

	/**
	 * Disposes any forward handler and closes every tracked session, which includes the global
	 * session. Proxy mode returns the pool's close result. Direct mode quits sftp, disconnects the
	 * client and drops all client references; each step's failure is logged and does not stop the
	 * next.
	 */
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

		// Sessions are closed before the client goes away; the global session may need its exit
		// command written first (see closeSession).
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
					// isConnected only changes here when a client existed.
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

	/**
	 * Sets duringForceClose for the length of a mode 1 force close and clears it even if the close
	 * throws.
	 */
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
	
	/**
	 * Not synchronized: the watcher thread calls it while connect still holds this object's
	 * monitor, so a synchronized version would wait for connect to end. Closes sessions, quits and
	 * disconnects unless mode is 2, drops the client references, then interrupts every thread
	 * recorded as blocked on this media.
	 */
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

			// The thread fields are copied first, because their owners clear them in finally
			// blocks while this runs.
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
			// Cleared again on every path, including failure, so no stale thread is interrupted by
			// a later force close.
			sshcThread = null;
			sftpThread = null;
			globalSessionThread = null;
			connectionWatcherThread = null;
		}
	}
	
	/**
	 * Closes every tracked session. The key set is copied under the lock so that closeSession can
	 * remove entries while the loop runs; one failure is logged and the rest are still closed.
	 */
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

	/**
	 * Null or blank gives "/". Otherwise a "/" is added unless the path already ends with "/" or
	 * "\": "logs" becomes "logs/" and "logs/" stays unchanged.
	 */
	protected String verfiyDirectory(String dir)
	{
		if(dir == null || dir.trim().equals(""))
			return "/";
		else if (!dir.endsWith("/") && !dir.endsWith("\\"))
			return dir += "/";
		
		return dir;
	}
	
	/**
	 * Uploads files over a connection opened just for this call with this media's account address
	 * and credentials; tela only selects SCP or SFTP. On failed authentication it records the
	 * failure and returns without throwing, while transfer errors propagate to the caller.
	 */
	public void send(TelnetAccount tela, File[] files, String directory) throws Exception {
		if (log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start send on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		SshConnector con = SshConnector.createInstance(SecurityLevel.WEAK, false);
		Ssh2Context context = con.getContext(SshConnector.SSH2);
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
				// SCP writes each file as directory plus the local file name.
				scp.put(files[t].getAbsolutePath(), directory+files[t].getName(),false);
				if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish scp.put of file "+files[t].getAbsolutePath()+" to file "+directory+files[t].getName()+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			}
		}else {
			SftpClient sftp = new SftpClient(ssh);	
			if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") start sftp.cd to directory "+directory+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
			// SFTP changes into the directory once; each put then writes into that current remote
			// directory.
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
	
	/**
	 * Adds the target directory, name, description and id attributes only when set, and nests the
	 * account's own element.
	 */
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
	
	/**
	 * Blank attributes leave the current values in place. The account element is instantiated
	 * through Configurator and assigned directly, bypassing setAccount.
	 */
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
	
	/**
	 * Uploads to the target directory, or "./" when none is set, turning any exception into a
	 * failed status and false.
	 */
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
	
	/**
	 * In proxy mode with a pool already cached, the pool's status is reported.
	 */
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
	
	/**
	 * Sends the command on the global session when asked, otherwise on a new session of its own.
	 */
	public String executeCommand(String command, boolean readOutput, boolean useGlobalSession) throws Exception {	
		if(useGlobalSession) {
			return executeSynchronizedGlobalSessionCommand(command, readOutput);
		}
		return executeCommandWithSshClient(command, readOutput);
	}
	
	/**
	 * Runs one command on a fresh session channel of the existing client, or of a temporary client
	 * when not connected. It wraps the command in markers and returns its output lines when
	 * readOutput is set, or null otherwise. The session is always closed, and a temporary client
	 * is disconnected.
	 */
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
					Ssh2Context context = con.getContext(SshConnector.SSH2);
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
							// A ";" is added when the command lacks one, so "ls -l" becomes "echo
							// 'start''SshCommand' ;ls -l;echo 'end''SshCommand'".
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
								// Without reading output there is no end marker to wait for, so a
								// fixed pause gives the command time to run before the session
								// closes.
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
		// Reached when there is no account or when the terminal or shell could not start; both
		// count as a failed job.
		sshStatus.setFailed(true);
		FileUtil.writeMessageToFile(failedFile, "");
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") finish executeCommand "+command+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		return null;
	}
	
	/**
	 * Removes every ${...} span that holds no "$", so "echo ${HOME}/x" is sent as "echo /x".
	 * updateOsType, updateEnv, executeGlobalSessionCommand and sendKeepAlive send their commands
	 * without this step.
	 */
	public String prepareCommand(String command) {
		String preparedCommand = command.replaceAll("\\$\\{[^$]*\\}", ""); //removing all ${*} !!
		if(log.isDebugEnabled())log.debug("(useProxy="+this.useProxy+") prepareCommand "+preparedCommand+" on media of account "+(this.account == null ? "N/A" : account.getAccountName()));
		return preparedCommand;
	}
	
	/**
	 * Asks for a pseudo terminal with the given type and size. A null session marks the job failed
	 * and returns false.
	 */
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
	
	/**
	 * Starts a shell on the session; a null session fails the job the same way as in
	 * requestPseudoTerminal.
	 */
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
	
	/**
	 * Opens a session channel on its own thread so getSession can stop waiting after
	 * sessionOpenWatcherTimeout. finished is set in all cases, so getSession can tell an opener
	 * that is still blocked.
	 */
	class SessionChannelClientOpener implements Runnable {
		TelShSessionRequest sessionRequest = null;
		SshSession sessionClient = null;
		boolean finished = false;
		public SessionChannelClientOpener(TelShSessionRequest sessionRequest) {
			this.sessionRequest = sessionRequest;
		}
		public void run() {
			try {
				if (sshc != null) {
					sessionClient = sshc.openSessionChannel();
				}						
			} 
			catch (SshException|ChannelOpenException e) {
				log.error("Failed to open session channel client", e);
			} 
			finally {
				finished = true;
			}
		}
	}
	
	/**
	 * Proxy mode delegates. In direct mode with forwarding supported, it tries a forwarding
	 * channel to the agent port. If that fails it starts the forward agent and retries every 50 ms
	 * for about a second. The channel is returned even if it is closed or null, and
	 * forwarderStarted is set once one opens.
	 */
	public Ssh2Channel openChannel() throws Exception {

		Ssh2Channel channel = null;		
		if (useProxy) {
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia != null) {
				channel = proxyMedia.openChannel();
			}
			return channel;
		}
		if (isSupportForward()) {
			try {
				TelnetAccountPolicy policy = (TelnetAccountPolicy) account.getAccountPolicy();
				try {
					channel = (Ssh2Channel) sshc.openForwardingChannel(
							account.getNetAddress(), policy.getAgentForwardPort(), 
							"127.0.0.1", 22, "127.0.0.1", 22, null, null);
				} 
				catch (ChannelOpenException e) {
					// retried after starting the forward agent
				}
				if (channel != null && !channel.isClosed()) {
					forwarderStarted = true;
					return channel;
				}								
				startForwardAgent();
				long time = System.currentTimeMillis();
				try {
					channel = (Ssh2Channel) sshc.openForwardingChannel(
							account.getNetAddress(), policy.getAgentForwardPort(), 
							"127.0.0.1", 22, "127.0.0.1", 22, null, null);
				} 
				catch (ChannelOpenException e) {
					// retried below
				}
				boolean openChannel = channel != null && !channel.isClosed();
				// Retry for about a second while the forward agent starts
				while (!openChannel) {
					Thread.sleep(50);
					long tmpTime = System.currentTimeMillis();
					try {
						channel = (Ssh2Channel) sshc.openForwardingChannel(
								account.getNetAddress(), policy.getAgentForwardPort(), 
								"127.0.0.1", 22, "127.0.0.1", 22, null, null);
					} 
					catch (ChannelOpenException e) {
						// retried until the timeout
					}
					openChannel = channel != null && !channel.isClosed();
					// The deadline counts from just after startForwardAgent returned, so after
					// roughly 1000 ms of 50 ms pauses, about 20 tries, the loop gives up.
					if ((tmpTime - time) > 1000) {
						break;
					}
				}
				if (openChannel) {
					forwarderStarted = true;
				}
				return channel;
			} 
			catch (Exception e) {
				log.error("Failed to open forwarding channel " +
						(account == null ? "N/A" : account.getNetAddress()), e);				
			}				
		}
		return channel;
	}
	
	public TelShSession getSession() {
		return getSession(null);
	}
	
	/**
	 * Only SFTP and SCP accounts get sessions. Proxy mode asks the pool and records the id. Direct
	 * mode enforces the per-connection cap, waits up to sessionOpenWatcherTimeout for the opener
	 * thread, and stores the new session under its id with the exit command set. Returns null on
	 * any failure.
	 */
	public TelShSession getSession(TelShSessionRequest sessionRequest) {
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start getSession on media of account " +
				(account == null ? "N/A" : account.getAccountName()));
			
		// If account type is not SFTP or SCP return null.
		if (account.getTypeOfConnecion().equals("SFTP") || 
			account.getTypeOfConnecion().equals("SCP")) { 
		}
		else {
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish getSession on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", session=null"
			);
			return null;
		}

		TelShSession session = null;
		
		if (useProxy) {
			if (sessionRequest == null) {
				sessionRequest = new TelShSessionRequest();
			}
			if (sessionRequest.getClientMedia() == null) {
				sessionRequest.setClientMedia(this);
			}
			session = getPool().getSession(sessionRequest);
			if (session != null) {
				synchronized (sessions) {
					sessions.put(session.getId(), session.getId());
				}
			}
			else {
				log.error("Failed to allocate new session " +
						"of account " + (account == null ? "N/A" : account.getAccountName()),
						new Throwable()
				);
			}
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish getSession on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			return session;
		}
		// The sessions lock is held for the whole wait, so containsSession, closeSessions and
		// closeSession on other threads wait with it.
		synchronized (sessions) {
			// If media already owns maximum allowed sessions return null.
			if (sessions.size() >= maxSessionsPerConnection) {
				if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
						") finish getSession on media of account " +
						(account == null ? "N/A" : account.getAccountName()) +
						", session=null"
				);
				return null;
			}
			
			// Create a session, waiting for the opener thread until the watcher timeout.
			sshcLastActivity = System.currentTimeMillis();
			sshcThread = Thread.currentThread();
			try {
				SshSession sessionClient = null;
				SessionChannelClientOpener sessionOpener = 
					new SessionChannelClientOpener(sessionRequest);
				Thread thread = new Thread(sessionOpener);
				thread.start();
				long start = System.currentTimeMillis();
				while (true) {
					// Polls every 100 ms; with the default 10000 that is up to about 100 checks
					// before giving up.
					if ((System.currentTimeMillis() - start) < 
							sessionOpenWatcherTimeout) {
						sessionClient = sessionOpener.sessionClient;
						if (sessionClient != null) {
							break;
						}
					}
					else {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}														
				}
				
				if (sessionClient != null) {
					
					// -1 for either timeout is the value used when the host property is unset.
					long getMessageTimeout = getSshUtil().getPropertyAsLong(
							"getMessageTimeout", -1);
					long startShellTimeout = getSshUtil().getPropertyAsLong(
							"startShellTimeout", -1);
					session =
						new DefaultTelShSession(sessionClient,
								getMessageTimeout, startShellTimeout);
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") created session " + session + " ("+session.getId()+") on media of " +
							"account " + (account == null ? "N/A" : account.getAccountName())
					);

				}
				else {
					// An opener still blocked is interrupted; failing to get a session marks the
					// whole media disconnected.
					if (!sessionOpener.finished) {
						try {
							thread.interrupt();
						}
						catch (Throwable e) {
						}
					}
					thread = null;
					isConnected = false;
					log.error("Cannot open session channel of account " +
							(account == null ? "N/A" : account.getAccountName()),							
							new Throwable()
					);									
				}
			}
			finally {
				sshcLastActivity = -1;
				sshcThread = null;				
			}
			if (session != null) {
				session.setExitCommand(exitCommand);
				sessions.put(session.getId(), session);				
			}
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish getSession on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			return session;		
		}
	}
	
	public boolean closeSession(TelShSession session) throws IOException {
		return closeSession(session, 0);
	}
	
	public boolean closeSession(TelShSession session, int mode) throws IOException {
		return closeSession(session.getId(), mode);
	}

	public boolean closeSession(String sessionId) throws IOException {
		return closeSession(sessionId, 0);
	}
	
	/**
	 * A null id does nothing and returns true. Proxy mode lets the pool close it. Direct mode
	 * writes the exit command first for a global session with init commands, then closes the
	 * channel; mode 2 skips both. The id is removed from the map in every case.
	 */
	public boolean closeSession(String sessionId, int mode) throws IOException {
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start closeSession on media of account " +
				(account == null ? "N/A" : account.getAccountName())
		);
		boolean closed = true;
		if (sessionId != null) {
			if (useProxy) {
				closed = getPool().closeSession(sessionId, mode);
			}
			else {
				TelShSession session = getSessionById(sessionId);
				if (session != null) {
					if (session == globalSession && hasGlobalSessionInitCommands()) {
						if (mode != 2) {
							executeGlobalSessionCommand(exitCommand);
						}
					}
					if (mode != 2) session.close();
					
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") closed session " + session + " ("+session.getId()+") on media of account " +
							(account == null ? "N/A" : account.getAccountName())
					);
				}
			}
			synchronized (sessions) {
				sessions.remove(sessionId);
			}
		}
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish closeSession on media of account " +
				(account == null ? "N/A" : account.getAccountName()) +
				", closed = " + closed
		);
		return closed;		
	}
	
	/**
	 * Unsynchronized read; in proxy mode the stored values are ids, not sessions.
	 */
	public TelShSession getSessionById(String sessionId) {
		return (TelShSession) sessions.get(sessionId);
	}
	
	public boolean containsSession(String sessionId) {
		boolean result;
		synchronized (sessions) {
			result = sessions.containsKey(sessionId);
		}
		return result;
	}

	public int getSessionCount() {
		return sessions.size();
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * True only when the client reports itself connected and, if a global session exists, that
	 * session is open too.
	 */
	public boolean isSshClientConnected() {
		boolean result = false;
		if (sshc != null) {
			result = sshc.isConnected();
			if (result && globalSession != null) {
				result = globalSession.isOpen();
			}
		}
		if (!result) {
			if (log.isDebugEnabled()) log.debug("SSH Client of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					" is not connected"
			);
		}
		return result;
	}

	/**
	 * Proxy mode asks the pool. In direct mode a session is usable only if this media tracks it
	 * and both the connected flag and the live client check hold.
	 */
	public boolean isSessionCanBeUsed(TelShSession session) {
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
			") start isSessionCanBeUsed on media of account " +
			(account == null ? "N/A" : account.getAccountName())
		);
		boolean result = false;
		if (useProxy) {
			result = getPool().isSessionCanBeUsed(session.getId());
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish isSessionCanBeUsed on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", result="+result
			);
			return result;
		}		
		if (containsSession(session.getId())) {
			result = isConnected() && isSshClientConnected();
		}		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish isSessionCanBeUsed on media of account " +
				(account == null ? "N/A" : account.getAccountName()) +
				", result="+result
		);
		return result;
	}

	/**
	 * Direct mode never reports exhaustion; only the pool tracks that.
	 */
	public boolean isPoolExhausted() {
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start isPoolExhausted on media of account " +
				(account == null ? "N/A" : account.getAccountName())
		);
		boolean result = false;
		if (useProxy) {
			result = getPool().isPoolExhausted();
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish isPoolExhausted on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", result="+result
			);
			return result;
		}		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish isPoolExhausted on media of account " +
				(account == null ? "N/A" : account.getAccountName()) +
				", result="+result
		);
		return result;
	}

	@Override
	public boolean isStopped() {
		return isStopped;
	}
	
	/**
	 * Runs the permission command for path plus file and returns a message when an output line
	 * reports a permission error naming the file. Returns null when access looks fine, on I/O
	 * failure or without a session. Proxy mode without a media returns a fixed message.
	 */
	public synchronized String validateFilePermissions(String path, String file) 
			throws IOException {
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start validateFilePermissions of file " + path + file + 
				" on media of account " + (account == null ? "N/A" : account.getAccountName())
		);
		TelShSession session = null;
		String message = null;
		String command = null;
		String currentLine = null;
		
		if (useProxy) {
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia != null) {
				message = proxyMedia.validateFilePermissions(path, file);
				if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
						") finish validateFilePermissions of file " + path + file + " " +
						"on media of account " + (account == null ? "N/A" : account.getAccountName()) +
						", message="+message
				);
				return message;
			}
			else {
				return "Cannot validate permissions of file " + file;
			}
		}		
		
		// Example: "/var/log" and "app.log" join as "/var/log/app.log".
		if (!path.endsWith("/")) path += "/";
		path += file;
		
		command = 
			"echo 'start'" + "'FilePermissionsCommand' ; " +
			sshUtil.constructFilePermissionsCommand(path) + " ; " +
			"echo 'end'" + "'FilePermissionsCommand'" + '\n';
		command = prepareCommand(command);
		
		if (globalSession == null) {
			if (log.isDebugEnabled()) log.debug("globalSession is null, Failed to validate permissions of " +
					"file " + path + file +	" of account " + 
					(account == null ? "N/A" : account.getAccountName()),
					new Throwable()			
			);
			return null;
		}
		
		try {
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			session = globalSession;

			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") start session.getOutputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish session.getOutputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", output=" + output
			);

			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") start session.getInputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish session.getInputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);

			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, 
						globalTerminalType, globalTerminalCols, globalTerminalRows)) {
					
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") start output.write on media of account " +
							(account == null ? "N/A" : account.getAccountName()) +
							", output=" + output
					);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") finish output.write on media of account " +
							(account == null ? "N/A" : account.getAccountName()) +
							", output=" + output
					);

					currentLine = reader.readLine();
					if (log.isDebugEnabled()) log.debug(currentLine);
					while ((currentLine != null) && 
							(!isEndOfPattern(currentLine, "startFilePermissionsCommand"))) { 
						currentLine = reader.readLine();
						if (log.isDebugEnabled()) log.debug(currentLine);
					}

					if (currentLine != null) {
						currentLine = reader.readLine();
						if (log.isDebugEnabled()) log.debug(currentLine);
					}
					
					while ((currentLine != null) &&	
							(!isEndOfPattern(currentLine, "endFilePermissionsCommand"))) {
						// The line is matched against the bare file name, not the joined path.
						if (!filePermissionsValid(file, currentLine)) {
							message = "No read permissions for file " + path;
							break;
						}
						currentLine = reader.readLine();
						if (log.isDebugEnabled()) log.debug(currentLine);
					}			
				}
				else {
					log.error("Failed to get pseudo terminal on host " +
							(account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else {
				log.error("Try to use a pseudo terminal on host " +
						(account == null ? "N/A" : account.getNetAddress()) + " when " +
						"usePseudoTerminal is false", new Throwable());
			}
		}
		catch (Exception e) {
			log.error("Failed to validate permissions of file " + path + file + " " +
					"of account " + (account == null ? "N/A" : account.getAccountName()), e);
		}
		finally {
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish validateFilePermissions of file " + path + file + " " +
				"on media of account " + (account == null ? "N/A" : account.getAccountName()) +
				", message="+message
		);
		return message;
	}
	
	/**
	 * Null path gives null; otherwise returns the message from the combined read and write check,
	 * or null when there is no result.
	 */
	public synchronized String validateDirPermissions(String path) throws IOException {
		if (path == null) {
			return null;
		}
		SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(path, true, true, false);
		SSHFilePermissionsResult result = checkDirectoryPermissions(request);		
		if (result != null) {
			return result.getMessage();
		}
		return null;
	}
	
	/**
	 * The read and existence check runs first. The write check runs only when requested and the
	 * directory exists, and its write flag and messages are merged into the first result, or
	 * become the result if no read check ran.
	 */
	public synchronized SSHFilePermissionsResult checkDirectoryPermissions(SSHFilePermissionsRequest request) {
		SSHFilePermissionsResult result = null;
		boolean exists = true;
		if (request.isCheckReadPermissions() || request.isCheckExists()) {
			result = checkReadPermissions(request);
			exists = result.exists();
		}
		if (exists && request.isCheckWritePermissions()) {
			String tmpFileName = sshUtil.getZalmerioTempFileName();
			SSHFilePermissionsResult result2 = checkWritePermissions(request, tmpFileName);
			if (result == null) {
				result = result2;
			}
			else if (result2 != null) {
				result.setCanWrite(result2.canWrite());
				result.addMessages(result2.getMessages());
			}
		}
		return result;
	}

	/**
	 * Runs cd into the quoted path followed by the ls command. For each output line, a not-exist
	 * error naming the path marks it missing, and a permission error naming it marks it
	 * unreadable; otherwise the line counts as readable and existing. Proxy mode delegates or
	 * returns an error result.
	 */
	protected synchronized SSHFilePermissionsResult checkReadPermissions(SSHFilePermissionsRequest request)
	{
		String path = request != null ? request.getPath() : null;
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start checkReadPermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
		TelShSession session = null;
		String message = null;
		String currentLine = null;
  		String command = null;
		if(request == null)
		{
			return null;
		}
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		if(useProxy)
		{
			TelShManager proxyMedia = getPool().getMedia();
			if(proxyMedia == null)
			{
				result.setError(true);
				result.setMessage("Failed to check read permissions for " + request.getPath());
			}
			else
				result = proxyMedia.checkReadPermissions(request);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish checkReadPermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
			return result;
		}

		command = 
			"echo 'start''LsCommand'" +	" ; " +
			"cd " + quoteShellArgument(path) +	" ; " +
			sshUtil.constructLsCommand(path) + " ; " +
			"echo 'end''LsCommand'" + "\n";
		
		command = prepareCommand(command);
		
		if(globalSession == null)
		{
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to validate permissions of directory " + path + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
			result.setError(true);
			result.setMessage("Failed to check read permissions for " + request.getPath());

			return result;
		}
		
		try
		{
			// test the access to the directory
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));

			if(isUsePseudoTerminal())
			{
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows))
				{
					//execute command
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);

					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !isEndOfPattern(currentLine, "startLsCommand"))
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// skip the start marker line
					if(currentLine != null)
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					while(currentLine != null && !isEndOfPattern(currentLine, "endLsCommand"))
					{
						// Existence is tested before permission on each line, because a missing
						// directory also fails to list.
						if(!fileExists(path, currentLine))
						{
							message = "Directory " + path + " does not exist";
							result.setExists(false);
							result.setMessage(message);
							break;
						}
						result.setExists(true);
						if(!filePermissionsValid(path, currentLine))
						{
							message = "Directory " + path + " has no read permissions";
							result.setCanRead(false);
							result.setMessage(message);
							break;
						}
						result.setCanRead(true);
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
				}
				else
				{
					log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else
			{
				log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
	    }
		catch(Exception e)
	    {
	    	log.error("Failed to validate permissions of directory " + path  + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
	    }
	    finally
	    {
	    	globalSessionLastActivity = -1;
			globalSessionThread = null;
	    }
    	if (log.isDebugEnabled())
    		log.debug("(useProxy=" + useProxy + ") finish checkReadPermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
		return result;
	}
	
	/**
	 * Creates the temporary file through sshUtil's command, starting from writable. Any permission
	 * error naming the path clears the write flag. A file left writable is then deleted through a
	 * nested global-session command, which is allowed because this thread already holds the
	 * monitor.
	 */
	protected synchronized SSHFilePermissionsResult checkWritePermissions(SSHFilePermissionsRequest request, String fileName)
	{
		String path = request != null ? request.getPath() : null;
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start checkWritePermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
		TelShSession session = null;
		String message = null;
		String currentLine = null;
  		String command = null;
		if(request == null)
		{
			return null;
		}
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		result.setCanWrite(true);
		if(useProxy)
		{
			TelShManager proxyMedia = getPool().getMedia();
			if(proxyMedia == null)
			{
				result.setError(true);
				result.setMessage("Failed to check write permissions for " + request.getPath());
			}
			else
				result = proxyMedia.checkWritePermissions(request, fileName);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish checkWritePermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
			return result;
		}

		command = 
			"echo 'start''EchoToFileCommand'" +	" ; " +
			sshUtil.constructCreateFileCommand(path, fileName) + " ; " +
			"echo 'end''EchoToFileCommand'" + "\n";

		command = prepareCommand(command);
		
		if(globalSession == null)
		{
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to validate permissions of directory " + path + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
			result.setError(true);
			result.setMessage("Failed to check write permissions for " + request.getPath());

			return result;
		}
			
    	try
    	{
	    	// test the access to the directory
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
	   		session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));

			if(isUsePseudoTerminal())
			{
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows))
				{
					//execute command
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);

					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !isEndOfPattern(currentLine, "startEchoToFileCommand"))
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// skip the start marker line
					if(currentLine != null)
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					while(currentLine != null && !isEndOfPattern(currentLine, "endEchoToFileCommand"))
					{
						if(!filePermissionsValid(path, currentLine))
						{
							message = "Directory " + path + " has no write permissions";
							result.setCanWrite(false);
							result.setMessage(message);
							break;
						}
						result.setCanWrite(true);
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					if(result != null && result.canWrite())
					{
						// delete the file
						String fn = (path + (path.endsWith("/") ? "" : "/") + fileName);
						command = sshUtil.constructDeleteFileCommand(fn);
						try
						{
							executeSynchronizedGlobalSessionCommand(command, true);
						}
						catch(IOException e)
						{
							log.error("Failed to delete file " + fn, e);
						}
					}
				}
				else
				{
					log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else
			{
				log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
	    }
		catch(Exception e)
	    {
	    	log.error("Failed to validate permissions of directory " + path  + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
	    }
	    finally
	    {
	    	globalSessionLastActivity = -1;
			globalSessionThread = null;
	    }
    	if (log.isDebugEnabled())
    		log.debug("(useProxy=" + useProxy + ") finish checkWritePermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
		return result;
	}

	/**
	 * False when the lowercased line contains a configured permission error and the raw line
	 * contains the path. Example: "ls: /x: Permission denied" for path "/x" gives false with the
	 * default "permission denied" entry.
	 */
	protected boolean filePermissionsValid(String path, String currentLine)
	{
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + "currentLine=" + currentLine);
		String currentError = null;
		for(int i = 0; i < noPermissionErrors.size(); i++)
		{
			currentError = (String) noPermissionErrors.get(i);
			if(currentLine.toLowerCase().indexOf(currentError) > -1 && currentLine.indexOf(path) > -1)
			{
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=false");
				// no read or write permissions
				return false;
			}
		}
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") finish filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=true");
		// read and write permissions
		return true;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally; a null value becomes 'null' through String.valueOf.
	 */
	private static String quoteShellArgument(String value)
	{
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * False when the lowercased line contains a configured not-exist error and the raw line
	 * contains the path, for example "no such file or directory" next to the path.
	 */
	protected boolean fileExists(String path, String currentLine)
	{
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + "currentLine=" + currentLine);
		String currentError = null;
		for(int i = 0; i < notExistErrors.size(); i++)
		{
			currentError = (String) notExistErrors.get(i);
			if(currentLine.toLowerCase().indexOf(currentError) > -1 && currentLine.indexOf(path) > -1)
			{
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish fileExists of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=false");
				return false;
			}
		}
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") finish fileExists of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=true");
		return true;
	}

	/**
	 * Runs uname on the global session and keeps the text after the last space of the final output
	 * line. Example: "prompt$ Linux" yields "Linux". Only I/O errors are caught here; they mark
	 * the media disconnected.
	 */
	public void updateOsType()
	{
        if (log.isDebugEnabled())
        	log.debug("(useProxy=" + useProxy + ") start updateOsType on media of account " + (account == null ? "N/A" : account.getAccountName()));
		TelShSession session = null;
		OutputStream output = null;

		if(globalSession == null)
		{
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to get os type of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
			warningMessage = "Cannot use global session while updating OS type";
			return;
		}

		String reason = "";
		try
    	{
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
	   		session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));

			if(isUsePseudoTerminal())
			{
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows))
				{
					String currentLine = null;
					String previousLine = null;
					String command = "echo 'start''UnameCommand'" +	" ; " + "uname" + " ; " + "echo 'end''UnameCommand'" + "\n";
					// execute command
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);

					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !isEndOfPattern(currentLine, "startUnameCommand"))
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// skip the start marker line
					if(currentLine != null)
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// Only the last line before the end marker is kept, so earlier echo or prompt
					// lines do not matter.
					while(currentLine != null && !isEndOfPattern(currentLine, "endUnameCommand"))
					{
						previousLine = currentLine;
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					if(previousLine != null)
					{
						int spaceIndex = previousLine.lastIndexOf(" ");
						if(spaceIndex > -1)
							previousLine = previousLine.substring(spaceIndex);
						osType = previousLine.trim();
					}
				}
				else
				{
					log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else
			{
				log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
		}
		catch(IOException e)
		{
			if(e.getMessage() != null && e.getMessage().indexOf("closed") != -1)
				reason = ". The session was unexpectedly closed";
			log.error("Failed to get os type of account " + (account == null ? "N/A" : account.getAccountName()), e);
			isConnected = false;
		}
		finally
		{
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
        if (log.isDebugEnabled())
        	log.debug("(useProxy=" + useProxy + ") finish updateOsType on media of account " + (account == null ? "N/A" : account.getAccountName()));

        // osType is never reset, so the warning appears only while no value has ever been found.
        if(osType == null)
        	warningMessage = "Failed to update OS type" + reason;
	}
	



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

			
			// Without a pseudo terminal remoteEnv keeps its previous value.
			if (isUsePseudoTerminal()) {		
	
				// request pseudo terminal
				if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)) {
					command = "echo 'start''EnvCommand' ; "+defaultEvnCommand+" ; echo 'end''EnvCommand'\n";
					
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					output.write(command.getBytes());
					output.flush();
					if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish output.write on media of account "+(account==null?"N/A":account.getAccountName())+", output="+output);
					
					// get the lines with env variables to process
					currentLine = reader.readLine();
					if(log.isDebugEnabled()) log.debug(currentLine);
					while (currentLine!=null && !isEndOfPattern(currentLine, "startEnvCommand")){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					if (currentLine!=null){
						currentLine = reader.readLine();
						if(log.isDebugEnabled()) log.debug(currentLine);
					}
					List<String> setBuffer = new LinkedList<String>();
					while (currentLine!=null && !isEndOfPattern(currentLine, "endEnvCommand")){
						// Lines that start with a space or "_", or that hold no "=", are skipped.
						// For example "HOME=/home/u" is kept, while "_=/usr/bin/set" and an
						// indented continuation line are dropped.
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
			isConnected = false;
		}
		finally{
			globalSessionLastActivity= -1;
			globalSessionThread=null;

		}		

		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish updateEnv on media of account "+(account==null?"N/A":account.getAccountName()));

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
		
		// Accounts that are not SCP are expected to have the SFTP client that connect opened.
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
					// The last line before the end marker, trimmed, is taken as the directory.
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
			// The closed-session hint here needs the phrase "is closed", narrower than the
			// "closed" checks in the other probes.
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
		// Splits LANG into language and country. "en_US.UTF-8" gives "en" and "US"; "en_US"
		// without a dot sets only "en" and leaves the country as it was; "C" gives language "C".
		// Nothing changes when LANG is absent.
		if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") start updateLocale on media of account "+(account==null?"N/A":account.getAccountName()));
		
		String envLocale = getRemoteEnv().getProperty("LANG");
		
		if (envLocale!=null){
			int underscoreIndex=envLocale.indexOf("_");
			int dotIndex=envLocale.indexOf(".");
			if (underscoreIndex>-1){
				localeLanguage = envLocale.substring(0, underscoreIndex);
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

		if (useProxy){
			TelShManager proxyMedia=getPool().getMedia();
			if (proxyMedia==null)
				return null;
			
			result.append(proxyMedia.readFileHead(path, numOfLines));
			
			if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish readFileHead of file "+path+" on media of account "+(account==null?"N/A":account.getAccountName())+", result="+result.toString());
			return result.toString();
		}
		
			
		command = "echo 'start''ReadFileHeadCommand' ; "+sshUtil.constructReadHeadCommand(path, numOfLines)+" ; echo 'end''ReadFileHeadCommand'\n";
		command = prepareCommand(command);
		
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
						// A permission error naming the path ends the read at once and returns
						// null, even if some lines were already collected.
						if (!filePermissionsValid(path, currentLine)){
							if(log.isDebugEnabled()) log.debug("(useProxy="+useProxy+") finish readFileHead of file "+path+" on media of account "+(account==null?"N/A":account.getAccountName())+", result=null");
							return null;
						}

						StringBuffer sb = new StringBuffer();
						char c;						
						for (int i=0;i<currentLine.length();i++) {
							c=currentLine.charAt(i);
							// NUL becomes the configured character, a space by default. Other
							// characters that Java treats as identifier-ignorable, such as codes 1
							// to 8, are replaced only when a control character is configured; tab
							// and ordinary text pass through.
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
    
   	/**
   	 * Runs the file-type command on the global session and matches its lowercased output, with
   	 * DOTALL, against fileTypeRegexp. Example: "a.log: ASCII text" lowercased contains "text", so
   	 * it is true with the default pattern. No output, no session or an error gives false.
   	 */
   	public synchronized boolean isTextFile(final String nameOfFile)
	throws IOException{	
   		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start isTextFile of file " + nameOfFile +
   				" on media of account " + ((account == null) ? "N/A" : account.getAccountName()));

		TelShSession session = null;
		String command = null;
		String currentLine = null;
		StringBuffer buffer = new StringBuffer();
		boolean result = false;

		if(useProxy) {
			
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia == null) return false;
			
			result = proxyMedia.isTextFile(nameOfFile);
			
			if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish isTextFile of file " + nameOfFile +
	   				" on media of account " + ((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result);

			return result;
		}
		
		command = "echo 'start''FileTypeCommand' ; " + 
		sshUtil.constructFileTypeCommand(nameOfFile) + 
		" ; echo 'end''FileTypeCommand'\n";
		
		command = prepareCommand(command);
		
		if (globalSession == null) {
			if (log.isDebugEnabled()) {
				log.debug("globalSession is null, Failed to check type of file " + nameOfFile +
						" of account " + ((account == null) ? "N/A" : account.getAccountName()), new Throwable());
			}
			return false;
		}

		try
		{	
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

					while ((currentLine != null) && !isEndOfPattern(currentLine, "startFileTypeCommand")) {
						
						currentLine = reader.readLine();
						
						if (log.isDebugEnabled()) log.debug(currentLine);
					}
					
					if (currentLine != null) {
						
						currentLine = reader.readLine();
						
						if (log.isDebugEnabled()) log.debug(currentLine);
					}
					
					while ((currentLine != null) && !isEndOfPattern(currentLine, "endFileTypeCommand")) {
						
						buffer.append(currentLine);
						buffer.append("\n");
						currentLine = reader.readLine();
						
						if (log.isDebugEnabled()) log.debug(currentLine);
					}

					if (buffer.length() > 0) {
					
						Pattern p =  Pattern.compile(fileTypeRegexp, Pattern.DOTALL);
						
						// The output is lowercased before matching, so configured patterns must be
						// written in lowercase.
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
	
	   	/**
	   	 * Returns remote clock minus local clock in milliseconds. The remote date command output
	   	 * is parsed as yyyyMMddHHmmss.SSS, and the local time is taken right after the command is
	   	 * flushed, so network delay is included. Throws when the remote time cannot be obtained.
	   	 */
	   	public synchronized long getTimeDiff() throws Exception{	
	   		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getTimeDiff on media of account " +
	   				((account == null) ? "N/A" : account.getAccountName()));
		
			// The format has no explicit zone, so the remote digits are read in the JVM's default
			// time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
	
			TelShSession session = null;
			String command = null;
			String currentLine = null;
			StringBuffer result = new StringBuffer();
			long remoteTime = - 1;
			long localTime = - 1;
	
			if(useProxy) {
	
				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) {
					
					throw new Exception("Failed to get time diff, proxy media is null");
				}
	
				long r = proxyMedia.getTimeDiff();
				
				if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getTimeDiff on media of account " +
		   				((account == null) ? "N/A" : account.getAccountName()) + ", result=" + result.toString());
				
				return r;
			}
			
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
							
							// The pattern is 18 characters long, so longer output, such as extra
							// fraction digits, is cut to 18 before parsing.
							if (dateStr.length() > 18) {
								
								dateStr = dateStr.substring(0, 18);
							}
								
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
			
			if (remoteTime == -1)
				throw new Exception("no remote time");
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
		
		/**
		 * Proxy mode asks the proxy media. Otherwise it builds a Locale from the parsed language
		 * and country and returns "language_country", or the language alone, when the JVM offers
		 * that locale. Example: "en" and "US" give "en_US"; an unknown locale returns null and
		 * clears both fields.
		 */
		public String getLocale() {
			
			if(useProxy) {

				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return null;

				return proxyMedia.getLocale();
			}
			
			String result = null;
			// The locale is built on every call with a language set, so later calls return the
			// same result as the first.
			if (localeLanguage != null) {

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

	   	/**
	   	 * Proxy mode reports supported when the pool has no media.
	   	 */
	   	public boolean isOsTypeSupported() {
	   		
			if(useProxy) {
				
				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return true;

				return proxyMedia.isOsTypeSupported();
			}

	   		return osTypeSupported;
		}

		/**
		 * In proxy mode the proxy media's SshUtil is fetched once and cached here; later calls
		 * return the cached one.
		 */
		public SshUtil getSshUtil() {
			
			if(useProxy) {

				if (sshUtil != null) return sshUtil;
				
				TelShManager proxyMedia = getPool().getMedia();
				
				if (proxyMedia == null) return null;
				
				sshUtil = proxyMedia.getSshUtil();
			}
			
			return sshUtil;
		}

		/**
		 * Setting a non-null SshUtil re-derives every tunable at once; null is stored without
		 * touching them.
		 */
		public void setSshUtil(final SshUtil sshUtil) {
			
			this.sshUtil = sshUtil;
			
			if (this.sshUtil != null) {
				
				updateSshVariables();
			}
		}

		public long getConnectionErrorInterval() {
			return connectionErrorInterval;
		}

		/**
		 * Parses the key file and uses the passphrase only when the key is protected, so an
		 * unprotected key ignores whatever password the account holds.
		 */
		public SshKeyPair loadPrivateKey(File prvKeyFile, String passphrase) throws Exception {

			SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(prvKeyFile));
			String password = pkfile.isPassphraseProtected() ? passphrase: null;
			return pkfile.toKeyPair(password);
		}

		/**
		 * Viewing works through less or through the agent; either one is enough.
		 */
		public boolean hasViewMode() {
			return isHasLessCommand() || isSupportAgent();
		}

		public boolean isHasLessCommand() {
			return hasLessCommand;
		}

		public void setHasLessCommand(boolean hasLessCommand) {
			this.hasLessCommand = hasLessCommand;
		}

	   	/**
	   	 * Writes "echo keepAlive" to the global session without reading the reply; the next marker
	   	 * scan skips that output. Returns true once written. I/O errors are logged and rethrown so
	   	 * the caller can treat the media as dead.
	   	 */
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
	   	 * Transfer progress callback that writes each update to the status object and status file.
	   	 * During administration it cancels the transfer once the byte count passes maxDataToFetch,
	   	 * also setting the media's isStopped so putFileAtLocation reports success.
	   	 */
	   	public class FileSSHProgress implements FileTransferProgress{

	   		JobStatus _status = null;
	   		boolean isDuringAdminstration;
	   		long maxDataToFetch;
	   		boolean canceled = false;
	   		String filePath = null;
	   		long fileSize = -1;
	   		
	   		/**
	   		 * This constructor leaves the administration flag false, so uploads using it are never
	   		 * cancelled.
	   		 */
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
	   				// Example: 250 bytes of 1000 shows 25 percent; the percentage is truncated to
	   				// an int.
	   				_status.setCurrentStatus("Completed so far " + ZalmerioUtil.formatSize(arg0) + " out of "  + ZalmerioUtil.formatSize(fileSize) + " (" + (int) ((double) arg0 / fileSize * 100 ) + "%)" + suffix);
	   			}
	   			FileUtil.writeMessageToFile(statusFile,_status.getCurrentStatus());
				// The cap only applies during administration; the media-wide isStopped set here
				// also affects how putFileAtLocation reports the ending error.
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
		   	 	
			
			public Properties getRemoteEnv() {
				return remoteEnv;
			}


			public void setRemoteEnv(Properties remoteEnv) {
				this.remoteEnv = remoteEnv;
			}

			/**
			 * Proxy mode falls back to "/" when the pool has no media.
			 */
			public String getHomeDir() {
				if (useProxy) {
					
					TelShManager proxyMedia = getPool().getMedia();
					
					if (proxyMedia == null) return "/";
					
					return proxyMedia.getHomeDir();
				}

				return homeDir;
			}

			public boolean isUsePseudoTerminal() {
				return usePseudoTerminal;
			}

			/**
			 * Unless the global flag allows it, any attempt to change the setting forces pseudo
			 * terminals on.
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
			 * Returns null without an account, and every caller here dereferences the result, so
			 * proxy operations need an account. The cached pool is replaced when it is missing or
			 * the manager reports it inactive.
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
	
	protected  boolean hasGlobalSessionInitCommands() {
		return (globalSessionInitCommands!=null) && (globalSessionInitCommands.length()>0);
	}
	
	/**
	 * Splits the init commands on the delimiter, which is a regular expression, and writes each
	 * one to the global session; the first I/O failure stops the rest and is only logged.
	 */
	protected void executeGlobalSessionInitCommands() {
		
		if ((globalSession!=null)&&(hasGlobalSessionInitCommands())) {
			
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start executeGlobalSessionInitCommands " + globalSessionInitCommands+ " on media of account " + (account==null?"N/A":account.getAccountName()));
			
			String[] commands = globalSessionInitCommands.split(globalSessionInitCommandsDelimiter);
			String currentCommand = null;
			
			try {
				for (int i=0;i<commands.length;i++) {
					currentCommand = commands[i];
					executeGlobalSessionCommand(currentCommand);
				}
			}
			catch(Exception e) {
				log.error("Failed to execute global session initialization commands " + globalSessionInitCommands + " on media of account " + (account==null?"N/A":account.getAccountName()));
			}
			
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish executeGlobalSessionInitCommands " + globalSessionInitCommands+ " on media of account " + (account==null?"N/A":account.getAccountName()));
		}
	}
	
	/**
	 * Writes one raw command and a newline to the global session without markers or reading; its
	 * output stays in the stream until the next marker scan skips it. I/O errors are rethrown.
	 */
	protected void executeGlobalSessionCommand(String command) throws IOException {
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start executeGlobalSessionCommand " + command + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		TelShSession session = null;
		
		if (globalSession==null) {
			
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to execute global session command " + command + " on media of account " + (account==null?"N/A":account.getAccountName()),new Throwable());
			
			return;
		}
		
		try {
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			
			session=globalSession;
			
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled())
		  		log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
			
			  
			if(isUsePseudoTerminal()){
				if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)) {
				
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					
					  output.write((command+"\n").getBytes());
					  output.flush();
					
					  if (log.isDebugEnabled())
					  	log.debug("(useProxy="+useProxy+") finish output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
				  }
				  else {
					  log.error("Failed to get pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()),new Throwable());
				  }
			} 
			else {
		  		log.error("Try to use a pseudo terminal on host "+ (account==null?"N/A":account.getNetAddress()) + " when usePseudoTerminal is false",new Throwable());
		  	}
		}
		catch(IOException e) {
			log.error("Failed to execute global session command " + command + " on media of account " + (account==null?"N/A":account.getAccountName()),e);
			
			throw e;
		}
		finally {
				globalSessionLastActivity = -1;
				globalSessionThread = null;
		}
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish executeGlobalSessionCommand " + command + " on media of account " + (account==null?"N/A":account.getAccountName()));
	}
	
	
	  /**
	   * With readOutput it wraps the command in markers and returns the lines between them;
	   * without it, it sends the command raw and returns null. Proxy mode delegates. Other
	   * failures are logged and give null, or the output collected so far.
	   */
	  public synchronized String executeSynchronizedGlobalSessionCommand(String cmd,boolean readOutput) throws IOException {
		  
		  if (log.isDebugEnabled())
			  log.debug("(useProxy="+useProxy+") start executeSynchronizedGlobalSessionCommand " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()));
		  
		  StringBuffer buffer = null;
		  TelShSession session = null;
		  BufferedReader reader = null;
		  
		  String command = null;
		  String currentLine = null;
		  
		  if (useProxy) {
			TelShManager proxyMedia = this.getPool().getMedia();
			if (proxyMedia==null)
				return null;
			String result = proxyMedia.executeSynchronizedGlobalSessionCommand(cmd, readOutput);
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish executeSynchronizedGlobalSessionCommand " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()));
			return result;
		  }
		  
		  if (readOutput) {
			  // the marker is split by quotes so the echoed command line itself does not match it
			  command = "echo 'start''ExecuteSynchronizedGlobalSessionCommand' ; " + cmd + " ; echo 'end''ExecuteSynchronizedGlobalSessionCommand'\n";
			  command = prepareCommand(command);
		  }
		  else
			  command = cmd+"\n";
		  
		  if (globalSession==null) {
				
				if (log.isDebugEnabled())
					log.debug("globalSession is null, Failed to execute global session command " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()),new Throwable());
				
				return null;
			}
		  
		  try {
			  globalSessionLastActivity = System.currentTimeMillis();
			  globalSessionThread = Thread.currentThread();
				
			 session=globalSession;
			 
			 if (log.isDebugEnabled())
					log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			
			 OutputStream output = session.getOutputStream();
			 
			 if (log.isDebugEnabled())
			  		log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
			  
				if (readOutput) {
					
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
					
					reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
					
					if (log.isDebugEnabled())
				  		log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
				}
			 
			  if(isUsePseudoTerminal()){
				  if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)) {
					  
					  if (log.isDebugEnabled())
						  log.debug("(useProxy="+useProxy+") start output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					  
					  output.write(command.getBytes());
					  output.flush();
					  
					  if (log.isDebugEnabled())
						  	log.debug("(useProxy="+useProxy+") finish output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					  
					  if (readOutput) {  
						  buffer = new StringBuffer();
						  currentLine = reader.readLine();
						  if (log.isDebugEnabled())
				  				log.debug(currentLine);
						  
						  while ((currentLine!=null)&&(!isEndOfPattern(currentLine,"startExecuteSynchronizedGlobalSessionCommand"))) {
							  currentLine = reader.readLine();
							  if (log.isDebugEnabled())
					  				log.debug(currentLine);
						  }
						  if (currentLine != null) {
							  currentLine = reader.readLine();
							  if (log.isDebugEnabled())
					  				log.debug(currentLine);
						  }
						  while ((currentLine!=null)&&(!isEndOfPattern(currentLine,"endExecuteSynchronizedGlobalSessionCommand"))){
							  buffer.append(currentLine);
							  buffer.append("\n");
							  
							  currentLine = reader.readLine();
							  if (log.isDebugEnabled())
					  				log.debug(currentLine);
						  }
					  }
					  
				  }
				  else {
					  log.error("Failed to get pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()),new Throwable());
				  }
			  } 
			  else {
				  log.error("Try to use a pseudo terminal on host "+ (account==null?"N/A":account.getNetAddress()) + " when usePseudoTerminal is false",new Throwable());
			  }

		  }
		  catch(Exception e) {
			  log.error("Failed to execute global session command " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()),e);
		  }
		  finally {
			  globalSessionLastActivity = -1;
			  globalSessionThread = null;
		  }
		  
		  if (log.isDebugEnabled())
			  log.debug("(useProxy="+useProxy+") finish executeSynchronizedGlobalSessionCommand " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()));
		  
		  return (buffer==null?null:buffer.toString());
	  }

	/**
	 * Walks up from the path until a directory exists, collecting the missing parts. If that
	 * directory is writable, createDirs builds the rest. Example: for "/a/b/c/" with only "/a"
	 * present, "c" and then "b/c" are collected, and createDirs("/a", "b/c") runs. Returns the
	 * last permission result.
	 */
	public SSHFilePermissionsResult mkDirs(String path) {
		
		
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		
		if (path==null)
			return null;
		
		SSHFilePermissionsRequest request = null;
		
		String tmpPath = path.endsWith("/") ? path.substring(0,path.length()-1) : path;
		String tmpDirs = "";
		
		while((tmpPath!=null)&&(tmpPath.length()>0)) {
			
			request = new SSHFilePermissionsRequest(tmpPath,true,false,true);
			result = checkDirectoryPermissions(request);
			
			if (!result.exists()) {
				
				int index = tmpPath.lastIndexOf("/");
				// A path with no "/" left stops the walk, and the non-existence result is
				// returned.
				if (index!= -1) {
					String lastDirInPath = tmpPath.substring(index + 1);
					tmpPath = tmpPath.substring(0,index);
					tmpDirs = lastDirInPath + ((tmpDirs!=null)&&(tmpDirs.length()>0) ? "/" + tmpDirs : "");
				}
				else
					break;
			}
			else {
				
				if (!result.canWrite())
					return result;
				
				result = createDirs(tmpPath,tmpDirs);
				
				break;
			}
		}
		
		return result;
	}
			
	
	
	/**
	 * Creates the first missing level with one mkdir through the global session, then recurses for
	 * the rest. Example: "/a" and "b/c" run mkdir on "/a/b", then on "/a/b/c". An error from a
	 * deeper level is returned first; otherwise this level's result is returned.
	 */
	protected SSHFilePermissionsResult createDirs(String parentPath,String dirsToCreate) {
		
		
		
		if ((dirsToCreate==null)||(dirsToCreate.length()==0))
			return new SSHFilePermissionsResult();
		
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		
		int index = dirsToCreate.indexOf("/");
		
		String firstDirToCreate = (index != -1 ? dirsToCreate.substring(0,index) : dirsToCreate);
		String path = parentPath + (parentPath.endsWith("/") ? "" : "/" ) + firstDirToCreate;
		
		String mkDirCommand = sshUtil.constructMkDirCommand(path);
		
		try {
			executeSynchronizedGlobalSessionCommand(mkDirCommand,true);
		}
		catch (IOException e) {
			log.error("Failed to execute command " + mkDirCommand,e);
			
			result.setError(true);
			result.setMessage("Failed to execute command " + mkDirCommand);
		}
		
		if (index != -1) {
			
			// Each recursion always joins with "/", so the next parent is the path just created.
			String newParentPath = parentPath + "/" + firstDirToCreate;
			String newDirsToCreate = dirsToCreate.substring(index+1);
				
			SSHFilePermissionsResult tmpResult = createDirs(newParentPath,newDirsToCreate);
			
			if (tmpResult.isError())
				return tmpResult;
				
		}
		
		return result;
			
	}
	
	/**
	 * Watchdog thread for connect: after sleeping for its time it calls forceClose unless it has
	 * been cancelled, and records that it did. connect cancels and interrupts it when the guarded
	 * phase ends; the interrupt wakes the sleep and the exception is dropped.
	 */
	class ConnectionWtacher extends Thread {
		
		long time=-1;
		String title = "";
		boolean watcherCancel = false;
		boolean doClose = false;
		
		public ConnectionWtacher(long time, String title) {
			this.time=time;
			this.title = title;
		}


		@Override
		public void run() {
			
			// The cancel flag is checked before and after the sleep, so a cancel that arrives
			// during the sleep still prevents the close.
			if (watcherCancel)
				return;
			
			try {
				sleep(time);
				
				if (watcherCancel)
					return;
				
				log.error(title + " - Connection watcher timeout ("+time+") for account " + (account==null?"N/A":(account.getAccountName() + " and id " + (account==null?"N/A":account.getId()))));
				
				// Set before the close so connect can report that the watcher fired even if
				// forceClose fails.
				doClose = true;
				
				forceClose();
			} catch (Exception e) {
			}
		}
		public void setCancel(boolean cancel) {
			this.watcherCancel = cancel;
		}
		public boolean isCancel() {
			return this.watcherCancel;
		}
		public boolean isForceClosed() {
			return this.doClose;
		}
		

	}


	/**
	 * Start time of the current global-session command, or -1 when none is running.
	 */
	public long getGlobalSessionLastActivity() {
		return globalSessionLastActivity;
	}
	
	public long getSshcLastActivity() {
		return this.sshcLastActivity;
	}
	public long getSftpLastActivity() {
		return this.sftpLastActivity;
	}

	public long getConnectionErrorTimestamp() {
		return this.connectionErrorTimestamp;
	}
	public void setConnectionErrorTimestamp(long timestamp) {
		this.connectionErrorTimestamp = timestamp;
	}
	
	public boolean isMarkedForClose() {
		return markedForClose;
	}
	public void setMarkedForClose(boolean markedForClose) {
		this.markedForClose = markedForClose;
	}
	
	/**
	 * Marking for close also marks the media disconnected, so isSessionCanBeUsed turns false;
	 * unmarking does not reconnect.
	 */
	public void handleMarkedForClose(boolean markedForClose) {
		
		setMarkedForClose(markedForClose);
		
		if (markedForClose) {
			isConnected = false;
		}
	}

	public boolean isDuringForceClose() {
		return duringForceClose;
	}
	/**
	 * Tells the pool that this media's transport dropped; getPool needs an account to be set.
	 */
	private void onDisconnect0() {
		
		
		getPool().onDisconnect(this);
		
	}
	
	
	public boolean isSupportAgent() {
		return supportAgent;
	}
	public void setSupportAgent(boolean supportAgent) {
		this.supportAgent = supportAgent;
	}


	/**
	 * Chooses how a file is viewed. With agent and forwarding it uses a handler over a forwarded
	 * connection and ignores the session. With agent alone it uses a console agent client on the
	 * session, whose pooling follows allowAgentSessionInPool. Without agent it uses a less-based
	 * handler on the session.
	 */
	public SshFileHandler createSshhandler(TelShSession session,
			boolean isOnline, int terminalCols, int terminalRows, int bytesCount) {
		
		
		SshFileHandler result = null;
		
		if (isSupportAgent()) {
			
			if (isSupportForward()) {
				
				result = createForwardSshhandler(isOnline, bytesCount);
			}
			else {
				session.setCanBePooled(allowAgentSessionInPool);
				
				SSHAgentConsoleCommunication comm = new SSHAgentConsoleCommunication();
				comm.setMedia(this);
				comm.setSession(session);
				comm.setMaxBlockTimeout(keepAliveTimeout);
				comm.setAgentMaxMessageLength(getAgentMaxMessageLength());
				
				ZalmeRioAgentClient client = new ZalmeRioAgentClient();
				client.setComm(comm);
				client.setKeepAliveTimeout(keepAliveTimeout);
				client.setKeepAliveTimeoutCheck(keepAliveTimeoutCheck);
				
				
				AgentSshFileHandler agentHandler = new AgentSshFileHandler(client,isOnline,bytesCount);
				
				result = agentHandler;
			}
		}
		else
			result = new LessFileHandler(session,terminalCols,terminalRows,this,isOnline);
		
		return result;
	}
	
	
	/**
	 * Builds a console-forward agent handler on the given session, which is marked unpoolable; it
	 * runs offline with a 100000 byte count and returns null when no agent is available.
	 */
	protected SshFileHandler createStartedAgentForwardhandler(TelShSession session) {
		
		SshFileHandler result = null;
		
		if (isSupportAgent()) {
			
			session.setCanBePooled(false);
				
			SSHAgentForwardConsoleCommunication comm = new SSHAgentForwardConsoleCommunication();
			comm.setMedia(this);
			comm.setSession(session);
			comm.setMaxBlockTimeout(keepAliveTimeout);
			comm.setAgentMaxMessageLength(getAgentMaxMessageLength());
			
			ZalmeRioAgentClient client = new ZalmeRioAgentClient();
			client.setComm(comm);
			client.setKeepAliveTimeout(keepAliveTimeout);
			client.setKeepAliveTimeoutCheck(keepAliveTimeoutCheck);
			
			AgentSshFileHandler agentHandler = new AgentSshFileHandler(client,false,100000);
			
			result = agentHandler;
		}
		
		return result;
	}
	
	/**
	 * Builds an agent handler that talks through the forward port. Compression turns on when
	 * compress is zlib, and a byte count of -1 becomes 1000000. Returns null when no agent is
	 * available.
	 */
	public SshFileHandler createForwardSshhandler(boolean isOnline, int bytesCount) {
		SshFileHandler result = null;
		
		if (isSupportAgent()) {
			
			ZalmeRioAgentForwardCommunication comm = new ZalmeRioAgentForwardCommunication();
			comm.setMaxBlockTimeout(keepAliveTimeout);
			comm.setAgentMaxMessageLength(getAgentMaxMessageLength());
			comm.setMedia(this);
			
			ZalmeRioAgentClient client = new ZalmeRioAgentClient();
			client.setComm(comm);
			
			client.setKeepAliveTimeout(keepAliveTimeout);
			client.setKeepAliveTimeoutCheck(keepAliveTimeoutCheck);
			
			if (compress!=null && compress.equalsIgnoreCase("zlib"))
				client.setConnectionCompress(true);
			
			int bytes = -1;
			if(bytesCount == -1)
				bytes = 1000000;
			else
				bytes = bytesCount;
			
			AgentSshFileHandler agentHandler = new AgentSshFileHandler(client,isOnline,bytes);
			
			result = agentHandler;
			
		}
		
		return result;
	}
	

		 


	public Properties getAgentInfo() {
		return agentInfo;
	}


	public void setAgentInfo(Properties agentInfo) {
		this.agentInfo = agentInfo;
	}


	public boolean isAgentActive() {
		return isAgentActive;
	}


	public void setAgentActive(boolean isAgentActive) {
		this.isAgentActive = isAgentActive;
	}
	

	public String getAgentConsoleCommand() {
		return agentConsoleCommand;
	}


	public void setAgentConsoleCommand(String agentConsoleCommand) {
		this.agentConsoleCommand = agentConsoleCommand;
	}


	public int getAgentMaxMessageLength() {
		return agentMaxMessageLength;
	}


	public void setAgentMaxMessageLength(int agentMaxMessageLength) {
		this.agentMaxMessageLength = agentMaxMessageLength;
	}

	public boolean isUpdateSystemHealth() {
		return updateSystemHealth;
	}

	public void setUpdateSystemHealth(boolean updateSystemHealth) {
		this.updateSystemHealth = updateSystemHealth;
	}

	public boolean isSupportForward() {
		return supportForward;
	}

	/**
	 * connect copies this from the pool in proxy mode; in direct mode updateAgentVersion sets it.
	 */
	public void setSupportForward(boolean mode) {
		this.supportForward = mode;
	}


	public String getAgentForwardCommand() {
		return agentForwardCommand;
	}


	public void setAgentForwardCommand(String agentForwardCommand) {
		this.agentForwardCommand = agentForwardCommand;
	}
}
