/*
 * A serializable holder for three values, timeToIgnore, groupPercent and ignoreCount, each
 * starting at -1 until set. The class only stores them; nothing here reads them.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class JobExecutionLogicPolicy implements Serializable
{

    private static final long serialVersionUID=6790492621514938980L;

    protected long timeToIgnore=-1;
    protected double groupPercent=-1;
    protected int ignoreCount=-1;

    public long getTimeToIgnore()
    {
        return timeToIgnore;
    }

    public void setTimeToIgnore(long timeToIgnore)
    {
        this.timeToIgnore=timeToIgnore;
    }

    public double getGroupPercent()
    {
        return groupPercent;
    }

    public void setGroupPercent(double groupPercent)
    {
        this.groupPercent=groupPercent;
    }

    public int getIgnoreCount()
    {
        return ignoreCount;
    }

    public void setIgnoreCount(int ignoreCount)
    {
        this.ignoreCount=ignoreCount;
    }

}
