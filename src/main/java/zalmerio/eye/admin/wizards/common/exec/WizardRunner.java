/*
 * Abstract base for running a wizard from a query: the subclass implements run() to report
 * success, and problems are collected in the shared error model.
 */
package zalmerio.eye.admin.wizards.common.exec;

import zalmerio.eye.error.ErrorModel;

public abstract class WizardRunner
{
   protected WizardExecutionQuery query;
   /**
    * Starts with an empty model, so getErrorModel is never null before the first clear.
    */
   protected ErrorModel errorModel = new ErrorModel();
   public abstract boolean run();

   public WizardExecutionQuery getQuery()
   {
      return query;
   }

   public void setQuery(WizardExecutionQuery query)
   {
      this.query = query;
   }

   public void clearErrorModel()
   {
      // Replaces the model rather than emptying it, so a reference taken earlier keeps its old
      // errors.
      this.errorModel = new ErrorModel();
   }

   public ErrorModel getErrorModel()
   {
      return errorModel;
   }

   public void setErrorModel(ErrorModel errorModel)
   {
      this.errorModel = errorModel;
   }


}
