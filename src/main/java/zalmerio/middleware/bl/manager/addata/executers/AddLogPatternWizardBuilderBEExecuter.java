/*
 * Runs the pattern wizard builder within the add-log flow: a fresh PatternWizardBuilderBEExecuter
 * is created on each call, is given this model's pattern data through PatternWizardHelper, and its
 * result is returned unchanged.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.executers.PatternWizardBuilderBEExecuter;

public class AddLogPatternWizardBuilderBEExecuter extends AddLogDataBEExecuter {

      @Override
      protected Object executeProcess(AddLogModel logModel) throws Exception {
            PatternWizardBuilderBEExecuter executer = new PatternWizardBuilderBEExecuter();
            // Called before execute, so the delegate runs against this model's data.
            PatternWizardHelper.setPatternWrapper(executer, logModel);

            List<String> permissions = new ArrayList<>();
            permissions.add("addLog");

            return executer.execute();
      }

      /**
       * Returns the inherited NO_AUDIT constant instead of building a message.
       */
      @Override
      public AuditMessage getAuditMessage() {
            return NO_AUDIT;
      }
}
