/*
 * Builds log data sources that read files over SSH for a collection adapter. When downloadFiles is
 * set, creation and the factory choice fall back to the FTP-based parent. Otherwise each name
 * expression's patterns are parsed into primary patterns and, for entries that name a file inside
 * an archive, index-aligned secondary patterns; the result is a plain or a zip multi-file SSH
 * source. The built source is cached in both logDataSource and result and is reused on later
 * calls.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.admin.builders.LogCollectionBuilderException;
import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaZipMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.admin.helpers.DsColAdapterAdminHelper;
import zalmerio.eye.logcollection.admin.helpers.SshDsCollectionAdminHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;

public class SshDSCollectionAdapterBuilder extends FTPDSCollectionAdapterBuilder{
	/**
	 * Cache for the built source; once set, the list-based createLogDataSource refreshes it
	 * through updateUsedDataSource and returns it instead of building a new one.
	 */
	SshMediaMultiFilesDataSource result = null;
	protected boolean downloadFiles = false;

	public SshDSCollectionAdapterBuilder(){
		super();
	}


	public SshDSCollectionAdapterBuilder(CollectionAdapter ca){
		super(ca);
	}

	
	protected LogDataSource createLogDataSource() throws Exception { 
		if (downloadFiles)
			return super.createLogDataSource();
		// Both creation paths assign logDataSource, so after the first build the name expressions
		// are not read again.
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		boolean isZipFileDataSuorce = false;
		NameExpression exp = null;
		NameExpression secendoryExp = null;
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();
		// Each primary expression adds exactly one entry to _nameExprList, in order, which is what
		// lets the secondary list line up with it by index.
		for (int indx = 0; indx < nameExprList.size(); indx++){
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
			ArrayList l1 = new ArrayList();
			ArrayList l2 = new ArrayList();
			ArrayList zalmerioPatterns1 = new ArrayList();
			ArrayList zalmerioPatterns2 = new ArrayList();
			String filePattern = null;
			String innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			for (int i = 0; i < logsPatternArr.length; i++){
				String logPattern = logsPatternArr[i].trim();
				// The archive-level part of the pattern is parsed into l1, while the
				// untrimmed-by-parser raw pattern goes into zalmerioPatterns1.
				filePattern = InnerZipFile.getZipPathName(logPattern);
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l1.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns1.add(logPattern);
				
				// When getZipInnerPathName returns a pattern, it is parsed into l2 and the raw
				// pattern is recorded in zalmerioPatterns2; a null leaves this entry with no
				// secondary pattern.
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				if (innerFilePattern != null) {
					 parser = new DefaultZalmerioParser(innerFilePattern);
					 parser.parse();
					 l2.add(parser.getHead().getPatternToEnd());
					 zalmerioPatterns2.add(logPattern);
				}
			}
			String sshDirectory = tmpExp.getDirectory();
			if (sshDirectory != null)
				sshDirectory = sshDirectory.replaceAll("\\\\", "/");
			exp = new NameExpression(sshDirectory, l1, zalmerioPatterns1, tmpExp.getLogDynamicType(), tmpExp.getLogDynamicTypeToDisplay());
			// Keeps the original combined pattern string on the new expression, not only the split
			// lists.
			if (tmpExp.getZalmerioNamePatternsStr() != null)
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			
			_nameExprList.add(exp);
			// Once any expression has an inner pattern, the flag stays true for the rest of the
			// loop, so later expressions without one append null and keep the indexes aligned.
			if (zalmerioPatterns2.size() > 0){
				isZipFileDataSuorce = true;
				secendoryExp = new NameExpression(sshDirectory, l2, zalmerioPatterns2);
				// pad with nulls so each secondary expression keeps the index of its primary one
				while(indx > _secenderyExprList.size()){
					for (int j = _secenderyExprList.size(); j < indx; j++)
						_secenderyExprList.add(null);
				}
				_secenderyExprList.add(secendoryExp);
			}else if (isZipFileDataSuorce)
				_secenderyExprList.add(null);
		}
		 
		// A zip source is built only when at least one expression produced an inner pattern;
		// otherwise the plain overload is used.
		return isZipFileDataSuorce? createZipLogDataSource(_nameExprList, _secenderyExprList, fileFilterConfiguration) :  createLogDataSource(_nameExprList, fileFilterConfiguration);
	
	}

	protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		if (downloadFiles)
			return super.createLogDataSource(nameExpList, fileFilterConfiguration);
		// The cached source may also be the zip variant, since createZipLogDataSource assigns
		// result too.
		if (result != null) {
			updateUsedDataSource(result);
			return result;
		}
		result = new SshMediaMultiFilesDataSource();
		result.setAccount(account);
		updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);
		// update() runs after the account, the locations and the view mode are set; setting
		// logDataSource lets the no-argument createLogDataSource reuse this source.
		result.update();
		logDataSource = result;
		return result;
	}

	/**
	 * Unlike the non-zip path, this never checks downloadFiles.
	 */
	protected LogDataSource createZipLogDataSource(ArrayList nameExpList, ArrayList seconderyExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		
		result = new  SshMediaZipMultiFilesDataSource();
		result.setAccount(account);
		updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);
		((SshMediaZipMultiFilesDataSource)result).updateSeconderyLocationsInfoList(seconderyExpList);
		result.update();
		logDataSource = result;
		return result;
		
	}	


	public void updateBuilder() throws LogCollectionBuilderException{
		// The factory is chosen before super.updateBuilder() runs: null when downloading,
		// otherwise one naming the SSH per-file source class.
		if (downloadFiles)
			setDataSourceFactory(null);
		else
			setDataSourceFactory(new SimpleDataSourceFactory("zalmerio.eye.data.log.files.SshMediaFileDataSource"));
		
		super.updateBuilder();
		doFinished();
	}


	public void setDownloadFiles(boolean isDownloadFiles) {
		this.downloadFiles = isDownloadFiles;
	}

	public boolean isDownloadFiles(){
		return downloadFiles;
	}

	public void updateFromCollectionAdapter(){
		// With no adapter nothing is copied, not even the base fields, because the parent update
		// is skipped.
		if (ca != null){
		super.updateFromCollectionAdapter();
		// The account is looked up in the address book by the adapter's account id; a null account
		// from the helper makes getId() throw NullPointerException.
		Account acc = AddressBook.getInstance().getAccountById(SshDsCollectionAdminHelper.getAccount(ca).getId());
		setAccount(acc);
		Media med = MediaManager.newInstace().getMediaByAccount(acc);
		setMedia(med);
		
		// Source locations come from the adapter through the shared helper, after the account and
		// media are set.
		setSourceLocationList(DsColAdapterAdminHelper.getLogLocations(ca));
		}
	}
}
