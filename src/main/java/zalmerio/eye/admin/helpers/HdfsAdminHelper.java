/*
 * Finds the HdfsMediaMultiFilesDataSource behind a log browsing manager to read or replace its
 * account, detects the Hadoop client version from jars in the local lib folder, and keeps a temp
 * directory per log id in the user's history. getHdfsVersionInformation labels the detected
 * version by comparing it against 0.20.2 with HadoopVersionComparator.
 */
package zalmerio.eye.admin.helpers;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.HdfsMediaMultiFilesDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;

public class HdfsAdminHelper 
{
    public static final String TEMP_DIRS = "TempDirs";
	public final static String VERSION_0_20_2 = "0.20.2";
	public static HadoopVersionComparator HADOOP_VERSIONS_COMP = new HadoopVersionComparator();
		
	/**
	 * Takes the online source of a MultiLogDataSource, then the HDFS source directly or inside one
	 * XMLElementDataSource, else null.
	 */
	public final static HdfsMediaMultiFilesDataSource getHdfsDataSource(LogBrowsingManager manager)
	{
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource multiDs)
		{
			ds = multiDs.getOnlineDataSource();
		}
		if ((ds != null) && (ds instanceof HdfsMediaMultiFilesDataSource))
		{
			return (HdfsMediaMultiFilesDataSource)ds;
		}
		else if ((ds != null) && (ds instanceof XMLElementDataSource))
		{
			DataSource dsx = ((XMLElementDataSource)ds).getDataSource();
			if ((dsx != null) && (dsx instanceof HdfsMediaMultiFilesDataSource))
			{
				return (HdfsMediaMultiFilesDataSource)dsx;
			}
		}
				
		return null;
	}
	
	public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute)
	{
		return -1;
	}
	
	public static Account getAccount(LogBrowsingManager manager)
	{
		HdfsMediaMultiFilesDataSource ds = getHdfsDataSource(manager);
		if (ds != null)
		{
			return ds.getAccount();
		}
		
		return null;		
	}
	
    /**
     * Does nothing when no HDFS source is found.
     */
    public static void setAccount(LogBrowsingManager manager, HDFSAccount account)
    {
    	HdfsMediaMultiFilesDataSource ds = getHdfsDataSource(manager);
    	if (ds != null)
    	{
    		ds.setAccount(account);
    	}    	
    }
    
    public static String getHdfsClientVersion() 
    {
        File rootPath = new File(Configuration.ZALMERIO_LOCAL_ROOT);
        File libPath = new File(rootPath, "lib");
        if (libPath.exists()) 
        {
            File[] hadoopJars = libPath.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.toLowerCase().startsWith("hadoop");
                }
            });
            if (hadoopJars != null && hadoopJars.length > 0)
            {
                Pattern p = Pattern.compile("hadoop-(core-)?(\\d+(\\.\\d+)+)(-core)?\\.jar");
                // listFiles order is unspecified, so with several matching jars the result is not
                // predictable.
                for (int i = 0; i < hadoopJars.length; i++)
                {
                    String jar = hadoopJars[i].getName();
                    Matcher m = p.matcher(jar);
                    if (m.matches())
                    {
                        return m.group(2);
                    }
                }
            }
        }

        return null;
    }
    
    public static String getHdfsVersionInformation()
    {
    	String versionInformation = "";
    	String supportedVersion = getHdfsClientVersion();

    	if ((supportedVersion == null) || (HADOOP_VERSIONS_COMP.compare(supportedVersion, VERSION_0_20_2) > 0))
    	{
	        versionInformation = "version 0.20.203.0 or higher";
    	}
    	else
    	{
	        versionInformation = "version 0.20.2 or lower";
    	}
    	
    	return versionInformation;
    }
    
	public static class HadoopVersionComparator implements Comparator<String>
	{
		public int compare(String o1, String o2)
		{
			String[] arr1 = o1.split("\\.");
			String[] arr2 = o2.split("\\.");
			
			int len = Math.min(arr1.length, arr2.length);
			
			for (int i = 0; i < len; i++)
			{
				int int1 = Integer.parseInt(arr1[i]);
				int int2 = Integer.parseInt(arr2[i]);
				if (int1 > int2)
				{
					return 1;
				}
				else if (int1 < int2)
				{
					return -1;
				}
			}
			
			return 0;
		}
	}
	
	/**
	 * Temp directories live in the user's history keyed by log id, where getTempDirFromEnv reads
	 * them back.
	 */
	public static void setTempDirInEnv(UserEnvironment env, String logId, String tempDir)
	{
		UserHistory hist = env.getHist();
		hist.setTempDirInEnv(logId, tempDir);
	}
	
	public static String getTempDirFromEnv(UserEnvironment env, String logId)
	{
		UserHistory hist = env.getHist();
		return hist.getTempDirFromEnv(logId);
	}
}
