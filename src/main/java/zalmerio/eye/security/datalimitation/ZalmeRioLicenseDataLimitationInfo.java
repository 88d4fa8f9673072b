/*
 * Tracks data-volume accounting for one license time slot: a start and end time, the bytes indexed
 * in that window, whether the slot is marked exceeded, and a count of slot violations. Callers set
 * the window, add sizes as data arrives, and reset the size or violation count themselves; no
 * method here compares the size to a limit. Static helpers build notification text from these
 * values, taking the data-volume label from the license manager singleton and formatting sizes and
 * percentages through ZalmerioUtil.
 */
package zalmerio.eye.security.datalimitation;

import java.io.Serializable;
import java.util.Date;

import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmeRioLicenseDataLimitationInfo implements Serializable {

	/**
	 * Instances are Serializable, so changing this value makes previously serialized objects fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -97026584368447017L;

	/**
	 * Epoch milliseconds, compared directly with System.currentTimeMillis() in isCurrentDataSlot.
	 */
	private long currentDataSlotStartTime;

    private long currentDataSlotEndTime;

    private long currentDataSlotIndexSize;

    private boolean currentDataSlotExceeded = false; 
    // number of slot-violations
	private long slotViolations;

    public ZalmeRioLicenseDataLimitationInfo() {}

    /**
     * Copies all five fields, so the copy can be changed without affecting the source; passing
     * null throws NullPointerException.
     */
    public ZalmeRioLicenseDataLimitationInfo(ZalmeRioLicenseDataLimitationInfo other)
    {
    	this();
    	this.currentDataSlotStartTime = other.currentDataSlotStartTime;
        this.currentDataSlotEndTime = other.currentDataSlotEndTime;
        this.currentDataSlotIndexSize = other.currentDataSlotIndexSize;
        this.currentDataSlotExceeded = other.currentDataSlotExceeded;
        this.slotViolations = other.slotViolations;
        
    }
    
    /**
     * Both ends are inclusive: with start 1000 and end 2000, a current time of exactly 2000 still
     * counts as inside the slot. If end is before start, this is never true.
     */
    public boolean isCurrentDataSlot() 
    {
        long now = System.currentTimeMillis();
        return now >= currentDataSlotStartTime  && now <= currentDataSlotEndTime;    	
    }
    public long getCurrentDataSlotStartTime() {
        return currentDataSlotStartTime;
    }

    public void setCurrentDataSlotStartTime(long currentDataSlotStartTime) {
        this.currentDataSlotStartTime = currentDataSlotStartTime;
    }

    public long getCurrentDataSlotEndTime() {
        return currentDataSlotEndTime;
    }

    public void setCurrentDataSlotEndTime(long currentDataSlotEndTime) {
        this.currentDataSlotEndTime = currentDataSlotEndTime;
    }

    public long getCurrentDataSlotIndexSize() {
        return currentDataSlotIndexSize;
    }

    /**
     * Adds without any limit check, so the caller decides when the total counts as exceeded and
     * when to call setCurrentDataSlotExceeded.
     */
    public void increaseCurrentDataSlotIndexSize(long addition) {
        this.currentDataSlotIndexSize += addition;
    }

    public void resetCurrentDataSlotIndexSize() {
    	currentDataSlotIndexSize = 0;
    }

    public boolean isCurrentDataSlotExceeded() {
        return currentDataSlotExceeded;
    }

    public void setCurrentDataSlotExceeded(boolean currentDataSlotExceeded) {
        this.currentDataSlotExceeded = currentDataSlotExceeded;
    }
    public long getSlotViolations() {
		return slotViolations;
	}

	public void setSlotViolations(long slotViolations) {
		this.slotViolations = slotViolations;
	}

	/**
	 * Delegates to the long overload with an addition of 1.
	 */
	public void incrementSlotViolations() {
		incrementSlotViolations(1);
	}
	
	public void incrementSlotViolations(long addition) {		
		this.slotViolations += addition;
	}

	public void resetSlotViolations() {
		slotViolations = 0;
	}
	
	/**
	 * Chooses between two endings. While slotViolations is at most dataIgnoreTimes, processing
	 * continues; for example, 2 violations with 3 allowed gives "the 2nd violation out of 3
	 * allowed violations". At 4 violations with 3 allowed, the text instead says processing stops
	 * until currentDataSlotEndTime.
	 */
	public static String getExceededMessage(long currentDataSlotIndexSize, long currentDataSlotEndTime,long slotViolations, int dataIgnoreTimes) {
		
		StringBuffer message = new StringBuffer();
		message.append("License Notification: The "+ZalmerioLicenseManager.getInstance().getDataVolume());		
		message.append(" limitation was reached and is now " +ZalmerioUtil.formatSize(currentDataSlotIndexSize));
		
				
		if (slotViolations <= dataIgnoreTimes) {
			String slotViolationsDisplayString = String.valueOf(slotViolations);
			// Only 1, 2 and 3 get their own suffixes; any other count, such as 4 or 0, gets "th".
			if (slotViolations == 1) {
				slotViolationsDisplayString += "st";
			} else if (slotViolations == 2) {
				slotViolationsDisplayString += "nd";
			} else if (slotViolations == 3) {
				slotViolationsDisplayString += "rd";
			} else {
				slotViolationsDisplayString += "th";
			}
			message.append("; ZalmeRio will continue processing data, as this is the "+slotViolationsDisplayString+" violation out of "+dataIgnoreTimes+" allowed violations");			

		} else {		

			message.append("; ZalmeRio will not process data until "+DateUtil.transformDateToString(new Date(currentDataSlotEndTime))); 
			
		}
		return message.toString();

	}
	
	/**
	 * The percentage is formatted by ZalmerioUtil from the size and maxSize; the maxSize rules are
	 * those of that formatter.
	 */
	public static String getPercentageMessage(long currentDataSlotIndexSize, long maxSize) {
		StringBuffer message = new StringBuffer();	
		message.append("License Notification: "+ZalmerioUtil.formatPercentage(currentDataSlotIndexSize, maxSize)+"% out of the "+ZalmerioLicenseManager.getInstance().getDataVolume());		
		message.append(" limitation was reached and is now " +ZalmerioUtil.formatSize(currentDataSlotIndexSize));		
		return message.toString();

	}
	
	/**
	 * Same percentage as getPercentageMessage, but without the notification prefix or the current
	 * size.
	 */
	public static String getShortPercentageMessage(long currentDataSlotIndexSize, long maxSize) {
		StringBuffer message = new StringBuffer();		
		message.append(ZalmerioUtil.formatPercentage(currentDataSlotIndexSize, maxSize)+"% out of the "+ZalmerioLicenseManager.getInstance().getDataVolume());		
		message.append(" limitation");		
		return message.toString();

	}
	
		
	/**
	 * Prints start and end through Date's default toString, which uses the local time zone, and
	 * prints the size in formatted form rather than raw bytes.
	 */
	@Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new Date(currentDataSlotStartTime));
        buffer.append("-");
        buffer.append(new Date(currentDataSlotEndTime));
        buffer.append(", slotIndexSize=");
        buffer.append(ZalmerioUtil.formatSize(currentDataSlotIndexSize));
        buffer.append(", currentDataSlotExceeded=");
        buffer.append(currentDataSlotExceeded);
        buffer.append(", slotViolations=");
        buffer.append(slotViolations);
        return buffer.toString();
    }


}
