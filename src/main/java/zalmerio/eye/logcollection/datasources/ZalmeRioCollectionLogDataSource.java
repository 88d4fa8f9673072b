/*
 * Adapts a log browsing manager, looked up by id or set directly, into a collection data source by
 * building a type-specific delegate and forwarding the collection calls to it. init resolves the
 * manager and unwraps a MultiLogDataSource to its store or online source. It then creates the
 * delegate through createInstanceByDataSource, merges filters via updateFilter, and picks a record
 * builder by the delegate's class. The filter id, data filter query, online flag, recollect flag
 * and limit reference must be set before init, because only init reads them. Until a delegate
 * exists each forwarded call returns a fixed default, and update retries init when a manager is
 * held but the delegate is null.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionDataSourceException;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.logcollection.data.MetaDataDataSourceWrapper;
import zalmerio.eye.logcollection.datasources.plugin.ZalmeRioCollectionPluginDataSource;

/**
 * Redirects log collection requests to the data source of a log browsing manager
 */
public class ZalmeRioCollectionLogDataSource extends ZalmeRioCollectionDataSource {
	
	/**
	 * Redirects collection to the linear data source of the manager named by lbmId. Almost every
	 * call is forwarded to zalmerioCollectionLds, and until init has built it each call returns a
	 * fixed default.
	 */
	public static HashMap collectionDataSourceClassKeys = null;
	
	
	/**
	 * Id handed to SiteManagment for the manager lookup in init, and to LogsManager when a data
	 * filter query is turned into a filter; the no-argument constructor leaves it null.
	 */
	protected String lbmId;
	
	
	/**
	 * Manager whose linear data source is collected; when already set, init skips the lookup, and
	 * dispose and close both call its dispose.
	 */
	protected LogBrowsingManager lbm;
	
	
	/**
	 * Either a single filter id looked up in the manager's filter manager or a comma-separated
	 * list combined into a multi filter; when null or empty the data filter query is used instead.
	 */
	protected String lbmFilterId;
	
	
	/**
	 * Extra filters appended by updateFilter; when its first filter is a DateFilter and the source
	 * is a store, init also pushes that date range to the source. Transient, so Java serialization
	 * does not keep it.
	 */
	protected transient FilterCollection lbmFilterCollection;
	
	
	/**
	 * Query text for a QueryFilter, consulted only when lbmFilterId is null or empty.
	 */
	protected String dataFilterQuery;
	

	/**
	 * Set by init: true once a filter collection is found, then reset to false if no record
	 * builder matches the delegate type; its final value goes to setCreateLogRecordResults on the
	 * delegate.
	 */
	protected boolean useRecordBuilder = false;
	
	
	/**
	 * Delegate built by init that does the actual collection; null before init and after a failed
	 * init, which makes the forwarding methods return their defaults.
	 */
	protected ZalmeRioCollectionLinearDataSource zalmerioCollectionLds;
	
	
	/**
	 * Sets one of the online and offline flags on the LbmRequest and clears the other, so the
	 * manager opens in a single mode; read only when init has to look the manager up.
	 */
	protected boolean useOnlineDataSource = true;
	
	
	/**
	 * When true, the LbmRequest built in init is put into pattern validation mode.
	 */
	protected boolean isRecollect = false;
	
	
	/**
	 * Passed to the delegate at the end of init, so changes made after init do not reach an
	 * existing delegate.
	 */
	protected DataReference limitRef = null;
	


	/**
	 * @param lbmId
	 */
	public ZalmeRioCollectionLogDataSource(String lbmId) {
		super();
		this.lbmId = lbmId;

	}
	
	
	/**
	 * Leaves lbmId null, so setLbmId or setLbm must be called before init for the lookup to have
	 * an id.
	 */
	public ZalmeRioCollectionLogDataSource() {
		super();
	}


