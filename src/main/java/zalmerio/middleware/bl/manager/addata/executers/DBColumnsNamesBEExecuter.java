/*
 * Lists the database columns for the model's builder as a simple list view. The inherited handler
 * fetches the DBColumn entries, which are converted into the data list of a
 * SimpleListViewBEExecuter that init prepared with this executer's view builder and request.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.SimpleListViewBEExecuter;
import zalmerio.middleware.bl.manager.addata.pojo.DBColumn;

public class DBColumnsNamesBEExecuter extends AddLogDataBEExecuter {

      /**
       * Null until init; while null, executeProcess returns null.
       */
      protected SimpleListViewBEExecuter executer = null;

      @Override
      protected Object executeProcess(AddLogModel logModel) throws Exception {
            if(executer != null && logModel.getBuilder() != null){
                  List<DBColumn> list = handler.getDatabaseColumns(logModel.getBuilder());
                  executer.setDataList(convert(list, new Object()));
                  return executer.execute();
            }
            return null;
      }

      @Override
      public void init(BERequest request) throws Exception {
            super.init(request);

            executer = new SimpleListViewBEExecuter();
            // The view builder is passed before the delegate's init, so the delegate initialises
            // with it.
            executer.setViewBuilder(getViewBuilder());
            executer.init(request);
      }

      @Override
      public AuditMessage getAuditMessage() {
            return NO_AUDIT;
      }
}
