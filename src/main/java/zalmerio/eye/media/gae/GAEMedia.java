/*
 * Downloads App Engine logs for a GAEAccount through an AppEngineCloudExpoClient and reports
 * progress through a JobStatus and the inherited status file. connect builds and connects the
 * client. putFileAtLocation and getCloudApplications need that client, and without it they fail or
 * return null. close disconnects the client and drops it, so a new connect is needed afterwards.
 * The temporary directory is read during connect, so setTmpDirectory has to be called before
 * connect.
 */
package zalmerio.eye.media.gae;

import com.zalmerio.cloud.appengine.driver.AppEngineCloudExpoClient;
import com.zalmerio.cloud.appengine.logs.AppEngineLogAdapter;
import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogFilter;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.FileUtil;

public class GAEMedia extends AbstractMedia 
{
	protected static final Logger log = Logger.getLogger(GAEMedia.class);

	public  static final String GAE_MEDIA_TYPE = "GaeMedia";
	
	protected GAEAccount account;
	protected AppEngineCloudExpoClient client;
	protected JobStatus gaeStatus;
	protected String id = null;
	protected String tmpDirectory;

	public GAEMedia() 
	{
		gaeStatus = new JobStatus();
	}
	
	@Override
	public String getType() {
		return GAE_MEDIA_TYPE;
	}

	@Override
	public boolean connect(Account account) 
    {
		// Any other account type returns false and leaves the previous client in place.
		if (account instanceof GAEAccount)
		{
			this.account = (GAEAccount)account;

			// Email and password must be non-null, because Properties rejects null values with a
			// NullPointerException that this method does not catch.
			Properties props = new Properties();
			
			String rootPath  = new File(Configuration.ZALMERIO_LOCAL_ROOT).getAbsolutePath();
			
			props.setProperty("email", this.account.getEmail());
			props.setProperty("password", this.account.getPassword());
			props.setProperty("connectName", "sourceName");
			props.setProperty("tmpDirectory", getTmpDirectory());
			props.setProperty("rootDirectory", rootPath);
			
			// Each call creates a new client, given a GAECloudLogLineFormatter, that replaces any
			// earlier one.
			client = new AppEngineCloudExpoClient(new GAECloudLogLineFormatter());
			try
			{
				client.connect(props);
				return client.isConnected();
			} catch (CloudException e)
			{
				log.error("Failed to connect GAE with email " + this.account.getEmail(), e);
			}
		}
		return false;
	}

    private String getTmpDirectory() {
		// Falls back to the configured temporary path when no directory was set.
		if (tmpDirectory == null)
			return Configuration.ZALMERIO_TEMP_PATH + "";
    	return tmpDirectory;
	}

	public void setTmpDirectory(String tmpDirectory) {
		this.tmpDirectory = tmpDirectory;
	}

	@Override
	public XFileInfo[] getFileList(String source) 
    {
		return new XFileInfo[0];
	}
	
	@Override
	public boolean close() 
	{
		if (client != null){
			client.close();
			// The client reference is cleared whether or not it reports disconnected; the return
			// value only tells whether the disconnect took effect.
			boolean closed = !client.isConnected();
			client = null;
			return closed;
		}
		// With no client there is nothing to close, which counts as success.
		return true;
	}
	
	@Override
	public JobStatus getJobStatus() 
	{
		return gaeStatus;
	}
	@Override
	public void setId(String id) 
	{
		this.id = id;
	}
	
	@Override
	public String getId() 
	{
		return id;
	}
	
	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile,FilterCollection filterCol, long dataToFetch) 
	{
		if (client != null && client.isConnected()){
    	try 
    	{
    		gaeStatus.setCurrentStatus("Downloading Files");
			FileUtil.writeMessageToFile(statusFile, "Downloading Files");
    		// The file name serves as the App Engine log id. Logs are collected into a directory
    		// rather than written to targetFile itself.
    		String logId= fileName;
    		Properties properties = new Properties();
    		// A parent named temp is skipped, so collection goes into the directory above it. A
    		// targetFile without a parent throws a NullPointerException, which the catch below
    		// reports as a failed download.
    		File parentDir = targetFile.getParentFile();
    		if (parentDir.getName().equals("temp"))
    		{
    			parentDir = parentDir.getParentFile();
    		}
    		// The time derived from the latest file in that directory is passed to the log adapter
    		// as startTime.
    		long startTimeByLatestFile = AppEngineLogAdapter.getTimeByLatestFile(parentDir);
    		properties.put("startTime", String.valueOf(startTimeByLatestFile));
    		CloudLogAdapter logAdapter = client.getLogAdapter(logId, properties);
    		// Any other adapter type collects nothing, yet the method still reports completion.
    		if (logAdapter instanceof AppEngineLogAdapter)
    		{
    			AppEngineLogAdapter aeLogAdapter = (AppEngineLogAdapter)logAdapter;
    			CloudLogFilter filter = new CloudLogFilter();
    			aeLogAdapter.collect(parentDir.getAbsolutePath(), filter);
    		}
		} catch (Exception e) 
		{
			log.error("Failed to put file "+fileName+""+targetFile,e);
			// Every failure sets errorMessage, marks the status failed and returns false.
			errorMessage = e.getMessage();
			gaeStatus.setCurrentStatus("Downloading Failed");
			FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
			gaeStatus.setFailed(true);
			FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
			return false;
		} 
		gaeStatus.setCurrentStatus("Downloading Completed");
		FileUtil.writeMessageToFile(statusFile, "Downloading Completed");
		return true;
		}
		log.error("Failed to put file "+source+fileName+""+targetFile + " because client is " + (client == null?"null":"not connected"));
		return false;
	}
	

	public CloudApplication[] getCloudApplications(boolean includeEmpty)
	{
		// Returns null when connect has not run or the client throws CloudException, so callers
		// must check for null.
		if (client != null)
		{
			try 
			{
				return client.getCloudApplications(includeEmpty);
			} catch (CloudException e) 
			{
				log.error("Failed to get cloud application for account " + (account == null? "" : account.getAccountName()), e);
			}
		}
		return null;
	}

}
