package zalmerio.eye.data.source;

import java.io.File;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogDataSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/**
 * Base for data sources read one record at a time in either direction; subclasses supply the
 * cursor moves (next, prev, goToByRef, goStart, goEnd) and the reference type behind them.
 */
public abstract class LinearDataSource extends DataSource implements Cloneable {
	
	static final long serialVersionUID = 4851720809007994869L;

	public static final String DATA_FILTER_QUERY_ATT = "dataFilterQuery";

	/**
	 * Number of sources this one is counted among; starts at 1 and is only changed through
	 * setTotalDataSource.
	 */
	protected int totalDataSource = 1;

	protected boolean allowUseInBackground = true;
	protected int dataViewMode = 0;

	/**
	 * Set by cancel() and never cleared here; subclasses that poll it stop early, and a cancelled
	 * instance stays cancelled.
	 */
	protected boolean isCancel = false;
	
	/** Only this columns will be used to read the data record. */
	protected int[] colIndexesInUse = null;

	protected CPULimitation cpuLimit;
	protected boolean useCpuLimit = true;

	protected String dataFilterQuery;
	protected DateFilter dataDateFilter = null;

	protected String sourceKey = null;
	
	/** 
	 * Similar to hasNext, but supposed to also return the next record in the data source. 
	 * Used to stream the DataSource.
	 * @return next DataSourceResult.
	 * @throws Exception if failed to get next item. 
	 */
	public abstract DataSourceResult next() throws Exception;

	/**
	 * Similar to hasPrev, but supposed to also return the previous record in the data source. 
	 * Used to stream the DataSource.
	 * @return previous DataSourceResult.
	 * @throws Exception if failed to get previous item.
	 */
	public abstract DataSourceResult prev() throws Exception;

	/**
	 * Go to position in data source according to DataReference
	 * @param ref - the position pointer
	 * @throws Exception if DataReference not valid 
	 */
	public abstract void goToByRef(DataReference ref) throws Exception;

	/**
	 * Get witch position is the current
	 * @return current position as DataReference
	 * @throws Exception if failed to get data reference
	 */
	public abstract DataReference getRef() throws Exception;
	
	/**
	 * Get median ref between two ref.
	 * @param ref1 - reference one
	 * @param ref2 - reference two
	 * @return the DataReference median between to reference
	 * @throws Exception if failed to get median ref
	 */
	public abstract DataReference getMedianRef(DataReference ref1, DataReference ref2) throws Exception;

	/**
	 * Currently this call to move to the first log line in the log file.
	 * @throws Exception if failed to move to first log line.
	 */
	public abstract void goStart() throws Exception;

	/**
	 * Move to the last log line in the log file.
	 * @throws Exception if failed to move to last log line
	 */
	public abstract void goEnd() throws Exception;

	/**
	 * Return the comparator of the dsRef
	 */
	public abstract Comparator getDataRefComparator();

	/** Create the DataReference builder from the current data source. */
	public abstract DataReferenceBuilder getDataReferenceBuilder();

	/** Get one line status text. */
	public abstract String getInfo();

	/** Return true if exists content. */
	public boolean canRead() {
		return true;
	}
	/**
	 * Set root directory, for root selected data sources etc. If null - reset.
	 */
	public void setRootDirectory(File f) {
	}

	/** Return the DataSource's working job status, if no status should be null. */
	public abstract JobStatus getJobStatus();

	/** Get the size of this data source. */
	public abstract long getSize();

	/**
	 * Return true if the given meta data matches this data source.
	 * @param dsMeta
	 * @return
	 */
	public boolean metaDataMatches(DataSourceMetaData dsMeta) {
		return true;
	}

	public boolean quickMetaDataMatches(DataSourceMetaData dsMeta) {
		return false;
	}

