/*
 * Shared base for admin builders that describe a log data source for a
 * DataSourceCollectionAdapter. Settings such as name expressions, file patterns, zip password,
 * sorting and authentication come either from setters or from an existing adapter via
 * updateFromCollectionAdapter. initLocationInfo then asks the subclass's createLogDataSource for a
 * LogDataSource and wraps it with dsType in a DataSourceLocationInfo. splitLogsPattern breaks a
 * comma list of file patterns for subclasses while keeping commas inside braces.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.admin.builders.ReaderAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.patterns.PatternManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.admin.helpers.DsColAdapterAdminHelper;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.site.UserContext;

public abstract class DSCollectionAdapterBuilder extends ReaderAdapterBuilder {

	protected static Logger log = Logger.getLogger(DefaultDSCollectionAdapterBuilder.class);

	protected String[] patterns;
	protected String directory;
	protected String logsPattern;
	
	public DSCollectionAdapterBuilder() {
	}
		
	public DSCollectionAdapterBuilder(CollectionAdapter ca) {
		super(ca);
	}
	protected String locale = null;
	protected String timeZoneId;


	protected String charset;

	/**
	 * Data source built by a subclass; when non-null, the subclasses reuse it instead of building
	 * a new one.
	 */
	protected LogDataSource logDataSource = null;
	/**
	 * The default matches the "file" key of DSColAdpterBuildersFactory and is overwritten from the
	 * adapter's location info on load.
	 */
	protected String dsType = "file";
	protected boolean updateLinesNumber = false;
	protected DataSourceFactory dsFactory;
	protected String zipPassword = "";
	protected boolean dynamicFiles = true;
	protected boolean online = true;
	protected String fileType = "simple";
	protected boolean sortByLastUpdate;
	protected FileFilterConfiguration fileFilterConfiguration;
	protected AuthenticationAccount authenticationAccount;
	/**
	 * NameExpression entries, one per log location; subclasses build the data source from this
	 * list.
	 */
	protected ArrayList nameExprList = new ArrayList();
	protected boolean isDuplicateMode = false;

	protected PatternManager patternManager = null;

	protected void createCollectionAdapter() {
		setCollectionAdapter(new DataSourceCollectionAdapter());
		
	}

	/**
	 * Applies the directory to each existing name expression rather than storing it in directory;
	 * a null list is skipped, and expressions added later keep their own directory.
	 */
	public void setLogsDirectory(String directory) {
		for(int i=0;nameExprList!=null && i<nameExprList.size();i++){
			((NameExpression)nameExprList.get(i)).setDirectory(directory);
		}
	}

	public void setLogsFileNamePattern(String pattern) {
		this.logsPattern = pattern;
	}

	public void setDataSourceFactory(DataSourceFactory dsFactory) {
		this.dsFactory = dsFactory;
	}

	/**
	 * update web fields from Collection Adapter
	 */
	public void updateFromCollectionAdapter() {
		// Does nothing when no adapter is attached.
		if(ca != null){
			super.updateFromCollectionAdapter();
			setDataSourceFactory(DsColAdapterAdminHelper.dataSourceFactory(ca));
			setNameExprList(DsColAdapterAdminHelper.getLogNerxprList(ca));
			// Patterns are joined with commas, e.g. ["a.log", "b.log"] becomes "a.log,b.log"; an
			// empty list leaves logsPattern as it was.
			List l = DsColAdapterAdminHelper.getLogFilesPattern(ca);
			String logNameExp="";
			if(l.size()>0){
				for(int i=0; i<l.size();i++){
					logNameExp += (i>0?",":"")+(String)l.get(i);
				}
				setLogsFileNamePattern(logNameExp);
			}
			setDynamicFiles(DsColAdapterAdminHelper.isDynamicFiles(ca));
			setSortByLastUpdate(DsColAdapterAdminHelper.isSortByLastUpdate(ca));
			setAuthenticationAccount(DsColAdapterAdminHelper.getAuthenticationAccount(ca));
			// Assumes the adapter's location info is a DataSourceLocationInfo; a null one leaves
			// dsType unchanged.
			DataSourceLocationInfo info = (DataSourceLocationInfo)ca.getLocationInfo();
			if(info != null){
				setDsType(info.getDsType());
			}
		}
		
	}
	
	@Override
	protected void initLocationInfo() {
		// A failing createLogDataSource is logged, not thrown, so the location info is still
		// created with a null data source.
		LogDataSource ds = null;
		try{
			ds = createLogDataSource();
		}catch(Exception e){
			log.error("Failed to create log data source", e);
		}
		
		locationInfo = new DataSourceLocationInfo(dsType,ds);
		
	}


	protected  abstract LogDataSource createLogDataSource() throws Exception ;


	/**
	 * Stores the argument in logsPattern before splitting, so the field keeps the last pattern
	 * that was split.
	 */
	protected  String[] splitLogsPattern(String _logsPattern){
		this.logsPattern = _logsPattern;
		return splitLogsPattern();
	}

	/**
	 * Splits the logs pattern on commas that are not inside braces.
	 */
	protected  String[] splitLogsPattern(){
		if(logsPattern == null){
			return new String[0];
		}
		// Brace depth is tracked so that a comma inside braces stays in the current segment:
		// "a.log,b{1,2}.log" gives ["a.log", "b{1,2}.log"]. A null pattern gives an empty array;
		// an empty one gives one empty segment.
		int countParenthesis = 0;
		List list = new LinkedList();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<logsPattern.length();i++){
			char c = logsPattern.charAt(i);
			switch(c){
			case ',':
				if(countParenthesis == 0){
					list.add(sb.toString().trim());
					sb = new StringBuffer();
				}else{
					sb.append(c);
				}
				break;
			case '{':
				countParenthesis++;
				sb.append(c);
				break;
			case '}':
				countParenthesis--;
				sb.append(c);
				break;
			default:
				sb.append(c);
				break;
			}
		}
		// The segment after the last top-level comma is added here even when empty, so "a," yields
		// a trailing empty segment.
		list.add(sb.toString());
		return (String[])list.toArray(new String[list.size()]);
	}

	public void clean(){
		// Detaches the adapter, so updateFromCollectionAdapter then does nothing.
		ca = null;
	}

	public boolean saveCollectionAdapter(CollectionAdapter collectionAdapter, UserContext userContext)
	throws Exception {
		// Persists nothing here; it only reports whether an adapter was passed.
		if(collectionAdapter == null) return false;
		else  return true;

	}


	public JobStatus getJobStatus() {
		// There is no status by default; the FTP builder returns its media's status.
		return null;
	}

	public void doFinished() {
		
	}
	
	public String getZipPassword() {
		return zipPassword;
	}

	public void setZipPassword(String zipPassword) {
		// Null is normalised to an empty string, so a null password reads back as empty.
		if(zipPassword == null) zipPassword = "";
		this.zipPassword = zipPassword;
	}

	public boolean isDynamicFiles() {
		return dynamicFiles;
	}

	public void setDynamicFiles(boolean dynamicFiles) {
		this.dynamicFiles = dynamicFiles;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isSortByLastUpdate() {
		return sortByLastUpdate;
	}

	public void setSortByLastUpdate(boolean sortByLastUpdate) {
		this.sortByLastUpdate = sortByLastUpdate;
	}

	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	public void setFileFilterConfiguration(
			FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
	}

	public Account getAuthenticationAccount() {
		return authenticationAccount;
	}

	public void setAuthenticationAccount(AuthenticationAccount authenticationAccount) {
		this.authenticationAccount = authenticationAccount;
	}

	public ArrayList getNameExprList() {
		return nameExprList;
	}

	public void setNameExprList(ArrayList nameExprList) {
		this.nameExprList = nameExprList;
	}

	public boolean isDuplicateMode() {
		return isDuplicateMode;
	}

	public void setDuplicateMode(boolean isDuplicateMode) {
		this.isDuplicateMode = isDuplicateMode;
	}
	
	
	protected void initPatternManager(ZalmerioConverter[] heads) {
		// Null heads leave the manager untouched; otherwise an existing manager is re-initialised,
		// or one is created on the first call.
		if(heads == null){
			return;
		}
		if(patternManager==null){
			patternManager = new PatternManager();
		}
		patternManager.init(heads);
	}

	public PatternManager getPatternManager() {
		return patternManager;
	}

	public void setPatternManager(PatternManager patternManager) {
		this.patternManager = patternManager;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean isUpdateLinesNumber() {
		return updateLinesNumber;
	}

	public void setUpdateLinesNumber(boolean updateLinesNumber) {
		this.updateLinesNumber = updateLinesNumber;
	}

	public String getDsType() {
		return dsType;
	}

	public void setDsType(String dsType) {
		this.dsType = dsType;
	}

}
