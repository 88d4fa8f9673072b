/*
 * Formats Date values of a mask column through a SimpleDateFormat built lazily from the pattern,
 * locale and target time zone, and can shift each date by the fixed offset between a source zone
 * and the target zone. Changing the pattern, locale or zones drops the cached formatter so the
 * next format call rebuilds it, and the XML configuration methods read and write the same settings
 * as attributes.
 */
package zalmerio.eye.data.masks;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.DateComparatorGreatFirst;
import zalmerio.eye.data.comparators.DateComparatorGreatLast;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DateMask extends MaskColumn
{
	private static final long serialVersionUID = -332058475253432717L;
	//Constants
	public static final String DATE_FORMAT_ATT = "dateFormat";
	public static final String DATE_MASK_TYPE = "date";
	public static final String DEF_DATE_COL_NAME = "Date";
	public static final String TIMEZONE_ID_ATT = "timezoneID";
	public static final String SOURCE_TIMEZONE_ID_ATT = "sourceTimezoneID";
	public static final String LOCALE_ATT = "locale";

	//Properties
	protected SimpleDateFormat sdf;
	/**
	 * Null or empty patterns passed to setDateFormat leave this unchanged.
	 */
	protected String dateFormattStr;
	protected TimeZone tz;
	protected boolean isDefaultTz;
	protected TimeZone sourceTz;
	protected boolean isSourceDefaultTz;
	/**
	 * Milliseconds added to each date before formatting; zero unless both zones are set.
	 */
	protected long timeDiff = 0;
	protected String locale;

	public DateMask()
	{
	}

	public DateMask(String format)
	{
		this(format, null);
	}

	public DateMask(String format, String locale)
	{
		super(DATE_MASK_TYPE);
		setName(DEF_DATE_COL_NAME);
		setLocale(locale);
		setDateFormat(format);
	}

	protected void updateDateFormat()
	{
		setDateFormat(dateFormattStr);
	}

	/**
	 * Clears sdf even for a null or empty format, which is how updateDateFormat forces a rebuild
	 * with the current pattern.
	 */
	public void setDateFormat(String format)
	{
		sdf = null;
		if ((format != null) && (format.length() > 0))
		{
			dateFormattStr = format;
		}
	}

	protected void initSimpleDateFormat()
	{
		if ((sdf == null) && (dateFormattStr != null) && (dateFormattStr.length() != 0))
		{
			Locale loc = ZalmerioUtil.createLocale(locale);
			//init SimpleDateFormat
			sdf = new SimpleDateFormat(dateFormattStr, loc);
			// With a source zone set, the formatter keeps the JVM default zone and the shift comes
			// from timeDiff; with only tz set, it formats in tz directly.
			if ((tz != null) && (sourceTz == null))
			{
				sdf.setTimeZone(tz);
			}
		}
	}

	public String getDateFormat()
	{
		return dateFormattStr;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
		updateDateFormat();
	}

	public String getLocale()
	{
		return locale;
	}

	public Object format(Object obj)
	{
		if (sdf == null)
		{
			initSimpleDateFormat();
		}
		if ((sdf != null) && (obj instanceof Date))
		{
			Date date = (Date) obj;
			// Shifts a clone so the caller's Date is left untouched.
			if (timeDiff != 0)
			{
				long time = date.getTime();
				date = (Date) date.clone();
				date.setTime(time + timeDiff);
			}
			// SimpleDateFormat holds mutable state while formatting, so calls on one instance are
			// serialized.
			synchronized (this)
			{
				return sdf.format(date);
			}
		}
		else
		{
			return super.format(obj);
		}
	}

	public Object clone()
	{
		MaskColumn result = (MaskColumn) super.clone();
		// Resetting the format on the copy clears its sdf, so the copy builds its own formatter on
		// first use instead of sharing this one.
		if (result instanceof DateMask)
		{
			((DateMask) result).setDateFormat(getDateFormat());
		}
		return result;
	}

	public MaskColumn cloneMaskCol()
	{
		MaskColumn col = super.cloneMaskCol();
		((DateMask) col).setDateFormat(getDateFormat());
		return col;
	}

	/*******************************************************************************
	* Access the properties
	******************************************************************************/

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setLocale(XMLUtil.getAttribute(elem, LOCALE_ATT, (String) null));
		// getAttribute returns an empty string for a missing attribute, which setDateFormat
		// ignores, so an earlier pattern survives.
		setDateFormat(elem.getAttribute(DATE_FORMAT_ATT));
		String tzId = elem.getAttribute(TIMEZONE_ID_ATT);
		if (tzId != null && tzId.length() > 0)
		{
			setTimeZoneID(tzId);
		}
		// Read after the target zone, because setSourceTimeZoneID does nothing while tz is null.
		tzId = elem.getAttribute(SOURCE_TIMEZONE_ID_ATT);
		if (tzId != null && tzId.length() > 0)
		{
			setSourceTimeZoneID(tzId);
		}
	}

	/*******************************************************************************
	* Config XML supporting
	*******************************************************************************/

	public Comparator getComparator(boolean ascend)
	{
		if (ascend)
		{
			return new DateComparatorGreatLast();
		}
		else
		{
			return new DateComparatorGreatFirst();
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		e.setAttribute(DATE_FORMAT_ATT, getDateFormat());
		if (tz != null)
		{
			// Writes "default" rather than the resolved ID so a reload picks up the JVM default
			// zone again.
			String id = isDefaultTz ? "default" : tz.getID();
			e.setAttribute(TIMEZONE_ID_ATT, id);
		}
		if (sourceTz != null)
		{
			String id = isSourceDefaultTz ? "default" : sourceTz.getID();
			e.setAttribute(SOURCE_TIMEZONE_ID_ATT, id);
		}
		if (locale != null)
		{
			e.setAttribute(LOCALE_ATT, locale);
		}
		return e;
	}

	/*******************************************************************************
	* TimeZone suppoting
	*******************************************************************************/

	public void setTimeZoneID(String id)
	{
		if (id == null)
		{
			tz = null;
		}
		else
		{
			// isDefaultTz remembers the "default" choice for getConfiguration.
			if (id.equals("default"))
			{
				tz = TimeZone.getDefault();
				isDefaultTz = true;
			}
			else
			{
				tz = TimeZone.getTimeZone(id);
				isDefaultTz = false;
			}
		}
		updateDateFormat();
		updatetimeDiff();
	}

	public void updateByTimeZone(String timeZoneId)
	{
		setTimeZoneID(timeZoneId);
	}

	public TimeZone getTimeZone()
	{
		return tz;
	}

	public TimeZone getSourceTimeZone()
	{
		return sourceTz;
	}

	public void setSourceTimeZoneID(String id)
	{
		if (tz == null)
		{
			return;
		}
		if (id == null)
		{
			sourceTz = null;
		}
		else
		{
			if (id.equals("default"))
			{
				sourceTz = TimeZone.getDefault();
				isSourceDefaultTz = true;
			}
			else
			{
				sourceTz = TimeZone.getTimeZone(id);
				isSourceDefaultTz = false;
			}
		}
		updateDateFormat();
		updatetimeDiff();
	}

	protected void updatetimeDiff()
	{
		if ((sourceTz != null) && (tz != null))
		{
			// Uses the raw ZONE_OFFSET, without daylight saving: a target at UTC+2 (7200000 ms)
			// and a source at UTC (0 ms) give 7200000, so format adds two hours to each date.
			timeDiff = Calendar.getInstance(tz).get(Calendar.ZONE_OFFSET) - Calendar.getInstance(sourceTz).get(Calendar.ZONE_OFFSET);
		}
		else
		{
			timeDiff = 0;
		}
	}

	public long getTimeDiff()
	{
		return timeDiff;
	}

	public Object formatSimilar(Object[] objects)
	{
		if ((objects == null) || (objects.length == 0))
		{
			return format(null);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < objects.length; i++)
		{
			// Joins the formatted values with a newline between each, so two dates give two lines;
			// a value formatting to null leaves its line empty, and a null or empty array returns
			// format(null) instead.
			if (i > 0)
			{
				buffer.append("\n");
			}
			Object obj = format(objects[i]);
			if (obj != null)
			{
				buffer.append(obj.toString());
			}
		}
		return buffer.toString();
	}

	public boolean getDefaultUseInSimilarity()
	{
		return false;
	}
}
