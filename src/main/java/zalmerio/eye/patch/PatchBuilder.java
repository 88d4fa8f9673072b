/*
 * Applies patch archives locally, or publishes them to cluster or remote instances and waits for
 * those servers to come back. A local patch is extracted into a fresh directory, and a
 * site.properties file is written beside it. Its patch.xml is then run through the "antLoader"
 * process, while patchStatus moves through EXTRACT, RUN and FINISHED. Setting the patch file reads
 * an optional "properties" entry whose serverStartTimeout replaces the configured timeout used by
 * both wait loops. stopPublishing sets isCancel, which ends either wait loop on its next check.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.messaging.producers.admin.PublishPatchMessageProducerHandler;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.tools.loaders.ProcessLoaderHelper;
import zalmerio.eye.util.InputStreamConsumer;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.cluster.ClusterUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.tools.ZalmerioSystemInfo;

public class PatchBuilder {

	/**
	 * Default server-start timeout in milliseconds, compared against System.currentTimeMillis
	 * differences; 360000 gives six minutes when the key is unset.
	 */
	final long SERVER_START_TIMEOUT = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong(
					"cluster.patch.cluster.serverTimeout", 360000);

	protected File patchFile = null;
	protected String patchTargetDir = null;
	protected String target = null;
	protected EnterpriseInstance currentInstance;
	protected boolean publishToSelf = false;
	protected boolean manual = false;
	/**
	 * Passed to PublishPatchMessageProducerHandler for remote uploads; defaults to 10 when the key
	 * is unset.
	 */
	protected int numberOfRemotePublishingThreads = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"cluster.patch.numberOfRemotePublishingThreadsDefault", 10);
	private String sourceContext;
	private int port;

	protected JobStatus status = new JobStatus();

	/**
	 * Set only by stopPublishing and nothing here clears it, so once set every later wait loop
	 * returns false without polling.
	 */
	protected boolean isCancel = false;
	protected boolean isFinished = false;

	protected boolean publish = false;

	protected Properties prop;

	/**
	 * Effective wait limit for both wait loops; setPatchProperties may replace it with the patch's
	 * own serverStartTimeout.
	 */
	protected long serverStartTimeout = SERVER_START_TIMEOUT;

	/**
	 * Holds one of NO_STATUS, EXTRACT, RUN or FINISHED, advanced by createLocalPatch.
	 */
	protected int patchStatus = NO_STATUS;

	public static final int NO_STATUS = 0;
	public static final int EXTRACT = 1;
	public static final int RUN = 2;
	public static final int FINISHED = 3;

	private static final Logger log = Logger.getLogger(PatchBuilder.class);

	public PatchBuilder() {
	}

	public PatchBuilder(File patchFile) {
		setPatchFile(patchFile);
	}

	public File getPatchFile() {
		return this.patchFile;
	}

	/**
	 * Each call replaces prop with a fresh Properties read from the new archive, so properties
	 * from an earlier patch file never carry over.
	 */
	public void setPatchFile(File patchFile) {
		this.patchFile = patchFile;

		this.setPatchProperties();
	}

	/**
	 * Only checks that a top-level patch.xml entry exists, throwing FileNotFoundException
	 * otherwise; the zip is closed on both paths and the archive is not extracted.
	 */
	public boolean validate() throws Exception {
		ZipFile zip = new ZipFile(this.patchFile);
		try {
			ZipEntry entry = zip.getEntry("patch.xml");
			if (entry == null)
				throw new FileNotFoundException("No patch.xml was supplied");
		} finally {
			zip.close();
		}
		return true;
	}

	/**
	 * Every exception is swallowed: a missing file or bad zip leaves prop empty, and a non-numeric
	 * timeout leaves serverStartTimeout unchanged with prop still loaded. For example,
	 * serverStartTimeout=600000 in the entry makes the waits last up to ten minutes.
	 */
	private void setPatchProperties() {
		this.prop = new Properties();
		try {
			ZipFile zip = new ZipFile(this.patchFile);
			try {
				ZipEntry entry = zip.getEntry("properties");
				if (entry != null) {
					InputStream is = zip.getInputStream(entry);
					try {
						prop.load(is);
					} finally {
						is.close();
					}
				}
			} finally {
				zip.close();
			}
			String timeOutStr = prop.getProperty("serverStartTimeout");
			if (timeOutStr != null)
				this.serverStartTimeout = Long.parseLong(timeOutStr);
		} catch (Exception e) {
		}

	}

	/**
	 * When publish is true this does nothing; publishing goes through createClusterPatch or
	 * createRemotePatch instead.
	 */
	public void createPatch() throws Exception {
		if (!isPublish()) {
			this.createLocalPatch();
		}

	}
	public void stopPublishing(){
		isCancel = true;
		
	}
	/**
	 * Status is set to EXTRACT before the file check, so a null or missing patch file returns
	 * quietly with status left at EXTRACT.
	 */
	public void createLocalPatch() throws Exception {
		this.setPatchStatus(EXTRACT);
		if ((this.patchFile != null) && (this.patchFile.exists())) {
			ArchiveService archService = new ArchiveService(this.patchFile);
			// With patchTargetDir "/opt/p" the archive goes to "/opt/p/patches/<current millis>";
			// the millisecond suffix gives each run its own directory.
			String targetDir = this.patchTargetDir != null ? this.patchTargetDir
					+ "/"
					: Configuration.ZALMERIO_TEMP_PATH;

			String dirStr = targetDir + "patches/" + System.currentTimeMillis();
			File dir = new File(dirStr);
			dir.mkdirs();
			archService.extractAllToLocation(dir);
			this.setPatchStatus(RUN);
			this.runAntPatch(dir);
			// Reached only if runAntPatch returns; an exception there leaves status at RUN.
			this.setPatchStatus(FINISHED);
		} else
			return;
	}


	

	/**
	 * The local prop shadows the field, so the patch's own properties are not written into
	 * site.properties.
	 */
	public void runAntPatch(File dir) throws Exception {
		Properties prop = new Properties();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(dir, "site.properties"));
			prop.setProperty("sitePath", WebUtil.createDefaultBaseURL());
			prop.store(fos, null);
		} catch (Exception e) {
			throw e;
		} finally {
		  if(fos != null){
			  try{
			fos.close();
			  }catch (Exception e) {
			}
		  }
		}

		File antXML = new File(dir, "patch.xml");

		// Quotes the build-file path only when it contains a space, e.g. "C:/my dir/patch.xml"
		// becomes -f "C:/my dir/patch.xml".
		String p = (antXML.getPath().indexOf(" ") != -1) ? "\"" : "";
		String command = "-f " + p + antXML.getPath() + p;
		// The target name is appended after -k; with no target, only the build file is passed.
		if (target != null)
			command += " -k " + target;

		// On Windows a nonblank service name is passed as the xpologServiceName property; blank or
		// null names are left out.
		if (ZalmerioSystemInfo.isWindows()) {
			String zalmeRioServiceName = Configuration
					.getInstance().getZalmeRioServiceName(true, true, true);
			if (zalmeRioServiceName != null
					&& zalmeRioServiceName.trim().length() > 0) {
				command += " -DxpologServiceName=" + zalmeRioServiceName;
			}
		}
		// String.replace rewrites every occurrence of "classes" in the command, including any
		// inside the extraction path, to the absolute root path plus "/classes".
		if (Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("developmentMode", false)) {
			command = command.replace("classes",
					new File(Configuration.ZALMERIO_ROOT_PATH)
							.getAbsolutePath() + "/classes");
		}
		Process proc = ProcessLoaderHelper.runLoader("antLoader",
				new File(Configuration.ZALMERIO_ROOT_PATH), command);
		// Both output streams are drained on their own threads before waitFor, so the child cannot
		// stall on a full pipe buffer.
		InputStreamConsumer errorConsumer = new InputStreamConsumer(
				proc.getErrorStream(), "ERROR");
		InputStreamConsumer outputConsumer = new InputStreamConsumer(
				proc.getInputStream(), "OUTPUT");

		errorConsumer.start();
		outputConsumer.start();

		proc.waitFor();
	}

	/**
	 * Returns false without sending if the handler builds no message or the node has no
	 * environment dump yet. With wait set, the result comes from waitForClusterServers. On success
	 * the instance's version and build are refreshed from its newest dump.
	 */
	public boolean createClusterPatch(EnterpriseInstance clusterInstance,
			String relativePath, boolean wait) {
		String clusterNodeId = clusterInstance.getId();

		PublishPatchMessageProducerHandler handler = new PublishPatchMessageProducerHandler(
				clusterNodeId, relativePath);
		ZalmeRioMessage message = handler.getMessageRequest();
		if (message != null) {
			// Captured before sending, so any dump the node writes after applying the patch is
			// strictly newer and signals that it is back.
			long timestamp = ZalmeRioSystemActivityDumper
					.getLatestDumpFileLastModified("environmentDump", clusterNodeId);
			if (timestamp == -1)
				return false;
			// Uses the same code and text that createRemotePatch records once its upload finishes.
			clusterInstance
					.updatePublishingnfo(2, "Started publishing patch");
			ClusterMessagingManager.getInstance().sendMessage(message);
			if (wait) {
				boolean result = waitForClusterServers(clusterNodeId, timestamp);
				if (result) {
					Properties properties = ClusterUtil
							.getInstancePropertiesFromDump(clusterNodeId);
					String version = properties.getProperty("version");
					String buildStr = properties.getProperty("build");
					// -1 marks "unknown"; a missing or unparsable build, such as "abc", is logged
					// and leaves the instance's build unchanged.
					int build = -1;
					if (buildStr != null)
						try {
							build = Integer.parseInt(buildStr);
						} catch (Exception e) {
							log.error("Failed to parse build of instance "
									+ clusterNodeId, e);
						}
					if (version != null) {
						clusterInstance.setVersion(version);
					}
					if (build != -1) {
						clusterInstance.setBuild(build);
					}

					clusterInstance
							.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_COMPLETED, null);
				} else {
					clusterInstance
							.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_FAILED, "Patch publishing failed");
				}
				return result;
			} else {
				return true;
			}

		} else
			return false;

	}

	/**
	 * Polls every 200 ms for a dump newer than timestamp, stopping on success, cancel or timeout.
	 * With the default 360000 ms that is roughly 1800 polls, and the method returns true only when
	 * a newer dump was seen.
	 */
	public boolean waitForClusterServers(String xplgClusterNodeId,
			long timestamp) {
		long start = System.currentTimeMillis();
		boolean isUp = false;

		while ((!isUp) && (!isCancel)
				&& (System.currentTimeMillis() - start < this.serverStartTimeout)) {
			long tmp = ZalmeRioSystemActivityDumper
					.getLatestDumpFileLastModified("environmentDump", xplgClusterNodeId);
			if (tmp > timestamp) {
				isUp = true;
				// Skips the sleep; the loop condition then fails because isUp is true.
				continue;
			}
			try {
				Thread.sleep(200L);
			} catch (Exception e) {
			}
		}
		if (isUp)
			return true;
		return false;
	}

	/**
	 * Returns false when the instance, its node or the communication object is null, or when
	 * connecting or sending throws. The connection is closed before any waiting starts.
	 */
	public boolean createRemotePatch(EnterpriseInstance remoteInstance,
			File file, boolean wait) {
		if (remoteInstance != null) {
			XplgNode node = remoteInstance.getXplgNode();
			if (node != null) {
				PublishPatchMessageProducerHandler handler = new PublishPatchMessageProducerHandler(
						file, remoteInstance, this.numberOfRemotePublishingThreads, false);
				ZalmeRioClientCommunication comm = node
						.createZalmeRioClientCommunication();
				if (comm != null) {
					try {
						comm.connect();
						ZalmeRioMessageExecuter executer = comm
								.createZalmeRioMessageExecuter();
						remoteInstance.updatePublishingnfo(1, "Uploading patch");
						executer.sendMessage(handler);
						remoteInstance.updatePublishingnfo(2, "Started publishing patch");

					} catch (Exception e) {
						return false;
					} finally {
						// Runs even when the catch returns false, so the connection is released on
						// every path.
						comm.close();
					}
					if (wait) {
						return waitForRemoteServers(remoteInstance);
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean waitForRemoteServers(EnterpriseInstance remoteInstance) {
		long start = System.currentTimeMillis();
		XplgNode node = remoteInstance.getXplgNode();
		node.getUserName();
		node.getPassword();
		node.getName();
		String host = node.getHost();
		String port = node.getPort();
		String context = node.getContext();
		if (context == null) {
			context = "";
		} else {
			context += "/";
		}
		String url = "http://" + host + ":" + port + "/" + context
				+ "empty.jsp";
		boolean isUp = false;
		while ((!isUp) && (!isCancel)
				&& (System.currentTimeMillis() - start < this.serverStartTimeout)) {
			try {
				URL urlUp = new URL(url);
				// Any exception, such as a refused connection, counts as not yet up and leads to a
				// 200 ms pause before retrying; the first successful read ends the loop.
				urlUp.getContent();
				isUp = true;
			} catch (Exception e) {
				try {
					Thread.sleep(200L);
				} catch (Exception e1) {
				}
			}
		}
		if (isUp)
			return true;
		return false;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public EnterpriseInstance getCurrentInstance() {
		return currentInstance;
	}

	public void setCurrentInstance(EnterpriseInstance currentInstance) {
		this.currentInstance = currentInstance;
	}

	public boolean isPublishToSelf() {
		return publishToSelf;
	}

	public void setPublishToSelf(boolean publishToSelf) {
		this.publishToSelf = publishToSelf;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public int getNumberOfRemotePublishingThreads() {
		return this.numberOfRemotePublishingThreads;
	}

	public void setNumberOfRemotePublishingThreads(
			int numberOfRemotePublishingThreads) {
		this.numberOfRemotePublishingThreads = numberOfRemotePublishingThreads;
	}

	public String getSourceContext() {
		return sourceContext;
	}

	public void setSourceContext(String sourceContext) {
		this.sourceContext = sourceContext;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isPublish() {
		return this.publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public JobStatus getJobStatus() {
		return this.status;
	}

	public void setJobStatus(JobStatus status) {
		this.status = status;
	}

	public String getPatchTargetDir() {
		return this.patchTargetDir;
	}

	public void setPatchTargetDir(String patchTargetDir) {
		this.patchTargetDir = patchTargetDir;
	}

	public int getPatchStatus() {
		return this.patchStatus;
	}

	public void setPatchStatus(int patchStatus) {
		this.patchStatus = patchStatus;
	}

	/**
	 * These three checks compare patchStatus with a single constant, so NO_STATUS makes all of
	 * them false.
	 */
	public boolean isExtracting() {
		return (this.patchStatus == EXTRACT);
	}

	public boolean isRunning() {
		return (this.patchStatus == RUN);
	}

	public boolean isFinished() {
		return (this.patchStatus == FINISHED);
	}
}
