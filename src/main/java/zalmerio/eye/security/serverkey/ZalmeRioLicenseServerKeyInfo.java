/*
 * Records the outcome of checking a license against server keys: whether it matched, the
 * properties that did not match, and a grace window during which a mismatch may still be
 * tolerated. Each call to addInvalidProperty can switch grace on and widen its period. The grace
 * end is counted from the creation timestamp, and isAllowGrace checks that end against the current
 * time.
 */
package zalmerio.eye.security.serverkey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import zalmerio.eye.security.serverkey.builder.ZalmeRioServerKeyProperty;

public class ZalmeRioLicenseServerKeyInfo implements Serializable{
	
	private static final long serialVersionUID = 5123635414547668153L;

	protected String serverKey;
	private boolean valid;
	private List invalidProperties = new ArrayList();
	private long timestamp = System.currentTimeMillis(); 
	private boolean allowGrace = false;
	/**
	 * Grace length in milliseconds added to timestamp; the default of -1 puts the end just before
	 * creation, so isAllowGrace stays false until a larger period is set.
	 */
	private long gracePeriod = -1;
	
	public ZalmeRioLicenseServerKeyInfo(){
		
	}
	
	public ZalmeRioLicenseServerKeyInfo(ZalmeRioLicenseServerKeyInfo other)
	{
		this();
		
		this.serverKey = other.serverKey;
		this.valid = other.valid;
		this.invalidProperties.addAll(other.invalidProperties);
		this.timestamp = other.timestamp;
		this.allowGrace = other.allowGrace;
		this.gracePeriod = other.gracePeriod;
	}

	
	public String getServerKey() {
		return serverKey;
	}


	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}


	public boolean isValid() {
		return valid;
	}


	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public List getInvalidProperties() {
		return invalidProperties;
	}

	/**
	 * A null argument keeps the current list; otherwise the given list itself becomes the field,
	 * so later changes to it show up here too.
	 */
	public void setInvalidProperties(List invalidProperties) {
		if (invalidProperties != null)
			this.invalidProperties = invalidProperties;
	}
	
	public void addInvalidProperty(ZalmeRioServerKeyProperty serverKeyProperty) {
		// Grace is switched on only if every property already held allows grace and the new one
		// does too; the largest period wins, so a new period of 5000 over a current 3000 sets
		// 5000, while 2000 leaves 3000.
		boolean graceAllowedUntilNow = true;
		ZalmeRioServerKeyProperty property = null;
		for(int i = 0; i < invalidProperties.size(); i++){
			property = (ZalmeRioServerKeyProperty)invalidProperties.get(i);
			if (!property.isAllowGrace()){
				graceAllowedUntilNow = false;
				break;
			}
		}
		
		invalidProperties.add(serverKeyProperty);
		
		if (graceAllowedUntilNow && serverKeyProperty.isAllowGrace()){
			setAllowGrace(true);
			if (getGracePeriod() < serverKeyProperty.getGracePeriod())
				setGracePeriod(serverKeyProperty.getGracePeriod());
		}
	}
	
	public void addAllInvalidProperties(List invalidProperties) {
		ZalmeRioServerKeyProperty serverKeyProperty = null;
		for(int i = 0; i < invalidProperties.size(); i++){
			serverKeyProperty = (ZalmeRioServerKeyProperty)invalidProperties.get(i);
			addInvalidProperty(serverKeyProperty);
		}
	}

	public String getMessage() {
		if (isValid() || this.invalidProperties.size() == 0)
			return null;

		StringBuffer message = new StringBuffer();

		if (this.invalidProperties != null && this.invalidProperties.size() > 0) {
			message.append("The given license is of another server and cannot be used. " +
					"Please use another license or contact ZalmeRio support");
		}

		return message.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isAllowGrace() {
		// A window that has run out makes this false without clearing the stored flag.
		long gracePeriodEndTime = getGracePeriodEndTime();
		
		return allowGrace && gracePeriodEndTime > 0 && (System.currentTimeMillis() < gracePeriodEndTime);
	}

	public void setAllowGrace(boolean allowGrace) {
		this.allowGrace = allowGrace;
	}

	public long getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}
	
	public long getGracePeriodEndTime()
	{
		// Example: created at 10:15 with two hours of grace gives 12:15. That time is still ahead,
		// so it moves to midnight at the start of the next day in the default time zone, and grace
		// lasts the rest of that day. A sum below zero returns -1, and an end already past is
		// returned unchanged.
		long endTime = timestamp + gracePeriod;
		
		if (endTime < 0)
			return -1;
		
		if (endTime > System.currentTimeMillis()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(endTime);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			endTime = calendar.getTimeInMillis();
		}
		
		return endTime;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("valid=");
		buffer.append(valid);
		buffer.append(", invalidProperties=");
		buffer.append(invalidProperties);
		buffer.append(", timestamp=");
		buffer.append(new Date(timestamp));
		buffer.append(", allowGrace=");
		buffer.append(allowGrace);
		buffer.append(", gracePeriodEndTime=");
		buffer.append(getGracePeriodEndTime());
		
		return buffer.toString();
	}

}
