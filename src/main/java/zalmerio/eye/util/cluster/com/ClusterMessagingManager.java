/*
 * Singleton that works only in cluster mode. There it wires a cluster messaging client over a
 * log4j message client, starts the file-system activity nodes, and starts a background dumper
 * thread. sendMessage puts messages that carry data into the shared ClusterMessages batch and
 * passes other messages straight to the client; without a client it does nothing and returns null.
 * At each dump interval the dumper cuts the batch and appends it to a rolling clustermessages file
 * as a block prefixed by its count. It then sends an update through this same manager with the
 * file and byte range just written. Files roll over once per time span, and the oldest ones beyond
 * the keep limit are deleted.
 */
package zalmerio.eye.util.cluster.com;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.log4j.ZalmerioLog4JMessageClient;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.com.client.ZalmeRioClusterMessagingClient;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateClusterDataProducerHandler;
import zalmerio.eye.util.cluster.com.server.ClusterActivityFSNodes;

public class ClusterMessagingManager
{
	private static ClusterMessagingManager current = null;
	protected ZalmeRioClusterMessagingClient client = null;
	protected ClusterActivityFSNodes clusterActivityNodes;
	protected boolean isCancel = false;
	protected boolean isInitiliaze = false;

	protected ClusterMessages messages = new ClusterMessages();
	/**
	 * The defaults are 600000 ms (ten minutes) per messages file, a dump every 10000 ms, and two
	 * files kept.
	 */
	protected int clusterMessagesFileTimespan = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.messagesFileTimeSpan", 600000);
	protected int clusterMessagesDumpInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.messagesDumpInterval", 10000);
	protected int clusterMessagesFilesToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.messagesFilesToKeep", 2);

	protected static ClusterMessagingFilesComparator FILE_COMPERATOR = new ClusterMessagingFilesComparator();

	public static final String CLUSTER_DIRECTORY_NAME = "cluster";
	public static final String CLUSTER_ACTIVITY_LOG_NAME = "clusteractivity";
	public static final String CLUSTER_MESSAGES_FILE_NAME = "clustermessages";

	protected final static Logger log = Logger.getLogger(ClusterMessagingManager.class);

	/**
	 * init runs once, inside the lock, when the instance is first created.
	 */
	public static ClusterMessagingManager getInstance()
	{
		if (current == null)
		{
			synchronized (ClusterMessagingManager.class)
			{
				if (current == null)
				{
					current = new ClusterMessagingManager();
					current.init();
				}
			}

		}
		return current;
	}

	public void init()
	{
		// Outside cluster mode client stays null, which makes sendMessage a no-op returning null.
		if (!Configuration.getInstance().isCluster())
			return;
		if (client == null)
		{
			ZalmeRioClusterMessagingClient comm = new ZalmeRioClusterMessagingClient();
			Properties prop = new Properties();
			// Cluster activity messages go out through the log4j logger named clusteractivity.
			prop.setProperty("loggerName", CLUSTER_ACTIVITY_LOG_NAME);
			ZalmerioLog4JMessageClient messageClient = new ZalmerioLog4JMessageClient(prop);
			comm.setComm(messageClient);
			client = comm;
		}
		if (client != null)
			client.init();

		if (clusterActivityNodes == null)
			clusterActivityNodes = new ClusterActivityFSNodes();

		if (clusterActivityNodes != null)
		{
			clusterActivityNodes.init();
			clusterActivityNodes.start();

		}

		// Every call to init starts another dumper thread; getInstance calls it only once.
		MessagesDumperThread messagesDumperThread = new MessagesDumperThread();
		messagesDumperThread.start();
	}

	/**
	 * Messages that carry data return null at once; their payload reaches other nodes later as a
	 * byte range in a messages file.
	 */
	public ZalmeRioMessage sendMessage(ZalmeRioMessage message)
	{
		if (client != null)
		{
			if (message.hasData())
			{
				messages.addMessage(message);
				return null;
			}

			return client.sendMessage(message);
		}
		return null;
	}

	class MessagesDumperThread extends Thread
	{
		protected File messagesDirectory = null;
		protected String messagesDirectoryPath = null;
		protected File currentFile;
		protected List<String> files;
		protected boolean isCancel = false;

