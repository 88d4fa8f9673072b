package zalmerio.eye.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

/**
 * The site's business hours: whether they are in use, the business days (Calendar day-of-week
 * numbers, 1 = Sunday) and the daily from/to time. Kept in conf/general/businessHours.xml and
 * reloaded by checkForChanged when that file changes.
 *
 * Business hours types used by the system health rules: 0 = all hours, 1 = business hours only,
 * 2 = non-business hours only.
 */
public class BusinessHoursUtil {
	private static final Logger log = Logger.getLogger(BusinessHoursUtil.class);

	public static final int BUSINESS_HOURS_TYPE_ALL = 0;
	public static final int BUSINESS_HOURS_TYPE_BUSINESS = 1;
	public static final int BUSINESS_HOURS_TYPE_NON_BUSINESS = 2;

	protected static final String BUSINESS_HOURS_TAG = "BusinessHours";
	protected static final String ENABLED_ATT = "enabled";
	protected static final String DAYS_ATT = "days";
	protected static final String FROM_HOUR_ATT = "fromHour";
	protected static final String FROM_MINUTE_ATT = "fromMinute";
	protected static final String TO_HOUR_ATT = "toHour";
	protected static final String TO_MINUTE_ATT = "toMinute";

	private static BusinessHoursUtil current = null;

	protected File confFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/businessHours.xml");

	protected long lastModified = -1;

	protected boolean enabled = false;

