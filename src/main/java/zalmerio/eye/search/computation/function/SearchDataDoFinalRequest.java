/*
 * Holds the parameters of a final computation step: the function to total, an optional direct
 * replacement for it, a time range, an output type, a prepared output model and a merge flag. It
 * only stores these values, and getDirectOrTotalFunction, isBasicOutput and isCompleteOutput are
 * its only derived readers.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataDoFinalRequest
{
    /**
     * The executeType default of -1 matches neither constant, so isBasicOutput and
     * isCompleteOutput both return false until a type is set.
     */
    public static final int BASIC_OUTPUT_EXECUTE_TYPE = 1;
    public static final int COMPLETE_OUTPUT_EXECUTE_TYPE = 2;
    
    protected SearchDataComputationFunction totalFunction = null;
    /**
     * When this field is set, it takes precedence over totalFunction in getDirectOrTotalFunction.
     */
    protected SearchDataComputationFunction directTotalFunction = null;
    /**
     * Both bounds default to -1, and nothing here checks that the start comes before the end.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    protected int executeType = -1;
    /**
     * This field stays null unless it is set; neither constructor fills it.
     */
    protected SearchResultDataModel preparedOutput;
    protected boolean mergeDataMode = false;
    
    public SearchDataDoFinalRequest()
    {
    }
    
    public SearchDataDoFinalRequest(SearchDataComputationFunction totalFunction)
    {
        this.totalFunction = totalFunction;
    }
    
    public SearchDataComputationFunction getTotalFunction()
    {
        return totalFunction;
    }

    public void setTotalFunction(SearchDataComputationFunction totalFunction)
    {
        this.totalFunction = totalFunction;
    }

    public SearchDataComputationFunction getDirectTotalFunction()
    {
        return directTotalFunction;
    }

    public void setDirectTotalFunction(SearchDataComputationFunction directTotalFunction)
    {
        this.directTotalFunction = directTotalFunction;
    }

    public SearchDataComputationFunction getDirectOrTotalFunction()
    {
        // Falls back to totalFunction only when no direct function is set; if both are null, the
        // result is null.
        return directTotalFunction == null ? totalFunction : directTotalFunction;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    
    public int getExecuteType()
    {
        return executeType;
    }

    public void setExecuteType(int executeType)
    {
        this.executeType = executeType;
    }

    public SearchResultDataModel getPreparedOutput()
    {
        return preparedOutput;
    }

    public void setPreparedOutput(SearchResultDataModel preparedOutput)
    {
        this.preparedOutput = preparedOutput;
    }
    
    public boolean isMergeDataMode()
    {
        return mergeDataMode;
    }

    public void setMergeDataMode(boolean mergeDataMode)
    {
        this.mergeDataMode = mergeDataMode;
    }

    public boolean isBasicOutput()
    {
        return this.executeType == BASIC_OUTPUT_EXECUTE_TYPE;
    }
    
    public boolean isCompleteOutput()
    {
        return this.executeType == COMPLETE_OUTPUT_EXECUTE_TYPE;
    }
}