		MessagesDumperThread()
		{
			// The property is joined without an added separator, e.g. "abc/" gives
			// ${zalmerio.root.path}/log/abc/cluster/.
			String machineNameUIDPath = System.getProperty("zalmerio.machine.name.path");
			messagesDirectoryPath = "${zalmerio.root.path}/log/" + machineNameUIDPath + CLUSTER_DIRECTORY_NAME + "/";
			messagesDirectory = new File(ZalmerioUtil.replaceWithEnvVariables(messagesDirectoryPath));

			files = new ArrayList<>();
			File[] clusterMessagesFiles = messagesDirectory.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.getName().startsWith(CLUSTER_MESSAGES_FILE_NAME);
				}
			});
			if (clusterMessagesFiles != null)
			{
				// Files already on disk are listed oldest first by last-modified time, so the
				// retention in updateFile deletes the oldest first.
				Arrays.sort(clusterMessagesFiles, FILE_COMPERATOR);
				for (int i = 0; i < clusterMessagesFiles.length; i++)
					files.add(clusterMessagesFiles[i].getName());
			}

		}

		@Override
		public void run()
		{
			while (!isCancel)
			{
				try
				{
					// An unsynchronized check of the count lets idle cycles skip getBytes.
					int numMessages = messages.getNumberOfMessages();
					if (numMessages > 0)
					{
						ClusterMessages.ClusterMessagesResponse response = messages.getBytes();
						byte[] bytes = response != null ? response.bytes : null;

						if (bytes != null && bytes.length > 0)
						{
							// Uses the count captured inside getBytes, because messages may have
							// been added after the check above.
							numMessages = response.getNumOfMessages();

							updateFile();

							RandomAccessFile raf = null;
							long startPosition = -1;
							boolean sendMessage = false;
							try
							{
								raf = new RandomAccessFile(currentFile, "rw");
								// Each record is appended at the end of the file as a 4-byte
								// big-endian count followed by the gzip bytes.
								startPosition = raf.length();
								raf.seek(startPosition);
								raf.writeInt(numMessages);
								raf.write(bytes);

							}
							catch (Exception e)
							{
								log.error("Failed to dump messages to file " + currentFile, e);
							}
							finally
							{
								if (raf != null)
								{
									try
									{
										raf.close();
										sendMessage = true;
									}
									catch (IOException e)
									{
										log.error("Failed to close messages file " + currentFile, e);
									}
								}

							}

							if (sendMessage)
							{
								String summary = response != null ? response.getSummary() : null;
								// bytes.length+int size
								long endPosition = startPosition + 4 + bytes.length;
								UpdateClusterDataProducerHandler producerHandler = new UpdateClusterDataProducerHandler();
								// Sends the unexpanded path with ${zalmerio.root.path}, so each
								// receiver resolves the root for itself.
								producerHandler.setClusterMessagesFilePath(messagesDirectoryPath + currentFile.getName());
								producerHandler.setNumMessages(numMessages);
								producerHandler.setStartPosition(startPosition);
								producerHandler.setEndPosition(endPosition);
								producerHandler.setTimestamp(System.currentTimeMillis());
								ZalmeRioMessage message = producerHandler.getMessageRequest();
								if (message != null && summary != null && summary.length() > 0)
									message.setProperty("summary", summary);
								// Sent through the singleton, so it goes nowhere when no client
								// exists.
								ClusterMessagingManager.getInstance().sendMessage(message);
							}
						}
					}

					try
					{
						Thread.sleep(clusterMessagesDumpInterval);
					}
					catch (InterruptedException e)
					{
						// An interrupt during the sleep ends the dumper loop; other throwables are
						// logged and the loop continues.
						log.error("Message dumper thread interrupted", e);
						break;
					}

				}
				catch (Throwable e)
				{
					log.error("Failed to dump messages to file " + currentFile, e);
				}
			}
		}

		protected String getClusterMessageFileName()
		{
			// The millisecond suffix makes each name unique, and the prefix matches the startsWith
			// filter used at startup.
			return CLUSTER_MESSAGES_FILE_NAME + System.currentTimeMillis();
		}

		/**
		 * Opens a new file when the current time falls in a later step than the current file's
		 * last modification, as computed by DateUtil.getStartTimeByStep. With no current file, the
		 * step is -1, so the first dump after startup always creates a new file.
		 */
		protected synchronized void updateFile()
		{
			long lastModified = currentFile != null ? currentFile.lastModified() : -1;

			long lastModifiedByStep = lastModified > -1 ? DateUtil.getStartTimeByStep(lastModified, clusterMessagesFileTimespan) : -1;

			long current = System.currentTimeMillis();

			long currentByStep = DateUtil.getStartTimeByStep(current, clusterMessagesFileTimespan);

			if (currentByStep > lastModifiedByStep)
			{
				// the node's cluster folder may not exist yet (the cluster activity log makes it at its first message)
				messagesDirectory.mkdirs();
				currentFile = new File(messagesDirectory, getClusterMessageFileName());
				files.add(currentFile.getName());

				// Retention runs only when more than one file is kept. For example, with a keep
				// limit of 2 and three names in the list, len is 1 and only the oldest is deleted.
				if (clusterMessagesFilesToKeep > 1)
				{
					List<String> removedFiles = new ArrayList<>();
					if (files.size() > clusterMessagesFilesToKeep)
					{
						// remove the first
						int len = files.size() - clusterMessagesFilesToKeep;
						for (int i = 0; i < len; i++)
						{
							String fileName = files.get(i);
							File f = new File(messagesDirectory, fileName);

							try
							{
								if (f.exists())
								{
									FileUtil.deleteFile(f);
									removedFiles.add(fileName);
								}
							}
							catch (IOException e)
							{
								log.error("Failed to delete cluster messages file " + f, e);
							}
						}
					}

					// Only names whose file existed and was deleted leave the list.
					files.removeAll(removedFiles);
				}
			}
		}

	}

	/**
	 * Orders files by ascending last-modified time, with null first. Ties keep their array order,
	 * because Arrays.sort on objects is stable.
	 */
	protected static class ClusterMessagingFilesComparator implements Comparator<File>, Serializable
	{
		private static final long serialVersionUID = 6286883831172550976L;

		@Override
		public int compare(File file1, File file2)
		{
			if (file1 == file2)
				return 0;

			if (file1 == null)
				return -1;

			if (file2 == null)
				return 1;

			long lastModified1 = file1.lastModified();
			long lastModified2 = file2.lastModified();

			if (lastModified1 > lastModified2)
				return 1;

			if (lastModified1 < lastModified2)
				return -1;

			return 0;
		}

	}

	/**
	 * Starts site management, sends one message carrying two properties, and then exits the JVM,
	 * which also stops the dumper thread.
	 */
	public static void main(String[] arg) throws Exception
	{
		SiteManagment.getInstance();
		ClusterMessagingManager mgr = ClusterMessagingManager.getInstance();

		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setProperty("p1", "v1");
		message.setProperty("p2", "v2");

		mgr.sendMessage(message);

		System.exit(0);

	}

}
