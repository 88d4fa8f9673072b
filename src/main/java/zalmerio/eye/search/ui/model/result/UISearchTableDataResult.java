/*
 * Table search result that, after the parent's own time zone pass, shifts every listed event
 * between the request's zone and the result's zone. The result's zone falls back to the system
 * zone when it names none.
 */
package zalmerio.eye.search.ui.model.result;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.tools.ZalmerioSystemInfo;

public class UISearchTableDataResult extends UISearchDataResult{

	private static final long serialVersionUID = -6692631790287046119L;

	protected void adjustToTimeZone(TimeZone requestTimeZone, boolean setToServerTimeZone){
	    
	    super.adjustToTimeZone(requestTimeZone, setToServerTimeZone);

        TimeZone resultTimeZone = null;
        boolean hasTimeZoneId = false;
        // An unknown id makes TimeZone.getTimeZone return GMT rather than null, so any non-empty
        // id marks the result zone as explicit.
        if(getTimeZoneId() != null && getTimeZoneId().length() > 0){
            resultTimeZone = TimeZone.getTimeZone(getTimeZoneId());
            if(resultTimeZone != null){
                hasTimeZoneId = true;
            }
        }
        if(resultTimeZone == null){
            resultTimeZone = ZalmerioSystemInfo.getSystemTimeZone();
        }

        // With no request zone and no id of its own, events are left as they are. The system-zone
        // fallback alone never triggers a shift.
        if(requestTimeZone != null || hasTimeZoneId){

            // One Calendar instance is reused for every event in the loop.
            Calendar cal = Calendar.getInstance();
            List<UISearchDataModelEventWrapper> eventWrappersList = getSearchResultEventWrappers();
            if(eventWrappersList != null){
                for(int i=0; i<eventWrappersList.size(); i++){
                    UISearchDataModelEventWrapper eventWrapper = eventWrappersList.get(i);
                    SearchDataModelEvent event = eventWrapper.getEvent();

                    // Each event receives the request zone, which may be null here, the resolved
                    // result zone and the server-zone flag.
                    event.adjustToTimeZone(requestTimeZone, resultTimeZone, cal, setToServerTimeZone);
                }

            }

        }
    }

}