	protected int[] days = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY };

	protected int fromHour = 9;
	protected int fromMinute = 0;
	protected int toHour = 17;
	protected int toMinute = 0;

	private BusinessHoursUtil() {
		load();
	}

	public static BusinessHoursUtil getInstance() {
		if (current == null) {
			synchronized (BusinessHoursUtil.class) {
				if (current == null) {
					current = new BusinessHoursUtil();
				}
			}
		}
		return current;
	}

	public static String getBusinessHoursTypeDisplay(int businessHoursType) {
		if (businessHoursType == BUSINESS_HOURS_TYPE_BUSINESS) {
			return "Business Hours";
		} else if (businessHoursType == BUSINESS_HOURS_TYPE_NON_BUSINESS) {
			return "Non-Business Hours";
		}
		return "All Hours";
	}

	/**
	 * Reloads the settings when the file was changed (or removed) since it was last read.
	 */
	public synchronized void checkForChanged() {
		long modified = confFile.exists() ? confFile.lastModified() : -1;
		if (modified != lastModified) {
			load();
		}
	}

	protected synchronized void load() {
		if (!confFile.exists()) {
			lastModified = -1;
			return;
		}
		lastModified = confFile.lastModified();
		Document doc = XMLUtil.parseXML(confFile.getAbsolutePath());
		if (doc == null || doc.getDocumentElement() == null) {
			log.error("Failed to read business hours from " + confFile.getAbsolutePath());
			return;
		}
		Element elem = doc.getDocumentElement();
		enabled = XMLUtil.getAttribute(elem, ENABLED_ATT, false);
		days = parseDays(XMLUtil.getAttribute(elem, DAYS_ATT, ""));
		fromHour = XMLUtil.getAttribute(elem, FROM_HOUR_ATT, fromHour);
		fromMinute = XMLUtil.getAttribute(elem, FROM_MINUTE_ATT, fromMinute);
		toHour = XMLUtil.getAttribute(elem, TO_HOUR_ATT, toHour);
		toMinute = XMLUtil.getAttribute(elem, TO_MINUTE_ATT, toMinute);
	}

	/**
	 * businessHours holds from-hour, from-minute, to-hour, to-minute. The new values are in force
	 * at once; a failure to write the file is logged.
	 */
	public synchronized void save(boolean enabled, int[] days, int[] businessHours, UserContext userContext) {
		this.enabled = enabled;
		this.days = days != null ? days.clone() : new int[0];
		if (businessHours != null && businessHours.length >= 4) {
			this.fromHour = businessHours[0];
			this.fromMinute = businessHours[1];
			this.toHour = businessHours[2];
			this.toMinute = businessHours[3];
		}

		try {
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(BUSINESS_HOURS_TAG);
			elem.setAttribute(ENABLED_ATT, String.valueOf(this.enabled));
			elem.setAttribute(DAYS_ATT, daysToString(this.days));
			elem.setAttribute(FROM_HOUR_ATT, String.valueOf(fromHour));
			elem.setAttribute(FROM_MINUTE_ATT, String.valueOf(fromMinute));
			elem.setAttribute(TO_HOUR_ATT, String.valueOf(toHour));
			elem.setAttribute(TO_MINUTE_ATT, String.valueOf(toMinute));
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, confFile);
			lastModified = confFile.lastModified();
		} catch (Exception e) {
			log.error("Failed to save business hours to " + confFile.getAbsolutePath(), e);
			return;
		}

		log.info("Business hours saved" + (userContext != null ? " by " + userContext.getUserName() : "") + ": " + this);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int[] getDays() {
		return days.clone();
	}

	public int getFromHour() {
		return fromHour;
	}

	public int getFromMinute() {
		return fromMinute;
	}

	public int getToHour() {
		return toHour;
	}

	public int getToMinute() {
		return toMinute;
	}

	public boolean isBusinessDay(int dayOfWeek) {
		for (int i = 0; i < days.length; i++) {
			if (days[i] == dayOfWeek) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when business hours are enabled and time falls on a business day between the from
	 * (inclusive) and to (exclusive) times, in the zone of cal.
	 */
	public boolean isBusinessHours(long time, Calendar cal) {
		if (!enabled) {
			return false;
		}
		Calendar c = cal != null ? (Calendar) cal.clone() : Calendar.getInstance();
		c.setTimeInMillis(time);
		if (!isBusinessDay(c.get(Calendar.DAY_OF_WEEK))) {
			return false;
		}
		int minuteOfDay = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		return minuteOfDay >= fromHour * 60 + fromMinute && minuteOfDay < toHour * 60 + toMinute;
	}

	public long[] getBusinessHoursSlots(long startTime, long endTime) {
		return getBusinessHoursSlots(startTime, endTime, null);
	}

	/**
	 * The business-hours periods that overlap startTime..endTime, clipped to it, as start/end
	 * pairs in time order: {start1, end1, start2, end2, ...}. Empty when disabled or none overlap.
	 */
	public long[] getBusinessHoursSlots(long startTime, long endTime, Calendar cal) {
		if (!enabled || endTime <= startTime) {
			return new long[0];
		}
		Calendar c = cal != null ? (Calendar) cal.clone() : Calendar.getInstance();
		c.setTimeInMillis(startTime);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		List<long[]> slots = new ArrayList<long[]>();
		while (c.getTimeInMillis() < endTime) {
			if (isBusinessDay(c.get(Calendar.DAY_OF_WEEK))) {
				Calendar from = (Calendar) c.clone();
				from.set(Calendar.HOUR_OF_DAY, fromHour);
				from.set(Calendar.MINUTE, fromMinute);
				Calendar to = (Calendar) c.clone();
				to.set(Calendar.HOUR_OF_DAY, toHour);
				to.set(Calendar.MINUTE, toMinute);
				long slotStart = Math.max(from.getTimeInMillis(), startTime);
				long slotEnd = Math.min(to.getTimeInMillis(), endTime);
				if (slotStart < slotEnd) {
					slots.add(new long[] { slotStart, slotEnd });
				}
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		long[] result = new long[slots.size() * 2];
		for (int i = 0; i < slots.size(); i++) {
			result[i * 2] = slots.get(i)[0];
			result[i * 2 + 1] = slots.get(i)[1];
		}
		return result;
	}

	protected static int[] parseDays(String str) {
		if (str == null || str.trim().length() == 0) {
			return new int[0];
		}
		String[] parts = str.split(",");
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < parts.length; i++) {
			try {
				list.add(Integer.valueOf(parts[i].trim()));
			} catch (NumberFormatException e) {
				log.error("Invalid business day: " + parts[i]);
			}
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	protected static String daysToString(int[] days) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < days.length; i++) {
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(days[i]);
		}
		return buffer.toString();
	}

	@Override
	public String toString() {
		return "[enabled=" + enabled + ", days=" + daysToString(days) + ", from=" + fromHour + ":" + fromMinute + ", to=" + toHour + ":" + toMinute + "]";
	}
}
