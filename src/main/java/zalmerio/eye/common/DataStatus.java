/*
 * Carries the outcome of an operation as a numeric status, an optional sub-status and a message.
 * getStatusAsString maps the code to a word, toString appends the message, and clone makes a
 * field-by-field copy.
 */
package zalmerio.eye.common;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class DataStatus implements Serializable,Cloneable
{
    private static final long serialVersionUID = 3686011832254288532L;
    
	protected static final Logger log = Logger.getLogger(DataStatus.class);
	
	protected int status = 0;
	
	protected int subStatus = 0;
	
	protected String statusMessage = "";
	
	public DataStatus()
	{
		super();
	}
	
	public DataStatus(int status, String statusMessage)
	{
		super();
		this.status = status;
		this.statusMessage = statusMessage;
	}
	
    public DataStatus(int status, String statusMessage, int subStatus) {
        this(status, statusMessage);
        this.subStatus = subStatus;
    }
    
	// status codes: 0 = none, 1 = success, 2 = failed
	public boolean isFailed()
	{
		return status == 2;
	}
	
	/**
	 * Resets status and message but leaves subStatus as it was.
	 */
	public void clear()
	{
		status = 0;
		statusMessage = "";
	}
	
	/**
	 * Any code other than 1 or 2, including 0, gives "NA".
	 */
	public String getStatusAsString()
	{
		if(status == 1)
		{
			return "success";
		}
		
		if(status == 2)
		{
			return "failed";
		}
		
		return "NA";
		
	}
	
	/**
	 * The copy shares the message string, which is immutable, so the clone can be changed
	 * independently.
	 */
	public Object clone()
	{
	    DataStatus status = null;
	    try
	    {
		status = (DataStatus)super.clone();
	    }
	    catch (CloneNotSupportedException e)
	    {
		log.error("Failed to clone DataStatus", e);
	    }
	    return status;
	}

	
	/**
	 * Status 2 with message "timeout" gives "failed: timeout"; a null or empty message gives just
	 * "failed".
	 */
	public String toString()
	{
		return getStatusAsString() 
			+ (statusMessage != null && statusMessage.length() > 0 ? ": " + statusMessage : "");
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

}
