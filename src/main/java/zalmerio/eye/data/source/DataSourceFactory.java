package zalmerio.eye.data.source;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public abstract class DataSourceFactory extends Configurator implements Serializable {

	private static final long serialVersionUID = 6982559572090874670L;

	public static final String DATA_SOURCE_FACTORY_TAG = "DataSourceFactory";
	
	protected Element dataSourceElem; 
	
	public abstract DataSource createBasicDataSource();
	
	/**
	 * Create a DataSource based on the configurator of this <code>DataSourceFactory</code>.
	 * The returned <code>DataSource</code> is already configured and ready to use.
	 * @return	an initialised <code>DataSource</code>
	 */
	public DataSource createDataSource() {
	    // Each call builds a new source and applies the stored DataSource element to it, if there
	    // is one.
	    DataSource basic = createBasicDataSource();
	    if (dataSourceElem != null) {
	        basic.setConfiguration(dataSourceElem);
	    }
	    return basic;
	}
	
	@Override
    public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		/*
		 * Keep the DataSource Element for future use in <code>createDataSource()</code> method. 
		 */
		dataSourceElem = XMLUtil.getFirstElementByTagName(elem, DataSource.DATA_SOURCE_TAG);		
	}

	@Override
    public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Serializing builds a throwaway source only to read back its configuration.
		DataSource ds = createDataSource();
		Element dsElem = ds.getConfiguration(doc);
		if (dsElem != null) {
		    elem.appendChild(dsElem);
		}
		return elem;
	}

	@Override
    public String getTagName() {
		return DATA_SOURCE_FACTORY_TAG;
	}
	
	/**
	 * By default marks the cache as not supported and writes nothing to the buffer.
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		logInfo.setSupported(false);
	}
	
	public DataSourceFactory cloneFromInfoCache(LogManagerInfoCache infoCache) {
		return this;
	}
}
