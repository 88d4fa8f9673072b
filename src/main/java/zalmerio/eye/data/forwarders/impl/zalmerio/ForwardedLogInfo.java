/*
 * Captures a snapshot of one log's metadata when constructed from its lbm id. The name, time zone,
 * folders, policy id and the indexing and analytics flags are copied from the LogInfo that
 * LogsManager returns. The pattern, source types and host come from a LogBrowsingManager fetched
 * through SiteManagment with a load-info-only request. If that fetch fails, the LogInfo values are
 * still kept and the fields taken from the browsing manager stay null. The object is Serializable,
 * and each value can be overwritten afterwards through its setter.
 */
package zalmerio.eye.data.forwarders.impl.zalmerio;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;

public class ForwardedLogInfo implements Serializable{
	
	private static final long serialVersionUID = -3536449012128505792L;
	protected String lbmId;
	protected String lbmName;
	protected long lastModified;
	protected String timeZone;
	protected String charset;
	protected String parentFolder;
	protected String pathToRoot;
	protected String logCollectionPolicyId;
	protected String zalmerioPattern;
	protected String useIndexing;
	protected String useAnalytics;
	protected String sourceTypes;
	protected String sourceTypesIds;
	protected String sourceTypesGroup;
	protected String host;
	/**
	 * Transient so the logger is left out of the serialized form; it is used only inside the
	 * constructor.
	 */
	protected transient Logger log = Logger.getLogger(ForwardedLogInfo.class);
	
	
	public ForwardedLogInfo(String lbmId){
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		this.lbmId = lbmId;
		this.lbmName = logInfo.getLbmName();
		this.lastModified = logInfo.getLastModified();
		this.timeZone = logInfo.getTimeZone();
		this.parentFolder = logInfo.getParentFolder();
		this.pathToRoot = logInfo.getPathToRoot();
		this.logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
		// The flags are stored as the strings "true" or "false", so getUseIndexing and
		// getUseAnalytics return text rather than booleans.
		this.useIndexing = String.valueOf(logInfo.isUseIndexing());
		this.useAnalytics = String.valueOf(logInfo.isUseAnalytics());
		
		// The load-info-only request is given the id read back from the LogInfo before it is used
		// to look up the browsing manager.
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
		lbmRequest.setLbmId(logInfo.getLbmId());
		LogBrowsingManager lbm = null;
		// Any exception from the lookup is logged and swallowed, so construction still succeeds
		// with lbm left null.
		try{
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
		} catch(Exception e){
			log.error("Failed to get lbm from id " + lbmId,e);
		}
		// Without a browsing manager, zalmerioPattern, sourceTypes, sourceTypesGroup,
		// sourceTypesIds and host keep their default null.
		if(lbm != null){
			this.zalmerioPattern = LogAdminHelper.getZalmerioPattern(lbm);
			this.sourceTypes =lbm.getSourceTypes();
			this.sourceTypesGroup = lbm.getSourceTypesGroup();
			this.sourceTypesIds = lbm.getSourceTypesIds();
			this.host = lbm.getHost();
		}				
	}
	public String getLbmId() {
		return lbmId;
	}
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	public String getLbmName() {
		return lbmName;
	}
	public void setLbmName(String lbmName) {
		this.lbmName = lbmName;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public String getParentFolder() {
		return parentFolder;
	}
	/**
	 * charset is never filled by the constructor, so it is null until setCharset is called.
	 */
	public String getCharset()
	{
		return charset;
	}
	public void setCharset(String charset)
	{
		this.charset = charset;
	}
	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}
	public String getPathToRoot() {
		return pathToRoot;
	}
	public void setPathToRoot(String pathToRoot) {
		this.pathToRoot = pathToRoot;
	}
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}
	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}
	public String getZalmerioPattern() {
		return zalmerioPattern;
	}
	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}
	public String getUseIndexing() {
		return useIndexing;
	}
	public void setUseIndexing(String useIndexing) {
		this.useIndexing = useIndexing;
	}
	public String getUseAnalytics() {
		return useAnalytics;
	}
	public void setUseAnalytics(String useAnalytics) {
		this.useAnalytics = useAnalytics;
	}
	public String getSourceTypes() {
		return sourceTypes;
	}
	public void setSourceTypes(String sourceTypes) {
		this.sourceTypes = sourceTypes;
	}
	public String getSourceTypesIds() {
		return sourceTypesIds;
	}
	public void setSourceTypesIds(String sourceTypesIds) {
		this.sourceTypesIds = sourceTypesIds;
	}
	public String getSourceTypesGroup() {
		return sourceTypesGroup;
	}
	public void setSourceTypesGroup(String sourceTypesGroup) {
		this.sourceTypesGroup = sourceTypesGroup;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	
	
}
