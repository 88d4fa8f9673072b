/*
 * Builds log data sources for files stored on HDFS through an HDFS account. createLogDataSource
 * parses each configured name expression into outer-file patterns plus, for zip-inner paths, a
 * secondary list aligned by index. It then takes the zip path if any expression had inner
 * patterns, otherwise the multi-files path. The multi-files source is cached in result and
 * logDataSource, so repeated calls return the same instance. updateFromLogBrowserManager restores
 * the account and its media from an existing log browser.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.admin.helpers.HdfsAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.HdfsMediaMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;

public class HdfsSimpleBuilder extends SimpleLogBrowserBuilder{
	public static final String HDFS_LOG_TYPE = "HDFS_LOG_TYPE";
	
	protected Account account = null;
	protected Media media = null;
	
	protected HdfsMediaMultiFilesDataSource result = null;
	
	public HdfsSimpleBuilder(){
		super();
		setType(HDFS_LOG_TYPE);
	}

	@Override
	protected LogDataSource createLogDataSource() throws Exception {
		// An existing data source is returned after updateUsedDataSource rather than rebuilt.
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
			// The raw pattern is recorded next to each parsed outer name pattern so both lists
			// share indices.
			for (int i=0;i<logsPatternArr.length;i++){
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);					
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				namePatterns.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns1.add(logPattern);
				
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				// Patterns without a zip-inner path add nothing to the inner lists.
				if (innerFilePattern != null){
					parser = new DefaultZalmerioParser(innerFilePattern);
					parser.parse();
					innerNamePatterns.add(parser.getHead().getPatternToEnd());
					zalmerioPatterns2.add(logPattern);
				}
			}
			
			String hdfsDirectory = tmpExp.getDirectory();
			if(hdfsDirectory != null) {
				// Normalises Windows separators, e.g. "logs\app" becomes "logs/app".
				hdfsDirectory = hdfsDirectory.replaceAll("\\\\" , "/");
			}
			
			exp = new NameExpression(hdfsDirectory, namePatterns, zalmerioPatterns1 , tmpExp.getLogDynamicType() ,tmpExp.getLogDynamicTypeToDisplay()) ; 
			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			_nameExprList.add(exp);
			
			if (zalmerioPatterns2.size()>0){
				isZipFileDataSuorce = true;
				secendoryExp = new NameExpression(hdfsDirectory, innerNamePatterns, zalmerioPatterns2); 
				// Fills earlier plain positions with nulls the first time a zipped expression
				// appears, e.g. at indx 3 with an empty list, three nulls precede the secondary at
				// index 3.
				while (indx>_secenderyExprList.size()){
					for (int j=_secenderyExprList.size();j<indx;j++){
						_secenderyExprList.add(null);						
					}
				}
				_secenderyExprList.add(secendoryExp);
			} else
				if (isZipFileDataSuorce) _secenderyExprList.add(null);
		}
		
		return isZipFileDataSuorce ? createZipLogDataSource(_nameExprList,_secenderyExprList,fileFilterConfiguration) : createLogDataSource(_nameExprList,fileFilterConfiguration) ; 
	}
	
	@Override
	protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception{
		// A cached result short-circuits; a fresh one is built only after result is cleared.
		if(result != null) {
			updateUsedDataSource(result);
			return result;
		}
		result = new HdfsMediaMultiFilesDataSource();
		// The cast requires an HDFSAccount or null; any other Account type throws
		// ClassCastException.
		result.setAccount((HDFSAccount) account);
		updateMultiFilesDataSource(result,nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);
		// The update call is skipped when isIgnoreDSUpdate is set.
		if (!isIgnoreDSUpdate()) result.update();
		logDataSource = result;
		return result;
	}
	
	
	@Override
	public void updateBuilder() throws ZalmerioBuilderException {
		// The HDFS file data source factory is set before super.updateBuilder runs, and doFinished
		// follows it.
		setDataSourceFactory(new SimpleDataSourceFactory("zalmerio.eye.data.log.files.HdfsMediaFileDataSource"));
		super.updateBuilder();
		doFinished();
	}

	@Override
	public void updateFromLogBrowserManager() {
		if(logBrowser != null) {
			super.updateFromLogBrowserManager();
			Account lbmAcc = HdfsAdminHelper.getAccount(logBrowser);
			if(lbmAcc != null) {
				// Uses the AddressBook's account for the id found on the log browser, then finds
				// the media tied to it.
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
}
