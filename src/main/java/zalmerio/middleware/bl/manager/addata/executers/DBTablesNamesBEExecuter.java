/*
 * Lists the database table names for an account. init builds a SimpleListViewBEExecuter that
 * shares this executer's view builder and request. executeProcess fetches DBTable entries for
 * accountId through a new AddLogDataHandler, converts them into the delegate's data list and
 * returns its output. It extends BEExecuter directly and takes no AddLogModel.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.SimpleListViewBEExecuter;
import zalmerio.middleware.bl.manager.addata.AddLogDataHandler;
import zalmerio.middleware.bl.manager.addata.pojo.DBTable;

public class DBTablesNamesBEExecuter extends BEExecuter {

      /**
       * Passed unchanged to getDatabaseTables and shown in the audit message, which reads
       * "accountId = null" when it is unset.
       */
      protected String accountId = null;

      protected SimpleListViewBEExecuter executer = null;

      @Override
      public AuditMessage getAuditMessage() {
            return new AuditMessage("Get DB tables names with accountId = " + getAccountId(),
                                    AuditActionType.VIEW, AuditActionContext.ADD_DATA);
      }

      @Override
      protected Object executeProcess() throws Exception {
            // Without init the delegate is null and the result is null.
            if(executer != null){
                  AddLogDataHandler handler = new AddLogDataHandler();
                  List<DBTable> list = handler.getDatabaseTables(getAccountId());
                  executer.setDataList(convert(list, new Object()));
                  return executer.execute();
            }
            return null;
      }

      @Override
      public void init(BERequest request) throws Exception {
            super.init(request);

            executer = new SimpleListViewBEExecuter();
            executer.setViewBuilder(getViewBuilder());
            executer.init(request);
      }

      public String getAccountId() {
            return accountId;
      }

      public void setAccountId(String accountId) {
            this.accountId = accountId;
      }
}
