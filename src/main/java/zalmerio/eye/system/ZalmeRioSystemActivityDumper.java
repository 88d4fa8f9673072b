/*
 * Periodically snapshots the running server (processes, threads, SSH pools, jobs, HTTP sessions
 * and system health) into text dump files, and also serializes some of them to gzip files. The
 * thread's run loop calls doDump every interval; each dump builds a text buffer plus a
 * ZalmeRioSystemActivityDumpWrapper and hands them to writeDumpToFile and
 * writeDumpToSerializedFile. Both writers write to a temporary file and then rename it over the
 * target. The static path helpers rebuild the same file layout for this or another machine, and
 * readDumpFromSerializedFile loads a wrapper back. A static dump id taken from the configuration
 * start time names this run's dump folder, and the static isFirst flag limits cleanup and the
 * environment dump to the first cycle.
 */
package zalmerio.eye.system;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.system.health.SystemHealthConfiguration;
import zalmerio.eye.system.health.SystemHealthRepository;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositorySer;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.monitor.SystemHealthMonitorConfiguration;
import zalmerio.eye.system.monitor.SystemHealthMonitorsConfiguration;
import zalmerio.eye.util.FileUtil;
import zalmerio.support.jobs.SupportJobInfo;
import zalmerio.support.processes.ProcessInfo;
import zalmerio.support.processes.ThreadInfo;
import zalmerio.support.sessions.HTTPSessionInfo;
import zalmerio.support.ssh.SSHConnectionInfo;

public class ZalmeRioSystemActivityDumper extends Thread
{
	public static final Logger log = Logger.getLogger(ZalmeRioSystemActivityDumper.class);

	public static final String ENVIRONMENT_DUMP = "environmentDump";
	public static final String PROCESSES_DUMP = "processesDump";
	public static final String THREADS_DUMP = "threadsDump";
	public static final String SSH_CONNECTIONS_DUMP = "sshConnectionsDump";
	/**
	 * The type key differs from the file name it maps to: the static block maps this key to the
	 * file name "jobsDump".
	 */
	public static final String JOBS_DUMP = "jpbsDump";
	public static final String JOBS_MNG_DUMP = "jobsMngDump";
	public static final String SYSTEM_HEALTH_DUMP = "systemHealthDump";
	public static final String HTTP_SESSIONS_DUMP = "httpSessionsDump";

	/**
	 * Maps a dump type key to the base file name used in every path helper; a type without an
	 * entry makes those helpers return null.
	 */
	public static HashMap dumpFileNames = new HashMap();
	
	public static final String DUMP_FILE_EXTENSION = ".log";
	public static final String DUMP_SERIALIZED_FILE_EXTENSION = ".ser";

	/**
	 * Set once from the configuration start time, so every dump of one run shares one folder and
	 * one file suffix.
	 */
	protected static String currentDumpId;
	protected static String dumpFilesPath;
	protected static File dumpFilesDir;
	/**
	 * The serialized files live directly in dumpFilesPath, not in the per-run folder, so each run
	 * overwrites the same .ser.gz files.
	 */
	protected static File dumpSerializedFilesDir;
	
	static
	{
		dumpFileNames.put(ENVIRONMENT_DUMP, ENVIRONMENT_DUMP);
		dumpFileNames.put(PROCESSES_DUMP, PROCESSES_DUMP);
		dumpFileNames.put(THREADS_DUMP, THREADS_DUMP);
		dumpFileNames.put(SSH_CONNECTIONS_DUMP, SSH_CONNECTIONS_DUMP);
		dumpFileNames.put(JOBS_DUMP, "jobsDump");
		dumpFileNames.put(HTTP_SESSIONS_DUMP, HTTP_SESSIONS_DUMP);
		dumpFileNames.put(SYSTEM_HEALTH_DUMP, SYSTEM_HEALTH_DUMP);

		currentDumpId = String.valueOf(Configuration.getInstance().getStartedTime());

		String machineNameUIDPath = System.getProperty("zalmerio.machine.name.path");
		// Per-run text dumps go to dumpFilesPath followed by currentDumpId; the machine path
		// property is concatenated with no separator before "dump/".
		dumpFilesPath = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUIDPath + "dump/";
		dumpFilesDir = new File(dumpFilesPath, currentDumpId);
		dumpSerializedFilesDir = new File(dumpFilesPath);
		
		// A failed mkdirs is only logged, so later writes into this folder fail one by one inside
		// writeDumpToFile.
		boolean exists = dumpFilesDir.exists();
		if (!exists)
		{
			exists = dumpFilesDir.mkdirs();
			if (!exists)
			{
				log.error("Failed to create dump files dir " + dumpFilesDir.getPath());
			}
		}
	}

