/*
 * Builds and runs a time-frame aggregation for one configuration. init creates a
 * TimeFrameAggragator holding the aggregators that the configuration switches on, and wraps its
 * status in a MultiJobStatus. aggregate then runs it on the calling thread or on
 * Configuration.generalCacheThreadPool, and afterwards stores its time result and execution
 * status. stop and dispose end a run by signalling the aggregator and cancelling the background
 * task. The result getters pull one aggregator's typed result out of a TimeFrameAggregatorResult.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class AggregationManager {
    
    protected AggregationConf aggConf = null;
    /**
     * Future of the background task. It is null for foreground runs and is cleared by stop and
     * dispose.
     */
    protected Future<?>  executer = null;
    
    protected TimeFrameAggragator tag = null;
    /**
     * Filled in by the aggregation task once tag.aggregate returns.
     */
    protected TimeFramesAggregatorResults taresult = null;
    /**
     * Null until init, and replaced by each init.
     */
    MultiJobStatus aggStatus = null;
    protected DataStatus execStatus = null;
   
    protected final static Logger log = Logger.getLogger(AggregationManager.class);
    
    public AggregationManager (AggregationConf _aggConf) {
        this.aggConf = _aggConf;
    }
    
    /**
     * Must run before the aggregation task, which calls tag directly. Each call builds a fresh
     * aggregator and status, replacing the earlier ones.
     */
    public void init() {
        tag = getTimeFrameAggragator();
        aggStatus = new MultiJobStatus();  
        aggStatus.addJobStat(tag.getStatus());
    }
    
    protected TimeFrameAggragator getTimeFrameAggragator() {
        List aggs = new ArrayList();
        
        addAggregatorsToList(aggs);
        
        TimeFrameAggragator tag = createEmptyTimeFrameAggragator();
        
        tag.setAggreagators(aggs);
        
        return tag;
    }
    
    /**
     * Requires aggConf to be a LogAggregationConf; otherwise the cast throws ClassCastException.
     * Aggregators are added in a fixed order: content, filters, numeric, knowledge, analytics,
     * expression, similarity. Each is initialised with the same configuration, and with every flag
     * off the list stays empty.
     */
    public void addAggregatorsToList(List aggs) {
        LogAggregationConf logAggConf = (LogAggregationConf)aggConf;
        FiltersAggregator fag = null;
        NumbersAggregator nag = null;
        ColumnAggregator cag = null;
        
        if (logAggConf.isContent()) {
            cag = new ColumnAggregator();
            cag.init(aggConf);
            aggs.add(cag);
        } 
        
        if (logAggConf.isFilters()) {
            fag = new FiltersAggregator();
            fag.init(aggConf);
            aggs.add(fag);
        } 
        
        if (logAggConf.isNumeric()) {
            nag = new NumbersAggregator();
            nag.init(aggConf);
            aggs.add(nag);
        } 
        
        if (logAggConf.isKnowledge()) {
            KnowledgeAggregator agg = new KnowledgeAggregator();
            agg.init(aggConf);
            aggs.add(agg);
        }
        
        if (logAggConf.isAnalytics()) {
            AnalyticsAggregator agg = new AnalyticsAggregator();
            agg.init(aggConf);
            aggs.add(agg);
        }
        
        if (logAggConf.isExpression()) {
            ExpressionAggregator agg = new ExpressionAggregator();
            agg.init(aggConf);
            aggs.add(agg);
        }
        
        if (logAggConf.isSimilarity()) {
            SimilarityAggregator agg = new SimilarityAggregator();
            agg.init(aggConf);
            aggs.add(agg);
        }
    }
    
    /**
     * Only creates and initialises the aggregator; getTimeFrameAggragator sets its aggregator list
     * afterwards.
     */
    protected TimeFrameAggragator createEmptyTimeFrameAggragator() {
        TimeFrameAggragator tag = new TimeFrameAggragator();
        
        tag.init(aggConf);
        
        return tag;
    }
    
    public void aggregate() {
        aggregate(false);
    }
    
    public void aggregate(boolean onBackground) {
        aggregate(onBackground, true);
    }
    
    /**
     * With doInit false, init or setTag must already have run, because the task uses tag without a
     * null check.
     */
    public void aggregate(boolean onBackground, boolean doInit) {
        if (doInit) {
            init();
        }
        // Results are read only after tag.aggregate returns, so taresult and execStatus come from
        // a finished run.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                tag.aggregate(false);
                taresult = tag.getTimeResult();
                setExecStatus(tag.getExecStatus());
            }
            
        };
        
        // A background run returns at once; its Future is kept so that stop and dispose can cancel
        // it.
        if (onBackground)
            executer = Configuration.generalCacheThreadPool.submit(r);
        else
            r.run();
        
    }
    
    
    /**
     * Null before init.
     */
    public JobStatus getStatus() {
        return aggStatus;
    }
    
    /**
     * Signals the aggregator first, then cancels the task with interruption. Exceptions from
     * cancel are ignored, and the Future is dropped.
     */
    public void stop() {
        
        if (tag != null) {
            tag.stopAggregation();
        }
        
        if (executer != null) {
            try {
                executer.cancel(true);
                executer = null;
            } catch (Exception e) {
            }
        }
    }
    
    public AggregationConf getAggConf() {
        return aggConf;
    }

    public void setAggConf(AggregationConf aggConf) {
        this.aggConf = aggConf;
    }

    /**
     * Each result getter follows one pattern. It returns null when result is null or holds nothing
     * under the aggregator's key. Otherwise it returns the AGGREGATION_RESULT value cast to the
     * expected type, which throws ClassCastException if the value is some other type.
     */
    public ColumnAggregationResult getCaresult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("COLUMN_AGGREGATOR");
        if (data == null)
            return null;
        
        return (ColumnAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
    }
    
    public FilterAggregationResult getFaresult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("FILTERS_AGGREGATOR");
        if (data == null)
            return null;
        
        return (FilterAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
        
    }
    
    /**
     * Reads the NUMBER_AGGREGATOR entry but casts it to ColumnAggregationResult, the same type as
     * the column result.
     */
    public ColumnAggregationResult getNaresult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("NUMBER_AGGREGATOR");
        if (data == null)
            return null;
        
        return (ColumnAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
    }
    
    
    public KnowledgeAggregationResult getKnowResult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("KNWOLEDGE_AGGREGATOR");
        if (data == null)
            return null;
        
        return (KnowledgeAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
    }
    
    public ExpressionAggregationResult getExpressionResult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("EXPRESSION_AGGREGATOR");
        if (data == null)
            return null;
        
        return (ExpressionAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
    }
    
    public SimilarityAggregationResult getSimilarityResult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("SIMILARITY_AGGREGATOR");
        if (data == null)
            return null;
        
        return (SimilarityAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
    }    
    
    public AnalyticsAggregationResult getAnalyticsResult(TimeFrameAggregatorResult result) {
        if (result == null)
            return null;
        
        AggregationResultData data = result.getResultData("ANALYTICS_AGGREGATOR");
        if (data == null)
            return null;
        
        return (AnalyticsAggregationResult)data.getResultParameter("AGGREGATION_RESULT");
    }         
    
    
    /**
     * Disposes the current aggregator, cancels the background task only if it has not finished,
     * and clears the Future in every case.
     */
    public void dispose() {
        
        TimeFrameAggragator tfag = getTag();
        
        if (tfag != null ) {
            tfag.dispose();
            tfag = null;
        }
        
        if (executer != null && !executer.isDone()) {
            try {
                executer.cancel(true);
            } catch (Exception e) {
            }
        }
        
        executer = null;
    }

    public TimeFrameAggragator getTag() {
        return tag;
    }

    public void setTag(TimeFrameAggragator tag) {
        this.tag = tag;
    }

    public TimeFramesAggregatorResults getTaresult() {
        return taresult;
    }

    public void setTaresult(TimeFramesAggregatorResults taresult) {
        this.taresult = taresult;
    }
    
    public DataStatus getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(DataStatus execStatus) {
        this.execStatus = execStatus;
    }

}
