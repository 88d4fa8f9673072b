/*
 * A polling worker that drains the session's stored alerts. While running, it opens a database
 * media when needed and takes the next alert from a local queue. When the queue is empty, it
 * refills it from the alerts handler. Each alert goes to every action configured for it and is
 * deleted only if no action failed. When nothing is queued, the worker closes the media and sleeps
 * for sleepTime.
 */
package zalmerio.logic.alert.engine;

import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.util.LogicMediaManager;

public  class AlertProcessUnit implements Runnable
{
   static Logger log = Logger.getLogger(AlertProcessUnit.class);

   protected boolean isRunning=true;;
   protected long sleepTime=-1;
   protected LinkedList list = new LinkedList();
   protected BrainSessionDataRepository dataSesRep  = null;
   
   public AlertProcessUnit(BrainSessionDataRepository _dataSesRep)
   {
	   dataSesRep = _dataSesRep;
   }

   /**
    * @see java.lang.Runnable#run()
    */
   public void run()
   {
      // setSleepTime must be given a non-negative value before the thread starts. The default of
      // -1 makes run log an error and return at once.
      if (sleepTime < 0)
      {
         log.error("Alert process unit sleep tim was not initialize");
         return;
      }

      DBMedia db = null;
      while (isRunning)
      {
         try
         {
             // The media is opened only when missing and closed whenever the queue runs dry, so a
             // connection is held only while alerts keep arriving. Session id "0" uses the online
             // account; every other session uses the data account.
             if (db==null)
             {
            	 /*session "0" is the online session*/
            	 if (dataSesRep.getDataSessionRuntime().getId().equals("0"))
            		 db =  LogicMediaManager.getInstance().
            		 	createNewMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount(), Thread.currentThread());
            	 else
                  db = LogicMediaManager.getInstance().createNewMedia(BrainConfigurationRepository.getRepository().getDbDataAccount(), Thread.currentThread());
             }

             LogicAlert  alert =  getNextAlert();
             if (alert != null)
             {
               processAlert(alert);
             }
             else
             {
               if (db != null)
               {
                  LogicMediaManager.getInstance().closeMedia(db);
                  db = null;
               }

               Thread.sleep(sleepTime);
             }
         }
         catch (InterruptedException e1) {break;}//stop
         catch (Exception e)
         {
            log.error("Failed to process alert", e);
         }         
      }
      
      
      // Releases the media if the loop ended while one was open.
      if (db != null)
      {
         LogicMediaManager.getInstance().closeMedia(db);
      }
      

   }

   public void stop()
   {
      // Only clears the flag, so a sleeping unit notices it after its sleep ends, unless its
      // thread is interrupted.
      isRunning = false;
   }

   public void start()
   {
      isRunning = true;
   }

   /**
    * @return LogicAlert
    */
    protected  LogicAlert  getNextAlert()
    {
        // The handler is queried only when the queue is empty. Alerts added meanwhile wait until
        // the current batch is drained.
        if (list.isEmpty())
           updateAlertsList();

        if (!list.isEmpty())
           return  (LogicAlert)list.removeFirst();

        return null;
    }

    protected void updateAlertsList()
    {
    	LogicAlert alerts[] = dataSesRep.getAlertsHandler().getAllAlerts();
        
        if (alerts!=null && alerts.length>0)  
        {
	        for (int i=0; i<alerts.length; i++)
	        {
	          list.add(alerts[i]);
	        }
         } 

    }

    protected void processAlert( LogicAlert alert)
    {
    	boolean failed=false;
    	// With no configured actions nothing can fail, so the alert is deleted right away.
    	AlertAction  actions[] = BrainConfigurationRepository.getRepository().getActionsForAlert(alert);
    	
        if (actions != null)
        {
		     for (int i=0; i<actions.length; i++)
		     {
		         // Every action runs even after an earlier one fails. A failure only keeps the
		         // alert out of deleteAlert, so a later refill can pick it up again.
		         actions[i].processAlert(alert);
		         
		         /*keep the alert if any action failed*/
		    	 if (actions[i].isFailed())
		    	 {
		    	     failed=true;
		    	 }
		     }
        }

        if (!failed)
        {
        	dataSesRep.getAlertsHandler().deleteAlert(alert.getId());
        }
    }

   /**
    * Returns the sleepTime.
    * @return long
    */
   public long getSleepTime()
   {
      return sleepTime;
   }

   /**
    * Sets the sleepTime.
    * @param sleepTime The sleepTime to set
    */
   public void setSleepTime(long sleepTime)
   {
      this.sleepTime = sleepTime;
   }

}
