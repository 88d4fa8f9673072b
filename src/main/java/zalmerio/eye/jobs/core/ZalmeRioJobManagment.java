/*
 * Holds an executor count (default 1, read and written under the instance lock) and a
 * parentMngGroups string (default null, accessed without the lock).
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobManagment
{

    protected int jobExecutersCount=1;
    protected String parentMngGroups=null;

    public synchronized int getJobExecutersCount()
    {
        return jobExecutersCount;
    }

    public synchronized void setJobExecutersCount(int jobExecutersCount)
    {
        this.jobExecutersCount=jobExecutersCount;
    }

    public String getParentMngGroups()
    {
        return parentMngGroups;
    }

    public void setParentMngGroups(String parentMngGroups)
    {
        this.parentMngGroups=parentMngGroups;
    }
}
