/*
 * Receives syslog4j server callbacks and, for version 1 only, turns each event into one line of
 * the form "XPLG:[timestamp] [facility] [level] [host] app[pid]: text". The line is handed to the
 * shared ZalmerioDataMessagesListener under this handler's sourceId. The app and pid tag comes
 * from structured event fields, from SyslogUtil when the event has no date, or from a configured
 * regex applied to the text before a configured separator. Otherwise an empty "[]" tag is used.
 * Handling failures are counted, and logging stops after a configured number unless event
 * debugging is on. destroy closes the listener's forwarders for the source.
 */
package zalmerio.syslog.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;
import org.productivity.java.syslog4j.server.SyslogServerIF;
import org.productivity.java.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.productivity.java.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import org.productivity.java.syslog4j.util.SyslogUtility;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.SyslogEventInfo;
import zalmerio.eye.media.listeners.SyslogUtil;

public class ZalmerioSyslogServerEventHandler implements SyslogServerSessionEventHandlerIF {

	private static final long serialVersionUID = 2458041801069627339L;

	protected String sourceId = null;

	protected int version;

	/**
	 * The default ":SPACE" becomes ": " in the constructor.
	 */
	protected String syslogMessageSeparaor = Configuration.getInstance().getPropertiesManager().getProperty("listeners.syslog.messageSep", ":SPACE");

	protected boolean useBasicPattern = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.syslog.useBasicPattern", false);

	/**
	 * Group 1 is the application name: 1 to 32 word characters or parentheses, matched
	 * possessively. Group 2 is the bracketed process id made of digits, underscores or hyphens,
	 * and the tag must end right after it.
	 */
	protected String tagPatternStr = Configuration.getInstance().getPropertiesManager().getProperty("listeners.syslog.tagPattern",
			"([\\w\\(\\)]{1,32}+)\\[([\\d_\\-]+)\\]$");

	protected Pattern tagPattern;

	protected boolean initialized = false;

	/**
	 * The count is never reset, so after this many failures further ones are logged only while
	 * event debugging is on.
	 */
	protected int maxErrorCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.syslog.maxErrorCounts", 10);

	protected int errorCount = 0;

	protected boolean debugEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.syslog.debug", false);
	protected boolean debugServer = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.syslog.server.debug", false);

	protected ZalmerioDataMessagesListener zalmerioDataMessagesLisenter;

	protected static final Logger log = Logger.getLogger(ZalmerioSyslogServerEventHandler.class);

	public ZalmerioSyslogServerEventHandler(String sourceId, int version) {
		this.sourceId = sourceId;
		this.version = version;
		this.zalmerioDataMessagesLisenter = ZalmerioDataMessagesListener.getInstance();

		if (this.syslogMessageSeparaor != null) {
			// Each "SPACE" token becomes a single space. An empty result becomes null, which turns
			// off regex tag extraction.
			this.syslogMessageSeparaor = this.syslogMessageSeparaor.replaceAll("SPACE", " ");

			if (this.syslogMessageSeparaor.length() == 0) {
				this.syslogMessageSeparaor = null;
			}

		}

		if (this.tagPatternStr != null) {
			try {
				// If compilation fails, tagPattern stays null and regex tag extraction is skipped
				// for every event.
				this.tagPattern = Pattern.compile(tagPatternStr);
			} catch (Throwable e) {
				log.error("Failed to parse tag pattern " + this.tagPatternStr, e);
			}
		}

	}

	@Override
	public void destroy(SyslogServerIF syslogServer) {
		zalmerioDataMessagesLisenter.closeForwarders(1, sourceId);
	}

	@Override
	public void initialize(SyslogServerIF syslogServer) {

		initialized = true;

		if (debugServer) {
			log.error("Initializing syslog server " + getServerDescription(syslogServer));
		}
	}

	@Override
	public void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
		if (debugEvents) {
			log.error("Event Message for " + socketAddress + " = " + new String(event.getRaw()));
			log.error("" + event.getDate() + ": " + event.getMessage());
		}

