/*
 * Parses the text in one column of a row with a SimpleDateFormat set to UTC and writes the result
 * back into the same cell, either as epoch milliseconds in a decimal string or as the Date itself.
 * The column index, pattern and output choice are read from and written to XML element attributes.
 * updateInfo rebuilds the formatter from them, so calling setDateFormat alone does not change
 * parsing until updateInfo runs.
 */
package zalmerio.eye.data.util.transformers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

public class TimeDataTransformer extends DataPatternTransformer {
	private static final Logger log = Logger.getLogger(DateDataTransformer.class);
	
	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String DATE_FORMAT_ATT = "dateFormat";
	public static final String USE_NUMBER_FORMAT_ATT = "useNumberFormat";

	protected int dateIndex;
	protected String format;

	protected boolean useNumberFormat = true;

	protected SimpleDateFormat dateFormat = null;
	
	public TimeDataTransformer() {
	}
	
	/**
	 * The fields are set first and then the formatter is built, because transformDataPattern
	 * parses with dateFormat as created from the current pattern.
	 */
	public TimeDataTransformer(int dateIndex, String dateFormat, boolean useNumberFormat) {
		setDateIndex(dateIndex);
		setDateFormat(dateFormat);
		setUseNumberFormat(useNumberFormat);
		updateInfo();
	}
	
	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);

		// DOM getAttribute returns an empty string for a missing attribute, so the length check
		// keeps the current index or pattern when the attribute is absent.
		String str = elem.getAttribute(DATE_INDEX_ATT);
		if (str != null && str.length() > 0) {
			setDateIndex(Integer.parseInt(str));
		}

		str = elem.getAttribute(DATE_FORMAT_ATT);
		if (str != null && str.length() > 0) {
			setDateFormat(str);
		}
		
		setUseNumberFormat(XMLUtil.getAttribute(elem, USE_NUMBER_FORMAT_ATT, useNumberFormat));
		
		// The formatter is rebuilt only after all attributes are applied, so it uses the newly
		// read pattern.
		updateInfo();
	}
	
	protected void updateInfo(){
		try{
			// If format is null or not a valid pattern, the constructor throws and the error is
			// logged. dateFormat then keeps its previous value, which is null on a fresh instance,
			// so every later parse fails and sets the cell to null.
			dateFormat = new SimpleDateFormat(format);

			TimeZone timeZone = TimeZone.getTimeZone("UTC");
			if (timeZone != null) {
				dateFormat.setTimeZone(timeZone);
			}

		}catch(Exception e){
			log.error("Failed to initiliaze date format",e);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		elem.setAttribute(DATE_FORMAT_ATT, getDateFormat());
		elem.setAttribute(USE_NUMBER_FORMAT_ATT, String.valueOf(isUseNumberFormat()));
		return elem;
	}

	public void setDateIndex(int index) {
		this.dateIndex = index;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateFormat(String format) {
		this.format = format;
	}

	public String getDateFormat() {
		return format;
	}

	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header) {
		return transformDataPattern(data);
	}

	public Object[] transformDataPattern(Object[] data) {
		// An out-of-range index or a null cell leaves the row untouched. An empty string or any
		// exception while parsing sets the cell to null, and the same array is returned after
		// being changed in place.
		if (dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null) {
		    try{		
                String str = data[dateIndex].toString();
                if(str.length() > 0){
    				Date d = (Date) dateFormat.parseObject(str);
                    if(d!=null){
                        // With useNumberFormat, a Date whose getTime is 1500 becomes the string
                        // "1500"; otherwise the Date object is stored.
                        if(isUseNumberFormat()){
                            data[dateIndex] = String.valueOf(new Long(d.getTime()));
                        }else{
                            data[dateIndex] = d;
                        }
                    }else{
    					data[dateIndex] = null;
                    }
                }else{
					data[dateIndex] = null;
                }
		    }catch(Exception e){
				data[dateIndex] = null;
		    }
		}
		return data;
	}
	
	public Object[] transformUnparsedDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query){
		// For rows that were not parsed, the date cell is cleared instead of converted, under the
		// same range and null checks.
		if (dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null) {
			data[dateIndex] = null;
		}
		return data;
	}

	public boolean isUseNumberFormat() {
		return useNumberFormat;
	}

	public void setUseNumberFormat(boolean useNumberFormat) {
		this.useNumberFormat = useNumberFormat;
	}
}
