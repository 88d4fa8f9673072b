/*
 * Holds the criteria used to select stored alerts: types, send state, policy, an id range or
 * single id, dates, level, positive type, a subject wildcard, a result count and read-direction
 * flags. Numeric criteria default to -1, and the type set, date filter and subject default to
 * null. Values are not checked here. The only logic is in addAlertType, which creates the type set
 * lazily, and setSubject, which compiles the subject into a Pattern once when it is set.
 */
package zalmerio.eye.system.alerts;

import java.util.HashSet;
import java.util.regex.Pattern;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemAlertsFilter {
	protected HashSet<Integer> alertTypes = null;
	
	/**
	 * Byte criteria default to -1; the values callers pass are stored without checking.
	 */
	protected byte needToSend = -1;
	protected byte sent = -1;
	
	protected int alertsPolicyIdInt = -1;
	
	protected long fromAlertId = -1;
	protected long toAlertId = -1;
	
	protected long alertId = -1;
	
	protected DateFilter dateFilter;
	protected int level = -1;
	protected int positiveType = -1;

	protected String subject;
	protected Pattern subjectPattern = null;
	
	protected boolean excludeClosedAlerts = false;
	protected boolean excludeIgnoredAlerts = false;
	
	protected int numberOfAlerts = -1;
	
	/**
	 * readData defaults to true and the other read flags to false; nothing here stops several of
	 * them being set at once.
	 */
	protected boolean readData = true;
	protected boolean readNext = false;
	protected boolean readPrevious = false;
	protected boolean readFirst = false;
	protected boolean readLast = false;
	
	boolean reverse = true;
	
	public HashSet<Integer> getAlertTypes() {
		return alertTypes;
	}

	public void setAlertTypes(HashSet<Integer> alertTypes) {
		this.alertTypes = alertTypes;
	}
	
	/**
	 * Creates the set on first use, so a filter with no types added keeps alertTypes null; adding
	 * the same type twice stores it once.
	 */
	public void addAlertType(int alertType) {
		if (this.alertTypes == null) {
			this.alertTypes = new HashSet<Integer>();
		}
		
		this.alertTypes.add(new Integer(alertType));
	}

	public byte getNeedToSend() {
		return needToSend;
	}

	public void setNeedToSend(byte needToSend) {
		this.needToSend = needToSend;
	}

	public byte getSent() {
		return sent;
	}

	public void setSent(byte sent) {
		this.sent = sent;
	}

	public int getAlertsPolicyIdInt() {
		return alertsPolicyIdInt;
	}

	public void setAlertsPolicyIdInt(int alertsPolicyIdInt) {
		this.alertsPolicyIdInt = alertsPolicyIdInt;
	}
	
	public long getFromAlertId() {
		return fromAlertId;
	}

	public void setFromAlertId(long fromAlertId) {
		this.fromAlertId = fromAlertId;
	}

	public long getToAlertId() {
		return toAlertId;
	}

	public void setToAlertId(long toAlertId) {
		this.toAlertId = toAlertId;
	}

	public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertId) {
		this.alertId = alertId;
	}

	public DateFilter getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPositiveType() {
		return positiveType;
	}

	public void setPositiveType(int positiveType) {
		this.positiveType = positiveType;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * subject is assigned before compiling. If Pattern.compile throws PatternSyntaxException,
	 * subject holds the new text while subjectPattern keeps its previous value. The text is
	 * lowercased and compiled without CASE_INSENSITIVE, so matching ignores case only if the text
	 * being matched is lowercased too. Passing null clears both fields.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
		
		if (subject == null) {
			this.subjectPattern = null;
		} else {
			this.subjectPattern = Pattern.compile(ZalmerioUtil.replaceAll(subject.toLowerCase(), "*", ".*"));
		}
	}

	/**
	 * Stays in step with subject only through setSubject.
	 */
	public Pattern getSubjectPattern() {
		return subjectPattern;
	}

	public boolean isExcludeClosedAlerts() {
		return excludeClosedAlerts;
	}

	public void setExcludeClosedAlerts(boolean excludeClosedAlerts) {
		this.excludeClosedAlerts = excludeClosedAlerts;
	}
	
	public boolean isExcludeIgnoredAlerts() {
		return excludeIgnoredAlerts;
	}

	public void setExcludeIgnoredAlerts(boolean excludeIgnoredAlerts) {
		this.excludeIgnoredAlerts = excludeIgnoredAlerts;
	}

	public int getNumberOfAlerts() {
		return numberOfAlerts;
	}

	public void setNumberOfAlerts(int numberOfAlerts) {
		this.numberOfAlerts = numberOfAlerts;
	}

	public boolean isReadData() {
		return readData;
	}

	public void setReadData(boolean readData) {
		this.readData = readData;
	}

	public boolean isReadNext() {
		return readNext;
	}

	public void setReadNext(boolean readNext) {
		this.readNext = readNext;
	}

	public boolean isReadPrevious() {
		return readPrevious;
	}

	public void setReadPrevious(boolean readPrevious) {
		this.readPrevious = readPrevious;
	}

	public boolean isReadFirst() {
		return readFirst;
	}

	public void setReadFirst(boolean readFirst) {
		this.readFirst = readFirst;
	}

	public boolean isReadLast() {
		return readLast;
	}

	public void setReadLast(boolean readLast) {
		this.readLast = readLast;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
	
}
