/*
 * Runs background alert processing. The constructor registers with SiteManagment for application
 * status callbacks, and setConfiguration may replace the poll interval. init creates the process
 * units with that interval, and start runs each unit on its own thread. stop and shutdown clear
 * each unit's running flag and interrupt its thread. The interval must be set before init, and
 * init must run before start.
 */
package zalmerio.logic.alert.engine;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.logic.brain.BrainSessionDataRepository;

public class AlertEngine implements    ApplicationStatusListener
{

   public static final String  ALERT_COMP_ELE="AlertComp";
   public static final String  UPDATE_ATT = "update";
   /**
    * Default poll interval of 60000 ms, which is one minute.
    */
   protected long update=1000*60;
   protected AlertProcessUnit [] proccessUnits;
   protected Thread [] threads;
   protected BrainSessionDataRepository brainDataSesRepository= null;
   
   public AlertEngine(BrainSessionDataRepository _brainDataSesRepository)
   {
	   brainDataSesRepository = _brainDataSesRepository;
	   SiteManagment.getInstance().addApplicatonStatusListener(this);
   }
   
   public void init()
   {
	   // Exactly one process unit is created.
	   proccessUnits = new AlertProcessUnit[1];
      for (int i=0; i<proccessUnits.length; i++)
      {
         proccessUnits[i] = new AlertProcessUnit(brainDataSesRepository); 
         proccessUnits[i].setSleepTime(update);
      }

   }

   public void start()
   {
      // Calling start before init throws NullPointerException, because proccessUnits is still
      // null.
      threads  = new Thread[proccessUnits.length];
      for (int i=0; i<proccessUnits.length; i++)
      {
         proccessUnits[i].start();
         threads[i] = new Thread(proccessUnits[i]);
         threads[i].start();
      }
   }

   public void stop()
   {
      if (proccessUnits != null)
      {
         for (int i=0; i<proccessUnits.length; i++)
         {
            proccessUnits[i].stop();
         }
      }

      if (threads != null)
      {
         for (int i=0; i<threads.length; i++)
         {
            // Interrupting wakes a unit that is sleeping; its run loop exits on
            // InterruptedException instead of waiting out the interval.
            threads[i].interrupt();
         }
      }
   }

   public void setConfiguration(Element elem)
   {
         String updateStr = elem.getAttribute(UPDATE_ATT);
         if (updateStr != null)
         {
            try
            {
               // A value that is not a valid long is ignored and keeps the current interval. A new
               // value affects only units created by a later init.
               update = Long.parseLong(updateStr);
            }
            catch (Exception e)
            {}
         }

   }


   public void shutdown()
   {
       stop();
   }
}
