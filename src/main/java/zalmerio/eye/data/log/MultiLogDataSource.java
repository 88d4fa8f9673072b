/*
 * Joins a stored data source and an online log data source into one LogDataSource, so that reading
 * runs through the stored records first and then carries on into online records the store has not
 * yet committed. The inOnlineDataSource flag picks which child nextLogResult, prevLogResult and
 * goEnd use; most other queries go to the store while it is in use and to the online source
 * otherwise. update refreshes the active child and, when a data commit exists, rebuilds the
 * boundary from the store's last LogFileDataCommit. The boundary is actualMaxDataRefInStore
 * together with hasUnstoredData, and forward reading switches to the online source at that
 * boundary.
 */
package zalmerio.eye.data.log;

import java.io.File;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataReferenceWrapper;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/**
 * 
 * <p>Title: MultiLogDataSource</p>
 * <p>Description: Online + Stored data.</p>
 * <p>The goToByRef method redirects to one of the child LogDataSource
 * (stored or online) according to the DataReference</p>
 * <p>The nextLogResult and prevLogResult methods redirect to the stored
 * data source until it is finished and then remain redirected to the online
 * data source.
 * <p>The getRef method redirects to the stored data source when it is used.
 */
public class MultiLogDataSource extends LogDataSource
{

	private static final long serialVersionUID = 2282339702586282393L;

	/**
	 * Key that update uses to look up the LogInfo in LogsManager.
	 */
	protected String lbmId;
	protected LogDataSource onlineDataSource;
	protected StoreDataSource storeDataSource;
	protected boolean useOnlineDataSource = false;
	/**
	 * Both use flags are overwritten by the constructor; update can later turn useStoreDataSource
	 * off.
	 */
	protected boolean useStoreDataSource = true;

	/**
	 * Source reference and metadata taken from the store's last LogFileDataCommit.
	 */
	protected DataReference maxDataRefInStore = null;
	protected DataSourceMetaData maxDataRefMetaData = null;
	/**
	 * Online child (or the file inside a MultiFilesDataSource) holding the boundary; backward
	 * switching back to the store is checked only once this is non-null.
	 */
	protected DataSource maxDataRefDataSource = null;
	/**
	 * Boundary expressed as an online reference: forward reading resumes online from here, and
	 * backward reading compares against it.
	 */
	protected DataReference actualMaxDataRefInStore = null;

	/**
	 * Set to true only in updateOnlineDataSourceCompareInfo, when the newest online record lies
	 * past the boundary; forward reading and goEnd move online only while it is true.
	 */
	protected boolean hasUnstoredData = false;
	/**
	 * Selects which child the navigation methods read from.
	 */
	protected boolean inOnlineDataSource = false;
	/**
	 * Set after each refresh attempt, including one that fails.
	 */
	protected boolean onlineDataSourceCompareInfoInitialized = false;

	/**
	 * Read once per instance from property data.store.displayNewOnlineData (default true); when
	 * false, update never refreshes the boundary.
	 */
	protected boolean DISPLAY_NEW_ONLINE_DATA = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.displayNewOnlineData", true);

	/**
	 * Either child may be null; the use flags and null checks together decide where each call
	 * goes.
	 */
	public MultiLogDataSource(String lbmId, LogDataSource onlineDataSource,
			StoreDataSource storeDataSource, boolean useOnlineDataSource,
			boolean useStoreDataSource)
	{
		super();
		this.lbmId = lbmId;
		this.onlineDataSource = onlineDataSource;
		this.storeDataSource = storeDataSource;
		this.useOnlineDataSource = useOnlineDataSource;
		this.useStoreDataSource = useStoreDataSource;
	}

	/**
	 * In store mode it reads the store; when isInOnlineDataSource flips the flag, it moves the
	 * online source to the boundary and recurses once, and the recursive call now takes the online
	 * branch.
	 */
	public LogDataSourceResult nextLogResult() throws Exception
	{
		if (inOnlineDataSource || !useStoreDataSource
				|| storeDataSource == null)
		{
			if (useOnlineDataSource && onlineDataSource != null)
			{
				return onlineDataSource.nextLogResult();
			}
			else
			{
				return null;
			}
		}
		else
		{
			LogDataSourceResult result = storeDataSource.nextLogResult();
			// Only a null result can flip the flag here, and only when there is unstored data and
			// the store reports end of data; otherwise a null is simply returned.
			if (isInOnlineDataSource(result, true))
			{
				onlineDataSource.goToByRef(actualMaxDataRefInStore);
				return nextLogResult();
			}
			return result;
		}
	}

