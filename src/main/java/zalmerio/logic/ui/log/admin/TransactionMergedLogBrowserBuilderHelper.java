/*
 * Builds one temporary transaction log browser per paradigm id with TransactionLogBuilder, then
 * merges them with a TransactionMergedLogBrowserBuilder and returns that builder. A null or empty
 * id array returns null. Failures are logged, not thrown.
 */
package zalmerio.logic.ui.log.admin;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionMergedLogBrowserBuilderHelper
{
	public static Logger log=Logger.getLogger(TransactionMergedLogBrowserBuilderHelper.class);
	
	public static TransactionMergedLogBrowserBuilder createTransactionMergedLogBrowserBuilder(String[] pid, DataSessionRuntime dsr)
    {
        if(pid == null || pid.length == 0)
          {return null;}

        LogBrowsingManager[] logs = new LogBrowsingManager[pid.length];
        LogBrowsingManager lbm = null;
        int baseTransRecordLength = 0;
        
        // When building for an id fails, the error is logged, that id's slot in logs stays null,
        // and the loop goes on to the next id.
        for(int i=0; i< pid.length; i++){
            try {
              TransactionLogBuilder builder = new TransactionLogBuilder();
              builder.setDataSessionRuntime(dsr);
              builder.setTransactionParadigmId(pid[i]);
              builder.updateBuilder();
              lbm = builder.getLogBrowserManager();
              lbm.setTemporary(true);
              logs[i] = lbm;
              // The base length comes from the first builder that reports a nonzero value.
              if(baseTransRecordLength == 0)
                {baseTransRecordLength = builder.getBaseTransRecordLength();}
            }
            catch (Exception e){
              log.error("unable to update transaction log builder for transation paradigm " + pid[i]);
            }
          }

        TransactionMergedLogBrowserBuilder builder = new TransactionMergedLogBrowserBuilder();//create builder
        builder.setLogsToMerge(logs);
        builder.setBaseTransRecordLength(baseTransRecordLength);
        // If the merged update fails, the error is logged and the builder is still returned.
        try {
          builder.updateBuilder();
        }
        catch (Exception e) {
          log.error("failed to update builder",e);
        }
        return builder;
    }
}
