package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.sources.xplg.XplgDataSource;

/**
 * this class indicates an Atomic Paradigm
 * it supports running on lbm session only
 */
public class ZalmeRioAtomicParadigm extends AtomicModelParadigm {

	//the id of teh data source we are polling
	protected String dataSourceId;
	//the bind filter collection to file
	protected String filterColId;
	//the runtime filter
	protected FilterCollection filter = null;
	//the lbm which we want to use for building
	//my atomic models
	protected LinearBrowsingManager lbm = null;
	//the related data source
	protected XplgDataSource dataSource = null;
	
	//the logger
	Logger log = Logger.getLogger(ZalmeRioAtomicParadigm.class);

	public ZalmeRioAtomicParadigm()
	{
		
	}
	
	public AtomicModel buildAtomic(Object obj, AtomicMetaDataModel metaData) 
	{
		return buildAtomic((RecordsMaskTableModel)obj, metaData);
	}
	
	/**
	 * check if this is relevant to me
	 * if it is
	 * generate the appropriate atomic model
	 * @param model the records to build from
	 * @param metaData the meta data to attach, may be null
	 * @return the atomic model, or null if the model is empty or not accepted
	 */
	public AtomicModel buildAtomic(RecordsMaskTableModel model, AtomicMetaDataModel metaData) {

		// Only the first row decides acceptance and supplies the original data and data reference.
		if (model == null || model.getRowCount() == 0)
			return null;
		
		LogRecord record = (LogRecord)model.getRecordAt(0);
		
		if (!isAccept(record))
			return null;
		
		Object origData = record.getOriginalData();
		ZalmeRioAtomicTableData amod = new ZalmeRioAtomicTableData(model);
		// Missing original data is stored as an empty string rather than null.
		amod.setData(origData == null ? "" : origData.toString());
		
		DefaultAtomicModel mod = new DefaultAtomicModel();
		mod.setAtomicParadigmId(getId());
		mod.setDataModel(amod);
		
		DataReference ref = record.getDataReference();
		if (ref != null)
			mod.setDataRef(ref.getKey());
		
		// With null meta data the model keeps the default meta data its constructor created.
		if (metaData != null)
			mod.setAtomicMetaData(metaData);
		
		return mod;
	}
	
	public AtomicModel buildAtomicFromData(String data,String metaData,String dataRef)
	{
		// The browser is created lazily from the data source; if that fails the method returns
		// null.
		if (lbm == null)
		{
			getLbm();
			if (lbm == null)
				return null;
		}
		
		// With a data reference key the parsed records keep that reference; otherwise the data is
		// parsed on its own.
		DataReference ref = dataRef == null ? null : DataReference.createInstanceFromKey(dataRef);
		RecordsMaskTableModel model = ref == null ? lbm.getResultFromStringData(data) : 
							lbm.getResultFromStringData(data,ref);
		
		DefaultMetaData defaultMetaData = new DefaultMetaData();
		defaultMetaData.initMetaDataFromString(metaData);
		
		return buildAtomic(model,defaultMetaData);
	}

	public AtomicModel buildAtomicFromDataRef(String dataRef,String metaData)
	{
		if (lbm == null)
		{
			getLbm();
			if (lbm == null)
				return null;
		}
		
        //get the model
        RecordsMaskTableModel model = lbm.getZoomInEntries(1, dataRef);
        DefaultMetaData defaultMetaData = new DefaultMetaData();
        defaultMetaData.initMetaDataFromString(metaData);
        return buildAtomic(model,defaultMetaData);
	}


	/**
	 * @param rec
	 * @return true id the recoed is accepted by the current
	 * filter manager, otherwise false
	 */
	protected boolean isAccept(Record rec) 
	{
		if (filter == null)
			return true;
		
		return filter.isRecordAccepted(rec);
	}

	
	public void setFilterCollection(FilterCollection _filter)
	{
		filter = _filter;
	}

	public String getFilterCollectionId() {
		return filterColId;
	}
	
	public void setFilterCollectionId(String filterColId) {
		this.filterColId = filterColId;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String lbmId) {
		this.dataSourceId = lbmId;
	}

	public LinearBrowsingManager getLbm() 
	{
		if (lbm == null)
		{
			try
			{
				if (getDateSource() != null)
				{
					// Only the exact value "true" turns on the local browser check; anything else,
					// including a missing property, means false.
					String checkValue = Configuration.getInstance().getPropertiesManager().getProperty("logic.atomicParaigm.checkForLocalLbm", "false");
					boolean checkForLocalLbm = checkValue != null && checkValue.equals("true");
					setLbm(getDateSource().createLogBrowsingManager(checkForLocalLbm));
				}
			}catch (Exception ex)
			{
				// Errors are logged and swallowed, so callers see a null browser and must check
				// for it.
				log.error("Failed to load log brwser from data source " + getDateSource(), ex);
			}
		}
		return lbm;
	}

	public void setLbm(LinearBrowsingManager lbm) 
	{
		this.lbm = lbm;
	}

	public XplgDataSource getDateSource() {
		return dataSource;
	}

	public void setDateSource(XplgDataSource ds) {
		this.dataSource = ds;
	}
}
