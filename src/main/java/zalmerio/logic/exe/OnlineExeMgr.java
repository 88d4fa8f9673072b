/*
 * Keeps one process-wide manager that builds, starts, stops and rebuilds a separate
 * OnlineLogicEngine for each transaction paradigm tied to session paradigm "0", plus one
 * AlertEngine over that session's data. init fills txIDToLogicEngine through initTxEngine, start
 * calls generateData on the engines and registers for paradigm-change events, and stop closes and
 * destroys them. paradigmChanged only queues modified ids in changedTransactions;
 * checkForConfigurationChanged, run on the master, later acts on them by rebuilding single
 * engines, or by a full stop-init-start cycle when the active flag or the set of paradigms
 * differs. The runnning flag makes start, stop and the per-transaction rebuilds return early when
 * the state already matches.
 */
package zalmerio.logic.exe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.alert.engine.AlertEngine;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.LogicParadigmChangedEvent;
import zalmerio.logic.common.LogicParadigmChangedListener;
import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.config.XpoLogicConf;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class OnlineExeMgr implements ApplicationStatusListener , LogicParadigmChangedListener
{
    protected static Logger log = Logger.getLogger(OnlineExeMgr.class);
    /**
     * Created eagerly when the class loads, and the constructor passes the instance to
     * SiteManagment's addApplicatonStatusListener.
     */
    private static OnlineExeMgr current = new OnlineExeMgr();
    protected LogicExecutionPolicy logicExePolicy ;
    /**
     * Maps a transaction paradigm id (String) to its OnlineLogicEngine; null until init, and an id
     * is put only when its engine's init returned true.
     */
    protected HashMap txIDToLogicEngine = null ;
    /**
     * Alert engine over the online session's data; it is created in init only after the session
     * runtime is set, so start and stop check it for null.
     */
    protected AlertEngine rng ;
    protected DataSessionRuntime dataSesRuntime = null ;
    protected DataSession onLineDs = null ;
    /**
     * Handed to setCounter on each new engine runtime and post-incremented, so the first engine
     * built gets 1, the next 2, and rebuilt engines keep getting new values.
     */
    protected long counter = 1 ;
    /**
     * Set only by start and cleared only by stop; init leaves it unchanged.
     */
    protected boolean runnning = false ;
    /**
     * Ids queued by paradigmChanged; being a set, repeated events for one id lead to one rebuild,
     * and checkForConfigurationChanged clears it on the master.
     */
    protected HashSet changedTransactions = new HashSet();

    protected OnlineExeMgr ()
    {
        SiteManagment.getInstance().addApplicatonStatusListener(this);    
    }

    public synchronized static OnlineExeMgr getInstace ()
    {
        return current ;
    }

    /**
     * Builds the online session objects and one engine per known paradigm but starts nothing, so
     * start must follow. It returns false part way through when CtrlMgr has no data session "0" or
     * no paradigms for it, leaving the fields set up to that point.
     */
    public synchronized boolean init ()
    {
        if(isRunnning())
        {
           return  true ;
        }
        
        txIDToLogicEngine = new HashMap();
        logicExePolicy = new LogicExecutionPolicy();
        onLineDs = new DataSession();
        onLineDs.setId("0");
        onLineDs.setName("OnLine");
        logicExePolicy.setDataSessionParadigmId("0");

        CtrlMgr ctr = CtrlMgr.getInstance();
        // The session is only tested for null; the object itself is not used further.
        DataSession ds = ctr.getDataSessionById("0");
        if(ds == null)
        {
            return false ;
        }

        dataSesRuntime = new DataSessionRuntime();
        dataSesRuntime.setDataSesParadigmId("0");
        dataSesRuntime.setId("0");
        logicExePolicy.setGenerateAlerts(true);

        String [] tparadigms = ctr.getTransactionParadigmForSessionPradigm("0");
        if( tparadigms == null || tparadigms.length == 0 )
        {
           return false ;
        }


        BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
        ArrayList transList = new ArrayList();
            TransactionParadigm tran = null;
            TransactionParadigm [] transPdgmArr = new TransactionParadigm[tparadigms.length];
           
            // Ids the BrainConfigurationRepository cannot resolve are dropped, e.g. ids {a,b,c}
            // with b unknown give engines for a and c only.
            for (int i = 0; i < tparadigms.length; i++) 
            {
                
                tran = bconf.getTransactionParadigmById(tparadigms[i]);
                
                if (tran != null) 
                {
                    transList.add(tran);
                }
            }
            transPdgmArr = (TransactionParadigm[]) transList
            .toArray(new TransactionParadigm[transList.size()]);
        // The result of initTxEngine is not checked; an engine whose init fails is simply absent
        // from the map.
        for(int i = 0 ; i < transPdgmArr.length ; i++)
        {
           initTxEngine(transPdgmArr[i].getId());
        }    
             
    
        if(getDataSesRuntime() != null)
        {
        	// The alert engine's session configuration is built from the raw id list, including
        	// ids the repository did not resolve.
        	BrainSessionConfigurationRepository BrainSessionConfigRep = new BrainSessionConfigurationRepository();
        	BrainSessionConfigRep.initTransactionParadigms(tparadigms);
            BrainSessionDataRepository bs =   BrainSessionDataRepository.createBrainSessionDtaRepository(getDataSesRuntime(), BrainSessionConfigRep);
            rng = new AlertEngine(bs);
            rng.init();
        }
        return true ;

    }

    /**
     * Creates and initialises the engine for one paradigm. Every engine gets its own
     * DataSessionRuntime but shares onLineDs and logicExePolicy, so init must have created those
     * first. Returns whether the engine's init succeeded, and only then is it put in the map.
     */
    protected boolean initTxEngine (String txID )
    {
        if(txID == null || txID.length() < 0 )
        {
          return false ;
        }

        BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
        TransactionParadigm tran = bconf.getTransactionParadigmById(txID);


        if(tran == null)
        {
            return false ;
        }
           

         // This local runtime shadows the field of the same name; the field used by the alert
         // engine is not changed.
         DataSessionRuntime dataSesRuntime = new DataSessionRuntime();
         dataSesRuntime.setDataSesParadigmId("0");
         dataSesRuntime.setId("0");
         dataSesRuntime.setCounter(counter++);
         
         
         OnlineLogicEngine engine = new OnlineLogicEngine();
            engine.setSessionParadigm(onLineDs);
            engine.setDataSessionRuntime(dataSesRuntime);
            engine.setLogicExePolicy(logicExePolicy);
            engine.setTransPdgmArr(new TransactionParadigm [] {tran});
            
            boolean status = engine.init();
            if(status)
              txIDToLogicEngine.put(txID,engine);
          return status;
    }

    /**
     * Rebuilds one engine while running: stopEngineForTxId closes and destroys it, the map entry
     * is removed, and a fresh engine is built and started. When not running it does nothing. It
     * returns true on every path.
     */
    public boolean configurationChanged(String txId)
    {
        if(!isRunnning())
        {
            return true ;
        }
          
        stopEngineForTxId(txId);
        OnlineLogicEngine eng = (OnlineLogicEngine)txIDToLogicEngine.get(txId);
        if(eng != null)
        {
            eng.destroy();
        }
        txIDToLogicEngine.remove(txId);
        initTxEngine(txId);
        startEngineForTxID(txId);
        return true ;
    }

    /**
     * stop must come first because it clears runnning; otherwise init would return early and keep
     * the old engines.
     */
    public boolean configurationChanged()
    {
        if(!isRunnning())
        {
            return true ;
        }
          
        stop();
        init();
        start();
        return true ;
    }

    /**
     * Stops listening for paradigm changes, closes and destroys every engine and stops the alert
     * engine. The map keeps its entries until the next init replaces it.
     */
    public synchronized boolean stop ()
    {
      
        if(!runnning)
        {
        	return true;
        }
        TransactionParadigm.getListenersHandler().removeParadigmChangedListener(this);
        Collection col = txIDToLogicEngine.values();
        Iterator iter = col.iterator();
        while(iter.hasNext())
        {
            OnlineLogicEngine eng = (OnlineLogicEngine)iter.next();
            eng.close();
            eng.destroy();
        }

        if(rng != null)
        {
            rng.stop();
        }
        runnning = false;
        return true ;
    }

    /**
     * Registers for paradigm changes, runs generateData on each engine in the map and starts the
     * alert engine; without a successful init there is little or nothing to run.
     */
    public synchronized boolean start ()
    {
        if(runnning)
        {
            return true ;
        }
        
        TransactionParadigm.getListenersHandler().addParadigmChangedListener(this);
        Collection col = txIDToLogicEngine.values();
        Iterator iter = col.iterator();
        while(iter.hasNext())
        {
            OnlineLogicEngine eng = (OnlineLogicEngine)iter.next();
            eng.generateData();
        }

        if(rng != null)
        {
            rng.start();
        }

        runnning = true;
        return true ;
    }

    /**
     * Returns false for a null or unmapped id. Returns true when not running (nothing done) or
     * after closing and destroying the engine. The map entry stays for the caller to remove.
     */
    protected boolean stopEngineForTxId(String txId)
    {
        if(txId == null)
        {
            return false ;
        }

        if(!isRunnning())
        {
            return true ;
        }
        OnlineLogicEngine eng = (OnlineLogicEngine)txIDToLogicEngine.get(txId);
        if(eng == null)
        {
            return false ;
        }

            eng.close();
            eng.destroy();
        
        
        return true ;
    }

    /**
     * Same result rules as stopEngineForTxId, but it calls generateData on the mapped engine.
     */
    protected boolean startEngineForTxID(String txId)
    {
        if(txId == null)
        {
            return false ;
        }

        if(!isRunnning())
        {
            return true ;
        }

        OnlineLogicEngine eng = (OnlineLogicEngine)txIDToLogicEngine.get(txId);
         if(eng == null)
        {
            return false ;
        }
            eng.generateData();

        return true ;
    }

    /**
     * Only the master acts. An activation change takes priority, and if one happened the
     * per-transaction check is skipped. The queue is cleared either way, so ids queued before an
     * activation flip are dropped.
     */
    public boolean checkForConfigurationChanged()
    {
        boolean result = false;
        if(Configuration.getInstance().isMaster() )
        {
            result = checkForActivateChange();
            if (!result)
                result = checkForTransactionsChanged();
            changedTransactions.clear();
        }
        return result;
    }

    /**
     * Compares the resolvable paradigm ids for session "0" with the map keys; a different count or
     * any id missing from the map forces a full rebuild. E.g. map {a,b} against config {a,c} has
     * the same count, but c is missing, so everything is rebuilt; against config {a,b} with b
     * queued, only b is rebuilt. Returns true only when the full rebuild ran.
     */
    protected boolean checkForTransactionsChanged ()
    {
           if(!isRunnning())
            {
                return false;
            }
          
            CtrlMgr ctr = CtrlMgr.getInstance();

            String [] tparadigms = ctr.getTransactionParadigmForSessionPradigm("0");
            // Nothing configured and no engines built means there is nothing to compare.
            if( (tparadigms == null || tparadigms.length == 0 ) && ( txIDToLogicEngine.size() == 0 ) )
            {
               return false ;
            }
            ArrayList list = new ArrayList();
            BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
            if(tparadigms != null)
            {
                for(int i = 0 ; i< tparadigms.length ; i++)
                {
                    if(bconf.getTransactionParadigmById(tparadigms[i])!= null)
                        list.add(tparadigms[i]);
                }
            }
            tparadigms = (String[])list.toArray(new String[list.size()]);

            boolean update = (tparadigms == null || tparadigms.length != txIDToLogicEngine.size() ) ;
            if(!update)
            {
                for(int i = 0 ; i< tparadigms.length ; i++)
                {
                    if(!txIDToLogicEngine.containsKey(tparadigms[i]))
                    {
                        update = true ;
                        break ;
                    }
                }
            }

            if(update)
            {
               configurationChanged();
            }
            else
            {
                // A failure for one queued id is logged and the loop goes on with the next id.
                Iterator iter = changedTransactions.iterator();
                while (iter.hasNext())
                {
                    String tId = (String) iter.next();
                    try
                    {
                        configurationChanged(tId);
                    }
                    catch(Exception e)
                    {
                        log.error("Failed to change configuration");
                    }
                }
            }

            return  update;
    }

    /**
     * Brings the running state in line with the online-active flag of XpoLogicConf. Active but
     * stopped runs init then start; running but inactive stops; with no configuration at all, a
     * running manager is stopped. Returns true whenever it acted, whatever init returned.
     */
    protected boolean checkForActivateChange ()
    {
           boolean isRunning = isRunnning() ;
           XpoLogicConf conf = ConfigMgr.getInstance().getXpoLogicConf();
           if(conf != null )
           {
              if(isRunning != conf.isOnlineActive())
              {
                  if(conf.isOnlineActive())
                  {
                     init();
                     start();
                  }
                  else // no running need to stop
                  {
                      stop();
                  }
                  return true ;

              }
           }
           else
           {
                if(isRunning)
                {
                    stop();
                    return true ;
                }
           }
           return false;
    }

    /**
     * Boots configuration, starts the singleton, then starts a second AlertEngine on the manager's
     * session runtime with no session configuration repository.
     */
    public static void main(String[] args)
    {
        try
        {
            Configuration.getInstance();
            ConfigMgr.getInstance();
            OnlineExeMgr g = getInstace();
            g.init();
            g.start();
             BrainSessionDataRepository bs =   BrainSessionDataRepository.createBrainSessionDtaRepository(g.dataSesRuntime, null);
            AlertEngine rng = new AlertEngine(bs);
            rng.init();
            rng.start();

        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isRunnning()
    {
        return runnning;
    }

    public DataSession getOnLineDs()
    {
        return onLineDs;
    }

    public DataSessionRuntime getDataSesRuntime()
    {
        return dataSesRuntime;
    }

    public void shutdown ()
    {
        stop();
    }

    /**
     * Only queues the id, and only for a modified paradigm that already has an engine; the rebuild
     * happens later in checkForTransactionsChanged. A new paradigm with no engine is caught there
     * instead, by the count and key comparison.
     */
    @Override
    public void paradigmChanged(LogicParadigmChangedEvent event)
    {
        ModelParadigm paradigm = event.getModelParadigm();
        if ((paradigm != null) && event.isModified())
        {
            String id = paradigm.getId();
            if ((id != null) && (id.length() > 0))
            {
                if (txIDToLogicEngine.containsKey(id))
                {
                    try
                    {
                        changedTransactions.add(id);
                    }
                    catch(Exception e)
                    {
                        log.error("Failed to change configuration");
                    }
                }
            }
        }
    }
}