		// Events for any other version are dropped without output.
		if (version == 1) {
			try {
				eventVer1(session, syslogServer, socketAddress, event);
			} catch (Throwable e) {

				if (debugEvents || errorCount < maxErrorCount) {
					log.error("Failed to handle event " + event.getMessage(), e);
				}
				errorCount++;
			}
		}

	}

	/**
	 * Falls back to the local machine name when no host is configured, and to "NA" when no port is
	 * known, giving for example "myhost:NA".
	 */
	protected String getServerDescription(SyslogServerIF syslogServer) {
		String host = (syslogServer != null && syslogServer.getConfig() != null) ? syslogServer.getConfig().getHost() : null;

		if (host == null) {
			host = Configuration.getMachineNameUidWithIP();
		}

		int portInt = (syslogServer != null && syslogServer.getConfig() != null) ? syslogServer.getConfig().getPort() : -1;
		String port = portInt != -1 ? String.valueOf(portInt) : "NA";
		return host + ":" + port;
	}

	protected void eventVer1(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {

		// Non-null only when the event has no date and its host was not stripped from the message.
		SyslogEventInfo syslogEventInfo = validateEvent(event);

		// The facility number is shifted left by 3 (times 8), as in the syslog PRI value, to match
		// what getFacilityString takes. For example, facility 4 becomes 32.
		String facility = SyslogUtility.getFacilityString(event.getFacility() << 3);
		String level = SyslogUtility.getLevelString(event.getLevel());
		String message = event.getMessage();

		String host = null;

		// Structured events take the host from the event as is. If it is null, it becomes "-"
		// further down, with no socket fallback.
		if (event instanceof StructuredSyslogServerEvent) {
			host = event.getHost();

			StructuredSyslogServerEvent structuredEvent = (StructuredSyslogServerEvent) event;

			String appName = structuredEvent.getApplicationName();

			if (appName != null) {
				appName = appName.trim();
			}

			String processId = structuredEvent.getProcessId();

			// A blank or missing name or pid becomes "-". For example, app "nginx" with an empty
			// pid gives "nginx[-]: text".
			if (appName == null || appName.length() == 0) {
				appName = "-";
			}

			if (processId != null) {
				processId = processId.trim();
			}

			if (processId == null || processId.length() == 0) {
				processId = "-";
			}

			message = appName + "[" + processId + "]: " + message;

		} else {

			if (this.useBasicPattern) {
				message = "[]: " + message;
			} else if (syslogEventInfo != null) {
				String appName = syslogEventInfo.getApplicationName();

				if (appName != null) {
					appName = appName.trim();
				}

				String processId = syslogEventInfo.getProcessId();

				if (appName == null || appName.length() == 0) {
					appName = "-";
				}

				if (processId != null) {
					processId = processId.trim();
				}

				if (processId == null || processId.length() == 0) {
					processId = "-";
				}

				message = appName + "[" + processId + "]: " + message;
			} else {
				boolean updatePattern = true;

				// Only the text before the first occurrence of the separator is tried, and the
				// regex must match all of it. A separator at index 0 means there is no tag.
				if (tagPattern != null && syslogMessageSeparaor != null) {
					int separatorIndex = message.indexOf(syslogMessageSeparaor);

					if (separatorIndex > 0) {

						String msg = message.substring(0, separatorIndex);

						Matcher m = tagPattern.matcher(msg);

						if (m.matches()) {

							String appName = m.group(1);
							String processId = m.group(2);

							// The configured separator is skipped whatever its length. For
							// example, "sshd[123]: hi" becomes app "sshd", pid "123", message
							// "hi".
							message = appName + "[" + processId + "]: " + message.substring(separatorIndex + syslogMessageSeparaor.length());

							updatePattern = false;
						}
					}
				}

				// Reached when no tag was matched, including when the regex or separator is unset.
				if (updatePattern) {
					message = "[]: " + message;
				}
			}

			// The host from the event is tried first. If it is empty, the sender's address is used
			// through getHostString, which does no reverse DNS lookup.
			if (host == null || host.length() == 0) {
				host = event.getHost();

				if ((host == null || host.length() == 0) && socketAddress instanceof InetSocketAddress) {
					InetSocketAddress inetSocket = (InetSocketAddress) socketAddress;
					host = inetSocket.getHostString();
				}

			}

		}

		if (host == null) {
			host = "-";
		}

		Date d = event.getDate();

		// An event without a date is stamped with the time it is handled.
		long timestamp = d != null ? d.getTime() : System.currentTimeMillis();

		// For example, timestamp 1000, host "web1" and text "sshd[12]: hi" give "XPLG:[1000]
		// [<facility>] [<level>] [web1] sshd[12]: hi".
		message = "XPLG:[" + timestamp + "] [" + facility + "] [" + level + "] [" + host + "] " + message;

		ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(1, sourceId, timestamp, message, host);

		zalmerioDataMessagesLisenter.message(dataMessage);

	}

	protected SyslogEventInfo validateEvent(SyslogServerEventIF event) {

		Date d = event.getDate();

		if (d == null && !event.isHostStrippedFromMessage()) {
			// Lets SyslogUtil recover the date and tag fields that the syslog4j parser left unset.
			return SyslogUtil.parseDate(event);
		}

		return null;
	}

	@Override
	public void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
		log.error("Error occurred in syslog server " + getServerDescription(syslogServer) + " on socket " + socketAddress, exception);
	}

	@Override
	public void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
		if (debugServer) {
			log.error("Session closed for syslog server " + getServerDescription(syslogServer) + " on socket " + socketAddress + ". Timeout = " + timeout);
		}
	}

	/**
	 * Returns null, so later callbacks receive no per-session object.
	 */
	@Override
	public Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
		if (debugServer) {
			log.error("Session opened for syslog server " + getServerDescription(syslogServer) + " on socket " + socketAddress);
		}
		return null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

}
