/*
 * Holds the volume counters of one collected-data element and turns them into display strings for
 * a grid row. The counters are total size, today, hourly, and the 7-day average, maximum and
 * minimum, each with a business-hours part. The class also keeps a date range, policies, a
 * severity and a status object. addData folds another element into this one: it sums the counters,
 * widens the date range, keeps the higher severity and merges the statuses, so a parent is built
 * by calling it once per child on a fresh instance. Non-business values are not stored; the
 * getters derive them as total minus business, floored at zero. Subclasses decide which status
 * object createDataStatus builds, and addData calls it only when a status is first needed.
 */
package zalmerio.eye.system.health.repository.collection;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataStatus;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class SystemHealthRepositoryCollectionAbstractData extends SystemHealthRepositoryData implements Cloneable {

	protected static final Logger log = Logger.getLogger(SystemHealthRepositoryCollectionAbstractData.class);

	private static final long serialVersionUID = 5282855529254702101L;
	
	protected long size = 0;
	protected long today = 0;
	protected long todayBusiness = 0;
	protected long hourly = 0;
	protected long hourlyBusiness = 0;
	protected double avgLast7Days = 0;
	protected double avgLast7DaysBusiness = 0;
	protected long maxLast7Days = 0;
	protected long maxLast7DaysBusiness = 0;
	protected long minLast7Days = 0;
	protected long minLast7DaysBusiness = 0;
	protected long firstDate = 0;
	protected long maxDate = 0;
	protected String policies = null;
	protected SystemHealthRepositoryCollectionDataStatus dataStatus = null;
	
	/**
	 * Read from configuration each time an instance is constructed, not once for the class. Every
	 * volume display method passes it as the third argument to formatVolume.
	 */
	protected boolean displayDecimalPartSize = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.collection.displayDecimalPartSize", false);
	
	public SystemHealthRepositoryCollectionAbstractData() {
		super();
	}
	public SystemHealthRepositoryCollectionAbstractData(String key) {
		super(key);
	}
	
	public SystemHealthRepositoryCollectionAbstractData(String key, Object data) {
		super(key, data);
	}

	/**
	 * Adds every counter of d into this one, including the 7-day averages, maxima and minima.
	 * After merging children these fields therefore hold sums, not a group average or extreme. For
	 * example, children with avgLast7Days 10.5 and 4.5 leave 15.0. d must not be null.
	 */
	public void addData(SystemHealthRepositoryCollectionAbstractData d) {
		this.size += d.getSize();
		this.today += d.getToday();
		this.todayBusiness += d.getTodayBusiness();
		this.hourly += d.getHourly();
		this.hourlyBusiness += d.getHourlyBusiness();
		this.avgLast7Days += d.getAvgLast7Days();
		this.avgLast7DaysBusiness += d.getAvgLast7DaysBusiness();
		this.maxLast7Days += d.getMaxLast7Days();
		this.maxLast7DaysBusiness += d.getMaxLast7DaysBusiness();
		this.minLast7Days += d.getMinLast7Days();
		this.minLast7DaysBusiness += d.getMinLast7DaysBusiness();
		
		// A firstDate of 0 means unset, so the first merged date is taken as it is, even 0. After
		// that, only a positive earlier date replaces it. Trace: 0 then d=500 gives 500, d=300
		// gives 300, and d=0 leaves 300.
		if (this.firstDate == 0) {
			this.firstDate = d.getFirstDate();
		} else if (d.getFirstDate() > 0 && d.getFirstDate() < this.firstDate) {
			this.firstDate = d.getFirstDate();
		}
		// Keeps the latest date; because the field starts at 0, any positive date from the first
		// child wins.
		if (d.getMaxDate() > this.maxDate) {
			this.maxDate = d.getMaxDate();
		}
		// The merged severity climbs to the worst seen so far and never drops back.
		if (this.getSeverity() < d.getSeverity()) {
			this.setSeverity(d.getSeverity());
		}
		// When d has a status, this element's status is created on demand and d's status is added
		// to it. The second null check covers a createDataStatus that leaves dataStatus null.
		// Children merged before the status exists are never passed to it, because nothing is
		// recorded while both statuses are null.
		if (d.getDataStatus() != null) {
			if (this.dataStatus == null) {
				this.createDataStatus();
			}
			if (this.dataStatus != null) {
				this.dataStatus.addStatus(d.getDataStatus());
			}
		} else if (this.dataStatus != null) {
			this.dataStatus.addStatus(null);
		}
	}
	
	@Override
	public SystemHealthRepositoryCollectionAbstractData clone() {
		try {
			SystemHealthRepositoryCollectionAbstractData result = (SystemHealthRepositoryCollectionAbstractData)super.clone();
			if (result == null) {
				return null;
			}
			return result;
		} catch (Exception e) {
			log.error("Failed to clone SystemHealthRepositoryCollectionAbstractData " + this, e);
			return null;
		}
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * The total size has no business-hours split, so unlike the other volume displays this one
	 * takes no type argument.
	 */
	protected String getSizeDisplay() {
		return formatVolume(this.getSize(), -1, displayDecimalPartSize);
	}

	public long getToday() {
		return today;
	}
	public void setToday(long today) {
		this.today = today;
	}
	
	public long getTodayBusiness() {
		return todayBusiness;
	}
	
	public void setTodayBusiness(long todayBusiness) {
		this.todayBusiness = todayBusiness;
	}
	
	/**
	 * Both counters are set independently, so business can exceed total. For example, today 100
	 * and business 120 gives 0, not -20.
	 */
	public long getTodayNonBusiness() {
		// Avoid negative value
		long result = this.getToday() - this.getTodayBusiness();
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	// businessHoursType: 1 = business hours only, 2 = non-business hours only, otherwise all
	public long getToday(int businessHoursType) {
		long result = this.today;
		if (businessHoursType == 1) {
			result = this.getTodayBusiness();
		} else if (businessHoursType == 2) {
			result = this.getTodayNonBusiness();
		}
		// Avoid negative value
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	protected String getTodayDisplay(int businessHoursType) {
		return formatVolume(this.getToday(businessHoursType), -1, displayDecimalPartSize);
	}

	/**
	 * Uses the same selection as getToday(int): 1 returns business, 2 returns the derived
	 * non-business value, and anything else returns the total, always floored at zero.
	 */
	public long getHourly(int businessHoursType) {
		long result = this.hourly;
		if (businessHoursType == 1) {
			result = this.getHourlyBusiness();
		} else if (businessHoursType == 2) {
			result = this.getHourlyNonBusiness();
		}
		// Avoid negative value
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	public long getHourly() {
		return hourly;
	}
	public void setHourly(long hourly) {
		this.hourly = hourly;
	}
	
	protected String getHourlyDisplay(int businessHoursType) {
		return formatVolume(this.getHourly(businessHoursType), -1, displayDecimalPartSize);
	}
	
	public long getHourlyBusiness() {
		return hourlyBusiness;
	}
	
	/**
	 * Example: hourly 40 and business 15 give 25 outside business hours.
	 */
	public long getHourlyNonBusiness() {
		// Avoid negative value
		long result = this.getHourly() - this.getHourlyBusiness();
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	public void setHourlyBusiness(long hourlyBusiness) {
		this.hourlyBusiness = hourlyBusiness;
	}
	public double getAvgLast7Days() {
		return avgLast7Days;
	}
	public void setAvgLast7Days(double avgLast7Days) {
		this.avgLast7Days = avgLast7Days;
	}
	
	public double getAvgLast7DaysBusiness() {
		return avgLast7DaysBusiness;
	}
	public void setAvgLast7DaysBusiness(double avgLast7DaysBusiness) {
		this.avgLast7DaysBusiness = avgLast7DaysBusiness;
	}
	
	/**
	 * Uses the same derivation as the long counters, but in double arithmetic: 7.5 minus 2.25
	 * gives 5.25.
	 */
	public double getAvgLast7DaysNonBusiness() {
		// Avoid negative value
		double result = this.getAvgLast7Days() - this.getAvgLast7DaysBusiness();
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	public double getAvgLast7Days(int businessHoursType) {
		double result = this.avgLast7Days;
		if (businessHoursType == 1) {
			result = this.getAvgLast7DaysBusiness();
		} else if (businessHoursType == 2) {
			result = this.getAvgLast7DaysNonBusiness();
		}
		// Avoid negative value
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	protected String getAvgLast7DaysDisplay(int businessHoursType) {
		// The cast truncates the average toward zero before formatting, so 12.9 is formatted as
		// 12.
		return formatVolume((long)SystemHealthRepositoryCollectionAbstractData.this.getAvgLast7Days(businessHoursType), -1, displayDecimalPartSize);
	}
	
	public long getMaxLast7Days() {
		return maxLast7Days;
	}
	public void setMaxLast7Days(long maxLast7Days) {
		this.maxLast7Days = maxLast7Days;
	}
	
	public long getMaxLast7DaysBusiness() {
		return maxLast7DaysBusiness;
	}
	
	public void setMaxLast7DaysBusiness(long maxLast7DaysBusiness) {
		this.maxLast7DaysBusiness = maxLast7DaysBusiness;
	}
	
	/**
	 * This is the difference of two maxima, not the maximum of the non-business values. For
	 * example, max 90 and business max 60 give 30.
	 */
	public long getMaxLast7DaysNonBusiness() {
		// Avoid negative value
		long result = this.getMaxLast7Days() - this.getMaxLast7DaysBusiness();
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	public long getMaxLast7Days(int businessHoursType) {
		long result = this.maxLast7Days;
		if (businessHoursType == 1) {
			result = this.getMaxLast7DaysBusiness();
		} else if (businessHoursType == 2) {
			result = this.getMaxLast7DaysNonBusiness();
		}
		// Avoid negative value
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	protected String getMaxLast7DaysDisplay(int businessHoursType) {
		return formatVolume(this.getMaxLast7Days(businessHoursType), -1, displayDecimalPartSize);
	}
	
	public long getMinLast7Days() {
		return minLast7Days;
	}
	public void setMinLast7Days(long minLast7Days) {
		this.minLast7Days = minLast7Days;
	}
	
	public long getMinLast7DaysBusiness() {
		return minLast7DaysBusiness;
	}
	
	public void setMinLast7DaysBusiness(long minLast7DaysBusiness) {
		this.minLast7DaysBusiness = minLast7DaysBusiness;
	}
	
	/**
	 * This is likewise the difference of two minima. For example, min 10 and business min 4 give
	 * 6.
	 */
	public long getMinLast7DaysNonBusiness() {
		// Avoid negative value
		long result = this.getMinLast7Days() - this.getMinLast7DaysBusiness();
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	public long getMinLast7Days(int businessHoursType) {
		long result = this.minLast7Days;
		if (businessHoursType == 1) {
			result = this.getMinLast7DaysBusiness();
		} else if (businessHoursType == 2) {
			result = this.getMinLast7DaysNonBusiness();
		}
		// Avoid negative value
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	protected String getMinLast7DaysDisplay(int businessHoursType) {
		return formatVolume(this.getMinLast7Days(businessHoursType), -1, displayDecimalPartSize);
	}
	
	public long getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(long firstDate) {
		this.firstDate = firstDate;
	}
	public long getMaxDate() {
		return maxDate;
	}
	public void setMaxDate(long maxDate) {
		this.maxDate = maxDate;
	}
	
	/**
	 * maxDate stays 0 until it is set or a merged child brings a positive date, and that 0 is
	 * passed to the formatter unchanged.
	 */
	protected String getMaxDateDisplay() {
		return SystemHealthHelper.getDateInStringFormat(this.getMaxDate());
	}
	
	public String getPolicies() {
		return policies;
	}
	public void setPolicies(String policies) {
		this.policies = policies;
	}
	
	public SystemHealthRepositoryCollectionDataStatus getDataStatus() {
		return dataStatus;
	}

	public void setDataStatus(SystemHealthRepositoryCollectionDataStatus dataStatus) {
		this.dataStatus = dataStatus;
	}
	
	/**
	 * Returns null while no status object has been created; otherwise the status itself builds the
	 * summary from the given arguments.
	 */
	public String getStatusSummary(boolean detailed, String baseDirectory, String key) {
		if (this.dataStatus == null) {
			// If no status return null
			return null;
		}
		return this.dataStatus.getSummary(detailed, baseDirectory, key);
	}
	
	/**
	 * Returns "&nbsp;" for an empty status so the grid cell is not empty, and turns newlines and
	 * tabs into HTML line breaks and spaces for display.
	 */
	protected String getStatusSummaryDisplay(String baseDirectory) {
		// The grid always asks for the short summary, keyed by this element's own key.
		String statusSummary = this.getStatusSummary(false, baseDirectory, getKey());
		if (statusSummary == null || statusSummary.length() == 0) {
			statusSummary = "&nbsp;";
		} else {
			statusSummary = ZalmerioUtil.replaceAll(statusSummary, "\n", "<br>");
			statusSummary = ZalmerioUtil.replaceAll(statusSummary, "\t", "&nbsp;");
		}
		return statusSummary;
	}
	
	/**
	 * Implementations must assign dataStatus. addData calls this the first time a merged child
	 * carries a status and tolerates a null result.
	 */
	public abstract void createDataStatus();

}
