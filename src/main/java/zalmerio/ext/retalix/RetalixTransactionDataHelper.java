/*
 * Builds a flat 32-slot row of values for one transaction. Slots 0–5 come from the Transaction
 * itself: paradigm id, id, application name, creation date, last-modified date and system state.
 * The remaining slots are copied from the log record attached to each routine, depending on the
 * name of that routine's log. The instance method obtains the routines through a
 * TransactionTypeViewModel and delegates to the static overload.
 */
package zalmerio.ext.retalix;

import java.util.Date;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionDataHelper;

public class RetalixTransactionDataHelper extends TransactionDataHelper
{

  public RetalixTransactionDataHelper()
  {

  }

  /**
   * just a wraper for the function static
   */
  public Object[] getTransactionData(Transaction t)
  {
    if (t == null) return null;
    // A fresh session with id "0" is all that is used to create the view model whose routines feed
    // the static overload.
    DataSessionRuntime dsr = new DataSessionRuntime();
    dsr.setId(String.valueOf(0));
    TransactionTypeViewModel transTypeViewModel = TransactionTypeViewModelFactory.createTransactionTypeViewModel(dsr);
    Routine[] routines = transTypeViewModel.getRoutines(t, null);
    return getTransactionData(t, routines);
  }

  public static Object[] getTransactionData(Transaction t, Routine[] routines)
  {
    if (t == null) return null;
    // 32 slots fit the widest copy, since "event 3" writes up to slot 16 + 15 = 31.
    Object[] data = new Object[32];

    data[0] = t.getTransactionParadigmID();
    data[1] = t.getId();
    data[2] = t.getApplicationName();
    data[3] = new Date(t.getCreatedTimeStamp());
    data[4] = new Date(t.getLastModified());
    data[5] = new Integer(t.getSystemState());

    RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
    conv.createLbmsFromRoutines(routines);
    conv.getLbms();

    int logRecordStartIndex = 0;
    int length = 0;
    int dataObjectStartIndex = 0;

    LogBrowsingManager lbm = null;
    LogRecord rec = null;
    // Routines are visited in order, so when two routines come from logs with the same name, the
    // later one's fields overwrite the earlier one's.
    for (int i = 0; i < routines.length; i++)
    {
      lbm = RoutinesToLbmsConverter.getLogBrowsingManagerFromRoutine(routines[i]);
      rec = null;
      if (lbm != null) rec = RoutinesToLbmsConverter.getLogRecordFromRoutine(routines[i]);
      if (rec != null)
      {
        // For "event 2", record fields 6..15 go to slots 6..15; for "event 3", fields 6..21 go to
        // slots 16..31. Slots that no routine fills stay null.
        if (lbm.getName().equals("event 2"))
        {
          logRecordStartIndex = 6;
          length = 10;
          dataObjectStartIndex = 6;
        }
        else if (lbm.getName().equals("event 3"))
        {
          logRecordStartIndex = 6;
          length = 16;
          dataObjectStartIndex = 16;
        }
        else
        {
          // other logs contribute no fields
          continue;
        }
        for (int j = 0; j < length; j++)
        {
          data[dataObjectStartIndex + j] = rec.getFieldAt(logRecordStartIndex + j);
        }
      }
    }
    return data;
  }

}
