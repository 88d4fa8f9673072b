/*
 * Collects status strings in order and reports the latest one, unless an explicit current status
 * has been set, which then takes precedence; a separate Status object can also be attached.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.Status;

public class StartupViewHelperStatus  implements Status
{
    protected List statuses = null;
    protected String currentStatus = null;
     
    protected Status currentStatusObject;
    
    public StartupViewHelperStatus()
    {
        this.statuses = new ArrayList();
    }

    public String[] getAllStatus()
    {
        // An empty history gives null, not an empty array.
        if(statuses.isEmpty())
            return null;
        
        String[] status = new String[statuses.size()];
        statuses.toArray(status);
        return status;
    }
    
    public String getCurrentStatus()
    {
        // Example: after adding "a" and "b" this returns "b"; after setCurrentStatus("x") it
        // returns "x" until that is set back to null.
        if(currentStatus != null)
            return currentStatus;
        
        if(statuses.size() > 0)
            return (String)statuses.get(statuses.size()-1);
        else
            return null;
    }
    
    public int getStatusCount()
    {
        return (statuses == null)?0:statuses.size();
    }
    
    public void addStatus(String status)
    {
        this.statuses.add(status);
    }

    public void setCurrentStatus(String status)
    {
        this.currentStatus = status;
    }

    public Status getCurrentStatusObject()
    {
        return currentStatusObject;
    }

    public void setCurrentStatusObject(Status currentStatusObject)
    {
        this.currentStatusObject = currentStatusObject;
    }


}
