/*
 * Maps Windows network shares with the "net use" command for an account, and measures how far a
 * remote host's clock is from this machine's. All instances share one record per user and path in
 * the static mediaDatas map, so a mapping stays in place while any instance still uses it. connect
 * checks the host's health record, starts the single cleaner thread, then runs "net use" under the
 * record's lock and raises its use counter. close lowers the counter and either deletes the
 * mapping at once or leaves it to the cleaner, which deletes idle mappings. getTimeDiff asks the
 * host over WMI and falls back to a configured command script when the RPC server is unavailable.
 */
package zalmerio.eye.media.auth.win;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.wmi.WMIMedia;
import zalmerio.eye.media.wmi.WMIProcessMedia;
import zalmerio.eye.media.wmi.WMIQuery;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.InputStreamConsumer;
import zalmerio.eye.util.ZalmerioUtil;

public class WinAuthenticationMedia extends AuthenticationMedia
{
	public static final String    WIN_AUTH_MEDIA_TYPE      = "WinAuthMedia";
	/**
	 * When false, close returns true without touching counters or mappings, and startCleanerThread
	 * never starts the cleaner.
	 */
	public static final boolean   DO_DISCONNECT            = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.win.doDisconnect", true);
	/**
	 * A value of -1 keeps the cleaner from starting, so close deletes a mapping as soon as its
	 * counter drops to zero.
	 */
	public static final long      CLEANER_CHECK_INTERVAL   = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.win.cleanerCheckInterval", 300000);		// 5 min in MS
	/**
	 * Idle time after the last counter change before the cleaner deletes a mapping whose counter
	 * is zero.
	 */
	public static final long      EMPTY_PATH_TIMEOUT       = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.win.emptyPathTimeout", 1800000);			// 30 min in MS

	static Logger log = Logger.getLogger(WinAuthenticationMedia.class);

	/**
	 * Seperator charactor between username to path for path key construction.
	 */
	protected final static String                        SEPERATOR                  = "#";

	/**
	 * Static map to hold authentication media data for win machine.
	 */
	protected static HashMap<String, WinAuthenticationMediaData>  mediaDatas    = new HashMap<String, WinAuthenticationMediaData>();

	/**
	 * Static cleaner thread to close unused authentications after they are not
	 * enabled.
	 */
	public static WinMediaCleaner          cleanerThread          = null;

	/**
	 * Whether to add the /home option to the net use command.
	 */
	protected boolean          goToHome       = false;

	@Override
	public String getType()
	{
		return WinAuthenticationMedia.WIN_AUTH_MEDIA_TYPE;
	}

