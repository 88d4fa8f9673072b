/*
 * Wraps a log browsing manager, identified by id, and delegates nearly every data source call to
 * an inner linear wrapper built from that manager. init resolves the manager, creates the inner
 * wrapper for the manager's linear data source and attaches the filter named by lbmFilterId. It
 * then picks a record builder matching the wrapper type, or, for a remote wrapper, the type of the
 * remote manager's data source. Until init succeeds the inner wrapper is null, and each delegate
 * returns a fixed default instead. update calls init lazily when a manager is known but the inner
 * wrapper is missing.
 */
package zalmerio.eye.data.source.wrappers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.xml.XMLElementDataSource;

public class ZalmeRioLogDataSourceWrapper extends ZalmeRioDataSourceWrapper {

	public static HashMap collectionDataSourceClassKeys;
	protected String lbmId;
	/**
	 * May be set before init; init looks the manager up by lbmId only while this is still null.
	 */
	protected LogBrowsingManager lbm;
	/**
	 * Either a single filter id or a comma-separated list of ids, as handled in updateFilter.
	 */
	protected String lbmFilterId;
	protected ZalmeRioLinearDataSourceWrapper zalmerioLdsWrapper;

	public ZalmeRioLogDataSourceWrapper(String lbmId){
		super();
		this.lbmId = lbmId;
	}

	public ZalmeRioLogDataSourceWrapper(){

	}
	
    public void init(){
    	try {
	    	if(lbm == null){
	    		// If the lookup returns null, the rest of init is skipped and nothing is logged.
	    		lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
	    	}
	    	if(lbm != null){
	    		LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
	    		// If the factory returns null, the next line throws and control lands in the catch
	    		// below.
	    		zalmerioLdsWrapper = ZalmeRioDataSourceWrapper.createInstanceByDataSource(lds, lbm.getId());
	    		FilterCollection fc = updateFilter(lbm);
	    		zalmerioLdsWrapper.setFc(fc);
	    		LinearRecordBuilder recBuilder = null;
	    		// The builder is chosen by the inner wrapper's type; a wrapper of any other type
	    		// gets no record builder.
	    		if(zalmerioLdsWrapper instanceof ZalmeRioWinEventDataSourceWrapper){
	    			recBuilder = WinEventAdminHelper.getLogRecordBuilder(lbm);
	    		} else if(zalmerioLdsWrapper instanceof ZalmeRioXMLDataSourceWrapper){
	    			recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(lbm);
	    		} else if(zalmerioLdsWrapper instanceof ZalmeRioMultiFilesDataSourceWrapper){
	    			recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
	    		} else if(zalmerioLdsWrapper instanceof ZalmeRioDBOnlineDataSourceWrapper){
	    			recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(lbm);
	    		} else if(zalmerioLdsWrapper instanceof ZalmeRioRemoteDataSourceWrapper){
	    			// For a remote wrapper the builder is made against the proxy manager and
	    			// chosen by the proxy's own data source type. A null proxy or an unmatched
	    			// type leaves recBuilder null, and a builder that is not a
	    			// DefaultLinearDataBuilder throws into the catch.
	    			LogBrowsingManager proxy = RemoteAdminHelper.getRemoteLbm(lbm);
	    			if(proxy != null){
	    				LinearDataSource ds = ((DefaultLinearDataBuilder)proxy.getDefaultLinearDataBuilder()).getLinearDataSource();
	    				if(ds instanceof MultiFilesDataSource){
	    					recBuilder = LogAdminHelper.getLogRecordBuilder(proxy);
	    				} else if(ds instanceof WinEventDataSource){
	    					recBuilder = WinEventAdminHelper.getLogRecordBuilder(proxy);
	    				} else if(ds instanceof XMLElementDataSource){
	    					recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(proxy);
	    				} else if(ds instanceof OnlineDBDataSource){
	    					recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(proxy);
	    				}
	    			}
	    		}
	    		// The inner wrapper is initialised before the builder is attached, and the builder
	    		// is set to include the original data in each result.
	    		zalmerioLdsWrapper.init();
				if(recBuilder != null){
					recBuilder.setAddOrigDataToResult(true);
					zalmerioLdsWrapper.setRecBuilder(recBuilder);
				}
	    	}
    	} catch(Exception e){
    		// Every failure above, including a missing wrapper, is only logged, so
    		// zalmerioLdsWrapper may stay null or be partly set up.
    		log.error("Failed to get log browsing manager for id " + lbmId, e);
    	}
    }

