/*
 * A serializable record of which worker and thread ran an execution, its result code and an
 * optional failure reason. It can be printed as comma-separated key=value text built by
 * updateBasicString. That method is protected and adds a leading comma when the buffer already
 * holds text, so subclasses can add their fields to the same buffer.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

/*
 * Information about a job execution result.
 */
public class ZalmeRioJobExecutionInformation implements Serializable
{

    private static final long serialVersionUID=-7783373604371676174L;

    /**
     * These names are used as keys in the text that updateBasicString produces.
     */
    public static final String WORKER_ID_ATT="workerExecutionId";
    public static final String WORKER_THREAD_NAME_ATT="workerThreadName";
    public static final String RESULT_TYPE_ATT="resultType";
    public static final String FAILURE_REASON_ATT="failureReason";

    /**
     * Result codes 1 to 3; a new record starts as UNKNOWN.
     */
    public static final int UNKNOWN=1;
    public static final int SUCCESS=2;
    public static final int FAIL=3;

    protected String workerId=null;
    protected String workerThreadName=null;
    protected int resultType=UNKNOWN;
    protected String failureReason=null;

    /**
     * Codes outside 1 to 3 are returned as their number as text.
     */
    public String getResultTypeString()
    {
        switch(resultType)
        {
        case UNKNOWN:
            return "Unknown";
        case SUCCESS:
            return "Success";
        case FAIL:
            return "Fail";
        }
        return String.valueOf(resultType);
    }

    public String getWorkerId()
    {
        return workerId;
    }

    public void setWorkerId(String workerId)
    {
        this.workerId=workerId;
    }

    public String getWorkerThreadName()
    {
        return workerThreadName;
    }

    public void setWorkerThreadName(String workerThreadName)
    {
        this.workerThreadName=workerThreadName;
    }

    public int getResultType()
    {
        return resultType;
    }

    public void setResultType(int resultType)
    {
        this.resultType=resultType;
    }

    public String getFailureReason()
    {
        return failureReason;
    }

    public void setFailureReason(String failureReason)
    {
        this.failureReason=failureReason;
    }

    /**
     * For example, worker "w1", a null thread name and SUCCESS give
     * "workerExecutionId=w1,workerThreadName=,resultType=Success". The failure reason is added
     * only when it is non-empty.
     */
    protected void updateBasicString(StringBuffer buffer)
    {
        if(buffer.length()>0)
        {
            buffer.append(",");
        }
        buffer.append(WORKER_ID_ATT).append("=").append(getWorkerId()==null ? "" : getWorkerId());
        buffer.append(",").append(WORKER_THREAD_NAME_ATT).append("=").append(getWorkerThreadName()==null ? "" : getWorkerThreadName());
        buffer.append(",").append(RESULT_TYPE_ATT).append("=").append(getResultTypeString());
        if(getFailureReason()!=null&&getFailureReason().length()>0)
        {
            buffer.append(",").append(FAILURE_REASON_ATT).append("=").append(getFailureReason());
        }
    }

    public String toString()
    {
        StringBuffer buffer=new StringBuffer();
        updateBasicString(buffer);
        return buffer.toString();
    }

}