	/**
	 * While reading online, each previous record is checked against the boundary; a record before
	 * it switches back to the store and that record is dropped in favour of the store's previous
	 * record.
	 */
	public LogDataSourceResult prevLogResult() throws Exception
	{
		if (inOnlineDataSource || !useStoreDataSource
				|| storeDataSource == null)
		{
			if (useOnlineDataSource && onlineDataSource != null)
			{
				LogDataSourceResult result = onlineDataSource.prevLogResult();
				// The check is skipped when the store is not in use, so online-only reading never
				// switches mode.
				if (useStoreDataSource && !isInOnlineDataSource(result, false))
				{
					return prevLogResult();
				}
				return result;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return storeDataSource.prevLogResult();
		}
	}

	/**
	 * Decides and records the mode. It returns false when the online source is unusable and true
	 * when the store is unusable. Forward, it switches online only on a null store result with
	 * unstored data and the store at its end. Backward, it switches to the store only when the
	 * comparator returns exactly -1 for the record against actualMaxDataRefInStore. Otherwise the
	 * current flag is kept.
	 */
	protected boolean isInOnlineDataSource(LogDataSourceResult result,
			boolean forward)
	{
		if (useOnlineDataSource && onlineDataSource != null)
		{
			if (useStoreDataSource && storeDataSource != null)
			{
				if (forward)
				{
					// moved past the end of store result
					if (result == null)
					{
						// there is unstored data
						if (hasUnstoredData)
						{
							// and store not contains more data
							if (storeDataSource.isEndOfData())
							{
								inOnlineDataSource = true;
							}
						}
					}
				}
				else
				{
					// moved before the first result at online data source
					if (result != null && maxDataRefDataSource != null)
					{
						DataReference dataRef = result.getDataReference();
						if (onlineDataSource.getDataRefComparator().compare(
								dataRef, actualMaxDataRefInStore) == -1)
						{
							if (useStoreDataSource && storeDataSource != null)
							{
								inOnlineDataSource = false;
							}
						}
					}
				}
				return inOnlineDataSource;
			}
			else
			{
				inOnlineDataSource = true;
				return inOnlineDataSource;
			}
		}
		else
		{
			inOnlineDataSource = false;
			return inOnlineDataSource;
		}
	}

	/**
	 * Requires storeDataSource to be set. It resolves the boundary from the last commit, then
	 * checks whether the online source has records past it; errors are logged and not thrown.
	 */
	protected void updateOnlineDataSourceCompareInfo()
	{
		DataCommit dataCommit = storeDataSource.getLastDataCommit();
		if (dataCommit instanceof LogFileDataCommit)
		{
			LogFileDataCommit logFileDataCommit = (LogFileDataCommit) dataCommit;
			maxDataRefInStore = logFileDataCommit.getSourceDataRef();
			maxDataRefMetaData = logFileDataCommit.getSourceMetaData();
		}
		if (onlineDataSource instanceof MultiFilesDataSource)
		{
			MultiFilesDataSource mfds = (MultiFilesDataSource) onlineDataSource;
			// Resolved on the first call and again whenever a newer commit has been read, so the
			// translated reference follows what the store holds.
			if (dataCommit instanceof LogFileDataCommit || actualMaxDataRefInStore == null)
			{
				// The commit's metadata selects the file child; the boundary is rebuilt from the
				// committed key and that file's name.
				FileDataSource fds = (FileDataSource) mfds
						.getDataSource(maxDataRefMetaData);
				if (fds != null)
				{
					maxDataRefDataSource = fds;
					actualMaxDataRefInStore = MultiFilesDataReference
							.createFileDataReference(maxDataRefInStore.getKey(),
									fds.getFile().getName(), -1);
				}
			}
		}
		else
		{
			// A source that is not multi-file uses the committed reference unchanged.
			maxDataRefDataSource = onlineDataSource;
			actualMaxDataRefInStore = maxDataRefInStore;
		}
		DataReference dataRef = null;
		try
		{
			// Saves the current online position before jumping to the end to read the newest
			// record, so the reader's place can be put back in the finally block.
			dataRef = onlineDataSource.getRef();
			onlineDataSource.goEnd();
			LogDataSourceResult lastResult = onlineDataSource.prevLogResult();
			if (lastResult != null)
			{
				DataReference maxOnlineRef = lastResult.getDataReference();
				// A newest online reference greater than the boundary means records exist that the
				// store has not committed.
				if (onlineDataSource.getDataRefComparator().compare(
						maxOnlineRef, actualMaxDataRefInStore) > 0)
				{
					hasUnstoredData = true;
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to update online data source "
					+ onlineDataSource.getID(), e);
		}
		finally
		{
			// Position is restored only when it was read before the failure.
			if (dataRef != null)
			{
				try
				{
					onlineDataSource.goToByRef(dataRef);
				}
				catch (Exception e)
				{
					log.error("Failed to go to by ref " + dataRef, e);
				}
			}
			onlineDataSourceCompareInfoInitialized = true;
		}
	}

	/**
	 * Routes by reference type: a StoreDataReference goes to the store and any other reference
	 * goes online. A reference with no usable matching child is ignored, and inOnlineDataSource is
	 * left unchanged.
	 */
	public void goToByRef(DataReference ref) throws Exception
	{
		if (useStoreDataSource && storeDataSource != null
				&& ref instanceof StoreDataReference)
		{
			storeDataSource.goToByRef(ref);
		}
		else if (useOnlineDataSource && onlineDataSource != null
				&& !(ref instanceof StoreDataReference))
		{
			onlineDataSource.goToByRef(ref);
		}
	}

	/**
	 * Store first, then online, then null when neither is usable; the other pass-through queries
	 * below follow the same order.
	 */
	public DataReference getRef() throws Exception
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getRef();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getRef();
		}
		return null;
	}

