/*
 * Builds log data sources for files reached through an external media account. The constructor
 * stamps the type and sets a default date-filter time gap and file rotation, read once from
 * configuration properties with fallbacks of 1 and 4. createLogDataSource turns each configured
 * name expression into parsed outer-file patterns. For zip-inner paths it also builds an
 * index-aligned secondary list, then hands off to either the zip path or the multi-files path. The
 * multi-files source is cached in both result and logDataSource, so later calls reuse it until
 * resetLogDataSource clears them. updateFromLogBrowserManager reloads the account and media from
 * an existing log browser.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.ExternalDataSourcesAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.ExternalMediaMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.ext.ExternalAccount;

public class ExternalMediaLogBuilder extends SimpleLogBrowserBuilder{
	public static final String EXTERNAL_MEDIA_LOG_TYPE = "EXTERNAL_MEDIA_LOG_TYPE";
	/**
	 * Value passed to DateFilter.setTimeGap in updateDefaults; property falls back to 1 when
	 * absent.
	 */
	private static final int DEFAULT_TIME_GAP = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.external.default.time.range.days" , 1);
	private static final int DEFAULT_FILE_ROTATION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.external.default.file.rotation" , 4);
	
	protected Account account = null;
	protected Media media = null;
	
	protected ExternalMediaMultiFilesDataSource result = null;
	
	public ExternalMediaLogBuilder(){
		super();
		setType(EXTERNAL_MEDIA_LOG_TYPE);
		updateDefaults();
	}
	
	/**
	 * Keeps any existing date filter but always overwrites its time gap; because it runs in the
	 * constructor, later caller settings replace these defaults.
	 */
	private void updateDefaults() {
		if(fileFilterConfiguration == null) {
			fileFilterConfiguration = new FileFilterConfiguration();
		}
		DateFilter df = fileFilterConfiguration.getDateFilter();
		if(df == null) {
			df = new DateFilter();
		}
		df.setTimeGap(DEFAULT_TIME_GAP);
		fileFilterConfiguration.setDateFilter(df);
		
		setFileBehavior(DEFAULT_FILE_ROTATION);
	}

	@Override
	protected LogDataSource createLogDataSource() throws Exception {
		// Once a data source exists it is reused; updateUsedDataSource runs before returning it.
		if(logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		
		boolean isZipFileDataSuorce = false;
		NameExpression exp = null;
		NameExpression secendoryExp = null;
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();
		String filePattern;
		String innerFilePattern;
		for (int indx=0;indx<nameExprList.size();indx++){
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
			
			ArrayList namePatterns = new ArrayList();
			ArrayList innerNamePatterns = new ArrayList();
			ArrayList zalmerioPatterns1 = new ArrayList();
			ArrayList zalmerioPatterns2 = new ArrayList();
			filePattern = null;
			innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			// Each outer path is parsed into a name pattern while the raw pattern goes into
			// zalmerioPatterns1, keeping those two lists index-aligned.
			for (int i=0;i<logsPatternArr.length;i++){
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);					
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				namePatterns.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns1.add(logPattern);
				
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				// Only patterns with a path inside a zip feed the inner lists, so
				// innerNamePatterns and zalmerioPatterns2 align with each other but not with the
				// outer lists.
				if (innerFilePattern != null){
					parser = new DefaultZalmerioParser(innerFilePattern);
					parser.parse();
					innerNamePatterns.add(parser.getHead().getPatternToEnd());
					zalmerioPatterns2.add(logPattern);
				}
			}
			
			String directory = tmpExp.getDirectory();
			if(directory != null) {
				// Backslashes become forward slashes, e.g. "C:\logs\app" becomes "C:/logs/app".
				directory = directory.replaceAll("\\\\" , "/");
			}
			
			exp = new NameExpression(directory, namePatterns, zalmerioPatterns1 , tmpExp.getLogDynamicType() ,tmpExp.getLogDynamicTypeToDisplay()) ; 
			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			_nameExprList.add(exp);
			
			if (zalmerioPatterns2.size()>0){
				isZipFileDataSuorce = true;
				secendoryExp = new NameExpression(directory, innerNamePatterns, zalmerioPatterns2); 
				// Pads with nulls so each secondary expression sits at the same index as its name
				// expression: with expressions 0 and 1 plain and 2 zipped, two nulls are added at
				// indx 2, then the secondary lands at index 2.
				while (indx>_secenderyExprList.size()){
					for (int j=_secenderyExprList.size();j<indx;j++){
						_secenderyExprList.add(null);						
					}
				}
				_secenderyExprList.add(secendoryExp);
			} else
				if (isZipFileDataSuorce) _secenderyExprList.add(null);
		}
		
		// The zip path is chosen if any expression had an inner pattern.
		return isZipFileDataSuorce ? createZipLogDataSource(_nameExprList,_secenderyExprList,fileFilterConfiguration) : createLogDataSource(_nameExprList,fileFilterConfiguration) ; 
	}
	
	@Override
	protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception{
		if(result != null) {
			updateUsedDataSource(result);
			return result;
		}
		result = new ExternalMediaMultiFilesDataSource();
		// The cast requires the account to be an ExternalAccount or null; any other Account type
		// throws ClassCastException.
		result.setAccount((ExternalAccount) account);
		updateMultiFilesDataSource(result,nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);
		// The update call is skipped when isIgnoreDSUpdate is set, leaving the source configured
		// but not refreshed.
		if (!isIgnoreDSUpdate()) result.update();
		// Also stored in logDataSource, so the no-argument createLogDataSource returns it directly
		// next time.
		logDataSource = result;
		return result;
	}
	
	
	@Override
	public void updateBuilder() throws ZalmerioBuilderException {
		// The external file data source factory is installed before super.updateBuilder runs;
		// doFinished follows.
		setDataSourceFactory(new SimpleDataSourceFactory("zalmerio.eye.data.log.files.ExternalMediaFileDataSource"));
		super.updateBuilder();
		doFinished();
	}

	@Override
	public void updateFromLogBrowserManager() {
		if(logBrowser != null) {
			super.updateFromLogBrowserManager();
			Account lbmAcc = ExternalDataSourcesAdminHelper.getAccount(logBrowser);
			if(lbmAcc != null) {
				// The account is re-fetched from the AddressBook by id, so the builder holds the
				// address-book instance, and the media is looked up for that account.
				Account acc = AddressBook.getInstance().getAccountById(lbmAcc.getId());
				setAccount(acc);
				Media med = MediaManager.newInstance().getMediaByAccount(acc);
				setMedia(med);
			}
		}
	}
	
	
	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}
	/**
	 * @param account the account to set
	 */
	public void setAccount(Account account) {
		this.account = account;
	}
	/**
	 * @return the media
	 */
	public Media getMedia() {
		return media;
	}
	/**
	 * @param media the media to set
	 */
	public void setMedia(Media media) {
		this.media = media;
	}

	@Override
	public Account getBuilderAccount() {
		return account;
	}

	@Override
	public void setBuilderAccount(Account acc) {
		setAccount(acc);
	}
	
	/**
	 * When logDataSource is set, the superclass reset handles it and result is just dropped; when
	 * only result is set, it is disposed here with any error swallowed.
	 */
	public void resetLogDataSource(){
		if (logDataSource != null){
			super.resetLogDataSource();
			result = null;
		} else if ( result != null){
			try {
				result.dispose();
			} catch (Throwable e) {}
			result = null;
		}
	}	
}
