/*
 * Describes a collection location backed by a linear data source, and round-trips the source type
 * and a nested DataSource element through XML configuration. setConfiguration reads the dsType
 * attribute, builds the source from a classKey through the configuration's class resource manager,
 * and then lets that source configure itself from the same element. getConfiguration writes both
 * back. The held source supplies the location description and is disposed on close.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.locations.LocationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;

public class DataSourceLocationInfo extends LocationInfo {
   
	private static final long	serialVersionUID  = -5860655680028954054L;
	/**
	 * Value that getType returns for every instance.
	 */
	public static final String	DATA_SOURCE_LOCATION_TYPE	= "ZalmerioDataSource";
	
	public static final String DATA_SOURCE_TYPE_ATT = "dsType";
	
	public static final String FILE_DS_TYPE = "file";
	public static final String SSH_TYPE = "ssh";
	public static final String ONLINE_DB_TYPE = "onlineDB";
	
	protected String           dsType;
	protected LinearDataSource	lds;
	
	public DataSourceLocationInfo() {
	}
	
	
	
	public DataSourceLocationInfo(String dsType) {
	    super();
	    this.dsType = dsType;
	}



	public DataSourceLocationInfo(String dsType, LinearDataSource lds) {
	    super();
	    this.dsType = dsType;
	    this.lds = lds;
	}



	public LinearDataSource getLds() {
		return lds;
	}

	public void setLds(LinearDataSource lds) {
		this.lds = lds;
	}

	@Override
    public String getKey() {
	    return null;
    }
	
	@Override
	public String getType() {
		return DATA_SOURCE_LOCATION_TYPE;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// dsType is overwritten unconditionally, with null passed as the lookup fallback, so a
		// type given to a constructor does not survive this call.
		setDsType(XMLUtil.getAttribute(elem, DATA_SOURCE_TYPE_ATT, null));
		Element dse = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if(dse != null) {
			// The classKey picks which DATA_SOURCE implementation is created, and the cast throws
			// ClassCastException if it is not a LinearDataSource. With no DataSource child, the
			// existing lds is kept.
			lds = (LinearDataSource)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE", dse.getAttribute("classKey"));
			if(lds != null)
				lds.setConfiguration(dse);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(dsType != null)
			elem.setAttribute(DATA_SOURCE_TYPE_ATT, dsType);
		if(lds != null){
			Element e = lds.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}

		return elem;
	}
	
    @Override
    public void close() {
    	// The source is disposed but the reference stays set.
    	if(lds != null)
    		lds.dispose();
    }

    @Override
    public boolean accept(Object eventSource) {
	    return false;
    }

    @Override
    public void init() {
    }

    @Override
    public String getLocationDescription() {
    	// Null when no source is attached.
    	if(lds != null)
    		return lds.getInfo();
	    return null;
    }



	public String getDsType() {
		return dsType;
	}



	public void setDsType(String dsType) {
		this.dsType = dsType;
	}
}