	/**
	 * The lbmRequest argument is not read here; only the base configuration and the
	 * dataFilterQuery attribute are applied.
	 */
	public void setConfiguration(Element e, LbmRequest lbmRequest) {
		super.setConfiguration(e);

		// A missing attribute yields null, which clears any earlier query, so reconfiguring always
		// replaces the old value.
		setDataFilterQuery(XMLUtil.getAttribute(e, "dataFilterQuery", null));
	}
	/**
	 * Create a Filter instance by class name; names without a package are
	 * looked up in the filters package. Returns null on failure.
	 * @param name
	 */
	protected Filter createFilter(String name) {
		Object obj;
		try {
			String className = name;
			// A name with no dot is taken as a simple name, e.g. "DateFilter" becomes
			// "zalmerio.eye.data.filters.DateFilter"; any dotted name is used unchanged.
			if (className.indexOf(".") == -1)
				className = "zalmerio.eye.data.filters." + name;
			obj = Class.forName(className).newInstance();
			if (obj == null || !(obj instanceof Filter))
				return null;
			return (Filter) obj;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Goes through the two-argument overload with a fresh LbmRequest so subclasses overriding that
	 * overload also see this call.
	 */
	public void setConfiguration(Element e) {
		setConfiguration(e, new LbmRequest());
	}

	public Element getConfiguration(Document doc) {
		final Element elem = super.getConfiguration(doc);
		// The attribute is written only when a query is set, matching setConfiguration, where a
		// missing attribute reads back as null.
		if (elem != null && dataFilterQuery != null)
			elem.setAttribute(DATA_FILTER_QUERY_ATT, dataFilterQuery);
		return elem;
	}

	/**
	 * Filter data source (for example in case of MultiDataSource and FilterCollection) to
	 * compress it or reduce other data in case of FilterCollection it will remove other
	 * inner filters or FilterGroup
	 * 
	 * @param collection
	 */
	public void filterDataSource(FilterCollection collection) {
		return;
	}

	/**
	 * Compress DataSource - MultiDataSource will use this form for example to remove
	 * sources that don't match, so only DataSource that match will be left
	 * 
	 * @param DSFilter
	 */
	public void filterDataSource(RecordFilter DSFilter) {
		return;
	}

	public boolean isSupportQuickDate() {
		return true;
	}

	public void cancel() {
		isCancel = true;
	}

	public void clearCpuLimit() {
		if (cpuLimit != null)
			cpuLimit = null;
	}

	/**
	 * Return limit reference for this DataSource And Filters , reference that can be used to
	 * say - Don't' go beyond that.
	 */
	public DataReference getLimitRef() throws Exception {
		// Default limit is the current position, so this must be called where the cursor already
		// is at the intended bound.
		return getRef();
	}

	/**
	 * Return the DataSourceMetaData of this DataSource, without start and end references.
	 */
	public DataSourceMetaData getMetaData() {
		// No start or end reference keys are set, only size, name, type and source key.
		return getMetaData(null, null, getSize());
	}

	/**
	 * Generate the DataSourceMetaData object.
	 */
	public DataSourceMetaData getMetaData(DataReference startRef, DataReference endRef, long size) {
		final DataSourceMetaData dsMetaData = new DataSourceMetaData();
		if (startRef != null)
			dsMetaData.setStartRefKey(startRef.getKey());
		if (endRef != null)
			dsMetaData.setEndRefKey(endRef.getKey());
		dsMetaData.setSize(size);
		final String dsName = getMetaDataDsName();
		if (dsName != null)
			dsMetaData.setDsName(dsName);
		// The type is the runtime class name, so metadata from a subclass records that subclass
		// rather than this base.
		dsMetaData.setType(this.getClass().getName());
		dsMetaData.setSourceKey(this.getSourceKey());
		return dsMetaData;
	}

	/**
	 * The name to use in the DSMetaData. Defaults to getName().
	 */
	protected String getMetaDataDsName() {
		return getName();
	}

	/**
	 * Return the information source, if no source should be null. Usually used to refresh a
	 * live source, and check if it include new data
	 */
	public abstract File[] getDataAsFiles();

	/**
	 * Return true if the source have changed, shouldn't be used extensively, might hurt
	 * performance in some cases. Used for cache purposes. <br>
	 * Default returns false.
	 */
	public boolean dsChanged() {
		return false;
	}

	/**
	 * Return true if data source is empty, used to determine if reload is needed. <br>
	 * Default returns false.
	 */
	public boolean dsEmpty() {
		return false;
	}

	/** if this data source support reading by time (like in log file) */
	public boolean hasReferenceByTime() {
		return false;
	}

	/**
	 * Return a set of DataReference that are near closes to reference and
	 * so to the original date filterDate.
	 */
	public DataReferenceWrapper[] getReferencesByTime(DateFilter filterDate, boolean useEnd) {
		return null;
	}

	/**
	 * Used by MultiDataSource to say to its controlled DataSource that only this single
	 * DataSource will be used.
	 */
	public boolean forceSingleDsResultMode() {
		return false;
	}

	/** 
	 * Fill the given LogManagerInfoCache with the information about this DataSource,
	 * for caching the data source for later use. Should be implemented together with
	 * cloneFromInfoCache. Default marks the info as not supported.
	 * @param logInfo - this will be filled-in with the information of the Data Source.
	 * @param errorMsg
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer errorMsg) {
		logInfo.setSupported(false);
	}

	/**
	 * Clone a new LinearDataSource from this Data Source, and min data from the InfoCache.
	 * This is getting the strukture of the current Data Source and just the min data from the
	 * infoCache so it could be used to load data based on this LinearDataSource. <br>
	 * This is only the opposite operation of the getLogInfoCache method. <br>
	 * Should be implemented if the getLogInfoCache method is implemented.
	 * @param infoCache
	 * @return new LinearDataSource created based on this (as parent), or null, if the 
	 * 			clone failed
	 */
	public LinearDataSource cloneFromInfoCache(LogManagerInfoCache infoCache) {
		try {
			final LinearDataSource result = (LinearDataSource) super.clone();
			// Without data source info the clone keeps this instance's dataFilterQuery and
			// dataDateFilter.
			if (infoCache.getDataSourceInfo() != null) {
				final LogDataSourceInfoCache lds = infoCache.getDataSourceInfo();
				result.dataFilterQuery = lds.getDataFilterQuery();
				result.dataDateFilter = lds.getDataDateFilter();
			}
			return result;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			log.error("Failed to clone LinearDataSource " + this);
		}
		// Reached only when cloning fails; callers get null.
		return null;
	}

	/**
	 * Update the multi pattern parser to include the header of this LinearDataSource.
	 */
	public void updateHeaderBuilder(MultiPatternsParser multiPatternsParser) {
	}

	public void setTotalDataSource(int total) {
		totalDataSource = total;
	}

	public boolean isAllowUseInBackground() {
		return allowUseInBackground;
	}

	public void setAllowUseInBackground(boolean allowUseInBackground) {
		this.allowUseInBackground = allowUseInBackground;
	}
	/**
	 * To be used in conjunction with DataReferenceUtils.goTo in case of
	 * DataViewMode.REVERSE_LAST_DATA_MODE
	 */
	public int getDataViewMode() {
		return dataViewMode;
	}
	/**
	 * To be used in conjunction with DataReferenceUtils.goTo in case of
	 * DataViewMode.REVERSE_LAST_DATA_MODE
	 */
	public void setDataViewMode(int dataViewMode) {
		this.dataViewMode = dataViewMode;
	}

	public int[] getColIndexesInUse() {
		return colIndexesInUse;
	}

	public void setColIndexesInUse(int[] colIndexes) {
		this.colIndexesInUse = colIndexes;
	}

	public CPULimitation getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(CPULimitation cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean isUseCpuLimit() {
		return useCpuLimit;
	}

	public void setUseCpuLimit(boolean useCpuLimit) {
		this.useCpuLimit = useCpuLimit;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}

	public DateFilter getDataDateFilter() {
		return dataDateFilter;
	}

	public void setDataDateFilter(DateFilter dataDateFilter) {
		this.dataDateFilter = dataDateFilter;
	}
	public String getSourceKey() {
		return sourceKey;
	}
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}
}
