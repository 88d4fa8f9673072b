/*
 * Converts a shredder logs model into an external computation data model. The base class first
 * builds one records entry per log from the log infos. If the logs model is a complex function
 * model, its function result is then prepared for transport, and its index result is merged into
 * those per-log entries. The request set through setRequest before convert decides whether the
 * function stays an object or is replaced by its serialized form; with no request the run is
 * treated as non-local.
 */
package zalmerio.eye.search.shredder.models.converters;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.shredder.models.ExternalSearchComputationDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionResult;

public class  ShredderSearchDataComplexConverter extends ShredderSearchDataModelConverter {

    @Override
    public ExternalSearchDataModel convert(ShredderDataLogsModel logsModel) throws Exception {
        if(logsModel == null) return null;
        ExternalSearchComputationDataModel result = new ExternalSearchComputationDataModel();
        if(logsModel.getLogsModel() != null){
            HashMap<String, ExternalSearchRecordsLogData> map = convertLogsInfos(logsModel.getLogsInfos());
            if(map != null) {
                result.setLogsToData(map);
                updateComplexFunction(result, logsModel);
            }
        }
        return result;
    }

    /**
     * Any other model type leaves the result with log data only. hasIndexData is raised only after
     * index data has actually been merged into the log entries.
     */
    protected void updateComplexFunction(ExternalSearchComputationDataModel result, ShredderDataLogsModel logsModel) throws Exception{
        ShredderDataModel model = logsModel.getLogsModel();
        if(model instanceof ShredderDataComplexFunctionModel){
            ShredderDataComplexFunctionModel complexModel = (ShredderDataComplexFunctionModel)model;
            ShredderDataComplexFunctionResult functionResult = complexModel.getFunctionResult();
            functionResult = prepareFunctionResults(functionResult);
            result.setFunctionResult(functionResult);
            if(request != null && request.getShredderDataRequest() != null && request.getShredderDataRequest().getSearchRequest() != null) {
                SearchDataRequest searchRequest = request.getShredderDataRequest().getSearchRequest();
                boolean isMonitor = searchRequest.isMonitor();
            }
            if(complexModel.getIndexResult() != null){
                convertLogsIndexes(result.getLogsToData(), complexModel.getIndexResult());
                result.setHasIndexData(true);
            }
        }
    }

    /**
     * Mutates and returns the same result object rather than a copy, and null in gives null out.
     * An already present serialized form is kept untouched. Example: with funcSer null, a
     * computation function present and no request, the else branch stores getFunctionSerialiaze()
     * as funcSer.
     */
    protected ShredderDataComplexFunctionResult prepareFunctionResults(ShredderDataComplexFunctionResult functionResult) throws Exception {
        ShredderDataComplexFunctionResult result = null;
        if(functionResult != null){
            result = functionResult;
            Serializable funcSer = functionResult.getFuncSer();
            if(funcSer == null){
                if(functionResult.getComputationFunction() != null){
                    // a local run keeps the function object; otherwise it is sent serialized
                    if(request != null && request.isLocalRun()){
                        result.setComputationFunction(functionResult.getComputationFunction());
                        funcSer = null;
                    }else {
                        funcSer = functionResult.getComputationFunction().getFunctionSerialiaze();
                    }
                }
            }
            // In a local run, or when no function is present, funcSer is still null here, so the
            // result carries no serialized form.
            result.setFuncSer(funcSer);
        }
        return result;
    }
}
