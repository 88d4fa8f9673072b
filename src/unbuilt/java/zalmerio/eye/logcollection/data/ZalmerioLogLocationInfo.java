/*
 * Holds the settings that select a log browsing manager for collection: its id, a filter id, a
 * data filter query and an in-memory filter collection. setConfiguration reads the first three
 * from XML element attributes and getConfiguration writes them back, so only these three survive a
 * round trip through XML. The filter collection is transient and has no attribute. The other
 * LocationInfo hooks do nothing or return null or false, and getType reports the ZalmerioLog type.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.locations.LocationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioLogLocationInfo extends LocationInfo {

	private static final long serialVersionUID = 6842656233427576570L;
	
	
	public static final String ZALMERIO_LOG_LOCATION_TYPE = "ZalmerioLog";
	

	public static final String LBM_ID_ATT = "lbmId";
	
	
	public static final String LBM_FILTER_ID_ATT = "lbmFilterId";
	
	
	public static final String DATA_FILTER_QUERY_ATT = "dataFilterQuery";
	
	
	public ZalmerioLogLocationInfo()
	{
		// Leaves all four fields null until setters or setConfiguration fill them.
		this(null);
	}
	
	
	public ZalmerioLogLocationInfo(String lbmId)
	{
		this(lbmId, null, null, null);
	}
	
	
	/**
	 * The filter collection can be supplied only here or by its setter, since the XML methods
	 * never touch it.
	 */
	public ZalmerioLogLocationInfo(String lbmId, String lbmFilterId, String dataFilterQuery,
			FilterCollection lbmFilterCollection)
	{
		this.lbmId = lbmId;
		this.lbmFilterId = lbmFilterId;
		this.dataFilterQuery = dataFilterQuery;
		this.lbmFilterCollection = lbmFilterCollection;
	}
	

	/* (non-Javadoc)
	 * @see com.zalmerio.logcollection.locations.LocationInfo#close()
	 */
	@Override
	public void close() {

	}

	/* (non-Javadoc)
	 * @see com.zalmerio.logcollection.locations.LocationInfo#accept(java.lang.Object)
	 */
	@Override
	public boolean accept(Object o) {
		// Rejects every object.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalmerio.logcollection.locations.LocationInfo#init()
	 */
	@Override
	public void init() {

	}
	
	
	
	@Override
	public void setConfiguration(Element elem) {
		// The parent reads its part first; then each of the three attributes overwrites its field,
		// replacing values given to the constructor.
		super.setConfiguration(elem);
		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
		setLbmFilterId(XMLUtil.getAttribute(elem, LBM_FILTER_ID_ATT, null));
		setDataFilterQuery(XMLUtil.getAttribute(elem, DATA_FILTER_QUERY_ATT, null));
	}
	
	
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Null fields produce no attribute, so reading the element back with setConfiguration
		// yields null for them again.
		if (lbmId != null)
		{
			elem.setAttribute(LBM_ID_ATT, lbmId);
		}
		if (lbmFilterId != null)
		{
			elem.setAttribute(LBM_FILTER_ID_ATT, lbmFilterId);
		}
		if (dataFilterQuery != null)
		{
			elem.setAttribute(DATA_FILTER_QUERY_ATT, dataFilterQuery);
		}
		
		return elem;		
	}
	

	/* (non-Javadoc)
	 * @see com.zalmerio.logcollection.locations.LocationInfo#getKey()
	 */
	@Override
	public String getKey() {
		// No key is provided for this location type.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalmerio.logcollection.locations.LocationInfo#getLocationDescription()
	 */
	@Override
	public String getLocationDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalmerio.logcollection.locations.LocationInfo#getType()
	 */
	@Override
	public String getType() {
		// Returns the location type constant ZALMERIO_LOG_LOCATION_TYPE.
		return ZALMERIO_LOG_LOCATION_TYPE;
	}
	
	
	protected String lbmId;
	
	
	protected String lbmFilterId;
	
	
	protected String dataFilterQuery;
	

	/**
	 * Skipped by Java serialization and by the XML configuration, so it exists only on the live
	 * object.
	 */
	protected transient FilterCollection lbmFilterCollection;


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


	public FilterCollection getLbmFilterCollection() {
		return lbmFilterCollection;
	}


	public void setLbmFilterCollection(FilterCollection lbmFilterCollection) {
		this.lbmFilterCollection = lbmFilterCollection;
	}

}
