/*
 * Set operation that switches empty logs on for any data except "false", ignoring case, and uses
 * the search key.
 */
package zalmerio.eye.search.query.operation.sets;

public class SetEmptyLogsSearchComputationOperation  extends SetDefaultSearchComputationOperation {
   private static final long serialVersionUID = -8736498889729732017L;
   
   /**
    * Stays true for blank data, because the hook is then never called.
    */
   protected   boolean  emptyLogs   =  true;

   @Override
   protected void updateOperationData() throws Exception {
      emptyLogs   =  !operationData.equalsIgnoreCase("false");
   }

   @Override
   public boolean isUsedEmptyLogs() {
      return emptyLogs;
   }

   @Override
   public boolean isUseSearchKey() {
      return   true;
   }   
}
