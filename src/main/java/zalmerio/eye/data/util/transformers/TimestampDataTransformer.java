/*
 * Converts numeric timestamp text in one or more columns into Date objects. A value with a decimal
 * point is read as seconds plus a fraction, and a plain integer is multiplied by product. Each
 * result is shifted by an offset that DateUtil computes for the log's time zone. That zone is
 * resolved on the first transform, either from an explicit id or from the LogInfo of the log
 * manager registered under the lbmId taken from the configuration request. Cells that cannot be
 * converted become null.
 */
package zalmerio.eye.data.util.transformers;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.DateUtil;

public class TimestampDataTransformer extends DataPatternTransformer {
	private static final Logger log = Logger.getLogger(TimestampDataTransformer.class);
	
	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String PRODUCT_ATT = "product";
	
	protected int[] dateIndexes;
	/**
	 * This multiplier applies only to integer values without a decimal point, and setProduct keeps
	 * it positive.
	 */
	protected double product = 1;
	protected String lbmId = null;

	protected String timeZoneId = null;
	protected TimeZone logTimeZone = null;
	protected Calendar cal = null;
	
	protected String pattern = "MM/dd/yyyy HH:mm:ss.SSS";

	
	public TimestampDataTransformer() {
	}

	public TimestampDataTransformer(int[] dateIndexes) {
		this.dateIndexes = dateIndexes;
	}

	public TimestampDataTransformer(int[] dateIndexes, String timeZoneId) {
		this.dateIndexes = dateIndexes;
		this.timeZoneId = timeZoneId;
	}

	public TimestampDataTransformer(int[] dateIndexes, double product) {
		setDateIndexes(dateIndexes);
		setProduct(product);
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem,  new LbmRequest());
	}
	
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);

		String str = elem.getAttribute(DATE_INDEX_ATT);
		if (str != null && str.length() > 0) {
			setDateIndexes(getIndexesAsIntArray(str));
		}

		
		str = elem.getAttribute(PRODUCT_ATT);
		if (str != null && str.length() > 0) {
			setProduct(Double.parseDouble(str));
		}else{
			// A missing product resets to 1 instead of keeping an earlier value. This matches
			// getConfiguration, which omits the attribute when the product is 1.
			setProduct(1);
		}

		if(lbmRequest != null) {
			this.lbmId = lbmRequest.getLbmId(); 
		}
		
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, getIndexesAsString());
		if(product != 1){
			elem.setAttribute(PRODUCT_ATT, String.valueOf(getProduct()));
		}
		return elem;
	}

	public void setDateIndexes(int[] dateIndexes) {
		this.dateIndexes = dateIndexes;
	}

	public int[] getDateIndexes() {
		return dateIndexes;
	}
	
	public double getProduct() {
		return product;
	}

	public void setProduct(double product) {
		// Zero and negative values are ignored, and the current multiplier is kept.
		if(product > 0){
			this.product = product;
		}
	}
	
    protected void init(){
		initLogTimeZone();
	}

	public Object[] transformDataPattern(Object[] data) {
		if (dateIndexes == null)
			return data;
		
		// Resolution waits for the first transform so it can use the lbmId stored by
		// setConfiguration. While no zone is found, resolution is attempted again on every call.
		if (logTimeZone == null) {
			init();
		}

		for (int i = 0; i < dateIndexes.length; i++) {
			if (dateIndexes[i] >= 0 && dateIndexes[i] < data.length && data[dateIndexes[i]] != null) {
			    // A cell that is not a String fails the cast and is logged and cleared like other
			    // unexpected errors. Malformed numbers are cleared without logging.
			    try{
					data[dateIndexes[i]] = updateDate((String) data[dateIndexes[i]]);
			    }catch(NumberFormatException ne) {
				data[dateIndexes[i]] = null;
				
			    } catch(Exception e) {
				log.error("Failed tp update date",e);
				data[dateIndexes[i]] = null;
			    }
			}
		}
		return data;
	}
	
	public Date updateDate(String timeVal) {
		if (timeVal == null || timeVal.trim().length() == 0)
			return null;
		
		
		// For "12.5", the integer part 12 gives 12000 ms and the single fraction digit is scaled
		// by 100 to 500, for 12500. "12.345678" keeps only "345" for 12345, ".25" gives 250, and
		// "12." gives 12000.
		int index = timeVal.indexOf(".");
		long time = 0;
		if (index >= 0) {
			if (index > 0) {
				time = Long.parseLong(timeVal.substring(0, index)) * 1000;
			}

			if (index < timeVal.length() - 1) {
				int remainderLength = timeVal.length() - (index + 1);
				if (remainderLength > 3) {
					remainderLength = 3;
				}

				
				int remainderProduct = 1;
				if (remainderLength == 1) {
					remainderProduct = 100;
				} else if (remainderLength == 2) {
					remainderProduct = 10;
				}

				long remainder = Long.parseLong(timeVal.substring(index + 1,index + 1 + remainderLength));
				time += remainder * remainderProduct;
			}

		} else {
			// For "1500" with product 1000 the result is 1500000 ms; the cast to long drops any
			// fractional milliseconds.
			time = (long)(Long.parseLong(timeVal) * product );
		}

		// Totals of zero or less, such as from "0", return null instead of a Date.
		if (time > 0) {
			
			if (logTimeZone != null) {
				time -= DateUtil.getTimeDiff0(logTimeZone,time);
			}
			
			return new Date(time);
		} 
		return null;
	}

	public String getIndexesAsString() {
		String str = "";
		for (int i = 0; i < dateIndexes.length; i++) {
			str += String.valueOf(dateIndexes[i]);
			if (i != dateIndexes.length - 1) {
				str += " ";
			}
		}
		return str;
	}

	/**
	 * The string is split on whitespace, so "0 3 5" becomes {0, 3, 5}, the inverse of
	 * getIndexesAsString. A non-numeric token throws NumberFormatException out of
	 * setConfiguration.
	 */
	public int[] getIndexesAsIntArray(String str) {
		Vector vector = new Vector();
		StringTokenizer token = new StringTokenizer(str);
		while (token.hasMoreElements()) {
			vector.add(token.nextToken());
		}

		int[] arr = new int[vector.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = Integer.parseInt((String) vector.elementAt(i));
		}

		return arr;
	}

	/**
	 * init time zone
	 */
	protected void initLogTimeZone() {
		// An explicit id other than "default" is used as is. Otherwise the zone named by the log's
		// LogInfo is taken, if a manager exists for lbmId.
		if ( timeZoneId == null || timeZoneId.equals("default")) {
			
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			if (logManager != null) {
				LogInfo logInfo = logManager.getLogInfo();
				if (logInfo != null) {
					timeZoneId = logInfo.getTimeZone();
				}
			}
		}

		
		// If the id is empty, still "default", or one DateUtil cannot resolve, logTimeZone stays
		// null and updateDate applies no offset.
		if (timeZoneId != null && timeZoneId.length() > 0 && !timeZoneId.equals("default")  ) {
			TimeZone timeZone = DateUtil.getTimeZone(timeZoneId);
			if (timeZone != null) {
				logTimeZone = Calendar.getInstance(timeZone).getTimeZone();
			}
		}
	}
}
