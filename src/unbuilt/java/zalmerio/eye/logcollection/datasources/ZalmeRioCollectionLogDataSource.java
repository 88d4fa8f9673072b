/*
 * Wraps a log browsing manager identified by lbmId and does the actual collection through a
 * type-specific collection data source built from it. init() obtains the manager, takes the store
 * or online source out of a multi-log source, and creates the matching delegate. It then attaches
 * a filter collection from updateFilter and picks a record builder by the delegate's type. Last,
 * it copies writer settings such as line-feed forcing, packet delimiter and limit reference onto
 * the delegate. Query and navigation methods forward to that delegate and return a fixed fallback
 * when it is null, so init() must run first; update() retries init() when the manager exists but
 * the delegate does not.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionDataSourceException;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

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
import zalmerio.eye.data.RecordMask;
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

public class ZalmeRioCollectionLogDataSource extends ZalmeRioCollectionDataSource {

	public static HashMap collectionDataSourceClassKeys;

	/**
	 * Used both to look up the log browsing manager and, in updateFilter, the log manager.
	 */
	protected String lbmId;
	protected LogBrowsingManager lbm;
	/**
	 * Either one filter id or a comma-separated list of ids; it takes precedence over
	 * dataFilterQuery.
	 */
	protected String lbmFilterId;
	protected String dataFilterQuery;

	/**
	 * The delegate that receives most calls; it is null before init and after a failed init.
	 */
	protected ZalmeRioCollectionLinearDataSource zalmerioCollectionLds;
	protected boolean useRecordBuilder = false;
	/**
	 * init sets the offline flag to the negation of this, so the request asks for either the
	 * online or the offline source.
	 */
	protected boolean useOnlineDataSource = true;

	protected boolean isRecollect = false;
	/**
	 * Passed to the delegate only in init; changing it afterwards has no effect until init runs
	 * again.
	 */
	protected DataReference limitRef = null;

	public ZalmeRioCollectionLogDataSource(String lbmId) {
		super();
		this.lbmId = lbmId;
	}

	public ZalmeRioCollectionLogDataSource() {
		super();
	}

	@Override
	public void init() {
		try {
			// An existing manager, whether fetched earlier or injected through setLbm, is reused;
			// a new request never asks the manager to update.
			if (lbm == null) {

				LbmRequest lbmRequest = new LbmRequest(lbmId);
				lbmRequest.setUseOfflineDataSource(!useOnlineDataSource);
				lbmRequest.setUseOnlineDataSource(useOnlineDataSource);
				lbmRequest.setDoUpdate(false);
				// Recollection turns on pattern validation mode in the manager request.
				if (isRecollect()) {
					lbmRequest.setPatternValidationMode(true);
				}
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);

			}

			if (lbm != null) {
				LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();

				// A multi-log source is unwrapped: the store source is used when it is flagged for
				// use and present, and the online source otherwise.
				if (lds instanceof MultiLogDataSource) {
					MultiLogDataSource multiLogDs = (MultiLogDataSource) lds;
					if (multiLogDs.isUseStoreDataSource() && multiLogDs.getStoreDataSource() != null) {
						lds = multiLogDs.getStoreDataSource();
					} else {
						lds = multiLogDs.getOnlineDataSource();
					}
				}

				// A new delegate is built on every init call, and the instanceof chain below
				// depends on the concrete type it has.
				zalmerioCollectionLds = createInstanceByDataSource(lds, lbm.getId());

				FilterCollection fc = updateFilter(lbm);
				// Any filter switches on record builder use, but this is turned off again further
				// down if no builder is found.
				if (fc != null)
					setUseRecordBuilder(true);

				boolean useHeaderBuilder = false;
				zalmerioCollectionLds.setFc(fc);
				LinearRecordBuilder recBuilder = null;

				// The builder is chosen by the delegate's type, checked in this order. Windows
				// events also force a line feed, and online database sources also request a packet
				// delimiter. A type not listed leaves recBuilder null.
				if (zalmerioCollectionLds instanceof ZalmeRioCollectionWinEventDataSource) {
					setForceWriterLineFeed(true);
					recBuilder = WinEventAdminHelper.getLogRecordBuilder(lbm);

				} else if (zalmerioCollectionLds instanceof ZalmeRioCollectionXMLDataSource) {

					recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(lbm);
				} else if (zalmerioCollectionLds instanceof ZalmeRioCollectionMultiFilesDataSource) {

					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);

				} else if (zalmerioCollectionLds instanceof ZalmeRioCollectionDBOnlineDataSource) {

					recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(lbm);
					setAddWriterPacketDelimiter(true);

				} else if (zalmerioCollectionLds instanceof ZalmeRioCollectionRemoteDataSource) {

					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);

				} else if (zalmerioCollectionLds instanceof ZalmeRioCollectionStoreDataSource) {

					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);

				} else if (zalmerioCollectionLds instanceof ZalmeRioCollectionPluginDataSource) {
					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
				}

				// A store source forces a line feed whichever builder was chosen.
				if (lds instanceof StoreDataSource) {
					setForceWriterLineFeed(true);
				}

				// The delegate is initialized before its builder and writer settings are set
				// below.
				zalmerioCollectionLds.init();
				if (recBuilder != null) {

					// The builder returns the original data unmasked and tags results with the
					// manager id as their source.
					recBuilder.setAddOrigDataToResult(true);
					recBuilder.setMaskData(false);
					recBuilder.setSource(lbm.getId());

					// Record builder output always gets a forced line feed.
					if (isUseRecordBuilder())
						setForceWriterLineFeed(true);

					zalmerioCollectionLds.setRecBuilder(recBuilder);
					if (useHeaderBuilder && updateDateFromHeader) {

						zalmerioCollectionLds.setRecordMask(lbm.getRecordMask());
						String zalmerioPattern = LogAdminHelper.getZalmerioPattern(lbm);
						String datePatternForParsing = LogAdminHelper.getDatePatternFromZalmerioPattern(zalmerioPattern);
						zalmerioCollectionLds.setDatePatternForParsing(datePatternForParsing);
					}
				} else {
					// Without a builder, record results are turned off even when a filter was
					// found.
					setUseRecordBuilder(false);
				}

				// These settings are copied only here, so later setter changes reach the delegate
				// only on the next init.
				zalmerioCollectionLds.setCreateLogRecordResults(isUseRecordBuilder());
				zalmerioCollectionLds.setForceWriterLineFeed(isForceWriterLineFeed());
				// A delimiter is added only when the delegate allows it and the flag is set, as it
				// is for online database sources.
				boolean addWriterPacketDelimiter = canAddPacketDelimiter() && isAddWriterPacketDelimiter();
				zalmerioCollectionLds.setAddWriterPacketDelimiter(addWriterPacketDelimiter);
				zalmerioCollectionLds.setKeepTerminatingChars(isKeepTerminatingChars());
				zalmerioCollectionLds.setLimitRef(getLimitRef());
			}
		} catch (Exception e) {
			// Clearing the delegate makes the forwarding methods use their fallbacks; lbm may stay
			// set, which lets update() retry init.
			zalmerioCollectionLds = null;
			log.error("Failed to get log browsing manager for id " + lbmId, e);
		}
	}

	@Override
	public void dispose() {
		if (lbm != null)
			lbm.dispose();
	}

	protected FilterCollection updateFilter(LogBrowsingManager lbm) {
		if (lbm != null) {
			String filterId = lbmFilterId;
			// separated by comma
			if (filterId != null && filterId.indexOf(",") != -1) {
				// Parts are not trimmed: "a,b" gives ids a and b, but "a, b" passes " b" with its
				// leading space.
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for (int i = 0; i < filterIds.length; i++) {
					filtersList.add(filterIds[i]);
				}
				FilterCollection fc = FilterManager.createMultiFilter(lbm.getName() + " collection", lbm, filtersList);
				return fc;
			} else {
				// A single id is looked up directly, and whatever comes back, null included, is
				// returned, so the query below is not tried.
				if (filterId != null && filterId.length() > 0) {
					return lbm.getFilterManager().getFilterCollectionById(filterId);
				}
			}

			// Reached only when lbmFilterId is null or empty. The query filter needs log info,
			// persistency info and a record mask, and any missing one yields null.
			if (dataFilterQuery != null && dataFilterQuery.length() > 0) {
				LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
				LogInfo logInfo = logManager.getLogInfo();
				if (logInfo != null) {
					LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
					if (lbmPersistencyInfo != null) {
						RecordMask recordMask = lbm.getRecordMask();
						if (recordMask != null) {
							QueryFilter queryFilter = new QueryFilter();
							queryFilter.setIndexing(recordMask);
							queryFilter.setQuery(dataFilterQuery);
							FilterCollection fc = new FilterCollection();
							// The filter collection built from a query always gets this fixed id
							// and name.
							fc.setId("dataStoreCollectionFilter");
							fc.setName("Data store collection filter");
							fc.addFilter(queryFilter);

							return fc;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void update(boolean checkIfUpdated, ZalmerioCollectionDsRequest request) {
		// With checkIfUpdated set, nothing runs unless needToUpdate reports a change.
		if (checkIfUpdated && !needToUpdate())
			return;

		// Rebuilds the delegate when the manager exists but the delegate is missing, for example
		// after init failed.
		if (lbm != null && zalmerioCollectionLds == null) {
			init();
		}

		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.update(checkIfUpdated, request);
		}
	}

	@Override
	public void update(boolean checkIfUpdated) {
		// Delegates with a null request.
		update(checkIfUpdated, null);
	}

	@Override
	public void close() {
		if (lbm != null) {
			lbm.dispose();
		}
	}

	@Override
	public void gotoStart() {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.gotoStart();
		}
	}

	@Override
	public void gotoEnd() {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.gotoEnd();
		}
	}

	@Override
	public void prev() {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.prev();
		}
	}

	@Override
	public void setDataViewMode(int dataViewMode) {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.setDataViewMode(dataViewMode);
		}
	}

	@Override
	public void setCompleteDataRefInfo() {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.setCompleteDataRefInfo();
		}
	}

	@Override
	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getNextPacket(ds, dsr);
		}
		return null;
	}

	@Override
	public boolean useFileNamesMapper() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.useFileNamesMapper();
		}
		return false;
	}

	@Override
	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.setFileDataSourceCacheMetadata(cacheMetadata);
		}
		return false;
	}

	@Override
	public boolean isLastDataSourceChanged(DataSourceMetaData meta) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.isLastDataSourceChanged(meta);
		}
		// With no delegate, the source is reported as changed.
		return true;
	}

	@Override
	public void updateLatestDs() throws CollectionDataSourceException {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.updateLatestDs();
		}
	}

	@Override
	public MetaDataDataSourceWrapper getDataSourceByMetaData(DataSourceMetaData meta, DataSourceRequest dsRequest, HashSet mappedDataSources) throws Exception {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getDataSourceByMetaData(meta, dsRequest, mappedDataSources);
		}
		return null;
	}

	@Override
	public LinearDataSource getNextDataSource() throws CollectionDataSourceException {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getNextDataSource();
		}
		return null;
	}

	@Override
	public LinearDataSource getDataSourceByName(String dsName) {
		// Always returns null and is never forwarded to the delegate.
		return null;
	}

	@Override
	public long getTotalSize() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getTotalSize();
		}
		// -1 stands for an unknown size when there is no delegate.
		return -1;
	}

	@Override
	public LinearDataSource getDataSource() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getDataSource();
		}
		return null;
	}

	@Override
	public long getPosition(DataSource ds, DataSourceResult dsr) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getPosition(ds, dsr);
		}
		return 0;
	}

	@Override
	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.createFileLocationInfoQuery();
		}
		return null;
	}

	@Override
	public boolean dsChanged() {

		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.dsChanged();
		}
		return false;
	}

	@Override
	public void updateDs() throws CollectionDataSourceException {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.updateDs();
		}
	}

	@Override
	public DataPacket getNextPacket() throws Exception {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getNextPacket();
		}
		return null;
	}

	@Override
	public DataReference getRef() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getRef();
		}
		return null;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public String getLbmFilterId() {
		return lbmFilterId;
	}

	public void setLbmFilterId(String lbmFilterId) {
		this.lbmFilterId = lbmFilterId;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}

	public boolean isUseRecordBuilder() {
		return useRecordBuilder;
	}

	public void setUseRecordBuilder(boolean useRecordBuilder) {
		this.useRecordBuilder = useRecordBuilder;
	}

	@Override
	public long getLastModified() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getLastModified();
		}
		return -1;
	}

	@Override
	public void updateLastModified() {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.updateLastModified();
		}
	}

	@Override
	public void setRequest(AdapterCollectionRequest request) {
		// init does not pass the request on, so a request set before init reaches only this
		// object.
		super.setRequest(request);
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.setRequest(request);
		}
	}

	public boolean canAddPacketDelimiter() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.canAddPacketDelimiter();
		}
		// During init the delegate already exists, so its answer, not this default, decides the
		// packet delimiter.
		return true;
	}

	@Override
	public boolean isConnected() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.isConnected();
		}
		return false;
	}

	@Override
	public String getErrorMessage() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getErrorMessage();
		}
		return null;
	}

	@Override
	public boolean isDynamic() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.isDynamic();
		}
		return false;
	}

	@Override
	public long getDelta(DataSourceMetaData meta) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getDelta(meta);
		}
		// Without a delegate, the superclass's own delta calculation is used.
		return super.getDelta(meta);
	}

	@Override
	public long getDelta(DataSource ds, long dsPosition) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getDelta(ds, dsPosition);
		}
		return super.getDelta(ds, dsPosition);
	}

	@Override
	public long getDelta(DataSource ds, DataReference lastRef) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getDelta(ds, lastRef);
		}
		return super.getDelta(ds, lastRef);
	}

	@Override
	public long getDataRefPosition(DataSource ds, DataReference lastRef) {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.getDataRefPosition(ds, lastRef);
		}
		return super.getDataRefPosition(ds, lastRef);
	}

	@Override
	public void setCreateDataSourceResults(boolean createDataSourceResults) {
		// The flag is set on both the delegate and this object, delegate first.
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.setCreateDataSourceResults(createDataSourceResults);
		}
		super.setCreateDataSourceResults(createDataSourceResults);
	}

	@Override
	public boolean isEmpty() {
		if (zalmerioCollectionLds != null) {
			return zalmerioCollectionLds.isEmpty();
		}
		// With no delegate, the source reports itself as not empty.
		return false;
	}

	@Override
	public void updateRequest(AdapterCollectionRequest request) {
		if (zalmerioCollectionLds != null) {
			zalmerioCollectionLds.updateRequest(request);
		}
	}

	public ZalmeRioCollectionLinearDataSource getZalmerioCollectionLds() {
		return zalmerioCollectionLds;
	}

	public void setZalmerioCollectionLds(ZalmeRioCollectionLinearDataSource zalmerioCollectionLds) {
		this.zalmerioCollectionLds = zalmerioCollectionLds;
	}

	public boolean isUseOnlineDataSource() {
		return useOnlineDataSource;
	}

	public void setUseOnlineDataSource(boolean useOnlineDataSource) {
		this.useOnlineDataSource = useOnlineDataSource;
	}

	public boolean isRecollect() {
		return isRecollect;
	}

	public void setRecollect(boolean isRecollect) {
		this.isRecollect = isRecollect;
	}

	public DataReference getLimitRef() {
		return limitRef;
	}

	public void setLimitRef(DataReference limitRef) {
		this.limitRef = limitRef;
	}
}
