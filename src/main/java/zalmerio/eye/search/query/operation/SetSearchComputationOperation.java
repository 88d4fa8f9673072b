/*
 * Implements the "set" query operation. updateData splits the operation text into an action word
 * and its parameters, then builds a matching sub-operation that parses the parameters itself.
 * Empty-log use, view-only changes, the cache key and the computation function are then delegated
 * to that sub-operation. Before updateData runs, setOp is null and the base defaults apply.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.operation.sets.SetDefaultSearchComputationOperation;
import zalmerio.eye.search.query.operation.sets.SetEmptyLogsSearchComputationOperation;
import zalmerio.eye.search.query.operation.sets.SetExtraDataSearchComputationOperation;
import zalmerio.eye.util.ZalmerioUtil;

public class SetSearchComputationOperation extends SearchComputationOperation {

  private static final long serialVersionUID = 1382782018413904452L;

  protected String action = "";

  protected SetDefaultSearchComputationOperation setOp;

  public String getType() {
    return "set";
  }

  public void updateData() throws Exception {
    ZalmerioUtil.getFirstNonEmptyPosition(operationData);

    operationData = operationData.trim();

    int parametersIndex = operationData.indexOf(" ");
    // The parameters are everything after the first space, trimmed. Example: "mergeData main (x)"
    // gives action "mergeData" and parameters "main (x)".
    String parametersStr = parametersIndex == -1 ? "" : operationData.substring(parametersIndex);
    ZalmerioUtil.getFirstNonEmptyPosition(parametersStr);
    parametersStr = parametersStr.trim();

    // operationData is overwritten with the action word alone, so getCacheKey later returns just
    // that word.
    operationData = parametersIndex == -1 ? operationData : operationData.substring(0, parametersIndex);

    setAction(operationData);

    setOp = createOp(operationData, parametersStr);
    // An unknown action leaves setOp null, so updateData fails.
    if (setOp == null) {
      throw new Exception("set operator much follow by action " + operationData);
    }
  }

  protected SetDefaultSearchComputationOperation createOp(String action, String parameters) throws Exception {
    SetDefaultSearchComputationOperation result = null;
    // Actions are matched case-insensitively, and "extraData" and "mergeData" build the same
    // class. The child's updateData runs here, so its parse exceptions reach the caller of
    // updateData.
    if (action.equalsIgnoreCase("emptyLogs")) {
      result = new SetEmptyLogsSearchComputationOperation();
    } else if (action.equalsIgnoreCase("extraData") || action.equalsIgnoreCase("mergeData")) {
      result = new SetExtraDataSearchComputationOperation();
    }// may be more

    if (result != null) {
      result.setOperationData(parameters);
      result.updateData();
    }

    return result;
  }

  public String getAction() {
    return this.action;
  }

  public void setAction(String aAction) {
    this.action = aAction;
  }

  public int getOperationPositionPriority() {
    return GENERAL_POSITION_PROIRITY;
  }

  public boolean isUsedEmptyLogs() {
    if (setOp != null) {
      return setOp.isUsedEmptyLogs();
    }

    return super.isUsedEmptyLogs();
  }

  public boolean isChangesViewOnly() {
    if (setOp != null) {
      return setOp.isChangesViewOnly();
    }

    return super.isChangesViewOnly();
  }

  public String getCacheKey() {
    // Returns the action word as the key only when the sub-operation uses the search key;
    // otherwise the base null is returned.
    if (setOp != null && setOp.isUseSearchKey()) {
      return operationData;
    }
    return super.getCacheKey();
  }

  @Override
  public SearchDataComputationFunction createSearchDataComputationFunction() {
    if (setOp != null) {
      return setOp.createSearchDataComputationFunction();
    } else {
      return super.createSearchDataComputationFunction();
    }
  }

}
