/*
 * Collects from an existing log. init checks the base setup, then updateRequest turns the
 * location's lbm id, filter log and data filter query into a log data source on the request, and a
 * ZalmerioDataSourceReader is bound to that request. collect runs the reader and then finish only
 * when init succeeded, and stop cancels the reader. When init fails, the error message gains the
 * collection handler's name and, if the reader's setting allows, a system alert is raised. update
 * handles admin actions and removes the unit from its log for action 2, while the storage lbm id
 * round-trips through the configuration XML.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Collection adapter that reads from an existing log identified by an lbm id, optionally narrowed
 * by a filter log and a data filter query. Reading is delegated to ZalmerioDataSourceReader.
 */
public class ZalmerioCollectionAdapter extends ReaderAdapter {
	/**
	 * Attribute name under which storageLbmId is written to and read from the adapter's XML
	 * configuration.
	 */
	public static final String STORAGE_LBM_ID_ATT = "storageLbmId";
	
	protected ZalmerioDataSourceReader reader;
	
	protected String storageLbmId;
	protected String storagePath;

	/**
	 * Each of these is copied onto the log data source in updateRequest.
	 */
	protected boolean useOnlineDataSource = true;
	protected boolean createDataSourceResults = false;
	protected boolean createLogRecordResults = false;

	/**
	 * Stays false when the base init reports an error or the reader rejects the request; collect
	 * then does nothing.
	 */
	protected boolean initSuccessfully = false;
	
	@Override
	public CollectionAdapterStatus init() {
		CollectionAdapterStatus initResult = super.init();
		// Only isError stops init here, whereas DataSourceCollectionAdapter requires isOk.
		initSuccessfully = !initResult.isError();
		
		if(!initSuccessfully){
			String message = initResult.getMessage();
			
			// With no base message the Cause part is left out, and adapterStatusError stays empty
			// for the alert.
			String msg  = "ZalmeRio failed to run collector "  + getRequestInfo();
			String adapterStatusError = "";
			if(message!=null){
				adapterStatusError = message;
				msg = msg + ".\nCause: " + adapterStatusError;
			}
			
			initResult.setErrorMessage(msg);
			
			// A temporary reader is built only to read its alert setting; the reader field stays
			// null, so close and stop skip it.
			ZalmerioDataSourceReader reader = new ZalmerioDataSourceReader();
			boolean sendAlert = reader.isSendAlertsUponDsInitFailure();
			
			if(sendAlert){
				sendAlert(msg, adapterStatusError, initResult);	
			}
			
			return initResult;
		}
		
		// Runs only after a successful base init, so the request has its data source before the
		// reader receives it.
		updateRequest();
		
		reader = new ZalmerioDataSourceReader();
		initSuccessfully = this.reader.setCollectionRequest(this.request);
		// The reader is handed the same status object that init returns to its caller.
		reader.setCollectionAdapterStatus(initResult);
		return initResult;
	}
	
	protected void sendAlert(String msg, String errors, CollectionAdapterStatus collectionAdapterStatus){
		// Null when no mail task has a recipient string; in that case no address entry is added to
		// the alert data.
		List emailAddresses = ZalmerioDataSourceReaderHelper.getAddresseeList(this);
		boolean sendAlert = true;
		
		long lastSuccessfulRun = request.getLastSuccessfulRun();
		if(lastSuccessfulRun<=0){
			lastSuccessfulRun = System.currentTimeMillis();
		}
		
		if(sendAlert){
			String info =getRequestInfo();
			String key = "collectionFailure" + info;
			String policyId = "collcetion_failure_policy";
			
			// The alerts manager decides by key and policy whether to send, and the key is built
			// from the handler info, so repeated failures of the same handler share one key.
			boolean shouldAlert = SystemAlertsManager.getInstance().shouldSendAlert(2, key, policyId);
			if(shouldAlert){
				SystemAlert alert = new SystemAlert(2,key, policyId, 
						"CollectionErrorTampleate", 2, "LOG_COLLECTION", msg);
				
				alert.setSendToAdmin(false);
				// A missing errors text becomes an empty string, and the address list is added
				// only when it is non-empty, so none of the values put here is null.
				HashMap<String,Object> extraData = new HashMap<String,Object>();
				extraData.put("COLLECTION_INFO", info);
				extraData.put("ACCOUNT_NAME", "");
				extraData.put("ERRORS", errors ==null?"": errors);
				if(emailAddresses!=null && emailAddresses.size()>0){
					extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
				}
				alert.setExtraData(extraData);
				
				SystemAlertsManager.getInstance().addAlert(alert);
				// Marks the status so the caller can tell that an alert was queued for this
				// failure.
				collectionAdapterStatus.setAlertSent(true);
			}
		}
	}
	
