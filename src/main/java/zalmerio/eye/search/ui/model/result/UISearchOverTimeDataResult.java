/*
 * Over-time search result that pushes a new time window into its over-time metadata and shifts
 * single timestamps by a time zone's offset. Its adjustToTimeZone does nothing.
 */
package zalmerio.eye.search.ui.model.result;

import java.util.Calendar;
import java.util.TimeZone;

import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.util.DateUtil;

public class UISearchOverTimeDataResult extends UISearchDataResult{

	private static final long serialVersionUID = 1066353510771893290L;

	public UISearchOverTimeDataResult(){
	}
	
	
	/**
	 * Acts only when the inherited metadata is over-time metadata; any other metadata leaves the
	 * call a no-op. A step of zero or less keeps the step already set.
	 */
	public void updateResultsTime(long startTime, long endTime, long step){
		if(searchDataModelMeta instanceof SearchDataModelOverTimeMeta){
			SearchDataModelOverTimeMeta overTimeMeta = (SearchDataModelOverTimeMeta)searchDataModelMeta;
			overTimeMeta.setStartTime(startTime);
			overTimeMeta.setEndTime(endTime);
			if(step > 0){
			    overTimeMeta.setStep(step);
			}
			
		}
	}
	


    protected void adjustToTimeZone(TimeZone timeZone, boolean setToServerTimeZone){
        // nothing to adjust
    }

    
    /**
     * Returns the timestamp plus the offset DateUtil gives for that zone at that instant. A null
     * zone returns the timestamp unchanged.
     */
    protected long adjustTimestampToTimeZone(Calendar cal, TimeZone timeZone, long timestamp){
        
        if(timeZone != null){
            // time diff of the time zone at this event's timestamp
            timestamp = timestamp + DateUtil.getTimeDiff(timeZone, timestamp);
        }
        
         return timestamp;
    }
	
}
