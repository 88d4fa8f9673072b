/*
 * Receives aggregation responses one at a time and can be asked to cancel.
 */
package zalmerio.eye.data.aggregate;

public interface AggregationDataConsumer {

    public void consume(AggregationDataResponse response);
    
    public void cancel(); 
    
}
