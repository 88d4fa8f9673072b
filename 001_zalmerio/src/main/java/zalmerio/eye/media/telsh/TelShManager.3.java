package zalmerio.eye.media.telsh;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh2.BannerDisplay;
import com.maverick.ssh2.KBIAuthentication;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

import zalmerio.config.Configuration;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TelShManager extends AbstractMedia implements Media, Status {
	
	static Logger log = Logger.getLogger(TelShManager.class);
	protected static Logger sshtoolsLog = Logger.getLogger(Ssh2Client.class);
	
	protected SshUtil sshUtil;
	protected boolean allowPasswdInteractive;
	protected boolean disableKeyReExchange;
	
	protected int socketTimeout, connectTimeout;
	protected long connectionErrorInterval;
	
	protected String exitCommand;
	protected String defaultEvnCommand;
	
	protected int authenticationWatcherTimeout;
	protected int sessionOpenWatcherTimeout;
	protected int sessionInfoWatcherTimeout;
	protected String dateFormats;
	protected SimpleDateFormat simpleDateFormats[];
	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	protected int globalTerminalRowsBig;
	
	protected long postLoginDelay;
	protected String postLoginCommands;
	protected String postLoginCommandsArr[];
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
	
	protected TelnetAccount account;
	protected boolean useProxy;

	protected String globalSessionInitCommands, globalSessionInitCommandsDelimiter;
	protected String compress;

	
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
		// The trailing ';' produces no empty entry, because split drops trailing empty strings.
		// The default therefore gives three formats. If any pattern is invalid, the array is left
		// partly filled, with null slots after the failing index.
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
		if (postLoginCommands != null && postLoginCommands.length() > 0) {
			postLoginCommandsSeparator = sshUtil.getProperty("postLoginCommandsSeparator", "");
			// The separator is used as a regular expression. With the default empty separator,
			// split("") breaks the string into single characters. postLoginCommandsArr and the
			// sleep interval are only set when postLoginCommands is non-empty, so otherwise they
			// keep their earlier values.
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
		
		// The agent is active only when both the global media.ssh.agent.enable flag (default
		// false) and the per-config agentEnable flag (default true) are set.
		isAgentActive = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.enable", false) && sshUtil.getPropertyAsBoolean("agentEnable", true);
		// The default is 60000 ms, which is one minute.
		keepAliveTimeout = sshUtil.getPropertyAsLong("agentKeepAliveTimeout", 1000 * 60);
		keepAliveTimeoutCheck = sshUtil.getPropertyAsLong("agentKeepAliveTimeoutCheck", 10000);
		
		if (account != null) {
			// When an account exists, the policy's value is used and the property file is ignored.
			// The account policy must be a TelnetAccountPolicy or a ClassCastException is thrown.
			// Without an account, the limit is 7.
			maxSessionsPerConnection = ((TelnetAccountPolicy) account.getAccountPolicy()).getMaxSessionsPerConnection();
		} else {
			maxSessionsPerConnection = 7;
		}
		// Groups, in order: permissions, size, date (month, day, and time or year), and name.
		// Everything up to the size column is matched loosely. If compilation fails, the pattern
		// field keeps its earlier value, or null.
		lsRegexp = sshUtil.getProperty("lsRegexp", "([drwx-]+)\\s+.*\\s+.+\\s+.+\\s+(\\d+)\\s+(\\w+\\s+\\d+\\s+[\\d:]+)\\s+(.+)");
		shortLsRegexp = sshUtil.getProperty("shortLsRegexp", "([drwx-]+)\\s+.*");
		try {
			lsPattern = Pattern.compile(lsRegexp);
			shortLsPattern = Pattern.compile(shortLsRegexp);
		} catch (Exception e) {
			log.error("Failed to compile ls pattern or short " + lsRegexp + " , " + shortLsRegexp, e);
		}
		useNamePatternInLsCommand = sshUtil.getPropertyAsBoolean("useNamePatternInLsCommand", false);
		
		// Like lsRegexp, but it expects a user/group token containing '/', and a numeric y-m-d
		// date.
		tarLsRegexp = sshUtil.getProperty("tarLsRegexp", "([drwx-]+)\\s+.*/.+\\s+(\\d+)\\s+(\\d+-\\d+-\\d+\\s+[\\d:]+)\\s+(.+)");
		try {
			tarLsPattern = Pattern.compile(tarLsRegexp);
		} catch (Exception e) {
			log.error("Failed to compile tar ls regexp " + tarLsRegexp + " of account " + ((account == null) ? "N/A" : account.getAccountName()), e);
		}
		// 4294967296 is 2^32 bytes, which is 4 GiB.
		maxUncompressedSize = sshUtil.getPropertyAsLong("maxUncompressedSize", 4294967296L);
		gzipLengthStopSign = sshUtil.getProperty("gzipLengthStopSign", "uncompressed");
		gzipLengthRegexp = sshUtil.getProperty("gzipLengthRegexp", "\\s+(\\d+)\\s+(.+)\\s+(.+)%\\s+(.+)");
		
		fileTypeCommand = sshUtil.getProperty("fileTypeCommand", "file");
		fileTypeRegexp = sshUtil.getProperty("fileTypeRegexp", ".*text.*");
		
		// Neither of these has a default value.
		globalSessionInitCommands = sshUtil.getProperty("globalSessionInitCommands");
		globalSessionInitCommandsDelimiter = sshUtil.getProperty("globalSessionInitCommandsDelimiter");
		
		compress = sshUtil.getProperty("compress", "default");
		// An explicit empty value or "default" defers to the global media.ssh.compress setting,
		// which falls back to zlib.
		if (compress == null || compress.length() == 0 || compress.equals("default"))
			compress = Configuration.getInstance().getPropertiesManager().getProperty("media.ssh.compress", "zlib");
		
		agentMaxMessageLength = sshUtil.getPropertyAsInt("agentMaxMessageLength", 500);
	}
	
	protected boolean authenticate(Ssh2Client sshc, TelnetAccount tela) throws Exception {
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start authenticate on media of account " + ((tela == null) ? "N/A" : tela.getAccountName()));
		
		boolean authenticated = false;
		// Methods are fetched for the user before any check of isConnected. If no authentication
		// object gets built, this list goes into the "No supported methods" message.
		List<String> supported = Arrays.asList(sshc.getAuthenticationMethods(tela.getUserName()));
		
		if (sshtoolsLog.isDebugEnabled()) {
			// The banner handler is installed only while sshtools debug is on. Blank banners are
			// skipped.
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
					if (privatePath != null && privatePath.length() > 0) {
						find = true;
						File f = new File(privatePath);
						if (f.exists() == false) {
							// A missing key path is retried relative to the sshkeys folder under
							// the repository. If both lookups miss, find is false and no
							// public-key attempt is made.
							File tmpF = new File(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/repository/sshkeys/"), privatePath);
							if (tmpF.exists())
								f = tmpF;
							else {
								find = false;
								this.errorMessage = "private key file could not be found";
							}
						}
						if (find) {
							// The account password doubles as the private key passphrase.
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
				// Password is preferred over keyboard-interactive. Keyboard-interactive is only
				// used when the server offers it and allowPasswdInteractive is on; otherwise o
				// stays null and no attempt is made.
				if (supported.contains("password")) {
					o = new PasswordAuthentication(tela.getPassword());
				} else if (supported.contains("keyboard-interactive") && allowPasswdInteractive) {
					o = new KBIAuthentication(new ZalmeRioKBIRequestHandler(tela.getPassword()));
				}
			}
			
			if (o != null) {
				foundSupportedAuth = true;
				
				int result = 0;
				try {
					// This runs at most once, with the single method picked above. A failure does
					// not fall back to another method, even if the server offers several.
					result = sshc.authenticate((SshAuthentication) o);
				} catch (Exception e) {
					log.error("Failed to authenticate ssh client of account " + ((account == null) ? "N/A" : account.getAccountName()), e);
					if (e.getMessage() != null)
						this.errorMessage = e.getMessage();
					result = 2;
				}
				// Result codes as handled here: 1 means authenticated, 2 means failed (an
				// exception is also mapped to 2), 3 means partial success where another method is
				// still required, 4 means the client is disconnected and false is returned at
				// once. Any other value leaves authenticated false.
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
				if (result == 4) {
					sshc.disconnect();
					if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish authenticate on media of account " + tela.getAccountName());
					return false;
				}
			}
		}
		
		// Only replaces an error message that is non-null and empty. A null errorMessage is left
		// as null, and any message set earlier, such as a missing key file or a parse or
		// authenticate failure, is kept.
		if (foundSupportedAuth == false && (errorMessage != null) && errorMessage.isEmpty())
			this.errorMessage = "No supported methods for " + supported;
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish authenticate on media of account " + tela.getAccountName());
		return authenticated;
	}
	
	@Override
	public boolean verify(Account account) {
		return verify(account, false);
	}
	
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
					// This loop can block indefinitely if debug never turns on, for example when
					// the levels were not changed because the current levels could not be read.
					// Interruption ends the wait silently.
					while (!log.isDebugEnabled()) {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				}
			} catch (Exception e) {
				log.error("Failed to change logging level during verify", e);
			}
		}
		
		// Verification always runs without the proxy, whatever useProxy was before.
		setUseProxy(false);
		boolean verified = super.verify(account, debugMode);
		// A failed verify that still left the client connected is closed here. A successful verify
		// keeps its connection open.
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
		
		// Mode 2 is used for file listing and mode 1 for directory listing, per these two callers.
		XFileInfo list[] = getList(source, 2, namePattern);
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getFileList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		return list;
	}
	
	public XFileInfo[] getDirList(String source) {
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getDirList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		
		XFileInfo list[] = getList(source, 1);
		
		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getDirList of source " + source + " on media of account " + ((account == null) ? "N/A" : account.getAccountName()));
		return list;
	}
	
	public XFileInfo[] getList(String source, int mode) {
		return getList(source, mode, (String) null);
	}
}
