/*
 * A serializable statistics setting with an algorithm name (default "simple"), an
 * ignore-first-execution flag (default true) and a job time level (default -1). The class only
 * stores these values and does not apply them.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class JobStatisticsPolicy implements Serializable
{

    private static final long serialVersionUID=-9213775198318340000L;

    /**
     * The only algorithm name defined here, and the default value of algorithm.
     */
    public static final String SIMPLE_ALGORITHM="simple";

    protected String algorithm=SIMPLE_ALGORITHM;

    protected boolean ignoreFirstExecution=true;

    protected int jobTimeLevel=-1;

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm=algorithm;
    }

    public boolean isIgnoreFirstExecution()
    {
        return ignoreFirstExecution;
    }

    public void setIgnoreFirstExecution(boolean ignoreFirstExecution)
    {
        this.ignoreFirstExecution=ignoreFirstExecution;
    }

    public int getJobTimeLevel()
    {
        return jobTimeLevel;
    }

    public void setJobTimeLevel(int jobTimeLevel)
    {
        this.jobTimeLevel=jobTimeLevel;
    }
}
