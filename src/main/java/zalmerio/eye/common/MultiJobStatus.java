/*
 * Combines several JobStatus children into one. Position and total size are sums over the
 * children, failure and finish need every child to agree, and the status text joins the parent's
 * own status with each unfinished child's.
 */
package zalmerio.eye.common;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class MultiJobStatus extends JobStatus
{
    private static final long serialVersionUID = -7337495031484052363L;

    protected List list = null;

    public MultiJobStatus()
    {
        super();
        list = new ArrayList();
    }

    /**
     * The given list is used directly, not copied, so the caller's later changes to it show here.
     */
    public MultiJobStatus(List _jobstatList)
    {
        super();
        if (_jobstatList == null) {
            list = new ArrayList();
        } else {
            list = _jobstatList;
        }
    }

    public void addJobStat(JobStatus _jobstat)
    {
        if (_jobstat == null)
            return;
        // Duplicates are skipped; JobStatus doesn't override equals, so this compares identity.
        if (!list.contains(_jobstat)) {
            list.add(_jobstat);
        }
    }

    public void removeJobStat(JobStatus _jobstat)
    {
        if (_jobstat == null)
            return;
        list.remove(_jobstat);
    }

    public void reset()
    {
        super.reset();
        // Children are reset before being dropped from the list.
        for (int i = 0; i < list.size(); i++)
            ((JobStatus) list.get(i)).reset();
        list.clear();
    }

    public boolean isFailed()
    {
        // True only when every child failed, and true with no children. It reads each child's
        // field rather than calling isFailed(), and stores the result in the inherited field.
        isFailed = true;
        for (int i = 0; i < list.size(); i++)
            isFailed = isFailed && ((JobStatus) list.get(i)).isFailed;
        return isFailed;
    }

    public long getPosition()
    {
        long position = 0;
        for (int i = 0; i < list.size(); i++)
            position += ((JobStatus) list.get(i)).getPosition();
        return position;
    }

    public long getTotalSize()
    {
        long totalSize = 0;
        for (int i = 0; i < list.size(); i++)
            totalSize += ((JobStatus) list.get(i)).getTotalSize();
        return totalSize;
    }

    /**
     * Children at 50 of 100 and 30 of 300 sum to 80 of 400, giving 20. Unlike JobStatus, a
     * negative sum gives 0 rather than -1, and no handler percent is consulted.
     */
    public double getPrecentPosition()
    {
        return getPosition() >= 0 && getTotalSize() >= 0 ? (getTotalSize() == 0 ? 0
                : ((double) getPosition()) * 100 / ((double) getTotalSize()))
                : 0;
    }

    public boolean isFinish()
    {
        // Same rule as isFailed but through each child's isFinish(); no children counts as
        // finished.
        isFinish = true;
        for (int i = 0; i < list.size(); i++)
            isFinish = isFinish && ((JobStatus) list.get(i)).isFinish();
        return isFinish;
    }

    public String getCurrentStatus()
    {
        StringBuffer sb = new StringBuffer();
        // The parent's own status, which consults its handler first, comes first; then each child
        // that has a status and is unfinished, one per line.
        if (super.getCurrentStatus() != null)
            sb.append(super.getCurrentStatus());
        for (int i = 0; i < list.size(); i++) {
            JobStatus jobStat = (JobStatus) list.get(i);
            if (jobStat == null)
                continue;
            if (jobStat.getCurrentStatus() == null)
                continue;
            if (jobStat.isFinish())
                continue;
            String stat = jobStat.getCurrentStatus();
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(stat);
        }
        return sb.toString();
    }
}