	/**
	 * Returns "name (chId)" only when the unit and its handler exist and the name is non-empty; in
	 * every other case, including a null chId, it returns "NA". Example: name Web with chId 7
	 * gives "Web (7)".
	 */
	public String getRequestInfo(){
		if(request.getChId()!=null){
			CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(request.getChId());

			if(cu!=null){
				CollectionHandler ch = cu.getCollectionHandler();
				if(ch!=null){
					String chName = ch.getName();
					if(chName!=null && chName.length()>0){
						return chName + " (" + request.getChId() + ")";
					}
				}
			}
		}
		
		return "NA";
	}
	public void updateRequest() {
		// With no policy, collect-all is off.
		boolean collectAll = getPolicy() != null ? getPolicy().isCollectAllData() : false;
		request.setCollectAllData(collectAll);

		request.setCollectionAdapter(this);
		request.setLogCollectionPolicy(logCollectionPolicy);

		LocationInfo li = getLocationInfo();

		// Only a log location sets up a data source; any other location leaves the request's data
		// source as it was.
		if (li != null && li instanceof ZalmerioLogLocationInfo) {
			ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo) li;
			String lbmId = zalmerioLocationInfo.getLbmId();
			String filterLbmId = zalmerioLocationInfo.getLbmFilterId();
			String dataFilterQuery = zalmerioLocationInfo.getDataFilterQuery();

			ZalmeRioCollectionLogDataSource zalmerioLogDs = new ZalmeRioCollectionLogDataSource(lbmId);
			zalmerioLogDs.setLbmFilterId(filterLbmId);
			zalmerioLogDs.setDataFilterQuery(dataFilterQuery);
			
			PacketWriter[] dbWriters = this.getWritersByType("DbPacketWriter");
			if(dbWriters!=null &&  dbWriters.length>0){
				zalmerioLogDs.setUseRecordBuilder(true);
			}
			
			zalmerioLogDs.setUseOnlineDataSource(this.useOnlineDataSource);
			zalmerioLogDs.setUseRecordBuilder(this.isCreateLogRecordResults());
			// setCreateDataSourceResults is applied after init, while the other settings are
			// applied before it.
			zalmerioLogDs.init();
				
			zalmerioLogDs.setCreateDataSourceResults(this.createDataSourceResults);
			
			boolean forceWriterLineFeed = zalmerioLogDs.isForceWriterLineFeed();
			boolean canAddPacketDelimiter =  zalmerioLogDs.canAddPacketDelimiter();
			boolean shouldAddPacketDelimiter = zalmerioLogDs.isAddWriterPacketDelimiter();
			// A delimiter is written only when the data source both allows it and asks for it.
			boolean addPacketDelimiter = canAddPacketDelimiter && shouldAddPacketDelimiter;
			
			// Writers are changed only when a line feed is forced or delimiters are not allowed.
			// Example: a forced line feed with delimiters allowed and wanted gives (true, true),
			// and no forced line feed with delimiters not allowed gives (false, false); otherwise
			// the writers keep their own settings.
			if(forceWriterLineFeed ||  !canAddPacketDelimiter){
				updateWriters(forceWriterLineFeed, addPacketDelimiter);
			}
			
			request.setDs(zalmerioLogDs);
		}
	}

	protected void updateWriters(boolean addLineFeed, boolean addPacketDelimiter){
		// Only FilePacketWriter instances are changed; other writer types are left alone.
		if(writers!=null){
			for(int i=0; i<writers.size(); i++){
				PacketWriter w = (PacketWriter)writers.get(i);
				if(w instanceof FilePacketWriter){
					((FilePacketWriter)w).setAddLineFeed(addLineFeed);
					((FilePacketWriter)w).setAddPacketDelimiter(addPacketDelimiter);
				}	
			}
		}
	}
	
	public void collect() {
		if(this.initSuccessfully){
			reader.collect();
			finish();
		}
	}
	
	/**
	 * Cancels the reader if init created one; before init, or after a failed base init, this does
	 * nothing.
	 */
	public void stop(){
		if(this.reader!=null){
			this.reader.cancel();
		}
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// A missing attribute yields null, which getConfiguration then leaves out of the element.
		setStorageLbmId(XMLUtil.getAttribute(elem, STORAGE_LBM_ID_ATT, null));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(elem!=null && storageLbmId!=null){
			elem.setAttribute(STORAGE_LBM_ID_ATT, storageLbmId);
		}
		
		return elem;
	}
	
	
	/**
	 * Always null, since the reading is done by the reader in collect.
	 */
	protected DataPacket getNextPacket() throws Exception{
		return null;
	}
	
	public AdapterMetaData createMetaData() {
		// Throws NullPointerException while reader is null, that is, before init or after a failed
		// base init.
		return new ZalmeRioCollectionMetaData(reader.createMetaData());
	}
	
	public void close() {
		super.close();
		if(this.reader!=null){
			this.reader.close();
		}
	}
	
	/**
	 * Each of these three getters returns null unless the location info is a
	 * ZalmerioLogLocationInfo.
	 */
	public String getLbmId(){
		if(getLocationInfo()!=null && getLocationInfo() instanceof ZalmerioLogLocationInfo){
			ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo)getLocationInfo();
			return zalmerioLocationInfo.getLbmId();
		}
		
		return null;
	}

	public String getLbmFilterId(){
		if(getLocationInfo()!=null && getLocationInfo() instanceof ZalmerioLogLocationInfo){
			ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo)getLocationInfo();
			return zalmerioLocationInfo.getLbmFilterId();
		}
		
		return null;
	}
	
	public String getDataFilterQuery(){
		if(getLocationInfo()!=null && getLocationInfo() instanceof ZalmerioLogLocationInfo){
			ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo)getLocationInfo();
			return zalmerioLocationInfo.getDataFilterQuery();
		}
		
		return null;
	}

	/**
	 * The action and the removal flag are read, and the HTTP request is captured, before
	 * super.update runs; the lbm id is read after it, so the removal uses the location as it
	 * stands once the base update has been applied.
	 */
	public void update(CollectionUnit cu, CollectionUnitAdminRequest request) {
		ZalmerioCollectionUnitAdminRequest zalmerioCuRequest = null;
		if(request instanceof ZalmerioCollectionUnitAdminRequest){
			zalmerioCuRequest = (ZalmerioCollectionUnitAdminRequest)request;
		}
		
		// A null request counts as action 0, which leads to no removal.
		int action = request!=null?request.getAction():0;
		
		boolean removeStorageLbm = false;
		if(request!=null && request instanceof ZalmerioCollectionUnitAdminRequest){
			removeStorageLbm = ((ZalmerioCollectionUnitAdminRequest)request).isRemoveStorageLbm();
		}
		
		HttpServletRequest httpRequest = null;
		if(request!=null){
			httpRequest = request.getHttpRequest();
		}
		
		super.update(cu, request);

		String lbmId = getLbmId();
		
		String orgLbmId = null;
		
		// Writer targets are gathered here and passed to the removal helper as the storage logs to
		// consider.
		HashMap storageLbmIds = getWritersTargets();
		
		
		if(cu!=null){
			CollectionUnit orgCu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(cu.getId());
			if(orgCu!=null){
				orgLbmId = ZalmerioCollectionAdminHelper.getLbmId(orgCu);
			}
		}
		
		
		if(action==1){
			boolean updateLBmLocation = zalmerioCuRequest==null || (zalmerioCuRequest!=null && !zalmerioCuRequest.isUpdateStorageLbmLocation()); 
			if(updateLBmLocation){
				if(orgLbmId!=lbmId && orgLbmId!=null && orgLbmId.equals(lbmId)){
				}
			}
		}
		
		// action 2 removes the collection unit from its log
		if(lbmId!=null && cu!=null && action!= 1){
			// Removal needs a known lbm id and unit; the helper receives the unit id, that log,
			// the writer targets, the request's removal flag and the HTTP request.
			if(action == 2){
				ZalmerioCollectionAdminHelper.removeCollectionUnitFromLbm(cu.getId(), lbmId, storageLbmIds, removeStorageLbm, true, httpRequest);
			}
		}
	}
	
	public CollectionAdapterBuilder getBuilder(){
		// Each call builds a new builder filled from this adapter's current state.
		LogCollectionAdapterBuilder builder = new LogCollectionAdapterBuilder();
		builder.setCollectionAdapter(this);
		builder.updateFromCollectionAdapter();
		
		return builder;
	}

	public LocationInfo getAdapterInformation() {
		return getLocationInfo();
	}
	
	public String getStorageLbmId() {
		return storageLbmId;
	}

	public void setStorageLbmId(String storageLbmId) {
		this.storageLbmId = storageLbmId;
	}

	public boolean isUseOnlineDataSource() {
		return useOnlineDataSource;
	}

	public void setUseOnlineDataSource(boolean useOnlineDataSource) {
		this.useOnlineDataSource = useOnlineDataSource;
	}

	public boolean isCreateDataSourceResults() {
		return createDataSourceResults;
	}

	public void setCreateDataSourceResults(boolean createDataSourceResults) {
		this.createDataSourceResults = createDataSourceResults;
	}

	public boolean isCreateLogRecordResults() {
		return createLogRecordResults;
	}

	public void setCreateLogRecordResults(boolean createLogRecordResults) {
		this.createLogRecordResults = createLogRecordResults;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}
	
	

}
