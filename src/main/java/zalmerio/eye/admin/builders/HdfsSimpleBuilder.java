/*
 * Builds a simple log browser over files on an HDFS account. Each configured name expression is
 * split into outer file patterns and, for zip entries, inner patterns. When any inner pattern
 * exists, the superclass zip builder gets both lists; otherwise an HdfsMediaMultiFilesDataSource
 * is built and cached. updateFromLogBrowserManager restores the account and media from a saved
 * browser, and the account must be an HDFSAccount when the data source is built.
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

public class HdfsSimpleBuilder extends SimpleLogBrowserBuilder {

	public static final String HDFS_LOG_TYPE = "HDFS_LOG_TYPE";
	
	protected Account account = null;
	protected Media media = null;
	protected HdfsMediaMultiFilesDataSource result = null;


	public HdfsSimpleBuilder() {
		setType(HDFS_LOG_TYPE);
	}

	protected LogDataSource createLogDataSource() throws Exception {
		// An existing source is passed to updateUsedDataSource and returned.
		if (logDataSource != null) // logDataSource exists
		{
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}

		boolean isZipFileDataSuorce = false;
		NameExpression tmpExp, exp = null, secendoryExp = null;
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();
		for (int indx = 0; indx < nameExprList.size(); indx++) {
			tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
			ArrayList l1 = new ArrayList();
			ArrayList l2 = new ArrayList();
			ArrayList zalmerioPatterns1 = new ArrayList();
			ArrayList zalmerioPatterns2 = new ArrayList();
			String filePattern = null;
			String innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			// Every pattern adds its parsed outer path to l1, and only patterns with an inner zip
			// part also add a parsed inner pattern to l2, so the two lists can differ in length.
			for (int i = 0; i < logsPatternArr.length; i++) {
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l1.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns1.add(logPattern);
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				if (innerFilePattern != null) {
					parser = new DefaultZalmerioParser(innerFilePattern);
					parser.parse();
					l2.add(parser.getHead().getPatternToEnd());
					zalmerioPatterns2.add(logPattern);
				}
			}
			String hdfsDirectory = tmpExp.getDirectory();
			// Backslashes become forward slashes, so logs\app becomes logs/app.
			if (hdfsDirectory != null)
				hdfsDirectory = hdfsDirectory.replaceAll("\\\\", "/");
			exp = new NameExpression(hdfsDirectory, l1, zalmerioPatterns1, tmpExp.getLogDynamicType(), tmpExp
					.getLogDynamicTypeToDisplay());
			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			_nameExprList.add(exp);

			if (zalmerioPatterns2.size() > 0) {
				isZipFileDataSuorce = true;
				secendoryExp = new NameExpression(hdfsDirectory, l2, zalmerioPatterns2);
				// Pads with nulls so each secondary expression sits at the same index as its
				// primary one. Example: expressions 0 plain, 1 zipped and 2 plain give [null,
				// exp1, null]. Nothing is added at 0, a null and exp1 are added at 1, and a null
				// is added at 2 once a zip has been seen.
				while (indx > _secenderyExprList.size())
					for (int j = _secenderyExprList.size(); j < indx; j++)
						_secenderyExprList.add(null);
				_secenderyExprList.add(secendoryExp);
			}
			else
				if (isZipFileDataSuorce)
					_secenderyExprList.add(null);
		}

		LogDataSource lds = null;
		// A single expression with an inner pattern switches the whole build to
		// createZipLogDataSource.
		lds = isZipFileDataSuorce ? createZipLogDataSource(_nameExprList, _secenderyExprList,
				fileFilterConfiguration) : createLogDataSource(_nameExprList,
				fileFilterConfiguration);

		return lds;
	}

	/*
	 * Create HdfsMediaMultiFilesDataSource
	 */
	protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration)
			throws Exception {
		if (result != null) // dataSource already exist
		{
			updateUsedDataSource(result);
			return result;
		}
		result = new HdfsMediaMultiFilesDataSource();
		// The account is cast to HDFSAccount, so a non-HDFS account fails here.
		result.setAccount((HDFSAccount) account);
		updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);

		// The initial update is skipped when isIgnoreDSUpdate is true.
		if (!isIgnoreDSUpdate())
			result.update();
		logDataSource = result;

		return result;
	}

	public void updateBuilder() throws ZalmerioBuilderException {
		// The factory is set before super.updateBuilder() so it is in place during that update.
		setDataSourceFactory(new SimpleDataSourceFactory(
				"zalmerio.eye.data.log.files.HdfsMediaFileDataSource"));
		
		super.updateBuilder();
		doFinished();
		
	}
	
	public void updateFromLogBrowserManager() {
		if (logBrowser != null){
			super.updateFromLogBrowserManager();
			// The account found on the browser is replaced by the AddressBook entry with the same
			// id, and the media is looked up for that entry.
			Account lbmAcc = HdfsAdminHelper.getAccount(logBrowser);
			if (lbmAcc != null)
			{
				Account acc = AddressBook.getInstance().getAccountById(lbmAcc.getId());
				setAccount(acc);
				Media med = MediaManager.newInstace().getMediaByAccount(acc);
				setMedia(med);
			}
		}
	}
  
 public Account getAccount()
 {
	 return this.account;
 }
 
 public void setAccount( Account account)
 {
	this.account = account;
 }
  
  public Media getMedia()
  {
	  return media;
  }
  
  public void setMedia(Media media)
  {
	  this.media = media;
  }

public Account getBuilderAccount() {
	return account;
}

public void setBuilderAccount(Account acc)
{
	 setAccount(acc);
}


}
