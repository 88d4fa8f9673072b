/*
 * Holds the time zone used for browsing data and keeps that zone's raw UTC offset cached next to
 * it. The zone is read from and written to the time_zone attribute of a BrowsingInfo element. A
 * static factory finds that element, builds the class named by its classKey and configures it.
 * setTimeZone refreshes the offset on every call. The default-zone flag is kept separately, so
 * "default" is written back as is instead of as a fixed zone ID.
 */
package zalmerio.eye;

import java.util.Calendar;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DataBrowsingInfo extends Configurator implements Cloneable {


	public static final String BROWSING_INFO_TAG = "BrowsingInfo";
	public static final String LOG_TIME_ZONE_ATT = "time_zone";
	public static final String DEFAULT = "default";
	
	protected TimeZone timeZone = TimeZone.getDefault();
	protected boolean isUsedDefaultTimeZone = true;	
	/**
	 * Computed from the JVM default zone. ZONE_OFFSET is the raw offset in milliseconds without
	 * daylight saving, for example 3600000 for a zone at UTC+1.
	 */
	protected int zoneOffset = Calendar.getInstance(timeZone).get(Calendar.ZONE_OFFSET);
	
	public String getTagName() {
	    return BROWSING_INFO_TAG;
	}
	
	public static final DataBrowsingInfo createDataBrowsingInfo(Element elem){
		Element infoElem = XMLUtil.getFirstElementByTagName(elem, BROWSING_INFO_TAG);
		if (infoElem != null){
			// classKey picks the concrete class within the DATA_BROWSER_INFO group. A null result
			// is returned unconfigured.
			DataBrowsingInfo info = (DataBrowsingInfo)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BROWSER_INFO", infoElem.getAttribute("classKey"));
			if (info != null)
				info.setConfiguration(infoElem);
			return info;
		}
		return null;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String timeZoneId = elem.getAttribute(LOG_TIME_ZONE_ATT);		
		// If the attribute is missing or blank, the current zone and flag stay as they are.
		if(timeZoneId != null && !timeZoneId.trim().equals(""))
		{
			if(timeZoneId.equals(DEFAULT))
			{
				setTimeZone(TimeZone.getDefault());
				isUsedDefaultTimeZone = true;
			}
			else
			{
				// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
				// ID yields GMT without an error.
				setTimeZone(TimeZone.getTimeZone(timeZoneId));
				isUsedDefaultTimeZone = false;
			}
		} 
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Writing "default" makes a reload follow the JVM zone again instead of pinning the zone
		// in use now.
		if (isUsedDefaultTimeZone)
			elem.setAttribute(LOG_TIME_ZONE_ATT, DEFAULT);
		else
			elem.setAttribute(LOG_TIME_ZONE_ATT, timeZone.getID());
		return elem;
	}
	

	public TimeZone getTimeZone() 
	{
		return timeZone;
	}
	

	/**
	 * A null zone falls back to the JVM default. The default flag is left for the caller to set.
	 */
	public void setTimeZone(TimeZone _timeZone) 
	{
		if(_timeZone == null)
			_timeZone = TimeZone.getDefault();
		
		this.timeZone = _timeZone;
		updateZoneOffset();
	}
	
	
	public boolean isUsingDefaultTimeZone()
	{
		return isUsedDefaultTimeZone;
	}
	
	
	public void setUsingDefaultTimeZone(boolean state)
	{
		isUsedDefaultTimeZone = state;
	}
	
	
	public void updateZoneOffset()
	{
		TimeZone logTimeZone = getTimeZone();
		if (logTimeZone == null)
			logTimeZone = TimeZone.getDefault();
			
		zoneOffset = Calendar.getInstance(logTimeZone).get(Calendar.ZONE_OFFSET);
	}
	

	public int getZoneOffset() 
	{
		return zoneOffset;
	}
	
	
	public Object clone() throws CloneNotSupportedException {
		DataBrowsingInfo info = (DataBrowsingInfo)super.clone();
		// super.clone copies fields shallowly. The zone is therefore cloned and set again, which
		// gives the copy its own TimeZone and a recomputed offset.
		TimeZone newTimeZone = (TimeZone) this.timeZone.clone();		
		info.setTimeZone(newTimeZone);
		return info;
	}

}
