/*
 * Builds a reader adapter for log collection that carries four extra string fields on top of the
 * base builder's settings. createCollectionAdapter installs a ZalmerioCollectionAdapter, and
 * updateFromCollectionAdapter later copies the four fields back from whatever adapter is set.
 * initLocationInfo packs three of them into a ZalmerioLogLocationInfo, reading the builder's
 * current field values at the time it is called.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.admin.builders.ReaderAdapterBuilder;

import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;

public class LogCollectionAdapterBuilder extends ReaderAdapterBuilder {
    protected String lbmId;
    protected String lbmFilterId;
    /**
     * Copied from the adapter like the other three fields, but not passed into the location info
     * built by initLocationInfo; it is only held on this builder.
     */
    protected String storageLbmId;
    protected String dataFilterQuery;
    
	@Override
	public void updateFromCollectionAdapter(){
		super.updateFromCollectionAdapter();
		// Base fields are copied first; Zalmerio-specific fields are copied only when the adapter is
		// an ZalmerioCollectionAdapter, otherwise they keep their current values.
		if (getCollectionAdapter() == null || !(getCollectionAdapter() instanceof ZalmerioCollectionAdapter))
			return;
		ZalmerioCollectionAdapter zalmerioCa = (ZalmerioCollectionAdapter) getCollectionAdapter();
		
		this.setLbmId(zalmerioCa.getLbmId());
		this.setLbmFilterId(zalmerioCa.getLbmFilterId());
		this.setStorageLbmId(zalmerioCa.getStorageLbmId());
		this.setDataFilterQuery(zalmerioCa.getDataFilterQuery());

	}
	/**
	 * Gives this builder an ZalmerioCollectionAdapter so updateFromCollectionAdapter finds the
	 * Zalmerio fields on it.
	 */
	protected void createCollectionAdapter() {
		this.setCollectionAdapter(new ZalmerioCollectionAdapter());
	}
	protected void initLocationInfo(){
		// Reads the fields as they stand now, so it must run after updateFromCollectionAdapter or
		// the setters if those values are to appear in the location info.
		locationInfo =  new ZalmerioLogLocationInfo(lbmId, lbmFilterId, dataFilterQuery);
	}
    
    public String getLbmId() {
        return lbmId;
    }
    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }
    public String getLbmFilterId() {
        return lbmFilterId;
    }
    public void setLbmFilterId(String lbmFilterId) {
        this.lbmFilterId = lbmFilterId;
    }
    public String getStorageLbmId() {
        return storageLbmId;
    }
    public void setStorageLbmId(String storageLbmId) {
        this.storageLbmId = storageLbmId;
    }
    public String getDataFilterQuery() {
        return dataFilterQuery;
    }
    public void setDataFilterQuery(String dataFilterQuery) {
        this.dataFilterQuery = dataFilterQuery;
    }
	
}
