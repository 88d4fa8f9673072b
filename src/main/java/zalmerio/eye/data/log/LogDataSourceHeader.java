/*
 * Holds a log header: an id, a date, an array of free-form header values and a dateForward flag
 * that defaults to true.
 */
package zalmerio.eye.data.log;

import java.util.Date;

/**
 * Log data header
 */
public class LogDataSourceHeader {
	protected String dataSourceId;
	
	protected Date dataSourceDate;
		
	protected Object[] headerData;
	
	protected boolean dateForward=true;

	public Date getDataSourceDate() {
		return dataSourceDate;
	}

	public void setDataSourceDate(Date dataSourceDate) {
		this.dataSourceDate = dataSourceDate;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public Object[] getHeaderData() {
		return headerData;
	}

	/**
	 * Keeps the given array itself, so later changes to it show through getHeaderData.
	 */
	public void setHeaderData(Object[] headerData) {
		this.headerData = headerData;
	}

	public boolean isDateForward() {
		return dateForward;
	}

	public void setDateForward(boolean dateForward) {
		this.dateForward = dateForward;
	}		
	
	
}
