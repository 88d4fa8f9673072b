/*
 * Pairs a measurement type with a flag saying whether to measure it and the cron trigger that
 * schedules it, and can be copied with clone.
 */
package zalmerio.eye.util.hosts.measurements;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.XpoCronTrigger;

public class HostMeasurementExecutionInfo implements Cloneable
{
   protected String measurementType;
   protected boolean measure;
   protected XpoCronTrigger trigger;
   protected static final Logger log = Logger.getLogger(HostMeasurementExecutionInfo.class);

   public HostMeasurementExecutionInfo(String measurementType, boolean measure, XpoCronTrigger trigger)
   {
      this.measurementType = measurementType;
      this.measure = measure;
      this.trigger = trigger;
   }

   /**
    * Shallow copy: the clone shares the same trigger object, so mutating that trigger is seen
    * through both, while setTrigger on one leaves the other alone. A failure is logged and returns
    * null.
    */
   public Object clone() {
      HostMeasurementExecutionInfo info = null;
      try {
         info = (HostMeasurementExecutionInfo)super.clone();
      }
      catch (CloneNotSupportedException e) {
         log.error("Failed to clone HostMeasurementExecutionInfo", e);
      }
      return(info);
   }

   public String getMeasurementType() {
      return measurementType;
   }

   public void setMeasurementType(String measurementType) {
      this.measurementType = measurementType;
   }

   public boolean isMeasure() {
      return measure;
   }

   public void setMeasure(boolean measure) {
      this.measure = measure;
   }

   public XpoCronTrigger getTrigger() {
      return trigger;
   }

   public void setTrigger(XpoCronTrigger trigger) {
      this.trigger = trigger;
   }
}