	public DataReference getMedianRef(DataReference from, DataReference to)
			throws Exception
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getMedianRef(from, to);
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getMedianRef(from, to);
		}
		return null;
	}

	/**
	 * Resetting the flag makes the next reads come from the store again; in online-only mode the
	 * flag is left as it is.
	 */
	public void goStart() throws Exception
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			storeDataSource.goStart();
			inOnlineDataSource = false;
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			onlineDataSource.goStart();
		}
	}

	/**
	 * In store mode it moves the store to its end and then, if unstored data exists, flips the
	 * flag and recurses so the online source is also placed at its end for backward reading.
	 */
	public void goEnd() throws Exception
	{
		if (inOnlineDataSource || !useStoreDataSource
				|| storeDataSource == null)
		{
			if (useOnlineDataSource && onlineDataSource != null)
			{
				onlineDataSource.goEnd();
			}
		}
		else
		{
			storeDataSource.goEnd();
			if (useOnlineDataSource && onlineDataSource != null && hasUnstoredData)
			{
				inOnlineDataSource = true;
				goEnd();
			}
		}
	}

	public Comparator getDataRefComparator()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getDataRefComparator();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getDataRefComparator();
		}
		return null;
	}

	public File[] getDataAsFiles()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getDataAsFiles();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getDataAsFiles();
		}
		return null;
	}

	public DataReferenceBuilder getDataReferenceBuilder()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getDataReferenceBuilder();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getDataReferenceBuilder();
		}
		return null;
	}

	public JobStatus getJobStatus()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getJobStatus();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getJobStatus();
		}
		return null;
	}

	/**
	 * Gives 0 when neither child is usable.
	 */
	public long getSize()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getSize();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getSize();
		}
		return 0;
	}

	public String getID()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return getStoreDataSource().getID();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getID();
		}
		return null;
	}

	public String getName()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getName();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getName();
		}
		return null;
	}

	public void dispose()
	{
		if (storeDataSource != null)
		{
			storeDataSource.dispose();
		}
		if (onlineDataSource != null)
		{
			onlineDataSource.dispose();
		}
	}

	/**
	 * Only one child receives the mode, the store when it is in use.
	 */
	public void setDataViewMode(int dataViewMode)
	{
		super.setDataViewMode(dataViewMode);
		if (useStoreDataSource && storeDataSource != null)
		{
			storeDataSource.setDataViewMode(dataViewMode);
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			onlineDataSource.setDataViewMode(dataViewMode);
		}
	}

	/**
	 * The active child is refreshed before the LogInfo check, and the boundary is rebuilt only if
	 * the store is still in use afterwards. For example, with DISPLAY_NEW_ONLINE_DATA false,
	 * hasUnstoredData stays false, so forward reading stops at the store's end.
	 */
	public void update() throws Exception
	{
		boolean updateOnlineDataSourceCompareInfo = DISPLAY_NEW_ONLINE_DATA;
		if (useStoreDataSource && storeDataSource != null)
		{
			storeDataSource.update();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			onlineDataSource.update();
		}
		else
		{
			updateOnlineDataSourceCompareInfo = false; // no reason to update
														// compare data
		}
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		// A missing LogInfo or one without a data commit turns the store off; the shown code turns
		// it back on only through setUseStoreDataSource.
		if (logInfo == null || !logInfo.hasDataCommit())
		{
			useStoreDataSource = false;
		}
		if (useStoreDataSource)
		{
			if (useOnlineDataSource && updateOnlineDataSourceCompareInfo)
			{ // trying to refresh actual information
				updateOnlineDataSourceCompareInfo();
			}
		}
	}

	/**
	 * Always taken from the online source, whatever the use flags say.
	 */
	public Element getConfiguration(Document doc)
	{
		if (onlineDataSource != null)
		{
			return onlineDataSource.getConfiguration(doc);
		}
		return null;
	}

	public boolean hasReferenceByTime()
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.hasReferenceByTime();
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.hasReferenceByTime();
		}
		else
		{
			return false;
		}
	}

	public DataReferenceWrapper[] getReferencesByTime(DateFilter filter,
			boolean forward)
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			return storeDataSource.getReferencesByTime(filter, forward);
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			return onlineDataSource.getReferencesByTime(filter, forward);
		}
		else
		{
			// Falls back to the inherited behaviour when neither child is usable.
			return super.getReferencesByTime(filter, forward);
		}
	}

	public void updateFromDataQuery(DataQuery dataQuery)
	{
		if (useStoreDataSource && storeDataSource != null)
		{
			storeDataSource.updateFromDataQuery(dataQuery);
		}
		else if (useOnlineDataSource && onlineDataSource != null)
		{
			onlineDataSource.updateFromDataQuery(dataQuery);
		}
	}

	public String getLbmId()
	{
		return lbmId;
	}

	public void setLbmId(String lbmId)
	{
		this.lbmId = lbmId;
	}

	public LogDataSource getOnlineDataSource()
	{
		return onlineDataSource;
	}

	public void setOnlineDataSource(LogDataSource onlineDataSource)
	{
		this.onlineDataSource = onlineDataSource;
	}

	public StoreDataSource getStoreDataSource()
	{
		return storeDataSource;
	}

	public void setStoreDataSource(StoreDataSource storeDataSource)
	{
		this.storeDataSource = storeDataSource;
	}

	public boolean isUseOnlineDataSource()
	{
		return useOnlineDataSource;
	}

	public void setUseOnlineDataSource(boolean useOnlineDataSource)
	{
		this.useOnlineDataSource = useOnlineDataSource;
	}

	public boolean isUseStoreDataSource()
	{
		return useStoreDataSource;
	}

	public void setUseStoreDataSource(boolean useStoreDataSource)
	{
		this.useStoreDataSource = useStoreDataSource;
	}

	/**
	 * Always false while reading online or without a store.
	 */
	public boolean forceSingleDsResultMode()
	{
		if (inOnlineDataSource || !useStoreDataSource
				|| storeDataSource == null)
		{
			return false;
		}
		else
		{
			return storeDataSource.forceSingleDsResultMode();
		}
	}

	/**
	 * This method and the two after it go to the online source whenever it exists, whatever the
	 * use flags say.
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer)
	{
		if (onlineDataSource != null)
		{
			onlineDataSource.getLogInfoCache(logInfo, buffer);
		}
		else
		{
			super.getLogInfoCache(logInfo, buffer);
		}
	}

	public LinearDataSource cloneFromInfoCache(LogManagerInfoCache infoCache)
	{
		if (onlineDataSource != null)
		{
			return onlineDataSource.cloneFromInfoCache(infoCache);
		}
		else
		{
			return super.cloneFromInfoCache(infoCache);
		}
	}

	public void updateHeaderBuilder(MultiPatternsParser multiPatternsParser)
	{
		if (onlineDataSource != null)
		{
			onlineDataSource.updateHeaderBuilder(multiPatternsParser);
		}
	}
}
