/*
 * Builds protocol file data sources from an XML configuration that holds a list of ProtocolField
 * children and an optional delimiter attribute, and writes that same shape back out. Each data
 * source it creates is an inner ProtocolFileDataSource whose line reader is given this factory's
 * fields and delimiter at the moment the reader is created. The log info cache is always marked as
 * unsupported for this factory.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.protocols.LinearFileDynamicByteProtocolsReader;
import zalmerio.eye.data.inputs.protocols.ProtocolField;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class ProtocolFileDataSourceFactory extends SimpleDataSourceFactory 
{
	private static final long serialVersionUID = -6881552605699396072L;

	protected static final String DELIMETER_ATT = "delim";

	/**
	 * Starts empty, so getConfiguration writes no field elements if setConfiguration has not run.
	 */
	protected ProtocolField[] fields = new ProtocolField[0]; 

	protected String delim;

	public ProtocolFileDataSourceFactory() 
	{
		super();
	}

	public ProtocolFileDataSourceFactory(String dataSourceName) 
	{
		super(dataSourceName);
	}

	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		
		List list = XMLUtil.getChildsElementsByTagName(elem,"ProtocolField");
		
		// Replaces any earlier fields completely; their order follows the order of the
		// ProtocolField elements in the XML.
		fields = new ProtocolField[list.size()];
		
		for(int i = 0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);
			fields[i] = new ProtocolField();
			fields[i].setConfiguration(e);
			
		}
		// Null when the attribute is absent; then no attribute is written back and readers keep
		// their own delimiter.
		delim = XMLUtil.getAttribute(elem,DELIMETER_ATT,null);
		
	}	
	
	public Element getConfiguration(Document doc) 
	{
		Element elem = super.getConfiguration(doc);
	
		for(int i = 0; i < fields.length; i++)
		{
			elem.appendChild(fields[i].getConfiguration(doc));
		}
		
		if (delim != null)
		{
			elem.setAttribute(DELIMETER_ATT,delim);
		}
		
		return elem;
	}

	public DataSource createBasicDataSource() 
	{
		return new ProtocolFileDataSource();
	}

	/**
	 * Inner class, so each instance reads the enclosing factory's current fields and delimiter
	 * when it creates a reader.
	 */
	class ProtocolFileDataSource extends FileDataSource
	{
		private static final long serialVersionUID = 8490479849755620370L;

		protected String getDefaultInputClassKey()
		{
			return "zalmerio.eye.data.inputs.protocols.LinearFileDynamicByteProtocolsReader";
		}
		
		protected LinearFileReader createLinearFileReader(File f)
		{
			// The cast requires the configured input class to produce this reader type, as the
			// default input class key does; any other reader type throws ClassCastException here.
			LinearFileDynamicByteProtocolsReader reader = 
				(LinearFileDynamicByteProtocolsReader)super.createLinearFileReader(f);
				
			reader.setFields(ProtocolFileDataSourceFactory.this.fields);
			
			if (ProtocolFileDataSourceFactory.this.delim != null)
			{
				reader.setDelim(ProtocolFileDataSourceFactory.this.delim);
			}
			
			return reader;	
		}
	}
	
	/**
	 * Only marks the cache as unsupported; the buffer is left untouched.
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo,StringBuffer buffer)
	{
		logInfo.setSupported(false);
	}
}
