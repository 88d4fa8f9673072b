/*
 * Builds an XML log browser whose files are pulled from a remote account on a timer by a
 * TimedPumperManager attached to an IntervalDataSource. The source is built once and cached in
 * result and logDataSource. Account, media and interval must be set beforehand, and the pumper is
 * always marked as during administration.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserContext;

public class FTPXMLLogBrowserBuilder extends XMLLogBrowserBuilder
{	
	
	public static final String FTP_XML_LOG_TYPE = "FtpXmlLog" ;
	protected long interval= -1;
	protected Account account = null;
	protected Media media = null;
	protected String sourceLocation = null;
	TimedPumperManager pumper = null;
	IntervalDataSource result = null;
	protected boolean autoUpdate = false;
	
	
	public FTPXMLLogBrowserBuilder()
	{
		setType(FTP_XML_LOG_TYPE);
	}
	
	public void setRefreshInterval(long _interval)
	{
		interval = _interval;
	}
	
	public void setAccount(Account acc)
	{
		account = acc ;
	}
	
	public void setMedia(Media _media)
	{
		media = _media;
	}
	
	public void setSourceLocation(String _source)
	{
		sourceLocation = _source ;
	}
	
	/*
	 * Create IntervalDataSource 
	 * */
	protected LogDataSource createLogDataSource(ArrayList nameExpList,FileFilterConfiguration fileFilterConfiguration) throws Exception
	{
		// A second call returns the cached source as is, without passing it to
		// updateUsedDataSource.
		if (result!=null) //dataSource already exist
			return result;
		result = new IntervalDataSource();
		updateMultiFilesDataSource(result,nameExpList,fileFilterConfiguration);
		pumper = new TimedPumperManager();
		pumper.setAccount(account);
		pumper.setMedia(media);
		pumper.setInterval(interval);
	
		// Directory j and pattern list j in the pumper come from the j-th name expression, keeping
		// both lists aligned with nameExpList.
		for (int j=0;j<nameExpList.size();j++)
		{
			NameExpression nexpr = (NameExpression)nameExpList.get(j);
			pumper.getSourceDirLocationList().add(j,nexpr.getDirectory());
			List list = nexpr.getZalmerioPatternList();
			pumper.getSourceFilePatternList().add(j,list);
		}
		
		pumper.setDuringAdministration(true); 
				
		result.setDataViewMode(1);
		result.setPumperManager(pumper);
		result.startDataSource();
		// Stored in logDataSource so updateBuilder and saveLogBrowser act on this source.
		logDataSource= result;
		return result;
	}

	
	public void updateBuilder() throws ZalmerioBuilderException 
	{
		super.updateBuilder();
		// Applied after the superclass update and only when the data source is an
		// IntervalDataSource.
		if (logDataSource instanceof IntervalDataSource)
			((IntervalDataSource)logDataSource).setAutoUpdate(autoUpdate);
	}
	
	
	protected void initLogBrowserManager() 
	{
		
		super.initLogBrowserManager();
		logBrowser.setIgnoreProxy(true);
		
	}
	
	public JobStatus getJobStatus()
	{
		return media.getJobStatus();
	}
	
	public void setAutoUpdate(boolean autoUpdate)
	{
		this.autoUpdate=autoUpdate;
	}
	
	/**
	 * logDataSource must already be an IntervalDataSource; it receives the browser ID before the
	 * superclass save.
	 */
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception 
	{
		((IntervalDataSource)logDataSource).setLogBrowserId(logBrowserID);
		return super.saveLogBrowser(lbromang, module, userContext);
	}

	public boolean isLogCanBeUsed()
	{
		return false;
	}
	
}
