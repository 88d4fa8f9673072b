/*
 * Records cluster activity as empty marker files laid out as CLUSTER_ACTIVITY_PATH/type/id, where
 * the file name is the activity id. Saving creates the marker, listing returns the names found in
 * a type's folder, and removing deletes one marker; the three methods share only that path layout
 * and need no call order. It also reads a few environment properties from an instance's latest
 * environment dump.
 */
package zalmerio.eye.util.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;

public class ClusterUtil
{
	public final static Logger log = Logger.getLogger(ClusterUtil.class);

	public static final String CLUSTER_CONF_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/";
	public static final String CLUSTER_ACTIVITY_PATH = CLUSTER_CONF_PATH + "activity/";

	public static void saveClsuterActivity(String type, String id)
	{
		File acivityFolder = new File(CLUSTER_ACTIVITY_PATH, type);
		if (!acivityFolder.exists())
		{
			// A failed mkdirs is only logged; the method still goes on and tries to create the
			// file.
			if (!acivityFolder.mkdirs())
			{
				log.error("Failed to save cluster activity, type=" + type + ", id=" + id);
			}
		}

		File activityFile = new File(acivityFolder, id);
		// An existing marker is left as is, so saving the same type and id twice has the same
		// result as saving it once.
		if (!activityFile.exists())
		{
			try
			{
				activityFile.createNewFile();
			}
			catch (IOException e)
			{
				log.error("Failed to save cluster activity, type=" + type + ", id=" + id, e);
			}
		}
	}

	/**
	 * Returns the entry names in whatever order listFiles gives. A missing folder or a failed
	 * listing yields an empty array, never null.
	 */
	public static String[] getClusterActivities(String type)
	{
		List<String> clusterActivities = new ArrayList<>();

		File acivityFolder = new File(CLUSTER_ACTIVITY_PATH, type);
		if (acivityFolder.exists())
		{
			File[] activities = acivityFolder.listFiles();
			if (activities != null)
			{
				for (int i = 0; i < activities.length; i++)
				{
					clusterActivities.add(activities[i].getName());
				}
			}
		}

		return clusterActivities.toArray(new String[clusterActivities.size()]);
	}

	/**
	 * A missing folder or marker is not an error; the method then does nothing.
	 */
	public static void removeClusterActivity(String type, String id)
	{
		File acivityFolder = new File(CLUSTER_ACTIVITY_PATH, type);
		if (acivityFolder.exists())
		{
			File activityFile = new File(acivityFolder, id);
			if (activityFile.exists())
			{
				if (!activityFile.delete())
				{
					log.error("Failed to remove cluster activity, type=" + type + ", id=" + id);
				}
			}
		}
	}

	/**
	 * Copies only build, isWar, isCluster, zalmerio.host.ips and zalmerio.host.ports. The result
	 * is empty when there is no dump path, the file is missing or loading fails.
	 */
	public static Properties getInstancePropertiesFromDump(String instanceId)
	{
		Properties properties = new Properties();
		String environmentDumpFilePath = ZalmeRioSystemActivityDumper.getLatestDumpFilePath("environmentDump", instanceId);
		if (environmentDumpFilePath != null)
		{
			File environmentDumpFile = new File(environmentDumpFilePath);
			if (environmentDumpFile.exists())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(environmentDumpFile);
					Properties tmp = new Properties();
					tmp.load(fis);

					String build = tmp.getProperty("build");
					// Blank values are skipped, so the caller's getProperty returns null for them
					// rather than an empty string.
					if (build != null && build.trim().length() > 0)
						properties.setProperty("build", build);

					String isWar = tmp.getProperty("isWar");
					if (isWar != null && isWar.trim().length() > 0)
						properties.setProperty("isWar", isWar);

					String isCluster = tmp.getProperty("isCluster");
					if (isCluster != null && isCluster.trim().length() > 0)
						properties.setProperty("isCluster", isCluster);

					String zalmerioHostIps = tmp.getProperty("zalmerio.host.ips");
					if (zalmerioHostIps != null && zalmerioHostIps.trim().length() > 0)
						properties.setProperty("zalmerio.host.ips", zalmerioHostIps);

					String zalmerioHostPorts = tmp.getProperty("zalmerio.host.ports");
					if (zalmerioHostPorts != null && zalmerioHostPorts.trim().length() > 0)
						properties.setProperty("zalmerio.host.ports", zalmerioHostPorts);
				}
				catch (Exception e)
				{
					log.error("Failed to read the cluster instance build number of instance " + instanceId + ", environmentDumpFilePath="
							+ environmentDumpFilePath, e);
				}
				finally
				{
					// Errors while closing are swallowed, because the properties have already been
					// read by then.
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}

		return properties;
	}
}
