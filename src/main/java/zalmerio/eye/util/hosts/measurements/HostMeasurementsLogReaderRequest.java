/*
 * Holds the settings a HostMeasurementsLogReader reads: time window and step, record column
 * indexes, computation logic, CPU limit, start position in the log, and the aggregation query and
 * consumer. Times, column indexes and the CPU limit default to -1, which the reader treats as
 * unset. The reader builds its column mapping only when both the date and value indexes are set.
 */
package zalmerio.eye.util.hosts.measurements;

import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

public class HostMeasurementsLogReaderRequest
{
    /**
     * Buckets starting before startTime are not emitted, and endTime is the inclusive last
     * timestamp computed. step is the bucket width and has no default, so it is 0 unless set.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    protected long step;
    /**
     * Column indexes into a record's fields; -1 means unset.
     */
    protected int dateColIndex = -1;
    protected int hostColIndex = -1;
    protected int valueColIndex = -1;
    protected int idColIndex = -1;
    protected HostMeasurementComputationLogic logic;
    /**
     * -1 takes the configured aggregation limit for listed log types, 0 disables limiting, and any
     * other value is applied as given.
     */
    protected double cpuLimit = -1;
    /**
     * Where the reader positions the log before reading; null means the start of the log.
     */
    protected DataReference startRef;

    /**
     * Runtime hooks marked transient, unlike the other settings; the reader queries the first and
     * passes responses with time slots to the second.
     */
    protected transient AggregationDataQuery aggDataQuery = null;
    protected transient AggregationDataConsumer aggDataConsumer = null;

    public HostMeasurementsLogReaderRequest()
    {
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

    public long getStep()
    {
        return step;
    }

    public void setStep(long step)
    {
        this.step = step;
    }

    public int getDateColIndex()
    {
        return dateColIndex;
    }

    public void setDateColIndex(int dateColIndex)
    {
        this.dateColIndex = dateColIndex;
    }

    public int getHostColIndex()
    {
        return hostColIndex;
    }

    public void setHostColIndex(int hostColIndex)
    {
        this.hostColIndex = hostColIndex;
    }

    public int getValueColIndex()
    {
        return valueColIndex;
    }

    public void setValueColIndex(int valueColIndex)
    {
        this.valueColIndex = valueColIndex;
    }

    public int getIdColIndex()
    {
        return idColIndex;
    }

    public void setIdColIndex(int idColIndex)
    {
        this.idColIndex = idColIndex;
    }

    public HostMeasurementComputationLogic getLogic()
    {
        return logic;
    }

    public void setLogic(HostMeasurementComputationLogic logic)
    {
        this.logic = logic;
    }

    public AggregationDataQuery getAggDataQuery()
    {
        return aggDataQuery;
    }

    public void setAggDataQuery(AggregationDataQuery aggDataQuery)
    {
        this.aggDataQuery = aggDataQuery;
    }

    public AggregationDataConsumer getAggDataConsumer()
    {
        return aggDataConsumer;
    }

    public void setAggDataConsumer(AggregationDataConsumer aggDataConsumer)
    {
        this.aggDataConsumer = aggDataConsumer;
    }

    public double getCpuLimit()
    {
        return cpuLimit;
    }

    public void setCpuLimit(double cpuLimit)
    {
        this.cpuLimit = cpuLimit;
    }

    public DataReference getStartRef()
    {
        return startRef;
    }

    public void setStartRef(DataReference startRef)
    {
        this.startRef = startRef;
    }
}
