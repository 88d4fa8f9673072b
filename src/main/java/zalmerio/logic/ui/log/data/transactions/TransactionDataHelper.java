/*
 * Turns a Transaction into one flat row for the transaction log view. The row starts with six base
 * fields; then, for each configured atomic routine paradigm, it adds the fields of a log record
 * built from the transaction's last routine of that paradigm, or null padding.
 * setRoutineParadigms, setLbms and setRoutineParadigmIdsToLbmIds must be called before
 * getTransactionData, which reads all three. The view model comes from a DataSessionRuntime given
 * to the constructor.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.DBTransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class TransactionDataHelper
{
    private TransactionTypeViewModel model;
    private RoutineParadigm[] routineParadigms;


    /**
     * Keyed by log browser id: getTransactionData looks up a LogBrowsingManager here by the id it
     * gets from routineParadigmIdsToLbmsIds.
     */
    private HashMap lbms;
    /**
     * Keyed by routine paradigm id. Values are cast to LogBrowsingManager, and only their id is
     * used, to look up lbms.
     */
    private HashMap routineParadigmIdsToLbmsIds = new HashMap();

    public TransactionDataHelper(){
        DataSessionRuntime dsr = new DataSessionRuntime();
        dsr.setId("0");
        model = TransactionTypeViewModelFactory.createTransactionTypeViewModel(dsr);
    }

    public TransactionDataHelper(DataSessionRuntime dsr){
        model = TransactionTypeViewModelFactory.createTransactionTypeViewModel(dsr);;
    }

    /**
     * Row order: transaction id; paradigm name, or the paradigm id if the repository has no such
     * paradigm; application name; creation Date; last-modified Date; system state. Returns null
     * for a null transaction.
     */
    public List getBaseTransactionData(Transaction t){
      if(t == null){return null;}
        List list = new LinkedList();
        TransactionParadigm tp = BrainConfigurationRepository.getRepository().getTransactionParadigmById(t.getTransactionParadigmID());
        String transParadigmName = t.getTransactionParadigmID();
        if (tp != null) {
            transParadigmName = tp.getName();
        }
        list.add(t.getId());
        list.add(transParadigmName);
        list.add(t.getApplicationName());
        list.add(new Date(t.getCreatedTimeStamp()));
        list.add(new Date(t.getLastModified()));
        list.add(new Integer(t.getSystemState()));
        return list;
    }

    /**
     * Only the keys of usedRoutineParadigms are read, and it must not be null because keySet is
     * called on it. A null transaction returns null.
     */
    public Object[] getTransactionData(Transaction t, HashMap usedRoutineParadigms)
    {
        if(t == null){return null;}
        List list = getBaseTransactionData(t);
        DBMedia db = null;

        try{
          // A media is opened only for a DBTransactionTypeViewModel; the finally block closes it
          // even if record building throws.
          db = !(model instanceof DBTransactionTypeViewModel)? null :
                             LogicMediaManager.getInstance().createNewMedia(((DBTransactionTypeViewModel)model).getAccount(),Thread.currentThread());

          Set usedRP = usedRoutineParadigms.keySet();
          if(routineParadigms != null){
        	  for(int i=0; i< routineParadigms.length; i++){
                LogRecord rec = null;
                // Only atomic routine paradigms add columns; other paradigm types add nothing to
                // the row.
                if(routineParadigms[i] instanceof AtomicRoutineParadigm){

                	AtomicRoutineParadigm arp = (AtomicRoutineParadigm)routineParadigms[i];
                	String atomicParadigmId = arp.getAtomicParadigmID();

                	//loading atomic paradigm used for extraction of resource log
                	AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().
                  													getParadigmById(atomicParadigmId);

                if(usedRP.contains(routineParadigms[i].getId())){
                  Routine routine = null;
                  Routine [] routines = model.getRoutineByParadigmId(t, routineParadigms[i].getId());
                  // When several routines of the paradigm exist, the last one in the returned
                  // array is used.
                  if (routines != null && routines.length >0) {
                      routine = routines[routines.length - 1];
                  }

                  if(routine != null){
                        // Finds the log browser whose mask shapes the record: routine paradigm id,
                        // then mapped manager's id, then lbms.
                        String lbmId = ((LogBrowsingManager) routineParadigmIdsToLbmsIds.get(arp.getId())).getId();
                        LogBrowsingManager lbm = (LogBrowsingManager)lbms.get(lbmId);
                        if(lbm != null){
                           rec = RoutinesToLbmsConverter.getLogRecordFromRoutine(routine, lbm);
                        }
                  if(rec != null){
                      Object[] fields = rec.getAllFields();
                      for(int j = 0; j < fields.length; j++) {
                        list.add(fields[j]);
                      }
                    }
                  }
                }
                // Padding applies only to ZalmeRio atomic paradigms when no record was produced;
                // other paradigm types add nothing.
                if(amp instanceof ZalmeRioAtomicParadigm && rec == null)
                  {//pads the respective fields of transaction data
                  // One null is added per column of the atomic paradigm's own log mask, so a
                  // 4-column mask adds 4 nulls and later fields keep their place.
                  ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
                  LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
                  RecordMask mask = atomicLbm.getRecordMask();
                  for(int j=0; j < mask.getCulomnsNumber(); j++)
                    {list.add(null);}
                  }
                }
              }
          }
        }
          finally{
            if(db != null)
              {LogicMediaManager.getInstance().closeMedia(db);}
          }
      return list.toArray(new Object[list.size()]);
    }

    public HashMap getLbms() {
        return lbms;
    }

    public void setLbms(HashMap lbms) {
        this.lbms = lbms;
    }

    public HashMap getRoutineParadigmIdsToLbmsIds() {
        return routineParadigmIdsToLbmsIds;
    }

    public void setRoutineParadigmIdsToLbmIds(HashMap routineParadigmIdsToLbmsIds) {
        this.routineParadigmIdsToLbmsIds = routineParadigmIdsToLbmsIds;
    }

    public RoutineParadigm[] getRoutineParadigms() {
        return routineParadigms;
    }


    /**
     * A null array is stored as an empty one, so the loop in getTransactionData runs zero times
     * instead of failing.
     */
    public void setRoutineParadigms(RoutineParadigm[] routineParadigms) {
        if(routineParadigms == null)
          {this.routineParadigms = new RoutineParadigm[0];}
          else{
        this.routineParadigms = routineParadigms;
          }
    }
}