	/**
	 * Static, so it is shared by all instances; doDump clears it after its first full cycle.
	 */
	protected static boolean isFirst = true;

	protected boolean active = true;
	protected boolean cancel = false;
	/**
	 * Thread name to the time the thread was first seen by a threads dump; getThreadRunningTime
	 * reads it.
	 */
	protected HashMap threadsStartTime = new HashMap();
	protected boolean isJava1_5AndHigher = false;

	/**
	 * Sets isJava1_5AndHigher from java.version. "1.8.0" gives major 1 and middle 8, so the flag
	 * is true, and "11" gives major 11, so it is also true. A version such as "17" has no second
	 * part, so its middle counts as 0 and the flag is true as well.
	 */
	public ZalmeRioSystemActivityDumper()
	{
		String version = System.getProperty("java.version");
		try
		{
			String[] vers = version.split("\\.");
			int major = Integer.parseInt(vers[0]);
			int middle = vers.length > 1 ? Integer.parseInt(vers[1]) : 0;
			if (major > 1)
			{
				isJava1_5AndHigher = true;
			}
			else if (major == 1 && middle > 4)
			{
				isJava1_5AndHigher = true;
			}
		}
		catch(Exception e)
		{
			log.error("Failed to parse java version " + version, e);
		}
	}

	public void run()
	{
		// When scheduled tasks are not allowed, the thread ends without ever dumping.
		if (!Configuration.canRunScheduledTasks())
		{
			return;
		}

		// Default interval is 5 * 60 * 1000 = 300000 ms; a value of zero or less skips the loop
		// entirely.
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.activityDumper.interval", 5 * 60 * 1000);
		while(interval > 0 && !cancel)
		{
			// An inactive dumper still loops and sleeps, so setActive(true) resumes dumping on the
			// next cycle.
			if (active)
			{
				doDump();
			}

			try
			{
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
			}
			
			// The interval is read again each cycle, so a property change takes effect after the
			// current sleep, and setting it to zero or less ends the loop.
			interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.activityDumper.interval", 5 * 60 * 1000);
		}
	}

	public void dispose()
	{
		setCancel(true);
	}

	protected void doDump()
	{
		// Old folders are removed and the environment is recorded once, on the first cycle after
		// startup.
		if (isFirst)
		{
			deleteOldDumps();

			doEnvironmentDump();
		}

		// Each dump is guarded on its own, so a failure in one still lets the later ones run.
		try
		{
			doProcessesDump();
		}
		catch(Throwable t)
		{
			log.error("Failed to do proccesses dump", t);
		}
		try
		{
			doThreadsDump();
		}
		catch(Throwable t)
		{
			log.error("Failed to do threads dump", t);
		}
		try
		{
			doSSHConnectionsDump();
		}
		catch(Throwable t)
		{
			log.error("Failed to do ssh conenctions dump", t);
		}
		try
		{
			doJobsDump();
		}
		catch(Throwable t)
		{
			log.error("Failed to do jobs dump", t);
		}
		try
		{
			doHttpConnectionsDump();
		}
		catch(Throwable t)
		{
			log.error("Failed to do http connections dump", t);
		}
		try
		{
			doSystemHealthDump();
		}
		catch(Throwable t)
		{
			log.error("Failed to do system health dump", t);
		}
		// Cleared only after the first cycle finishes, so the path helpers log missing type names
		// only during that cycle.
		if (isFirst)
		{
			isFirst = false;
		}
	}

