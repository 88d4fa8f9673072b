/*
 * Describes a log location identified by an lbm id, an optional lbm filter id and a data filter
 * query, all persisted as XML attributes. setConfiguration reads the three attributes after the
 * base class reads its own, and getConfiguration writes back only the non-null ones. A filter
 * collection can be attached at runtime, but it is transient, so it is neither serialized nor
 * stored in the XML. The lifecycle methods do nothing, accept rejects every event source, and the
 * key and description are null.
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
		
	protected String lbmId;
	protected String lbmFilterId;
	protected String dataFilterQuery;
	/**
	 * Null after deserialization until it is set again.
	 */
	protected transient FilterCollection lbmFilterCollection;
	
	public ZalmerioLogLocationInfo() {
		// Chains to the three-argument constructor with all values null.
		this(null);
	}

	public ZalmerioLogLocationInfo(String lbmId) {
		this(lbmId, null, null);
	}
	
	public ZalmerioLogLocationInfo(String lbmId, String lbmFilterId, String dataFilterQuery) {
		this.lbmId = lbmId;
		this.lbmFilterId = lbmFilterId;
		this.dataFilterQuery = dataFilterQuery;
    }
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
   		// Each field is overwritten with the result of an attribute lookup that uses null as its
   		// fallback, so values given to a constructor do not survive this call.
   		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
   		setLbmFilterId(XMLUtil.getAttribute(elem, LBM_FILTER_ID_ATT, null));
   		setDataFilterQuery(XMLUtil.getAttribute(elem, DATA_FILTER_QUERY_ATT, null));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		// Skipping null fields means an unset value produces no attribute at all rather than an
		// empty one.
		if(lbmId != null)
			elem.setAttribute(LBM_ID_ATT, lbmId);
		if(lbmFilterId != null)
			elem.setAttribute(LBM_FILTER_ID_ATT, lbmFilterId);
		if(dataFilterQuery != null)
			elem.setAttribute(DATA_FILTER_QUERY_ATT, dataFilterQuery);
		return elem;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean accept(Object eventSource) {
	    return false;
	}

	@Override
	public void init() {
	}

	@Override
	public String getKey() {
	    return null;
	}

	@Override
	public String getLocationDescription() {
	    return null;
	}

	@Override
	public String getType() {
		return ZALMERIO_LOG_LOCATION_TYPE;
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