	/**
	 * Returns false without an account, and returns true at once when already connected, so repeat
	 * calls neither rerun "net use" nor raise the shared counter twice.
	 */
	@Override
	public synchronized boolean connect()
	{
		if (account == null)
		{
			this.isConnected = false;
			return false;
		}

		if (this.isConnected)
		{
			return true;
		}

		// A health record for this host, account and path can veto the attempt; its error message
		// then becomes this media's status.
		String host = ZalmerioUtil.getHostFromPath(this.path);
		SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(host, SystemHealthRepositoryHostInfo.WINDOWS_NETWORK, account.getId(), path);
		if (hostInfo != null && !hostInfo.canBeRun())
		{
			this.isConnected = false;
			this.errorMessage = hostInfo.getErrorMessage();
			this.authStatus.setCurrentStatus(this.errorMessage);

			return false;
		}

		// at first connect execute cleaner thread
		this.startCleanerThread();

		// command is only for logging, with the path quoted; commandArgs goes to exec with one
		// element per argument. For path \\srv\share and user bob the arguments are net, use,
		// \\srv\share, the password, /user:bob.
		StringBuffer command = new StringBuffer();
		List<String> commandArgs = new ArrayList<String>();
		command.append("net use");
		commandArgs.add("net");
		commandArgs.add("use");
		if (this.path != null && this.path.length() > 0)
		{
			command.append(" ");
			command.append("\"" + path + "\"");
			commandArgs.add(path);
		}

		String passwd = account.getPassword();
		if (passwd != null && passwd.length() > 0)
		{
			command.append(" ");
			command.append(passwd);
			commandArgs.add(passwd);
		}

		String user = account.getUser();
		if (user != null && user.length() > 0)
		{
			command.append(" /user:");
			command.append(user);
			commandArgs.add("/user:" + user);
		}

		if (goToHome)
		{
			command.append(" /home");
			commandArgs.add("/home");
		}
		// The logged text has the password replaced by a placeholder; it is built here only when
		// debug is on, so the catch block builds it itself otherwise.
		String commandForDebugPrints = "UNINITIALIZED_COMMAND_FOR_DEBUG";
		if (log.isDebugEnabled())
		{
			if (passwd != null)
			{
				commandForDebugPrints = ZalmerioUtil.replaceAll(command.toString(), passwd, "PASSWORD_PLACE_HOLDER");
			}
			else
			{
				commandForDebugPrints = command.toString();
			}
		}
		try
		{
			// synchronize on the shared data object of this path
			WinAuthenticationMediaData mediaData = this.getMediaData(this.path);
			// Locking the shared record serializes "net use" runs and counter changes among all
			// instances with the same user and path.
			synchronized (mediaData)
			{
				if (log.isDebugEnabled())
				{
					log.debug("execute connect command " + commandForDebugPrints);
				}

				// Both stream consumers are started before waitFor so the child process can keep
				// writing its output while this thread waits.
				Process proc = Runtime.getRuntime().exec(commandArgs.toArray(new String[commandArgs.size()]));
				InputStreamConsumer errorConsumer = new InputStreamConsumer(proc.getErrorStream(), "ERROR");
				InputStreamConsumer outputConsumer = new InputStreamConsumer(proc.getInputStream(), "OUTPUT");
				outputConsumer.start();
				errorConsumer.start();
				// wait for the command to finish
				int exitVal = proc.waitFor();
				// On a nonzero exit the counter is left unchanged. Each captured error line loses
				// its first six characters before the lines are joined into the error message.
				if (exitVal != 0)
				{
					StringBuffer err = new StringBuffer();
					List list = errorConsumer.getMessages();
					for (int i = 0; list != null && i < list.size(); i++)
					{
						String line = (String) list.get(i);
						line = line.substring(6);
						err.append(line + "\n");
					}

					this.errorMessage = "Failed to connect " + (path != null ? path : "N/A") + " from the following reason: \n" + err.toString();
					this.authStatus.setCurrentStatus(this.errorMessage);
					this.isConnected = false;

					if (log.isDebugEnabled())
					{
						log.debug("execute connect command " + commandForDebugPrints + ", isConnected=" + isConnected + ", error="
								+ err.toString());
					}

					return false;
				}
				// The counter is raised only after a successful run, which is what the decrement
				// in close pairs with.
				this.incrementPathCount(mediaData);
				this.isConnected = true;

				if (log.isDebugEnabled())
				{
					log.debug("execute connect command " + commandForDebugPrints + ", isConnected=" + isConnected);
				}
			}

			return true;
		}
		catch (Exception e)
		{
			// With debug off the masked command text was never built, so it is built here for the
			// error log.
			if (!log.isDebugEnabled())
			{
				if (passwd != null)
				{
					commandForDebugPrints = ZalmerioUtil.replaceAll(command.toString(), passwd, "PASSWORD_PLACE_HOLDER");
				}
				else
				{
					commandForDebugPrints = command.toString();
				}
			}

			log.error("Failed to run " + commandForDebugPrints, e);

			this.isConnected = false;
			if (log.isDebugEnabled())
			{
				log.debug("execute connect command " + commandForDebugPrints + ", isConnected=" + isConnected);
			}

			return false;
		}
	}

	/**
	 * Same as close(false): while a cleaner runs, the last user leaves the share mapped and the
	 * cleaner removes it later.
	 */
	@Override
	public synchronized boolean close()
	{
		return this.close(false);
	}

