/*
 * Serializable wrapper around the list of statistics that the manager writes to its store file and
 * reads back. setJobsStatistics stores the given list reference rather than a copy.
 */
package zalmerio.eye.jobs.managment.statistics;

import java.io.Serializable;
import java.util.ArrayList;

public class ZalmeRioStatisticsStore implements Serializable
{
    private static final long serialVersionUID = -3563304367668449571L;

    protected ArrayList<ZalmeRioJobManagmentStatistics> jobsStatistics = new ArrayList<ZalmeRioJobManagmentStatistics>();

    
    public ArrayList<ZalmeRioJobManagmentStatistics> getJobsStatistics()
    {
        return jobsStatistics;
    }

    
    public void setJobsStatistics(ArrayList<ZalmeRioJobManagmentStatistics> jobsStatistics)
    {
        this.jobsStatistics = jobsStatistics;
    }
    
}