	/**
	 * Builds zalmerioCollectionLds. Any exception is logged and swallowed, so after a failure the
	 * delegate is null and every forwarded call returns its default.
	 */
	@Override
	public void init() {
		// Any exception below is caught at the end, which sets the delegate to null and logs the
		// manager id.
		try {
			if (lbm == null)
			{
				LbmRequest lbmRequest = new LbmRequest(lbmId);
				// Online and offline are set as opposites, and updates are turned off for the
				// manager opened for collection.
				lbmRequest.setUseOfflineDataSource(!useOnlineDataSource);
				lbmRequest.setUseOnlineDataSource(useOnlineDataSource);
				lbmRequest.setDoUpdate(false);
				if (isRecollect() == true) {
					lbmRequest.setPatternValidationMode(true);
				}
				// If the lookup yields null, the rest of init is skipped and the delegate keeps
				// its previous value; update does not retry then, because it re-runs init only
				// when lbm is non-null.
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
			}
			
			if (lbm != null)
			{
				LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				// A multi-log source is narrowed to one concrete source, the store source when it
				// is enabled and present and otherwise the online source, so the delegate class is
				// chosen for that inner source.
				if (lds instanceof MultiLogDataSource)
				{
					MultiLogDataSource multiLogDs = (MultiLogDataSource)lds;
					if (multiLogDs.isUseStoreDataSource() == true &&
							multiLogDs.getStoreDataSource() != null)
					{
						lds = multiLogDs.getStoreDataSource();
					}
					else
					{
						lds = multiLogDs.getOnlineDataSource();
					}
				}
				this.zalmerioCollectionLds =
					createInstanceByDataSource(lds, lbm.getId());
				// A non-null filter collection turns on record building; it may be turned back off
				// below when no record builder fits the delegate type.
				FilterCollection fc = updateFilter(lbm);
				if (fc != null)
				{
					setUseRecordBuilder(true);
				}
				
				boolean useHeaderBuilder = false;
				
				// The filter collection, possibly null, is handed over before the delegate's own
				// init runs.
				this.zalmerioCollectionLds.setFc(fc);
				
				LinearRecordBuilder recBuilder = null;
				// Record builder and writer flags are picked by delegate class: Windows event
				// sources force a line feed, database online sources request packet delimiters,
				// and the file, remote, store and plugin kinds share the log record builder. Any
				// other delegate class leaves recBuilder null.
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionWinEventDataSource)
				{
					this.setForceWriterLineFeed(true);
					recBuilder = WinEventAdminHelper.getLogRecordBuilder(lbm);
				}
				else
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionXMLDataSource)
				{
					recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(lbm);
				}
				else
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionMultiFilesDataSource)
				{
					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
				}
				else
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionDBOnlineDataSource)
				{
					recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(lbm);
					setAddWriterPacketDelimiter(true);
				}
				else
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionRemoteDataSource)
				{
					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
				}
				else
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionStoreDataSource)
				{
					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
				}
				else
				if (this.zalmerioCollectionLds instanceof ZalmeRioCollectionPluginDataSource)
				{
					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);					
				}
				// Checked against the unwrapped source, so a MultiLogDataSource whose store source
				// was chosen also takes this path. Only the first filter of lbmFilterCollection is
				// examined, and only a DateFilter there narrows the store source through a
				// DataQuery.
				if (lds instanceof zalmerio.eye.data.log.store.StoreDataSource)
				{
					this.setForceWriterLineFeed(true);
					if (lbmFilterCollection != null)
					{
						List filters = lbmFilterCollection.getFilters();
						if (filters.size() > 0)
						{
							Object o = filters.get(0);
							if (o instanceof DateFilter)
							{
								DateFilter dateFilter = (DateFilter)o;
								DataQuery query = new DataQuery(0, dateFilter, lbm.getId());
								lds.updateFromDataQuery(query);
							}
						}
					}
				}
				
				// Runs after setFc and the store query update, but before the record builder and
				// writer flags below are handed over.
				this.zalmerioCollectionLds.init();
				
				if (recBuilder != null)
				{
					// Results keep the original data unmasked and are tagged with the manager id
					// as their source.
					recBuilder.setAddOrigDataToResult(true);
					recBuilder.setMaskData(false);
					recBuilder.setSource(lbm.getId());
					// Record building forces line feeds in the writer; this reads useRecordBuilder
					// after the filter step may have set it.
					if (isUseRecordBuilder() == true)
					{
						setForceWriterLineFeed(true);
					}
					this.zalmerioCollectionLds.setRecBuilder(recBuilder);
					if (useHeaderBuilder == true &&
							updateDateFromHeader == true)
					{
						this.zalmerioCollectionLds.setRecordMask(lbm.getRecordMask());
						String zalmerioPattern = LogAdminHelper.getZalmerioPattern(lbm);
						String datePatternForParsing = LogAdminHelper.getDatePatternFromZalmerioPattern(zalmerioPattern);
						this.zalmerioCollectionLds.setDatePatternForParsing(datePatternForParsing);
					}
				} else{
					// Without a record builder, log record results are switched off even when a
					// filter was found earlier.
					this.setUseRecordBuilder(false);
				}
				this.zalmerioCollectionLds.setCreateLogRecordResults(isUseRecordBuilder());
				this.zalmerioCollectionLds.setForceWriterLineFeed(isForceWriterLineFeed());
				// Delimiters are added only when the delegate allows them, which
				// canAddPacketDelimiter now asks it since it exists, and the flag is set, for
				// example by the database online branch above.
				boolean addWriterPacketDelimiter =
					canAddPacketDelimiter() && isAddWriterPacketDelimiter();
				this.zalmerioCollectionLds.setAddWriterPacketDelimiter(addWriterPacketDelimiter);
				this.zalmerioCollectionLds.setKeepTerminatingChars(isKeepTerminatingChars());
				this.zalmerioCollectionLds.setLimitRef(getLimitRef());
			}
		}
		catch (Exception e) {
			// Leaves a null delegate so forwarded calls return defaults; a later update tries init
			// again if lbm was obtained.
			this.zalmerioCollectionLds = null;
			log.error("Failed to get log browsing manager for id " + lbmId, e);
		}
	}
	
	
	@Override
	public void dispose() {
		// Disposes the held manager, whether it was looked up in init or set through setLbm; close
		// does the same.
		if (lbm != null)
		{
			lbm.dispose();
		}
	};
	
	
	
	/**
	 * Combines the filter configured by id or query with the filters set on this data source.
	 * @param lbm
	 * @return
	 */
	protected FilterCollection updateFilter(LogBrowsingManager lbm)
	{
		// Example: an id-based collection A and lbmFilterCollection holding filters f1 and f2 give
		// a clone of A with f1 and f2 appended; if either side is null the other is returned as
		// is, and null when both are null.
		FilterCollection filterCollection = updateFilter0(lbm);
		if (lbmFilterCollection == null)
		{
			return filterCollection;
		}
		if (filterCollection == null)
		{
			return lbmFilterCollection;
		}
		// Filters are added to the object returned by clone(), not to the collection updateFilter0
		// returned.
		FilterCollection merged = (FilterCollection) filterCollection.clone();
		// Entries that are not Filter instances are skipped.
		for (Object filterObj: lbmFilterCollection.getFilters()) {
			if (filterObj instanceof Filter) {
				Filter filter = (Filter) filterObj;
				merged.addFilter(filter);
			}
		}
		return merged;
	}
	
	
	protected FilterCollection updateFilter0(LogBrowsingManager lbm)		
	{
		if (lbm != null)
		{
			String filterId = lbmFilterId;
			// Example: "a,b" is split into ids a and b and combined into one multi filter named
			// after the manager plus " collection"; "a" alone is looked up by id; a null or empty
			// id falls through to the query branch.
			if (filterId != null && filterId.indexOf(",") != -1)
			{
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for (int i=0; i<filterIds.length; i++)
				{
					filtersList.add(filterIds[i]);
				}
				return FilterManager.createMultiFilter(lbm.getName() + " collection",
							lbm, filtersList);
			}
			else
			if (filterId != null && filterId.length()> 0)
			{
				return lbm.getFilterManager().getFilterCollectionById(filterId);
			}
			else
			{
				// The query filter is built only when the log has log info with persistency info
				// and the manager has a record mask, which the filter uses for indexing; any
				// missing piece ends in null.
				if (dataFilterQuery != null && dataFilterQuery.length()> 0)
				{
					LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
					LogInfo logInfo = logManager.getLogInfo();
					if (logInfo != null)
					{
						LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
						if (lbmPersistencyInfo != null)
						{
							RecordMask recordMask = lbm.getRecordMask();
							if (recordMask != null)
							{
								QueryFilter queryFilter = new QueryFilter();
								queryFilter.setIndexing(recordMask);
								queryFilter.setQuery(dataFilterQuery);
								FilterCollection fc = new FilterCollection();
								fc.setId("dataStoreCollectionFilter");
								fc.setName("Data store collection filter");
								fc.addFilter(queryFilter);
								return fc;
							}
						}
					}
				}
			}
		}
		// Also reached when lbm is null, so no filter is applied.
		return null;
	}
	
	
	@Override
	public void update(boolean checkIfUpdated, ZalmerioCollectionDsRequest request) {
		// With checkIfUpdated, an up-to-date source is left alone and no init retry happens.
		if (checkIfUpdated == true &&
				needToUpdate() == false)
		{
			return;
		}
		// Retries init after an earlier failure, but only when a manager is held.
		if (lbm != null &&
				zalmerioCollectionLds == null)
		{
			init();
		}
		if (zalmerioCollectionLds != null)
		{
		   zalmerioCollectionLds.update(checkIfUpdated, request);
		}
	}
	
	
	@Override
	public void update(boolean checkIfUpdated) {
		// Forwards with a null request.
		update(checkIfUpdated, null);
	}

	
	@Override
	public void close() {
		if (lbm != null)
		{
			lbm.dispose();
		}
	}
	
	@Override
	public void gotoStart() {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.gotoStart();
		}
	}
	
	@Override
	public void gotoEnd() {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.gotoEnd();
		}
	}
	
	@Override
	public void prev() {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.prev();
		}
	}
	
	
	@Override
	public void setDataViewMode(int dataViewMode) {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.setDataViewMode(dataViewMode);
		}
	}
	
	
	@Override
	public void setCompleteDataRefInfo() {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.setCompleteDataRefInfo();
		}
	}
	
	
	@Override
	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getNextPacket(ds, dsr);
		}
		return null;
	}
	
	
	@Override
	public boolean useFileNamesMapper() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.useFileNamesMapper();
		}
		return false;
	}
	

	@Override
	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.setFileDataSourceCacheMetadata(cacheMetadata);
		}
		return false;
	}
	
	
	@Override
	public boolean isLastDataSourceChanged(DataSourceMetaData meta) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.isLastDataSourceChanged(meta);
		}
		// Reports a change when no delegate exists, unlike dsChanged, which returns false.
		return true;
	}
	
	
	@Override
	public void updateLatestDs() throws CollectionDataSourceException {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.updateLatestDs();
		}		
	}
	
	
	@Override
	public MetaDataDataSourceWrapper getDataSourceByMetaData(DataSourceMetaData meta,
			DataSourceRequest dsRequest, HashSet mappedDataSources) throws Exception {
		if (zalmerioCollectionLds != null)
		{
			return 
				zalmerioCollectionLds.getDataSourceByMetaData(meta, dsRequest, mappedDataSources);
		}
		return null;
	}
	
	
	@Override
	public LinearDataSource getNextDataSource() throws CollectionDataSourceException  {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getNextDataSource();
		}
		return null;
	}
	
	
	@Override
	public LinearDataSource getDataSourceByName(String dsName) {
		// Returns null whether or not a delegate exists; lookups by name are not forwarded.
		return null;
	}


	@Override
	public long getTotalSize() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getTotalSize();
		}
		// -1 stands for an unknown size when there is no delegate; getLastModified uses the same
		// value.
		return -1;
	}

	
	@Override
	public LinearDataSource getDataSource() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getDataSource();
		}
		return null;
	}

	
	@Override
	public long getPosition(DataSource ds, DataSourceResult dsr) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getPosition(ds, dsr);
		}
		// Position 0 is returned without a delegate.
		return 0;
	}

	
	@Override
	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.createFileLocationInfoQuery();
		}
		return null;
	}
	
	
	@Override
	public boolean dsChanged() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.dsChanged();
		}
		return false;
	}


	@Override
	public void updateDs() throws CollectionDataSourceException {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.updateDs();
		}
	}
	
	
	@Override
	public DataPacket getNextPacket() throws Exception {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getNextPacket();
		}
		return null;
	}
	
	
	@Override
	public DataReference getRef() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getRef();
		}
		return null;
	}


	/**
	 * @return Returns the lbmId.
	 */
	public String getLbmId() {
		return lbmId;
	}


	/**
	 * @param lbmId The lbmId to set.
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}


	/**
	 * @return Returns the lbm.
	 */
	public LogBrowsingManager getLbm() {
		return lbm;
	}


	/**
	 * @param lbm The lbm to set.
	 */
	public void setLbm(LogBrowsingManager lbm) {
		// A manager set here is used by init as is, skipping the LbmRequest and its online,
		// offline and recollect settings.
		this.lbm = lbm;
	}




	/**
	 * @return Returns the lbmFilterId.
	 */
	public String getLbmFilterId() {
		return lbmFilterId;
	}


	/**
	 * @param lbmFilterId The lbmFilterId to set.
	 */
	public void setLbmFilterId(String lbmFilterId) {
		this.lbmFilterId = lbmFilterId;
	}


	public String getDataFilterQuery() {
		return dataFilterQuery;
	}


	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}


	/**
	 * @return Returns the useRecordBuilder.
	 */
	public boolean isUseRecordBuilder() {
		return useRecordBuilder;
	}


	/**
	 * @param useRecordBuilder The useRecordBuilder to set.
	 */
	public void setUseRecordBuilder(boolean useRecordBuilder) {
		this.useRecordBuilder = useRecordBuilder;
	}


	@Override
	public long getLastModified() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getLastModified();
		}
		return -1;
	}


	@Override
	public void updateLastModified() {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.updateLastModified();
		}		
	}


	@Override
	public void setRequest(AdapterCollectionRequest request) {
		// The request is stored in the parent and forwarded only to a delegate that already exists
		// at call time.
		super.setRequest(request);
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.setRequest(request);
		}		
	}
	
	
	public boolean canAddPacketDelimiter()
	{
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.canAddPacketDelimiter();
		}
		// With no delegate yet the answer is true, so in init the flag alone decides.
		return true;
	}


	@Override
	public boolean isConnected() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.isConnected();
		}
		return false;
	}


	@Override
	public String getErrorMessage() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getErrorMessage();
		}
		return null;
	}


	@Override
	public boolean isDynamic() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.isDynamic();
		}
		return false;
	}


	@Override
	public long getDelta(DataSourceMetaData meta) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getDelta(meta);
		}
		// Without a delegate, each delta computation falls back to the parent's version.
		return super.getDelta(meta);
	}


	@Override
	public long getDelta(DataSource ds, long dsPosition) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getDelta(ds, dsPosition);
		}
		return super.getDelta(ds, dsPosition);
	}


	@Override
	public long getDelta(DataSource ds, DataReference lastRef) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getDelta(ds, lastRef);
		}
		return super.getDelta(ds, lastRef);
	}


	@Override
	public long getDataRefPosition(DataSource ds, DataReference lastRef) {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.getDataRefPosition(ds, lastRef);
		}
		return super.getDataRefPosition(ds, lastRef);
	}


	@Override
	public void setCreateDataSourceResults(boolean createDataSourceResults) {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.setCreateDataSourceResults(createDataSourceResults);
		}
		// The flag is kept on the parent as well as on the delegate.
		super.setCreateDataSourceResults(createDataSourceResults);
	}


	@Override
	public boolean isEmpty() {
		if (zalmerioCollectionLds != null)
		{
			return zalmerioCollectionLds.isEmpty();
		}
		return false;
	}


	@Override
	public void updateRequest(AdapterCollectionRequest request) {
		if (zalmerioCollectionLds != null)
		{
			zalmerioCollectionLds.updateRequest(request);
		}
	}


	public ZalmeRioCollectionLinearDataSource getZalmerioCollectionLds() {
		return zalmerioCollectionLds;
	}


	public void setZalmerioCollectionLds(
			ZalmeRioCollectionLinearDataSource zalmerioCollectionLds) {
		// Setting the delegate directly bypasses init; while it is non-null, update will not call
		// init.
		this.zalmerioCollectionLds = zalmerioCollectionLds;
	}


	public boolean isUseOnlineDataSource() {
		return useOnlineDataSource;
	}


	public void setUseOnlineDataSource(boolean useOnlineDataSource) {
		// Takes effect only if init still has to look up the manager.
		this.useOnlineDataSource = useOnlineDataSource;
	}


	public boolean isRecollect() {
		return isRecollect;
	}


	public void setRecollect(boolean isRecollect) {
		// Read only when init builds the LbmRequest.
		this.isRecollect = isRecollect;
	}


	public DataReference getLimitRef() {
		return limitRef;
	}


	public void setLimitRef(DataReference limitRef) {
		// Reaches the delegate only through init.
		this.limitRef = limitRef;
	}


	public FilterCollection getLbmFilterCollection() {
		return lbmFilterCollection;
	}


	public void setLbmFilterCollection(FilterCollection lbmFilterCollection) {
		// Read by updateFilter and by the store date step during init.
		this.lbmFilterCollection = lbmFilterCollection;
	}
	
}