	/**
	 * Releases this media's use of the path and disconnects when no cleaner
	 * thread runs or when requested.
	 */
	public synchronized boolean close(boolean doDisconnectIfEmpty)
	{
		if (!DO_DISCONNECT)
		{
			return true;
		}

		// A media that never connected never raised the counter, so it must not lower it.
		if (!isConnected)
		{
			return true;
		}

		if (this.path != null)
		{
			WinAuthenticationMediaData mediaData = this.getMediaData(this.path);
			if (mediaData != null)
			{
				synchronized (mediaData)
				{
					this.decrementPathCount(mediaData);

					// Disconnects at once only when this was the last user (counter at most 0 when
					// read, after the decrement) and no cleaner runs or the caller asks for it;
					// otherwise the cleaner drops the share once it has been idle for
					// EMPTY_PATH_TIMEOUT.
					if (mediaData.getCounter() <= 0 && (cleanerThread == null || doDisconnectIfEmpty))
					{
						this.disconnect();
						mediaData.setConnected(false);
					}
				}
			}

			// This instance counts as disconnected even when the share stays mapped for other
			// users or for the cleaner.
			this.isConnected = false;
			return true;
		}

		this.isConnected = this.disconnect();
		return this.isConnected;
	}

	/**
	 * Runs "net use /delete" for the path and reports success; it does not touch the shared
	 * record, so callers update the connected flag and counter themselves. The cleaner calls it on
	 * a fresh instance that has only a path set.
	 */
	protected boolean disconnect()
	{
		if (this.path == null || this.path.length() == 0)
		{
			return true;
		}

		StringBuffer command = new StringBuffer();
		List<String> commandArgs = new ArrayList<String>();
		command.append("net use /delete");
		commandArgs.add("net");
		commandArgs.add("use");
		commandArgs.add("/delete");
		if (this.path != null && this.path.length() > 0)
		{
			command.append(" ");
			command.append("\"" + path + "\"");
			commandArgs.add(path);
		}

		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("execute disconnect command " + command);
			}

			Process proc = Runtime.getRuntime().exec(commandArgs.toArray(new String[commandArgs.size()]));
			InputStreamConsumer errorConsumer = new InputStreamConsumer(proc.getErrorStream(), "ERROR");
			InputStreamConsumer outputConsumer = new InputStreamConsumer(proc.getInputStream(), "OUTPUT");
			errorConsumer.start();
			outputConsumer.start();
			// wait for the command to finish
			int exitVal = proc.waitFor();
			// Exit code 0 is the only success; any other code sets errorMessage and the status
			// from the captured error lines.
			if (exitVal == 0)
			{
				return true;
			}

			// As in connect, each error line loses its first six characters.
			StringBuffer err = new StringBuffer();
			List list = errorConsumer.getMessages();
			for (int i = 0; list != null && i < list.size(); i++)
			{
				String line = (String) list.get(i);
				line = line.substring(6);
				err.append(line + "\n");
			}

			this.errorMessage = "Failed to close " + (path != null ? path : "N/A") + " from the following reason: \n" + err.toString();
			this.authStatus.setCurrentStatus(this.errorMessage);

			if (log.isDebugEnabled())
			{
				log.debug("execute disconnect command " + command + ", isConnected=" + isConnected + ", error=" + err.toString());
			}

