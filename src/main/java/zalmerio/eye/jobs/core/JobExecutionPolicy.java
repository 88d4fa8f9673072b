/*
 * A serializable per-job policy: a misfire code that defaults to LOGIC_FIRE, a priority that
 * defaults to NORMAL_PRIORITY, and an optional logic policy. It also has static helpers that label
 * priorities and check their range.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class JobExecutionPolicy implements Serializable
{

    private static final long serialVersionUID=4263704401260645823L;

    /**
     * The misfire codes are 1 to 3 and are stored in missFirePolicy without any check.
     */
    public static final int ALWAYS_FIRE=1;
    public static final int NOT_EXISTS_FIRE=2;
    public static final int LOGIC_FIRE=3;

    /**
     * The priority codes run from 1 to 7 with no gaps, which is what isValidPriority relies on.
     */
    public static final int LOW_PRIORITY=1;
    public static final int NORMAL_PRIORITY=2;
    public static final int HIGH_PRIORITY=3;
    public static final int VERY_HIGH_PRIORITY=4;
    public static final int IMMEDIATELY_PRIORITY=5;
    public static final int USER_PRIORITY=6;
    public static final int STORE_COLLECTION_PRIORITY=7;

    protected int missFirePolicy=LOGIC_FIRE;
    protected int priority=NORMAL_PRIORITY;
    /**
     * Null unless set, so callers of getLogicPolicy must handle null.
     */
    protected JobExecutionLogicPolicy logicPolicy=null;

    public int getMissFirePolicy()
    {
        return missFirePolicy;
    }

    public void setMissFirePolicy(int missFirePolicy)
    {
        this.missFirePolicy=missFirePolicy;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority=priority;
    }

    public String getPriorityString()
    {
        return getPriorityString(priority);
    }

    /**
     * Values with no case, such as 9, fall through to their number as text.
     */
    public static String getPriorityString(int priority)
    {
        switch(priority)
        {
        case LOW_PRIORITY:
            return "Low";
        case NORMAL_PRIORITY:
            return "Normal";
        case HIGH_PRIORITY:
            return "High";
        case VERY_HIGH_PRIORITY:
            return "Very High";
        case USER_PRIORITY:
            return "User";
        case STORE_COLLECTION_PRIORITY:
            return "Store Collection";
        default:
            return String.valueOf(priority);
        }
    }

    public JobExecutionLogicPolicy getLogicPolicy()
    {
        return logicPolicy;
    }

    public void setLogicPolicy(JobExecutionLogicPolicy logicPolicy)
    {
        this.logicPolicy=logicPolicy;
    }

    /**
     * An inclusive range check; for example, 0 and 8 are rejected and 1 to 7 are accepted.
     */
    public static boolean isValidPriority(int priority)
    {
        return priority>=LOW_PRIORITY&&priority<=STORE_COLLECTION_PRIORITY;
    }

}
