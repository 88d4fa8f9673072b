package zalmerio.eye.data.log.db;

import java.io.Serializable;
import java.util.Date;

/**
 * Date range pushed down to a database input: only rows whose date column lies between minDate
 * and maxDate are read. A null bound is open; a date index of -1 keeps the input's own date column.
 */
public class DBInputFilter implements Serializable {

	private static final long serialVersionUID = -5146911840263702253L;

	protected Date minDate = null;

	protected Date maxDate = null;

	protected int dateIndex = -1;

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}
}