			return false;
		}
		catch (Exception e)
		{
			log.error("Failed to run " + command, e);

			if (log.isDebugEnabled())
			{
				log.debug("execute connect command " + command + ", isConnected=" + isConnected);
			}

			return false;
		}
	}

	/**
	 * Returns a path key for a given path, username.
	 * 
	 * @param path
	 * @return
	 */
	protected String getPathKey(String path)
	{
		// convert null to empty string not to break the map
		if (path == null)
		{
			return "";
		}

		// map path with authentication group name like username to avoid
		// using the same user authentication with different account
		return account.getUser() + SEPERATOR + path;
	}

	/**
	 * Returns a MediaData by path.
	 * 
	 * @param path
	 * @return
	 */
	protected WinAuthenticationMediaData getMediaData(String path)
	{
		WinAuthenticationMediaData mediaData = null;

		// The key is user, "#" and path; for user bob and \\srv\share it is bob#\\srv\share. A
		// null path gives the empty key, so every null-path instance shares one record. A non-null
		// path needs a non-null account.
		String pathKey = this.getPathKey(path);
		// synchronize on the static map that holds the path->timestamp for all the objects..
		// no one should modify it while I'm looking
		synchronized (mediaDatas)
		{
			// Records are created on first use, and nothing in this class removes them, so a
			// record's counter and flags last for the life of the class.
			mediaData = mediaDatas.get(pathKey);
			if (mediaData == null)
			{
				mediaData = new WinAuthenticationMediaData();
				mediaData.setPath(path);
				mediaDatas.put(pathKey, mediaData);
			}
		}

		return mediaData;
	}

	/**
	 * Called while holding the record's lock. It also resets the idle clock and marks the mapping
	 * as present; without an account it does nothing.
	 */
	@SuppressWarnings("boxing")
	protected void incrementPathCount(WinAuthenticationMediaData mediaData)
	{
		if (mediaData == null || this.account == null)
		{
			return;
		}

		int pathCount = mediaData.getCounter();
		mediaData.setCounter(pathCount + 1);
		mediaData.setTimestamp(System.currentTimeMillis());
		mediaData.setConnected(true);
	}

	/**
	 * The timestamp set here starts the idle time the cleaner measures. The connected flag stays
	 * set, because the mapping still exists until something deletes it.
	 */
	@SuppressWarnings("boxing")
	protected void decrementPathCount(WinAuthenticationMediaData mediaData)
	{
		if (mediaData == null || this.account == null)
		{
			return;
		}

		int pathCount = mediaData.getCounter();
		mediaData.setCounter(pathCount - 1);
		mediaData.setTimestamp(System.currentTimeMillis());
	}

	/**
	 * A single trailing backslash is removed, so \\srv\share\ and \\srv\share produce the same
	 * record key.
	 */
	@Override
	public void setPath(String path)
	{
		if (path != null && path.endsWith("\\"))
		{
			path = path.substring(0, path.length() - 1);
		}

		this.path = path;
	}

	public boolean isGoToHome()
	{
		return goToHome;
	}

	public void setGoToHome(boolean goToHome)
	{
		this.goToHome = goToHome;
	}

	/**
	 * Start the cleaner thread..
	 */
	protected void startCleanerThread()
	{
		// if cleaner not enabled ignore
		if (CLEANER_CHECK_INTERVAL == -1 || !DO_DISCONNECT)
		{
			return;
		}

		// The null check is repeated under the map lock so that when several connects race, only
		// one cleaner thread is created.
		if (cleanerThread == null)
		{
			// synch on the path->timestamp map
			synchronized (mediaDatas)
			{
				if (cleanerThread == null)
				{
					cleanerThread = new WinMediaCleaner();
					cleanerThread.start();
				}
			}
		}
	}

	/**
	 * Stop the cleaner thread..
	 */
	public static void stopCleaner()
	{
		// synch on the path->timestamp map
		synchronized (mediaDatas)
		{
			// setStopped first deletes every mapping still marked connected. The interrupt cuts
			// the sleep short, and clearing the field lets a later connect start a new cleaner.
			if (cleanerThread != null)
			{
				cleanerThread.setStopped(true);
				cleanerThread.interrupt();
				cleanerThread = null;
			}
		}
	}

	/**
	 * Background thread that scans all shared records under the map lock, then sleeps
	 * CLEANER_CHECK_INTERVAL milliseconds, until it is stopped.
	 */
	public static class WinMediaCleaner extends Thread
	{
		private boolean isStopped = false;

		@Override
		public void run()
		{
			// An interrupt during the sleep is ignored here; the loop then checks isStopped again.
			while (!isStopped)
			{
				synchronized (mediaDatas)
				{
					this.handleMedias();
				}
				try
				{
					Thread.sleep(CLEANER_CHECK_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		/**
		 * A mapping is deleted only when it is marked connected, its counter is exactly zero and
		 * it has been idle longer than EMPTY_PATH_TIMEOUT. With the default of 1800000 ms, a last
		 * close at time T and a scan at T+1900000 give an elapsed 1900000, so the mapping is
		 * deleted.
		 */
		private synchronized void handleMedias()
		{
			// Walks the shared map while run holds the mediaDatas lock, as getMediaData does.
			Iterator it = mediaDatas.keySet().iterator();
			String pathKey = null;
			WinAuthenticationMediaData mediaData = null;

			while (it.hasNext())
			{
				pathKey = (String) it.next();
				mediaData = mediaDatas.get(pathKey);
				if (mediaData == null)
				{
					continue;
				}

				long pathTimestamp = mediaData.getTimestamp();
				if (log.isDebugEnabled())
				{
					log.debug("checking time of path key " + pathKey + ", counter is " + mediaData.getCounter() + ", elapsed time is "
							+ (System.currentTimeMillis() - pathTimestamp));
				}

				if (mediaData.isConnected() && mediaData.getCounter() == 0
						&& System.currentTimeMillis() - pathTimestamp > EMPTY_PATH_TIMEOUT)
				{
					if (log.isDebugEnabled())
					{
						log.debug("cleaner disconnecting path key " + pathKey);
					}

					// disconnect needs only the path, so a throwaway instance with no account is
					// enough.
					WinAuthenticationMedia media = new WinAuthenticationMedia();
					String path = this.getPathFromPathKey(pathKey);
					media.setPath(path);
					media.disconnect();
					mediaData.setConnected(false);
				}
			}
		}

		/**
		 * Unlike handleMedias, this deletes every mapping marked connected, whatever its counter
		 * or idle time.
		 */
		private synchronized void closeMedias()
		{
			Iterator it = mediaDatas.keySet().iterator();
			String pathKey = null;
			WinAuthenticationMediaData mediaData = null;

			while (it.hasNext())
			{
				pathKey = (String) it.next();
				mediaData = mediaDatas.get(pathKey);
				if (mediaData == null || !mediaData.isConnected())
				{
					continue;
				}

				WinAuthenticationMedia media = new WinAuthenticationMedia();
				String path = this.getPathFromPathKey(pathKey);
				media.setPath(path);
				media.disconnect();
				mediaData.setConnected(false);
			}
		}

		@SuppressWarnings({ "synthetic-access" })
		public synchronized void setStopped(boolean isStopped)
		{
			// Mappings are deleted whenever the thread was not yet stopped, whatever value is
			// passed in. Any error is swallowed so the flag is still set.
			if (!this.isStopped)
			{
				try
				{
					closeMedias();
				}
				catch (Throwable e)
				{
				}
			}
			this.isStopped = isStopped;
		}

		/**
		 * Returns the part after the separator, so bob#\\srv\share gives \\srv\share. A key with
		 * no separator, such as the empty null-path key, gives null.
		 */
		protected String getPathFromPathKey(String pathKey)
		{
			if (pathKey == null)
			{
				return null;
			}

			String[] strings = pathKey.split(SEPERATOR);
			if (strings.length < 2)
			{
				return null;
			}

			return strings[1];
		}
	}

	/**
	 * Returns the remote clock minus the local clock in milliseconds. The host is the text between
	 * the leading two slashes or backslashes and the next slash or backslash, whichever comes
	 * first: \\srv\share gives srv, and \\srv gives srv as well.
	 */
	@SuppressWarnings("boxing")
	public long getTimeDiff() throws Exception
	{
		if (this.path == null || this.path.length() == 0)
		{
			throw new IllegalArgumentException("no path for time diff");
		}

		// checking path is in the following format \\HOST
		if (!this.path.startsWith("//") && !this.path.startsWith("\\\\"))
		{
			throw new IllegalArgumentException("Path should start with \\\\");
		}

		int index = this.path.indexOf("\\", 2);
		int index1 = this.path.indexOf("/", 2);
		// A forward slash counts only when it lies past position 2 and comes before any backslash.
		if (index1 > 2 && (index == -1 || index1 < index))
		{
			index = index1;
		}

		// A separator right at position 2 leaves an empty host, and the method returns 0 without
		// asking anything.
		if (index > 2 || index == -1)
		{
			String host = (index == -1) ? this.path.substring(2) : this.path.substring(2, index);
			try{
				return this.getWMITimeDiff(host);
			}catch(Exception e){
				String msg = e.getMessage();
				// Only this RPC message triggers the net-time fallback; any other failure is
				// rethrown.
				if(msg != null && msg.indexOf("The RPC server is unavailable") != -1){
					return this.getNetTimeDiff(host);
				}
				// else its really an exception, so we throw it
				throw e;
			}
		}

		return 0;
	}

	/**
	 * Reads a command template from conf/scripts/win32/getDateTime.bat, joins its lines without
	 * separators, splits it on whitespace and puts the host in place of [HOST] in each token. If
	 * the file cannot be read, the template is empty and the method throws.
	 */
	protected long getNetTimeDiff(String host) throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(Configuration.ZALMERIO_ROOT_PATH
					+ "conf/scripts/win32/getDateTime.bat")));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				buffer.append(line);
			}

		}
		catch (Exception e)
		{
			log.error("Failed to load date time script from " + Configuration.ZALMERIO_ROOT_PATH + "conf/scripts/win32/getDateTime.bat", e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{}
			}
		}

		String command = buffer.toString().trim();
		if (command.length() > 0)
		{
			StringTokenizer tokenizer = new StringTokenizer(command);
			String[] commandArgs = new String[tokenizer.countTokens()];
			for (int i = 0; i < commandArgs.length; i++)
			{
				commandArgs[i] = tokenizer.nextToken().replace("[HOST]", host);
			}
			command = command.replace("[HOST]", host);

			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("execute time diff command " + command);
				}
				Process proc = Runtime.getRuntime().exec(commandArgs);
				// Local time is taken right after the process starts, as close as possible to when
				// the remote time is read.
				long now = System.currentTimeMillis();
				InputStreamConsumer outputConsumer = new InputStreamConsumer(proc.getInputStream(), "OUTPUT");
				outputConsumer.start();
				InputStreamConsumer errorConsumer = new InputStreamConsumer(proc.getErrorStream(), "ERROR");
				errorConsumer.start();
				// wait for the command to finish
				int exitVal = proc.waitFor();
				if (exitVal != 0)
				{
					StringBuffer err = new StringBuffer();
					List list = errorConsumer.getMessages();
					for (int i = 0; list != null && i < list.size(); i++)
					{
						String line = (String) list.get(i);
						line = line.substring(6);
						err.append(line + "\n");
					}

					this.errorMessage = "Failed to get time " + (this.path != null ? this.path : "N/A") + " from the following reason: \n"
							+ err.toString();
					this.authStatus.setCurrentStatus(this.errorMessage);

					if (log.isDebugEnabled())
					{
						log.debug("execute time diff command " + command + ", isConnected=" + isConnected + ", error=" + err.toString());
					}

					throw new Exception(this.errorMessage);
				}

				List list = outputConsumer.getMessages();
				for (int i = 0; i < list.size(); i++)
				{
					String line = (String) list.get(i);
					// The remote time is read from the first output line that contains "Current
					// time" and has "is " after its start; lines that fail to parse are skipped.
					if (line.indexOf("Current time") >= 0)
					{
						int index = line.indexOf("is ");
						if (index > 0)
						{
							String date = line.substring(index + 3).trim();
							SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
							try
							{
								Date d = dateFormat.parse(date);
								if (d != null)
								{
									long time = d.getTime();
									// The remote time has only minute precision, so local time is
									// cut down to a whole minute too: 125000 ms becomes 120000.
									// The result is then a multiple of 60000.
									now = now - now % 60000;
									if (log.isDebugEnabled())
									{
										log.debug("net time remote host " + host + " time = " + d + " , local time "
												+ new Date(now));
									}
									return time - now;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to run " + command, e);
				throw e;
			}
		}

		// Reached when the template is empty or no output line gave a usable time.
		throw new Exception("no time was found for command " + command);
	}

	/**
	 * Runs the MachineTime.vbs WMI script on the host, with its output written to a temp file,
	 * then reads the RemoteDateTime= and LocalDateTime= lines from that file. Both times come from
	 * this output, and the result is remote minus local.
	 */
	protected long getWMITimeDiff(String host) throws Exception
	{
		WMIMedia wmiMedia = new WMIProcessMedia();

		if (host.equals("loclhost"))
		{
			host = "";
		}
		wmiMedia.connect(account, host);
		File f = File.createTempFile("machineTimeWMIData", ".txt", wmiMedia.getWMITempDirectory());
		try
		{
			WMIQuery query = new WMIQuery("conf/scripts/win32/MachineTime.vbs", null, null);
			query.setWriteErrorToFile(true);

			String result = wmiMedia.executeWMIQuery(query, f);
			// Turning this output into an exception with the same text lets getTimeDiff fall back
			// to net time.
			if (result != null && result.indexOf("The RPC server is unavailable") >= 0)
			{
				throw new Exception("The RPC server is unavailable");
			}

			long remoteTime = -1;
			long localTime = -1;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			try
			{
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					if (line.startsWith("RemoteDateTime="))
					{
						String dateStr = line.substring("RemoteDateTime=".length());
						// Values longer than the 18-character pattern are cut to 18 characters
						// before parsing, so a 25-character value keeps only its first 18.
						if (dateStr.length() > "yyyyMMddHHmmss.SSS".length())
						{
							dateStr = dateStr.substring(0, "yyyyMMddHHmmss.SSS".length());
						}

						try
						{
							Date d = dateFormat.parse(dateStr);
							if (d != null)
							{
								remoteTime = d.getTime();
								if (log.isDebugEnabled())
								{
									log.debug("wmi remote host " + host + " time = " + d);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if (line.startsWith("LocalDateTime="))
					{
						String dateStr = line.substring("LocalDateTime=".length());
						if (dateStr.length() > "yyyyMMddHHmmss.SSS".length())
						{
							dateStr = dateStr.substring(0, "yyyyMMddHHmmss.SSS".length());
						}
						try
						{
							Date d = dateFormat.parse(dateStr);
							if (d != null)
							{
								localTime = d.getTime();
								if (log.isDebugEnabled())
								{
									log.debug("wmi local host in host" + host + " time = " + d);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{

					}
				}
			}

			// Both lines must have parsed; a missing or unparsable one makes the method throw.
			if (remoteTime == -1 || localTime == -1)
			{
				throw new Exception("no remote or local time");
			}

			return remoteTime - localTime;
		}
		finally
		{
			f.delete();
			wmiMedia.close();
		}
	}

	/**
	 * Static class that holds authentication media information per win machine..
	 */
	static class WinAuthenticationMediaData
	{
		private String  path;
		/**
		 * Number of connected instances currently sharing this record; raised by connect and
		 * lowered by close.
		 */
		private int     counter;
		/**
		 * Time of the last counter change, or of creation; the cleaner measures idle time from it.
		 */
		private long    timestamp   = System.currentTimeMillis();
		/**
		 * Whether the mapping is believed present. Increments set it; close, handleMedias and
		 * closeMedias clear it after a delete.
		 */
		private boolean isConnected = false;

		public String getPath()
		{
			return this.path;
		}

		public void setPath(String path)
		{
			this.path = path;
		}

		public int getCounter()
		{
			return this.counter;
		}

		public void setCounter(int counter)
		{
			this.counter = counter;
		}

		public long getTimestamp()
		{
			return this.timestamp;
		}

		public void setTimestamp(long timestamp)
		{
			this.timestamp = timestamp;
		}

		public boolean isConnected()
		{
			return isConnected;
		}

		public void setConnected(boolean isConnected)
		{
			this.isConnected = isConnected;
		}
	}

	/**
	 * True only for a \\host\... path whose host appears in the comma-separated
	 * media.win.forceNetUseHosts property (compared without case) and whose directory exists but
	 * lists as null or empty. With hosts srv1,srv2, the path \\SRV2\share\a.txt has host SRV2 and
	 * matches srv2.
	 */
	public static boolean isForceNetUse(String path){
		boolean forceNetUse = false;
		if (path == null || !path.startsWith("\\\\")) {
			return forceNetUse;
		}

		String forceNetUseHostsStr = Configuration.getInstance().getPropertiesManager().getProperty("media.win.forceNetUseHosts");
		if (forceNetUseHostsStr != null && forceNetUseHostsStr.length() > 0) 
		{
			// A path with no backslash after the host, such as \\srv, returns false.
			int index = path.indexOf("\\", 2);
			if (index != -1) 
			{
				String host = path.substring(2, index);
				String[] forceNetUseHosts = forceNetUseHostsStr.split(",");
				for (int j = 0; j < forceNetUseHosts.length; j++) 
				{
					String forceNetUseHost = forceNetUseHosts[j];
					if (host.equalsIgnoreCase(forceNetUseHost)) 
					{
						File f = new File(path);
						File dir = f;
						// For a path that is not a directory, its parent directory is checked
						// instead.
						if (!dir.isDirectory()) {
							dir = f.getParentFile();
						}

						boolean exists = dir.getAbsoluteFile().exists();
						if (exists) {
							File[] files = dir.listFiles();
							// an existing but unlistable or empty directory needs net use
							if (files == null || files.length == 0) {
								forceNetUse = true;
							}
						}
						// The result is decided by the first matching host; the remaining hosts
						// are not checked.
						return forceNetUse;
					}
				}
			}
		}
		return forceNetUse;
	}
}
