/*
 * Base for "set" operations that only change the view at general priority. The operation data is
 * trimmed, and the subclass hook runs only when something is left.
 */
package zalmerio.eye.search.query.operation.sets;

import zalmerio.eye.search.query.operation.SearchComputationOperation;

public abstract   class SetDefaultSearchComputationOperation        extends SearchComputationOperation {
   private static final long serialVersionUID = 319472571114089163L;

   @Override
   public String getType() {
      return "set";
   }

   @Override
   public int getOperationPositionPriority() {
      return GENERAL_POSITION_PROIRITY;
   }

   @Override
   public void updateData() throws Exception{
      if (operationData != null) {
         operationData = operationData.trim();
         if (operationData.length() > 0) {
            updateOperationData();
         }
      }
   }
   /**
    * Runs only with trimmed, non-empty operationData, so null or blank data leaves subclass state
    * untouched.
    */
   protected abstract void updateOperationData() throws Exception;
   
   public boolean isUseSearchKey() {
      return   false;
   }


   @Override
   public boolean isChangesViewOnly() {
      return true;
   }
}
