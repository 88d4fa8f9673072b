/*
 * Carries one log data source result, with its charset, metadata and data reference, as a
 * collection packet. getBytes encodes the result's value, which must be a String, in the charset
 * if one is set or the platform default otherwise. An encoding failure is logged and gives null.
 * dispose drops the result, metadata and reference but keeps the charset.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.data.DataPacket;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class DataSourceResultDataPacket extends DataPacket {

	private static final long		serialVersionUID	= -627186411245728230L;
	
	protected LogDataSourceResult	dataSourceResult;
	protected String				charSet;
	protected DataSourceMetaData	dsMetaData;
	protected DataReference			dsRef;

	
	protected final static Logger log = Logger.getLogger(DataSourceResultDataPacket.class);

	@Override
	public Object getData() {
		return getDataSourceResult();
	}

	@Override
	public void setData(Object data) {
		// Data of any other type is silently ignored and leaves the current result unchanged; null
		// clears it.
		if(data == null || data instanceof LogDataSourceResult)
			setDataSourceResult((LogDataSourceResult)data);
	}

	@Override
	public byte[] getBytes() {
		// Throws ClassCastException if the result's value is not a String.
		String stringValue = dataSourceResult == null? null : (String)dataSourceResult.getValue();
		if(stringValue == null)
			return null;
		try {
	        // An unknown charset name raises UnsupportedEncodingException, which is caught below.
	        return (charSet != null? stringValue.getBytes(charSet) : stringValue.getBytes());
        }
        catch (UnsupportedEncodingException e) {
			log.error("Failed to get bytes from string " + stringValue, e);
	        return null;
        }
	}
	
	public void dispose(){
		dataSourceResult = null;
		dsMetaData = null;
		dsRef = null;
	}

	public LogDataSourceResult getDataSourceResult() {
		return dataSourceResult;
	}

	public void setDataSourceResult(LogDataSourceResult dataSourceResult) {
		this.dataSourceResult = dataSourceResult;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public DataSourceMetaData getDsMetaData() {
		return dsMetaData;
	}

	public void setDsMetaData(DataSourceMetaData dsMetaData) {
		this.dsMetaData = dsMetaData;
	}

	public DataReference getDsRef() {
		return dsRef;
	}

	public void setDsRef(DataReference dsRef) {
		this.dsRef = dsRef;
	}
	
}