	protected void doEnvironmentDump()
	{
		String path = getDumpFilePath(ENVIRONMENT_DUMP);
		if (path == null)
		{
			return;
		}

		StringBuffer dumpData = new StringBuffer();
		
		// Works on a copy so that masking passwords does not change the live system properties.
		Properties properties = new Properties();
		
		Properties map = System.getProperties();
		properties.putAll(map);
		
		Iterator iter = map.keySet().iterator();
		while(iter.hasNext())
		{
			Object object = iter.next();
			
			String key = object.toString();
			// Case-insensitive match: any key containing "password", such as a key store password
			// property, has its value replaced with asterisks.
			if (key.toLowerCase().indexOf("password") >= 0)
			{
				properties.setProperty(key, "******");
			}
		}
		
		String value = ZalmeRioServerKeyManager.getInstance().getServerKeyDescriptor();
		properties.setProperty("serverKeyDescriptor", value);
		
		String restartEcpression = SiteManagment.getInstance().getZalmerioManagment().getRestartCronExpression();
		if (restartEcpression == null)
		{
			restartEcpression = "N/A";
		}
		// Produces "<cron expression or N/A> (<true|false>)", for example "N/A (false)" when no
		// restart expression is set.
		restartEcpression = restartEcpression + " (";
		restartEcpression = restartEcpression + Configuration.getInstance().isRecycleTaskEnabled();
		restartEcpression = restartEcpression + ")";
		properties.setProperty("recycleCronExpression", restartEcpression);
		
		String version = Configuration.getVersion();
		properties.setProperty("version", version);
		
		InputStream in = null;
		try
		{
			in = new FileInputStream(Configuration.ZALMERIO_LOCAL_ROOT + "conf/ui/strings/info.properties");
		}
		catch(Throwable t)
		{
		}
		
		if (in == null)
		{
			in = Configuration.class.getClassLoader().getResourceAsStream("info.properties");
		}
		
		if (in != null)
		{
			Properties p = new Properties();
			try
			{
				// Only the "build" key is copied; if the file lacks it, setProperty throws on the
				// null value, the catch swallows it, and build is left out.
				p.load(in);
				
				String build = p.getProperty("build");
				properties.setProperty("build", build);
			}
			catch (Exception e)
			{
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		
		properties.setProperty("isWar", String.valueOf(Configuration.isWar()));
		properties.setProperty("isCluster", String.valueOf(Configuration.getInstance().isCluster()));
		
		InetAddress[] inetAddresses = Configuration.getCurrentNodeAddreses();
		if (inetAddresses != null)
		{
			StringBuilder sb = new StringBuilder();
			HashSet<String> addresses = new HashSet<String>();
			// Addresses are de-duplicated and joined with ";", keeping the order of first
			// appearance.
			for (int i = 0; i < inetAddresses.length; i++)
			{
				String address = inetAddresses[i].getHostAddress();
				if (addresses.contains(address))
				{
					continue;
				}
				
				if (sb.length() > 0)
				{
					sb.append(";");
				}
				sb.append(address);
				addresses.add(address);
			}
			
			properties.setProperty("zalmerio.host.ips", sb.toString());
		}
		
		// Ports are written only when the node addresses could be read.
		if (inetAddresses != null)
		{
			ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();;
			String httpport = String.valueOf(sad.getHttpPort());
			if (httpport == null || httpport.length() == 0)
			{
				httpport = "N/A";
			}
			
			String sslport = String.valueOf(sad.getSslPort());
			if (sslport == null || sslport.length() == 0)
			{
				sslport = "N/A";
			}
			
			String ports = httpport + ";" + sslport;
			properties.setProperty("zalmerio.host.ports", ports);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Properties.store adds its own date comment line, so the file gets two header lines
			// once writeDumpToFile prepends its timestamp.
			properties.store(baos, null);
		}
		catch(IOException e)
		{
		}
		dumpData.append(new String(baos.toByteArray()));

		writeDumpToFile(path, dumpData.toString(), System.currentTimeMillis());
	}

	protected void doProcessesDump()
	{
		String path = getDumpFilePath(PROCESSES_DUMP);
		if (path == null)
		{
			return;
		}
		
		long timestamp = System.currentTimeMillis();

		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(PROCESSES_DUMP);
		dumpWrapper.setTimestamp(timestamp);

		ZalmeRioSystemProcessInfo[] processes = ZalmeRioSystemMnager.getInstance().getProcesses();
		// One shared reference time is passed to every ProcessInfo, so all entries in a dump are
		// measured against the same instant.
		long now = System.currentTimeMillis();
		for (int i = 0; i < processes.length; i++)
		{
			ProcessInfo processInfo = new ProcessInfo();
			processInfo.init(processes[i], now);
			
			dumpData.append(processInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(processInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		// The serialized copy is written only in cluster mode; the text file is written in every
		// mode.
		if (Configuration.getInstance().isCluster())
		{
			String serializedFilePath = getDumpSerializedFilePath(PROCESSES_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}

	protected void doThreadsDump()
	{
		String path = getDumpFilePath(THREADS_DUMP);
		if (path == null)
		{
			return;
		}

		long timestamp = System.currentTimeMillis();

		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(THREADS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		HashMap threadsStartTimeTmp = new HashMap();
		try
		{
			ArrayList list = new ArrayList();
			HashSet set = new HashSet();
			Thread[] tmp = null;
			// Starts at the current thread's group and climbs to the root; enumerate also walks
			// subgroups, so the same thread is seen more than once.
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			try
			{
				while(group != null)
				{
					// A SecurityException here ends the walk, and the catch keeps whatever threads
					// were already collected.
					group.checkAccess();
					int n = group.activeCount();
					tmp = new Thread[n];
					// activeCount is only an estimate, so the real count returned by enumerate
					// bounds the loop.
					n = group.enumerate(tmp);
					for(int i = 0 ; i < n ; i++)
					{
						// Threads are de-duplicated by name, so of two threads with the same name
						// only the first one found is dumped.
						if (!set.contains(tmp[i].getName()))
						{
							list.add(tmp[i]);
							set.add(tmp[i].getName());
						}
					}
					group = group.getParent();
				}
			}
			catch(Exception e)
			{
			}
			
			tmp = (Thread[])list.toArray(new Thread[list.size()]);
			for (int i = 0; i < tmp.length; i++)
			{
				ThreadInfo threadInfo = new ThreadInfo();
				threadInfo.setJava1_5AndHigher(isJava1_5AndHigher);
				threadInfo.init(tmp[i]);
				
				dumpData.append(threadInfo.toString());
				dumpData.append("\n");
				dumpWrapper.addDumpedObject(threadInfo);
				
				String threadName = tmp[i].getName();
				// Carries the first-seen time forward. For example, a thread first seen at dump
				// time T keeps T at T plus five minutes, so getThreadRunningTime two minutes after
				// that returns about seven minutes.
				Long threadRunningTime = (Long)threadsStartTime.get(threadName);
				if (threadRunningTime == null)
				{
					threadsStartTimeTmp.put(threadName, new Long(System.currentTimeMillis()));
				}
				else
				{
					threadsStartTimeTmp.put(threadName, threadRunningTime);
				}
			}
		}
		catch(Throwable e)
		{
			log.error("Failed to init threads", e);
		}
		
		// The map is rebuilt from this dump alone, so names of threads that have ended are
		// dropped; the field gets a new map rather than being cleared in place.
		threadsStartTime = new HashMap();
		threadsStartTime.putAll(threadsStartTimeTmp);
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if (Configuration.getInstance().isCluster())
		{
			String serializedFilePath = getDumpSerializedFilePath(THREADS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}
	
	protected void doSSHConnectionsDump()
	{
		String path = getDumpFilePath(SSH_CONNECTIONS_DUMP);
		if (path == null)
		{
			return;
		}

		long timestamp = System.currentTimeMillis();

		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(SSH_CONNECTIONS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		TelShMediaPoolManager telShMediaPoolManager = TelShMediaPoolManager.getInstance();
		HashMap mediaPools = telShMediaPoolManager.getMediaPools();
		List mediaPoolsList = new ArrayList();
		mediaPoolsList.addAll(mediaPools.values());
		// Pools are ordered by account name, ignoring case; a null entry compares as equal to
		// anything.
		Collections.sort(mediaPoolsList, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				if (o1 == null || o2 == null)
				{
					return 0;
				}
				
				TelShMediaPool p1 = (TelShMediaPool)o1;
				TelShMediaPool p2 = (TelShMediaPool)o2;
				return p1.getAccount().getAccountName().toLowerCase().compareTo
					(p2.getAccount().getAccountName().toLowerCase());
			}
		});
		TelShMediaPool mediaPool = null;
		for (int i = 0; i < mediaPoolsList.size(); i++)
		{
			mediaPool = (TelShMediaPool)mediaPoolsList.get(i);
			
			SSHConnectionInfo sshConnectionInfo = new SSHConnectionInfo();
			sshConnectionInfo.init(mediaPool);
			
			dumpData.append(sshConnectionInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(sshConnectionInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if (Configuration.getInstance().isCluster())
		{
			String serializedFilePath = getDumpSerializedFilePath(SSH_CONNECTIONS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}

	protected void doJobsDump()
	{
		String path = getDumpFilePath(JOBS_DUMP);
		if (path == null)
		{
			return;
		}

		long timestamp = System.currentTimeMillis();

		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(JOBS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		List list = ZalmeRioJobsManager.getInstance().getCurrentJobs();
		ZalmeRioQueueJob zalmeRioQueueJob;
		SupportJobInfo jobInfo;
		// A null job list yields an empty dump instead of an error.
		for (int i = 0; list != null && i < list.size(); i++)
		{
			jobInfo = new SupportJobInfo();
			zalmeRioQueueJob = (ZalmeRioQueueJob)list.get(i);
			jobInfo.init(zalmeRioQueueJob);
			
			dumpData.append(jobInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(jobInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if (Configuration.getInstance().isCluster())
		{
			String serializedFilePath = getDumpSerializedFilePath(JOBS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}

	protected void doHttpConnectionsDump()
	{
		String path = getDumpFilePath(HTTP_SESSIONS_DUMP);
		if (path == null)
		{
			return;
		}

		long timestamp = System.currentTimeMillis();

		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(HTTP_SESSIONS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		SessionInfo[] sessionInfos = ZalmerioSessionsManager.getInstance().getAllSessionInfos();
		HTTPSessionInfo httpSessionInfo;
		// A null session array yields an empty dump.
		for (int i = 0; sessionInfos != null && i < sessionInfos.length; i++)
		{
			httpSessionInfo = new HTTPSessionInfo();
			httpSessionInfo.init(sessionInfos[i]);;
			
			dumpData.append(httpSessionInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(httpSessionInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if (Configuration.getInstance().isCluster())
		{
			String serializedFilePath = getDumpSerializedFilePath(HTTP_SESSIONS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}

	protected void doSystemHealthDump()
	{
		String path = getDumpFilePath(SYSTEM_HEALTH_DUMP);
		if (path == null)
		{
			return;
		}

		long timestamp = System.currentTimeMillis();

		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(SYSTEM_HEALTH_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		SystemHealthRepository repository = ZalmeRioSystemHealth.getInstance().getRepository();
		
		StringBuilder dumpData = new StringBuilder();
		SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().getConfig();
		// Without a health configuration or monitor list, the text file holds only its timestamp
		// header.
		if (config != null)
		{
			SystemHealthMonitorsConfiguration monitorsConfig = config.getMonitorsConfig();
			if (monitorsConfig != null)
			{
				SystemHealthRepositoryData data;
				String text;
				
				dumpData.append("Monitors:\n");
				
				SystemHealthMonitorConfiguration[] monitorsConfigList = monitorsConfig.getMonitorsConfigs();
				if (monitorsConfigList != null)
				{
					for (int i = 0; i < monitorsConfigList.length; i++) 
					{
						SystemHealthMonitorConfiguration systemHealthMonitorConfiguration = monitorsConfigList[i];
						
						dumpData.append("Monitor ");
						dumpData.append(systemHealthMonitorConfiguration.getDisplayName());
						dumpData.append(":\n");
						
						// Repository data is shown as its tab-indented text description, a String
						// value is written as it is, and any other value leaves only the monitor
						// heading.
						Object obj = repository.getData(systemHealthMonitorConfiguration.getKey());
						if (obj instanceof SystemHealthRepositoryData)
						{
							data = (SystemHealthRepositoryData)obj;
							
							text = data.getTextDescription("\t");
							if (text != null)
							{
								dumpData.append(text);
							}
						}
						else if (obj instanceof String)
						{
							dumpData.append(obj);
						}
						
						dumpData.append("\n");
					}
				}
			}
		}

		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if (repository != null)
		{
			SystemHealthRepositorySer ser = repository.getReporitoySerialized();
			if (ser != null)
			{
				dumpWrapper.addDumpedObject(ser);
			}
		}
		
		// Unlike the other dumps, this one writes its serialized file in every mode, and the
		// wrapper is empty when the repository gives no serialized form.
		String serializedFilePath = getDumpSerializedFilePath(SYSTEM_HEALTH_DUMP);
		writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
	}

	/**
	 * For example, PROCESSES_DUMP with dump id 123 gives dumpFilesPath +
	 * "123/processesDump_123.log". An unknown type returns null, which makes each dump method skip
	 * its work.
	 */
	public static String getDumpFilePath(String type)
	{
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if (fileName != null)
		{
			path = dumpFilesDir.getPath() + "/" + fileName + "_" + currentDumpId + DUMP_FILE_EXTENSION;
		}
		else if (isFirst)
		{
			log.error("Failed to get dump file name for type " + type);
		}

		return path;
	}

	public static String getDumpFilePath(String type, String machineNameUid)
	{
		return getDumpFilePath(type, machineNameUid, currentDumpId);
	}
	
	/**
	 * Rebuilds another machine's text dump path as
	 * log/<machineNameUid>/dump/<dumpId>/<name>_<dumpId>.log under the root; an unknown type is
	 * always logged, not only on the first cycle.
	 */
	public static String getDumpFilePath(String type, String machineNameUid, String dumpId)
	{
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if (fileName != null)
		{
			path = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "/dump/" + 
				dumpId + "/" + fileName + "_" + dumpId + DUMP_FILE_EXTENSION;
		}
		else
		{
			log.error("Failed to get dump file name for type " + type + " and machineNameUid" + machineNameUid);
		}

		return path;
	}

	/**
	 * In cluster mode a remote machine's newest dump folder is looked up on disk, while the local
	 * machine uses currentDumpId. Outside cluster mode machineNameUid is ignored and the path is
	 * under log/dump.
	 */
	public static String getLatestDumpFilePath(String type, String machineNameUid)
	{
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if (fileName != null)
		{
			String dumpId = currentDumpId;
			if (Configuration.getInstance().isCluster())
			{
				if (!machineNameUid.equals(Configuration.getMachineNameUid()))
				{
					dumpId = getLatestDumpId(machineNameUid);
				}
				
				path = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "/dump/" + 
					dumpId + "/" + fileName + "_" + dumpId + DUMP_FILE_EXTENSION;
			}
			else
			{
				path = Configuration.ZALMERIO_ROOT_PATH + "log/dump/" + 
					dumpId + "/" + fileName + "_" + dumpId + DUMP_FILE_EXTENSION;
			}
		}
		else
		{
			log.error("Failed to get dump file name for type " + type + " and machineNameUid" + machineNameUid);
		}

		return path;
	}

	/**
	 * Picks the subfolder with the greatest lastModified; on a tie the first one listed wins
	 * because the comparison is strict. Returns null when the dump folder is missing or has no
	 * subfolders.
	 */
	public static String getLatestDumpId(String machineNameUid)
	{
		File dumpFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "/dump/");
		
		if (dumpFolder.exists())
		{
			File[] dumpFolders = dumpFolder.listFiles(new FileFilter() {
				public boolean accept(File pathname) 
				{
					return pathname.isDirectory();
				}
			});
			
			if (dumpFolders != null && dumpFolders.length > 0)
			{
				String dumpId = null;
				long timestamp = -1;
				for (int i = 0; i < dumpFolders.length; i++)
				{
					File tmpFolder = dumpFolders[i];
					if (dumpId == null ||
						timestamp < tmpFolder.lastModified())
					{
						dumpId = tmpFolder.getName();
						timestamp = tmpFolder.lastModified();
					}
				}
				
				return dumpId;
			}
		}
		
		return null;
	}

	/**
	 * Returns -1 when the type is unknown or the file does not exist yet.
	 */
	public static long getLatestDumpFileLastModified(String type, String machineNameUid)
	{
		String dumpFilePath = getLatestDumpFilePath(type, machineNameUid);
		if (dumpFilePath != null)
		{
			File dumpFile = new File(dumpFilePath);
			if (dumpFile.exists())
			{
				return dumpFile.lastModified();
			}
		}
		
		return -1;
	}

	public static long getDumpFolderLastModified()
	{
		// The empty id yields "log//dump", which java.io.File normalizes to log/dump under the
		// root.
		return getDumpFolderLastModified("");
	}
	
	public static long getDumpFolderLastModified(String machineNameUid)
	{
		File dumpFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "/dump");
		if (dumpFolder.exists())
		{
			return dumpFolder.lastModified();
		}
		
		return -1;
	}

	/**
	 * Returns dumpFilesPath + "<name>.ser"; writeDumpToSerializedFile appends ".gz" to it, and
	 * readDumpFromSerializedFile tries that name first.
	 */
	public static String getDumpSerializedFilePath(String type)
	{
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if (fileName != null)
		{
			path = dumpSerializedFilesDir.getPath() + "/" + fileName + DUMP_SERIALIZED_FILE_EXTENSION;
		}
		else if (isFirst)
		{
			log.error("Failed to get dump serialized file name for type " + type);
		}

		return path;
	}

	/**
	 * The per-machine counterpart for reading another node's serialized dump:
	 * log/<machineNameUid>/dump/<name>.ser under the root.
	 */
	public static String getDumpSerializedFilePath(String type, String machineNameUid)
	{
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if (fileName != null)
		{
			path = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "/dump/" + 
				fileName + DUMP_SERIALIZED_FILE_EXTENSION;
		}
		else
		{
			log.error("Failed to get dump serialized file name for type " + type + " and machineNameUid" + machineNameUid);
		}

		return path;
	}
	
	protected void writeDumpToFile(String path, String dumpData, long timestamp)
	{
		// The header format comes from the htmlInputDateFormat property and defaults to MM/dd/yyyy
		// HH:mm:ss.
		String htmlInputDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(htmlInputDateFormat);
		String currentTime = sdf.format(new Date(timestamp));
		
		File dumpFile = new File(path);
		// Writing to a .tmp file and then renaming keeps a reader from seeing a half-written dump;
		// if opening the file fails, the old dump is left as it was.
		File tmpDumpFile = new File(path + ".tmp");
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileOutputStream(tmpDumpFile));
			pw.println("#" + currentTime);
			pw.println(dumpData);
			pw.flush();
		}
		catch(Exception e)
		{
			log.error("Failed to write dump file " + tmpDumpFile.getPath(), e);
			return;
		}
		finally
		{
			if (pw != null)
			{
				// Closed before the rename so that all data is on disk when the file takes the
				// final name.
				pw.close();
			}
		}
		
		if (!FileUtil.rename(tmpDumpFile, dumpFile, true))
		{
			log.error("Failed to rename dump file from " + tmpDumpFile + " to " + dumpFile);
		}
	}

	protected void writeDumpToSerializedFile(String path, ZalmeRioSystemActivityDumpWrapper dumpWrapper)
	{
		File dumpSerializedFile = new File(path + ".gz");
		File tmpDumpSerializedFile = new File(path + ".tmp.gz");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			fos = new FileOutputStream(tmpDumpSerializedFile);
			oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			// The wrapper and every object added to it must be serializable, or writeObject throws
			// and the old file is kept.
			oos.writeObject(dumpWrapper);
		}
		catch(Exception e)
		{
			log.error("Failed to write dump serialized file " + tmpDumpSerializedFile.getPath(), e);
			return;
		}
		finally
		{
			// Closing the object stream also closes the GZIP stream, which writes the gzip
			// trailer, and the file stream; the file stream is closed on its own only when
			// building the object stream failed.
			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch(IOException e)
				{
					log.error("Failed to close dump serialized stream", e);
				}
			}
			else if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException e)
				{
					log.error("Failed to close dump serialized stream", e);
				}
			}
		}
		
		// Runs after the finally block, so the renamed file is a complete gzip stream.
		if (!FileUtil.rename(tmpDumpSerializedFile, dumpSerializedFile, true))
		{
			log.error("Failed to rename from dump serialized file from " + tmpDumpSerializedFile + " to " + dumpSerializedFile);
		}
	}
	
	public static ZalmeRioSystemActivityDumpWrapper readDumpFromSerializedFile(String path)
	{
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = null;
		boolean isGzip = true;
		// The gzip form is preferred; a plain uncompressed file at the bare path is read as a
		// fallback.
		File dumpSerializedFile = new File(path + ".gz");
		if (!dumpSerializedFile.exists())
		{
			isGzip = false;
			dumpSerializedFile = new File(path);
		}

		if (!dumpSerializedFile.exists())
		{
			// Returns null when neither file exists; a read or cast failure also returns null,
			// after logging.
			return null;
		}
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			fis = new FileInputStream(dumpSerializedFile);
			if (isGzip)
			{
				ois = new ObjectInputStream(new GZIPInputStream(fis));
			}
			else
			{
				ois = new ObjectInputStream(fis);
			}
			dumpWrapper = (ZalmeRioSystemActivityDumpWrapper)ois.readObject();
		}
		catch(Exception e)
		{
			log.error("Failed to read dump serialized file " + dumpSerializedFile.getPath(), e);
		}
		finally
		{
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch(IOException e)
				{
					log.error("Failed to close dump serialized stream", e);
				}
			}
			else if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
					log.error("Failed to close dump serialized stream", e);
				}
			}
		}
		
		return dumpWrapper;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setCancel(boolean cancel)
	{
		// Only ends the run loop after the current sleep or dump finishes; it does not interrupt
		// the thread.
		this.cancel = cancel;
	}

	public long getThreadRunningTime(String threadName)
	{
		Long runningTimeLong = (Long)threadsStartTime.get(threadName);
		if (runningTimeLong == null)
		{
			// -1 means the name was not present in the last threads dump; otherwise the time is
			// measured from the first dump that saw the thread, so it is accurate only to about
			// one interval.
			return -1;
		}
		else
		{
			return System.currentTimeMillis() - runningTimeLong.longValue();
		}
	}
	
	protected void deleteOldDumps() 
	{
		// Default is 12 * 60 * 60 * 1000 = 43200000 ms; a value of -1 or less turns cleanup off.
		long timeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
			"system.activityDumper.timeToKeep", 12 * 60 * 60 * 1000);
		if (timeToKeep <= -1)
		{
			return;
		}
		
		File dumpFileFolder = new File(dumpFilesPath);
		if (dumpFileFolder.exists())
		{
			final long now = System.currentTimeMillis();
			
			File[] dumpFolders = dumpFileFolder.listFiles(new FileFilter() {
				public boolean accept(File pathname) 
				{
					long lastModified = pathname.lastModified();
					// Only subfolders, which are the per-run text dump folders, older than now
					// minus timeToKeep are selected; the .ser.gz files beside them are never
					// deleted here.
					return pathname.isDirectory() && lastModified < (now - timeToKeep);
				}
			});
			
			if (dumpFolders != null)
			{
				for (int i = 0; i < dumpFolders.length; i++) 
				{
					// Each folder is deleted separately, so one failure is logged and the
					// remaining folders are still deleted.
					try
					{
						FileUtil.deleteFile(dumpFolders[i], true, null, true);
					}
					catch(IOException e)
					{
						log.error("Failed to delete old dump folder " + dumpFolders[i].getPath() + 
							", timeToKeep=" + timeToKeep + ", lastModified=" + dumpFolders[i].lastModified(), e);
					}
				}
			}
		}
	}
	
}