    public void dispose(){
    	if(lbm != null){
    		lbm.dispose();
    	}
    }

	protected FilterCollection updateFilter(LogBrowsingManager lbm){
		if(lbm != null){
			String filterId = lbmFilterId;
			// For example, "a,b" becomes a multi filter over ids a and b, named after the manager
			// plus " collection". String.split drops trailing empty strings, so "a,b," gives the
			// same two ids.
			if(filterId != null && filterId.indexOf(",") != -1){
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for(int i=0;i<filterIds.length;i++){
					filtersList.add(filterIds[i]);
				}
				return FilterManager.createMultiFilter(lbm.getName() + " collection", lbm, filtersList);
			} else if(filterId != null && filterId.length() > 0){
				return lbm.getFilterManager().getFilterCollectionById(filterId);
			} 
		}
		return null;
	}
    
	public void update(boolean checkIfUpdated){
		if(checkIfUpdated && !needToUpdate()){
			return;
		}
		// When lbm is still null, update does not call init, so the wrapper stays without an inner
		// wrapper.
		if(lbm != null && zalmerioLdsWrapper == null){
			init();
		}
		if(zalmerioLdsWrapper != null){
			// checkIfUpdated is passed on, so the inner wrapper applies its own needToUpdate check
			// too.
			zalmerioLdsWrapper.update(checkIfUpdated);
		}
	}
    
    public void close(){
    	// Does the same as dispose: it disposes the manager.
    	if(lbm != null){
    		lbm.dispose();
    	}
    }
	
	public void gotoStart(){
		if(zalmerioLdsWrapper != null){
			zalmerioLdsWrapper.gotoStart();
		}
	}

	public void setDataViewMode(int dataViewMode) {
		if(zalmerioLdsWrapper != null){
			zalmerioLdsWrapper.setDataViewMode(dataViewMode);
		}
	}


	public void setCompleteDataRefInfo() {
		if(zalmerioLdsWrapper != null){
			zalmerioLdsWrapper.setCompleteDataRefInfo();
		}
	}

	public boolean useFileNamesMapper() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.useFileNamesMapper();
		}
		return false;
	}

	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.setFileDataSourceCacheMetadata(cacheMetadata);
		}
		return false;
	}

	public DataSource getDataSourceByMetaData(DataSourceMetaData meta,
			HashSet mappedDataSources) {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getDataSourceByMetaData(meta, mappedDataSources);
		}
		return null;
	}

	public LinearDataSource getNextDataSource() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getNextDataSource();
		}
		return null;
	}

	public LinearDataSource getDataSourceByName(String dsName) {
		// Always returns null, without delegating.
		return null;
	}

	public long getTotalSize() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getTotalSize();
		}
		// The defaults without an inner wrapper differ by method: -1 here and in getLastModified,
		// 0 in getPosition, and false or null elsewhere.
		return -1;
	}

	public LinearDataSource getDataSource(){
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getDataSource();
		}
		return null;
	}

	public long getPosition(DataSource ds, DataSourceResult dsr){
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getPosition(ds, dsr);
		}
		return 0;
	}

	public boolean dsChanged() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.dsChanged();
		}
		return false;
	}


	public void updateDs() {
		if(zalmerioLdsWrapper != null){
			zalmerioLdsWrapper.updateDs();
		}
	}

	public DataReference getRef() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getRef();
		}
		return null;
	}

	public String getLbmFilterId() {
		return lbmFilterId;
	}

	public void setLbmFilterId(String lbmFilterId) {
		this.lbmFilterId = lbmFilterId;
	}

	public long getLastModified() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getLastModified();
		}
		return -1;
	}

	public void updateLastModified() {
		if(zalmerioLdsWrapper != null){
			zalmerioLdsWrapper.updateLastModified();
		}
	}

	public DataSourceMetaData getMetaData() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getMetaData();
		}
		return null;
	}

	public String getDataSourceName() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getDataSourceName();
		}
		return null;
	}

	public DataReference getLastDataReference() {
		if(zalmerioLdsWrapper != null){
			return zalmerioLdsWrapper.getLastDataReference();
		}
		return null;
	}
}
