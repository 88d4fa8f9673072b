/*
 * Builds a log browser whose files are fetched from a remote account on a timer. The configured
 * name expressions are turned into parsed file patterns and wrapped in an IntervalDataSource. That
 * source is paired with a TimedPumperManager holding the account, media, interval and
 * per-directory pattern lists. The built source is cached in both result and logDataSource, so
 * later create calls reuse it, and account and media must be set before it is built or
 * getJobStatus is called. checkLocationsChanges decides whether stored source locations changed,
 * and doFinished then deletes this browser's external data directory.
 */
package zalmerio.eye.admin.builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;

public class FTPSimpleBuilder extends SimpleLogBrowserBuilder
{	
	
	public static final String FTP_LOG_TYPE = "FTP_LOG_TYPE" ;
	protected long interval= -1;
	protected Account account = null;
	protected Media media = null;
	protected String sourceLocation = null;
	protected ArrayList sourceLocationList = new ArrayList();
	TimedPumperManager pumper = null;
	IntervalDataSource result = null;
	protected boolean autoUpdate = false;
	/**
	 * Passed to the pumper when the data source is built; defaults to true.
	 */
	protected boolean duringAdministration = true; 
	/**
	 * Passed to IntervalDataSource.setAllowUseInBackground when the data source is built.
	 */
	protected boolean workOnBackground = true;
	/**
	 * Set by checkLocationsChanges and read by doFinished, which clears it only after a successful
	 * delete.
	 */
	protected boolean  deleteOldLocationsDirs=false;
	
	
	public FTPSimpleBuilder()
	{
		setType(FTP_LOG_TYPE);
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
	
	
	protected LogDataSource createLogDataSource()  throws Exception
	{
		NameExpression exp= null,tmpExp;
		ArrayList _nameExprList=new ArrayList();
		// An existing source is handed to updateUsedDataSource and returned, so no second pumper
		// is created.
		if(logDataSource!=null) // logDataSource exists 
		{
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
			
		for(int indx =0;indx < nameExprList.size();indx++)
		{
			tmpExp = (NameExpression)nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
			ArrayList l = new ArrayList();
			ArrayList zalmerioPatterns = new ArrayList();
			String filePattern = null;
			String innerFilePattern=null;
			DefaultZalmerioParser parser = null;
			// Each pattern contributes its parsed outer path and its raw text; the loop stops
			// after the first pattern with an inner zip part, so later patterns in the same
			// expression are dropped.
			for (int i = 0 ; i < logsPatternArr.length ; i++){
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(logPattern);
				if (innerFilePattern !=null)
				{
					break;
				}
			}
			// The new expression keeps the directory and dynamic type but carries the parsed and
			// raw patterns as lists; the raw pattern string is copied back only when non-null.
			exp = new NameExpression(tmpExp.getDirectory(), l, zalmerioPatterns,tmpExp.getLogDynamicType(), tmpExp.getLogDynamicTypeToDisplay());
			if (tmpExp.getZalmerioNamePatternsStr()!=null){
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			_nameExprList.add(exp);
		}
		
		return createLogDataSource(_nameExprList,fileFilterConfiguration); 
	}
	
	protected LogDataSource createLogDataSource(ArrayList nameExpList,FileFilterConfiguration fileFilterConfiguration) throws Exception
	{
		// result guards this overload on its own, so callers reaching it directly still get the
		// single cached instance.
		if (result!=null) //dataSource already exist
		{
			updateUsedDataSource(result);
			return result;
		}
			
		result = new IntervalDataSource();
		updateMultiFilesDataSource(result,nameExpList,fileFilterConfiguration);// result is multiFileDataSource
		
		pumper = new TimedPumperManager();
		pumper.setAccount(account);
		pumper.setMedia(media);
		pumper.setInterval(interval);
		// Index j ties directory j to pattern list j in the pumper, in nameExpList order.
		for (int j=0;j<nameExpList.size();j++)
		{
			NameExpression nexpr = (NameExpression)nameExpList.get(j);
			pumper.getSourceDirLocationList().add(j,nexpr.getDirectory());
			List list = nexpr.getZalmerioPatternList();
			pumper.getSourceFilePatternList().add(j,list);
		}
		
		pumper.setDuringAdministration(duringAdministration);
		
				
		result.setAllowUseInBackground(workOnBackground);
		
		result.setDataViewMode(1);
		result.setPumperManager(pumper);
		result.startDataSource();
		// Stored in logDataSource so the no-argument overload, updateBuilder and saving all see
		// this source.
		logDataSource= result;
		return result;
	}
	
	
	public void updateBuilder() throws ZalmerioBuilderException 
	{
		super.updateBuilder();
		// Runs after the superclass update; the flag is applied only if logDataSource is an
		// IntervalDataSource by then.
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
	
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception 
	{
		// The browser ID reaches the data source before the superclass save; logDataSource must be
		// an IntervalDataSource here or the cast fails.
		saveLogBrowserHandle(lbromang,module,userContext);
		return super.saveLogBrowser(lbromang, module, userContext);
	}
	
	public void saveLogBrowserHandle(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception
	{
			((IntervalDataSource)logDataSource).setLogBrowserId(logBrowserID);
	}
	
	public boolean isLogCanBeUsed()
	{
		return false;
	}
	public boolean isDuringAdministration() {
		return duringAdministration;
	}

	public void setDuringAdministration(boolean duringAdministration) {
		this.duringAdministration = duringAdministration;
	}
	public boolean isWorkOnBackground() {
		return workOnBackground;
	}

	public void setWorkOnBackground(boolean workOnBackground) {
		this.workOnBackground = workOnBackground;
	}
	
public ArrayList getSourceLocationList() {
		return sourceLocationList;
	}

	public void setSourceLocationList(ArrayList sourceLocationList) {
		this.sourceLocationList = sourceLocationList;
	}
	public void checkLocationsChanges(ArrayList newNameExprList, String oldSourceListStr)
	{
		if (oldSourceListStr==null || oldSourceListStr.length()==0){
			deleteOldLocationsDirs= false;
			
		}
		else
		{
			String[] oldSourceList = oldSourceListStr.split(":");
			
			if (oldSourceList==null || oldSourceList.length==0){
				deleteOldLocationsDirs= false;
				return;
				
			}
			if (newNameExprList==null || newNameExprList.size()==0){
				deleteOldLocationsDirs= false;
				return;
				
			}
			
			if (oldSourceList.length!=newNameExprList.size())
				deleteOldLocationsDirs = true;
			else
			{
				int indx=0;
				boolean foundChanges= false;
				while (indx < oldSourceList.length && !foundChanges){
					NameExpression nexp = (NameExpression)newNameExprList.get(indx);
					String path = nexp.getDirectory()+nexp.getZalmerioNamePatternsStr();
					foundChanges = !(path.equals (oldSourceList[indx]));
					indx++;
				}
				deleteOldLocationsDirs = foundChanges;
			}
			
			
		}
		
	}
	
	public void doFinished(){
			if (deleteOldLocationsDirs)
			{
				
				// Deletes the external data directory named by logBrowserID; on IOException the
				// flag stays set, so a later doFinished call tries again.
				File path = new File(IntervalDataSource.EXTERNAL_DATA_DIR + logBrowserID);
				if(path.exists()){
					try {
						FileUtil.deleteFile(path, false);
						deleteOldLocationsDirs = false;
					} catch (IOException e) {
						log.error("Failed to delete old dirs locations from "+ "externaldata/" + logBrowserID + "." + e.getMessage());
					}

				}
				
			}
			
		}
	public Account getBuilderAccount() {
		return account;
	}
	public void setBuilderAccount(Account acc)
	{
		 setAccount(acc);
	}
	
}
