package com.zalmerio.sdk.client.log.filter;

/**
 * Time range filter. Both bounds are in milliseconds, and the setters do not check that min is at
 * most max.
 */
public class DateFilterClient extends FilterClient {
   
   static final long serialVersionUID = -8865726763042230536L;
   /**
    * With the no-argument constructor, both bounds stay 0.
    */
   protected long     minTime;
   protected long     maxTime;
   
   public DateFilterClient(){
      super();
   }
   
   public DateFilterClient(long minTime, long maxTime){
      super();
      setMinDate(minTime);
      setMaxDate(maxTime);
   }
   
   /**
    * Sets minimum date time ( milliseconds ) . 
    * @param timestamp min timestamp
    */
   public void setMinDate(long timestamp) { minTime = timestamp; }
   
   public long getMinDate() { return minTime; }
   
   /**
    * Sets maximum date time ( milliseconds ) . 
    * @param timestamp max timestamp
    */
   public void setMaxDate(long timestamp) { maxTime = timestamp; }
   
   public long getMaxDate() { return maxTime; }
}
