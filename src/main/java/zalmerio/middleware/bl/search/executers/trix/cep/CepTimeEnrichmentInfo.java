/*
 * Accumulates the earliest time, the latest time and the number of timestamps held by enrichment
 * value wrappers. The constructor passes its wrapper to update. update reads a single time, a
 * collection of times, or recurses into the nested wrappers of a multi-time wrapper. Later update
 * calls widen the same range and add to the same count.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import java.util.Collection;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesWrapper;

public class CepTimeEnrichmentInfo {
    /**
     * minTime and maxTime start at opposite extremes so that the first time seen sets both. If no
     * time is ever seen, minTime stays Long.MAX_VALUE, maxTime stays Long.MIN_VALUE and count
     * stays 0.
     */
    protected long minTime = Long.MAX_VALUE;
    protected long maxTime = Long.MIN_VALUE;
    protected int count = 0;


    public CepTimeEnrichmentInfo(EnrichmentAbstractValueWrapper<?> wrapper){
        update(wrapper);
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public int getCount() {
        return count;
    }



    public  void update(EnrichmentAbstractValueWrapper<?> wrapper){
        if(wrapper instanceof EnrichmentValueTimeWrapper<?> valueTimeWrapper){
            long time = valueTimeWrapper.getTime();
            this.minTime = Math.min(minTime, time);
            this.maxTime = Math.max(maxTime, time);
            this.count++;
        }else if (wrapper instanceof EnrichmentValueTimesWrapper<?> valueTimesWrapper){
            Collection<Long> times = valueTimesWrapper.getTimes();
            times.forEach(t -> {
                this.minTime = Math.min(minTime, t);
                this.maxTime = Math.max(maxTime, t);
            });
            // count grows by the wrapper's size(), not by the times iterated above; for example,
            // times {5, 9, 7} give min 5 and max 9, and add whatever size() reports.
            this.count += valueTimesWrapper.size();
        } else if (wrapper instanceof EnrichmentValueMultiTimeWrapper<?> multiWrapper) {
            // Each nested wrapper goes back through update, so nesting of any depth folds into the
            // same min, max and count; wrappers of any other type are ignored.
            for(EnrichmentAbstractValueWrapper<?> w : multiWrapper.getWrappers()){
                update(w);
            }
        }

    }
}
